/*
 * Lets the user enter a promotion code, sends it to a web service and shows which promotion
 * features are active. Typing enables the submit button only for non-empty text, and a submit
 * shows a non-cancelable progress dialog while the request runs, with this activity as its
 * callback. onSuccess and onError move back to the UI thread, dismiss that dialog, then either
 * store and list the returned features or show a message chosen by the status. onResume fills the
 * feature list from the stored settings, and onPause finishes the activity.
 */
package com.dradatro.android.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dradatro.android.data.PromotionFeature;
import com.dradatro.android.data.PromotionFeatureList;
import com.dradatro.android.layout.Dialogs;
import com.dradatro.android.layout.LogoImage;
import com.dradatro.android.layout.MenuButtons;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.net.HttpObjectCallback;
import com.dradatro.net.ws.WebService;
import com.dradatro.util.StringUtil;

import java.util.HashMap;
import java.util.Hashtable;

public class PromoCode extends Activity implements View.OnClickListener, HttpObjectCallback
{
	/**
	 * Created anew on each submit before the request starts, so the callbacks always have a dialog
	 * to dismiss; it stays null until the first submit, which is why onPause checks it.
	 */
	private ProgressDialog mProgressDialog;
	
	/**
	 * onCreate() callback
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		setLayout();
		findViewById(R.id.button_submit_promocode).setOnClickListener(this);
		((EditText)findViewById(R.id.edittext_promocode)).addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{}
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}
			// Runs after every edit, e.g. deleting the last character leaves "" and disables the
			// button, typing one character enables it again.
			public void afterTextChanged(Editable s)
			{
				String code = s.toString();
				if (code.length() > 0)
					findViewById(R.id.button_submit_promocode).setEnabled(true);
				else
					findViewById(R.id.button_submit_promocode).setEnabled(false);
			}
		});
	}

	/**
	 * Prepares the layout.
	 */
	private void setLayout()
	{
		// add dradatro logo to the top-content
		LinearLayout ll = (LinearLayout)findViewById(R.id.top_content);
		ll.addView(new LogoImage(this));
		
		// add the mainmenu buttons in the bottom
		LinearLayout ll2 = (LinearLayout)findViewById(R.id.bottom_content);
		ll2.addView(new MenuButtons(this, R.id.bottom_menu_settings));

		FrameLayout fl = (FrameLayout)findViewById(R.id.main_content);
		
		View newChildView = RelativeLayout.inflate(this, R.layout.promocode, null);
		fl.addView(newChildView);
	}
	
	/**
	 * onResume() callback, shows the activated features.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		updateUIActivatedFeatures(GlobalSettings.getInstance(this).getPromotionFeatureList());
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Finishes whenever the screen loses the foreground, so it never stays on the back stack. A
		// validation under way loses its progress dialog here, while the window still exists.
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		finish();
	}

	/**
	 * onStart() callback
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	/**
	 * onStop() callback
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * onClick() callback
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.button_submit_promocode:
				String code = ((EditText)findViewById(R.id.edittext_promocode)).getText().toString();
				// An empty code starts no request and shows no dialog.
				if (code.length() > 0)
				{
					mProgressDialog = new ProgressDialog(this);
					mProgressDialog.setMessage(getResources().getString(R.string.promocode_validating));
					// Not cancelable, so only onSuccess, onError or leaving the screen dismisses it.
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
					// The code is upper-cased first, so "abc1" and "ABC1" send the same request;
					// the result comes back through onSuccess or onError of this activity.
					WebService.redeemPromotionCode(this, code.toUpperCase(), GlobalSettings.udid, this);
				}
				break;
		}
	}
	
	/**
	 * Builds one line per key the list reports as valid, as "* name", plus a "valid until" date
	 * when validTo is set and below Long.MAX_VALUE. Lines follow the HashMap key order, which is
	 * unspecified; with no valid features the text view is set to an empty string.
	 */
	private void updateUIActivatedFeatures(PromotionFeatureList featureList)
	{	
		TextView tvPromoActiveFeatures = (TextView) findViewById(R.id.tvPromoActiveFeatures);
		HashMap<String, PromotionFeature> featureHashMap =  featureList.getPromotionFeatures();
		
		String featureListText = "";
		for (String featureKey : featureHashMap.keySet())
		{
			if (featureList.isPromotionFeatureValid(featureKey))
			{
				PromotionFeature feature = featureHashMap.get(featureKey);
				featureListText += "* " + getFeatureName(featureKey);
				if (feature.validTo != null && feature.validTo.longValue() < Long.MAX_VALUE)
					featureListText += " (" + getString(R.string.valid_until) + " " + StringUtil.toDateString(feature.validTo.longValue()) + ")";
				featureListText += "\n";
			}
		}
		
		tvPromoActiveFeatures.setText(featureListText);
	}
	
	/**
	 * Four known keys map to localized names; any other key is shown as it is.
	 */
	private String getFeatureName(String featureKey)
	{
		String result;
		if ("geoTagging".equals(featureKey))
		{
			result = getString(R.string.feature_geo_tagging);
		}
		else if ("noAds".equals(featureKey))
		{
			result = getString(R.string.feature_no_ads);
		}
		else if ("voiceFeedback".equals(featureKey))
		{
			result = getString(R.string.feature_voice_feedback);
		}
		else if ("heartRate".equals(featureKey))
		{
			result = getString(R.string.feature_heart_rate);
		}
		else
		{
			result = featureKey;
		}
		
		return result;
	}

	/**
	 * May be called off the UI thread, so the dialog and any alert are handled inside
	 * runOnUiThread.
	 */
	public void onError(final int status, final Exception e, final String response, Hashtable<String, String> responseHeaders)
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
				mProgressDialog.dismiss();
				// A screen left meanwhile has finished, and no dialog is shown on its window.
				if (isFinishing())
					return;
				// A null exception means the server answered with a status code; otherwise the
				// request itself failed and Dialogs.showError reports it by status.
				if (e == null) //server error
				{
					// Status 1 shows the unknown-code message and 2 the already-used message; 3
					// and any other value share the generic failure message.
					switch (status)
					{
						case 1:
							new AlertDialog.Builder(PromoCode.this).setMessage(getString(R.string.promocode_unknown)).setPositiveButton(getString(R.string.ok), null).show();
						break;
						case 2:
							new AlertDialog.Builder(PromoCode.this).setMessage(getString(R.string.promocode_used)).setPositiveButton(getString(R.string.ok), null).show();
						break;
						case 3:
							new AlertDialog.Builder(PromoCode.this).setMessage(getString(R.string.promocode_failure)).setPositiveButton(getString(R.string.ok), null).show();
						break;
						default:
							new AlertDialog.Builder(PromoCode.this).setMessage(getString(R.string.promocode_failure)).setPositiveButton(getString(R.string.ok), null).show();
						break;
					}
				}
				else
				{
					Dialogs.showError(PromoCode.this, status);
				}
			}
		});
		
	}

	/**
	 * The returned list is stored in GlobalSettings before the text is updated, so a later
	 * onResume shows the same features; the store happens even when the screen is finishing, only
	 * the success alert is skipped then.
	 */
	public void onSuccess(int status, final Object result)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				mProgressDialog.dismiss();
				// A null result or one of another type just closes the progress dialog without any
				// message.
				if (result != null && result instanceof PromotionFeatureList)
				{
					GlobalSettings.getInstance(PromoCode.this).updatePromoFeatures((PromotionFeatureList) result);
					updateUIActivatedFeatures((PromotionFeatureList) result);

					if (!isFinishing())
						new AlertDialog.Builder(PromoCode.this).setMessage(getString(R.string.promocode_successful)).setPositiveButton(getString(R.string.ok), null).show();
				}
			}
		});
	}
}
