/*
 * Lets the user upload the recorded session selected in GlobalSettings and, once it is online,
 * share it on Facebook, Twitter or by mail. onResume asks SessionManager to load the session by
 * id, and the handler receives it, enables the upload row and may start an upload at once. Both
 * upload paths record mUploadSession and pass this activity to SessionManager as ProgressListener;
 * its updateProgress, updateStatusText, onError and onSuccess callbacks do their UI work through
 * runOnUiThread. Sharing reads mCurrentSession and only goes ahead when it is online, and the
 * Facebook and Twitter paths also need a nonzero server session id.
 */
package com.dradatro.android.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.dradatro.android.data.LoginCredentials;
import com.dradatro.android.database.Session;
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.facebook.AsyncFacebookRunner;
import com.dradatro.android.facebook.Facebook;
import com.dradatro.android.facebook.FacebookError;
import com.dradatro.android.facebook.Util;
import com.dradatro.android.layout.LogoImage;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.android.pro.DradatroApplication;
import com.dradatro.android.twitter.IRequestListener;
import com.dradatro.net.ws.ProgressListener;
import com.dradatro.net.ws.WebService;
import com.dradatro.util.FeedBuilder;
import com.dradatro.util.MailUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the upload, share and done controls, and as the progress
 * listener handed to SessionManager for each upload.
 */
public class UploadSession extends Activity implements View.OnClickListener, ProgressListener {

	/**
	 * Inflated in onCreate, filled by updateProgress, and passed to SessionManager.uploadSession
	 * along with this listener.
	 */
	private ProgressBar mProgress;
	/**
	 * The session on screen; null while a load is pending, and the share clicks do nothing while
	 * it is null.
	 */
	private Session mCurrentSession;
	/** The session of the upload under way; its callbacks save it, whatever session is shown by then. */
	private Session mUploadSession;
	/**
	 * Shown only while an upload runs; updateStatusText sets its text, and onResume, onError and
	 * onSuccess hide it.
	 */
	private TextView mTxtUploadStatusInfo;
	/**
	 * Id of the session last requested from SessionManager, compared in onResume to decide whether
	 * to reload.
	 */
	private long mCurrentSessionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);

		// Kept disabled until the handler delivers a session, so an early click cannot upload a
		// null session.
		findViewById(R.id.linearlayout_upload).setEnabled(false);

		LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflating with a null parent drops the layout parameters from the XML, so the next line
		// sets fill-parent parameters before the bar is added to the container.
		mProgress = (ProgressBar) factory.inflate(R.layout.progressbar, null);
		mProgress.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progessbar_style));
		LinearLayout ll = (LinearLayout) findViewById(R.id.linearlayout_uploadprogress);
		ll.addView(mProgress);
		mTxtUploadStatusInfo = (TextView) findViewById(R.id.txtUploadStatusInfo);
		
		setLayout();
		setTouchEvents();
	}

	private void setLayout() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.top_content);
		ll.addView(new LogoImage(this));
	}

	private void setTouchEvents() {
		findViewById(R.id.linearlayout_upload).setOnClickListener(this);
		findViewById(R.id.linearlayout_facebook).setOnClickListener(this);
		findViewById(R.id.linearlayout_twitter).setOnClickListener(this);
		findViewById(R.id.linearlayout_mail).setOnClickListener(this);
		findViewById(R.id.button_done).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hidden on every resume; shown again below or in the handler only when the session is
		// online.
		findViewById(R.id.linearlayout_social_sharing).setVisibility(View.GONE);

		long sessionId = GlobalSettings.getInstance(this).getSessionId();
		// Reloads only when the selected id changed or nothing is loaded. Clearing mCurrentSession
		// first makes the null checks ignore share clicks, and the disabled row upload clicks, until
		// the handler delivers the new session.
		if (sessionId != mCurrentSessionId || mCurrentSession == null) {
			mCurrentSession = null;
			findViewById(R.id.linearlayout_upload).setEnabled(false);
			LogoImage.showProgressBar(this, true);
			SessionManager.getInstance().loadSessionById(sessionId, handler);
			mCurrentSessionId = sessionId;
		}

		TextView tvUploadSession = (TextView) findViewById(R.id.textview_uploadstatustext);
		
		// check if session is already online and show hint...
		if (mCurrentSession != null && mCurrentSession.isOnline()) {
			tvUploadSession.setText(getString(R.string.uploadsession_retransmit));
			findViewById(R.id.linearlayout_social_sharing).setVisibility(View.VISIBLE);
		}
		
		// reset flags
		tvUploadSession.setEnabled(true);
		mTxtUploadStatusInfo.setVisibility(View.GONE);
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs on the main thread and
	 * may touch views directly.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// The loaded session arrives under the key "sessions" and may be null, which is why
			// each later use checks it.
			mCurrentSession = (Session) msg.getData().getSerializable("sessions");
			
			// remove progress
			LogoImage.showProgressBar(UploadSession.this, false);

			findViewById(R.id.linearlayout_upload).setEnabled(true);

			// check if session is already online and show hint...
			if (mCurrentSession != null && mCurrentSession.isOnline() && mCurrentSession.getServerSessionId() > 0) {
				TextView tv = (TextView)findViewById(R.id.textview_uploadstatustext);
				tv.setText(getString(R.string.uploadsession_retransmit));
				findViewById(R.id.linearlayout_social_sharing).setVisibility(View.VISIBLE);
			}

			// check if auto upload is enabled
			Bundle b = getIntent().getExtras();
			if (b != null) {
				boolean autoupload = b.getBoolean("autoupload");
				if (autoupload) {
					if (mCurrentSession != null && !mCurrentSession.isOnline()) {
						uploadSession();
					}
				}
			} else {
				if (mCurrentSession != null && !mCurrentSession.isOnline()) {
					uploadSession();
				}
			}
		}

		// Inside handleMessage this method hides the activity's uploadSession, so automatic
		// uploads skip the Facebook token check. Otherwise it repeats the steps of the activity's
		// version.
		private void uploadSession() {
			TextView tv = (TextView) findViewById(R.id.textview_uploadstatustext);
			tv.setEnabled(false);
			tv.setText(R.string.uploadsession_transmitting);
			mTxtUploadStatusInfo.setVisibility(View.VISIBLE);
			// Recorded so that onSuccess saves the session that was uploaded, even if another
			// session has been loaded since.
			mUploadSession = mCurrentSession;
			SessionManager.getInstance().uploadSession(mUploadSession, UploadSession.this, mProgress, UploadSession.this);
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
			// The row ignores clicks while disabled, so this case runs only after a session has
			// been delivered.
			case R.id.linearlayout_upload:
				uploadSession();
				break;
			// Each share case is silent while no session is loaded, and shows the upload-first
			// toast for a session that is not yet online.
			case R.id.linearlayout_facebook:
				if (mCurrentSession != null) {
					if (mCurrentSession.isOnline()) {
						shareSessionOnFacebook();
					} else {
						showToast(getResources().getText(R.string.uploadsession_uploadfirst).toString());
					}
				}
				break;
			case R.id.linearlayout_twitter:
				if (mCurrentSession != null) {
					if (mCurrentSession.isOnline()) {
						shareSessionOnTwitter();
					} else {
						showToast(getResources().getText(R.string.uploadsession_uploadfirst).toString());
					}
				}
				break;
			case R.id.linearlayout_mail:
				if (mCurrentSession != null) {
					if (mCurrentSession.isOnline()) {
						shareByMail();
					} else {
						showToast(getResources().getText(R.string.uploadsession_uploadfirst).toString());
					}
				}
				break;
			case R.id.button_done:
				// Closes this screen and opens HistoryDetails in its place.
				finish();
				startActivity(new Intent(this, HistoryDetails.class));
				break;
		}
	}

	private void shareByMail() {
		MailUtil.shareSessionByMail(this, mCurrentSession);
	}

	private void uploadSession() {
		LoginCredentials loginCredentials = GlobalSettings.getInstance(this).getLoginCredentials();
		// Any login other than a dradatro login is treated as a Facebook login. An invalid token
		// opens the account settings instead of starting the upload.
		if (!loginCredentials.isDradatroLogin()) {
			// check if fb token is valid
			Facebook facebook = ((DradatroApplication) getApplication()).getFacebook(this);
			if (!facebook.isSessionValid()) {
				new AlertDialog.Builder(this).setMessage(getString(R.string.facebook_token_expired))
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(UploadSession.this, SettingsSocialNetworkAccounts.class));
							}

						}).setNegativeButton(R.string.cancel, null).show();
				return;
			}
		}

		// From here on it matches the handler's automatic upload: the status text is disabled and
		// set to transmitting until onError, onSuccess or onResume resets it.
		TextView tv = (TextView) findViewById(R.id.textview_uploadstatustext);
		tv.setEnabled(false);
		tv.setText(R.string.uploadsession_transmitting);
		mTxtUploadStatusInfo.setVisibility(View.VISIBLE);
		mUploadSession = mCurrentSession;
		SessionManager.getInstance().uploadSession(mUploadSession, UploadSession.this, mProgress, UploadSession.this);
	}

	/**
	 * The positive button opens the social network account settings, and the negative button only
	 * closes the dialog.
	 */
	private void showErrorDialog(final String _title, final String _message) {
		AlertDialog alertDialog = new AlertDialog.Builder(UploadSession.this).setTitle(_title).setMessage(_message).setPositiveButton(
				R.string.uploadsession_movetosocialnetworkaccounts, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						startActivity(new Intent(UploadSession.this, SettingsSocialNetworkAccounts.class));
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).create();
		alertDialog.show();
	}

	private void shareSessionOnFacebook() {
		Facebook facebook = ((DradatroApplication) getApplication()).getFacebook(this);
		if (!facebook.isSessionValid()) {
			showErrorDialog(getText(R.string.uploadsession_fail).toString(), getText(R.string.uploadsession_failtext).toString());
			return;
		} else {
			// With a zero server session id nothing happens and no message is shown.
			if (mCurrentSession.getServerSessionId() != 0) {
				try {
					LogoImage.showProgressBar(UploadSession.this, true);
					((TextView) findViewById(R.id.upload_fbtext)).setText(getText(R.string.uploadsession_share_fb_publishing).toString());
					facebook = ((DradatroApplication) getApplication()).getFacebook(this);
					AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);

					// The post carries the formatted message, the session link, a display name, a
					// caption, a picture and a description that includes the app name.
					String feed = FeedBuilder.getFeedString(getString(R.string.facebook_message_format_string), mCurrentSession, this);

					Bundle bundle = new Bundle();
					bundle.putString("message", feed);
					String link = FeedBuilder.getLinkString(mCurrentSession);
					bundle.putString("link", link);
					bundle.putString("name", getText(R.string.facebook_display_on_map).toString());
					bundle.putString("caption", getString(R.string.facebook_caption));
					bundle.putString("picture", FeedBuilder.getPictureString(mCurrentSession));
					String description = String.format(getString(R.string.facebook_description), getString(R.string.app_name)); 
					bundle.putString("description", description);
					// Posts to the user's own feed; every callback moves its UI work onto the UI
					// thread with runOnUiThread.
					asyncRunner.request("me/feed", bundle, "POST", new AsyncFacebookRunner.RequestListener() {

						public void onMalformedURLException(MalformedURLException e) {
							onIOException(e);
						}

						// On I/O failure, a malformed address or a missing file included, the Facebook
						// label is reset so the user can try again.
						public void onIOException(IOException e) {
							runOnUiThread(new Runnable() {
								public void run() {
									LogoImage.showProgressBar(UploadSession.this, false);
									AlertDialog alertDialog = new AlertDialog.Builder(UploadSession.this).setMessage(
											getString(R.string.social_sharing_failed_io)).setPositiveButton(getString(R.string.ok), null)
											.create();
									alertDialog.show();
									((TextView) findViewById(R.id.upload_fbtext)).setText(getString(R.string.uploadsession_share_fb));
								}
							});
						}

						public void onFileNotFoundException(FileNotFoundException e) {
							onIOException(e);
						}

						public void onFacebookError(FacebookError e) {
							runOnUiThread(new Runnable() {
								public void run() {
									LogoImage.showProgressBar(UploadSession.this, false);
									showErrorDialog(getText(R.string.uploadsession_fail).toString(), getText(R.string.uploadsession_failtext)
											.toString());
									((TextView) findViewById(R.id.upload_fbtext)).setText(getText(R.string.uploadsession_share_fb).toString());
								}
							});
						}

						public void onComplete(final String response) {

							runOnUiThread(new Runnable() {
								public void run() {
									try {
										// A response that does not parse or has no "id" field
										// counts as a failed post and resets the label.
										JSONObject json = Util.parseJson(response);
										@SuppressWarnings("unused")
										String postId = json.getString("id");
										((TextView) findViewById(R.id.upload_fbtext)).setText(getText(R.string.uploadsession_share_fb_done)
												.toString());
										FlurryAgent.onEvent("Shared_On_Facebook");
									} catch (JSONException e) {
										showErrorDialog(getText(R.string.uploadsession_fail).toString(), getText(R.string.uploadsession_failtext)
												.toString());
										((TextView) findViewById(R.id.upload_fbtext)).setText(getText(R.string.uploadsession_share_fb).toString());
									} catch (FacebookError e) {
										showErrorDialog(getText(R.string.uploadsession_fail).toString(), getText(R.string.uploadsession_failtext)
												.toString());
										((TextView) findViewById(R.id.upload_fbtext)).setText(getText(R.string.uploadsession_share_fb).toString());
									}
									// The progress indicator is hidden after both success and
									// failure.
									LogoImage.showProgressBar(UploadSession.this, false);
								}
							});
						}
					});
				} catch (Exception e) {
					LogoImage.showProgressBar(UploadSession.this, false);
					showErrorDialog(getText(R.string.uploadsession_fail).toString(), getText(R.string.uploadsession_failtext).toString());
					((TextView) findViewById(R.id.upload_fbtext)).setText(getText(R.string.uploadsession_share_fb).toString());
				}
			}
		}

	}

	private void shareSessionOnTwitter() {
		if (!((DradatroApplication) getApplication()).getTwitter(this).isSessionValid()) {
			showErrorDialog(getText(R.string.uploadsession_fail).toString(), getText(R.string.uploadsession_failtext).toString());
			return;
		} else {
			// As with Facebook, a zero server session id makes the share do nothing.
			if (mCurrentSession.getServerSessionId() != 0) {
				try {
					LogoImage.showProgressBar(UploadSession.this, true);
					((TextView) findViewById(R.id.upload_twtext)).setText(getText(R.string.uploadsession_share_tw_publishing).toString());

					String feed = FeedBuilder.getFeedString(getString(R.string.twitter_message_format_string), mCurrentSession, this);
					// The tweet is the formatted message followed by a space and the session link.
					feed += " " + FeedBuilder.getLinkString(mCurrentSession);

					((DradatroApplication) getApplication()).getTwitter(this).postStatus(feed, new IRequestListener() {
						public void onComplete() {
							runOnUiThread(new Runnable() {
								public void run() {
									((TextView) findViewById(R.id.upload_twtext)).setText(getText(R.string.uploadsession_share_tw_done).toString());
									FlurryAgent.onEvent("Shared_On_Twitter");
									LogoImage.showProgressBar(UploadSession.this, false);
								}
							});
						}

						public void onError(String _error) {
							// The error text is only logged; the user sees the generic failure
							// dialog.
							Log.e("dradatro", "share on twitter failed: " + _error);


							runOnUiThread(new Runnable() {
								public void run() {
									LogoImage.showProgressBar(UploadSession.this, false);
									showErrorDialog(getText(R.string.uploadsession_fail).toString(), getText(R.string.uploadsession_failtext)
											.toString());
									((TextView) findViewById(R.id.upload_twtext)).setText(getText(R.string.uploadsession_share_tw).toString());
								}
							});

						}
					});

				} catch (Exception e) {

					LogoImage.showProgressBar(UploadSession.this, false);
					showErrorDialog(getText(R.string.uploadsession_fail).toString(), getText(R.string.uploadsession_failtext).toString());
					((TextView) findViewById(R.id.upload_twtext)).setText(getText(R.string.uploadsession_share_tw).toString());
				}
			}
		}
	}

	private void showToast(String _message) {
		Toast.makeText(this, _message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Does nothing; only the percent overload moves the bar.
	 */
	public void updateProgress(final int currentValue, final int maxValue) {
	}

	public void updateProgress(final int percent) {

		// Posted to the UI thread because the listener may be called from elsewhere. Each call
		// also resets the status text to transmitting.
		runOnUiThread(new Runnable() {
			public void run() {
				mProgress.setProgress(percent);
				((TextView) findViewById(R.id.textview_uploadstatustext)).setText(R.string.uploadsession_transmitting);
			}
		});
	}

	public void updateStatusText(final int resid, final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The shown text is the resource string followed by the given text, or the
				// resource string alone when the text is null.
				String completeText = getString(resid);
				if (text != null) {
					completeText += text;
				}

				mTxtUploadStatusInfo.setText(completeText);
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period of the screen forms one
		// analytics session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	public void onError(final int status, Exception e, String message) {

		runOnUiThread(new Runnable() {
			public void run() {
				// An invalid-credentials status gets a relogin message; every other status gets
				// the generic network error.
				switch (status) {
					// invalid user or password
					case WebService.Status.INVALID_CREDENTIALS:
						new AlertDialog.Builder(UploadSession.this).setMessage(getString(R.string.invalid_user_or_password_relogin)).setPositiveButton(
								getString(R.string.ok), null).show();
						break;
					default:
						new AlertDialog.Builder(UploadSession.this).setMessage(getString(R.string.network_error)).setPositiveButton(
								getString(R.string.ok), null).show();
						break;
				}

				((TextView) findViewById(R.id.textview_uploadstatustext)).setText(R.string.uploadsession_retransmit);
				mTxtUploadStatusInfo.setVisibility(View.GONE);

				// check if session is online -> show social sharing
				if (mCurrentSession != null && mCurrentSession.isOnline()) {
					findViewById(R.id.linearlayout_social_sharing).setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void onSuccess(int status, String response) {

		runOnUiThread(new Runnable() {
			public void run() {
				// Saves the uploaded session as the upload left it, before the shown session's online
				// state decides whether sharing is shown; a session still loading shows it on arrival.
				SessionManager.getInstance().updateSession(mUploadSession, false);

				TextView tvUploadSession = (TextView) findViewById(R.id.textview_uploadstatustext);
				tvUploadSession.setText(R.string.uploadsession_retransmit);

				tvUploadSession.setEnabled(true);
				mTxtUploadStatusInfo.setVisibility(View.GONE);

				// check if session is online -> show social sharing
				if (mCurrentSession != null && mCurrentSession.isOnline()) {
					findViewById(R.id.linearlayout_social_sharing).setVisibility(View.VISIBLE);
				}
			}
		});
	}
}
