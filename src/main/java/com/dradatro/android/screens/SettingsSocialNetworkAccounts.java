/*
 * Lets the user connect or disconnect Facebook and Twitter accounts and returns to the Settings
 * screen on Done. Views are built once, but onResume reattaches click listeners, re-registers the
 * Facebook auth listener and re-reads the Twitter session, so returning from the Twitter login
 * screen updates the status text. onPause removes the auth listener again, and onStart and onStop
 * open and close the analytics session around each visible period.
 */
package com.dradatro.android.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dradatro.android.facebook.Facebook;
import com.dradatro.android.facebook.LoginButton;
import com.dradatro.android.facebook.SessionEvents;
import com.dradatro.android.layout.LogoImage;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.android.pro.DradatroApplication;
import com.dradatro.android.twitter.Twitter;
import com.dradatro.android.twitter.TwitterLoginActivity;

/**
 * Settings screen for Facebook and Twitter accounts. Views are set up once in onCreate, listeners in
 * onResume.
 */
public class SettingsSocialNetworkAccounts extends Activity implements View.OnClickListener {

    /**
     * Info text shown in place of the Facebook login button when the account is not a Dradatro
     * login.
     */
    private TextView txtFacebookInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        setLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listeners need the views that setLayout inflated in onCreate.
        setTouchEvents();
        prepareFacebookConnect();
        prepareTwitterConnect();
    }

    @Override
    public void onPause() {
        // Removes the same listener instance that prepareFacebookConnect added in onResume,
        // keeping add and remove paired across each pause.
        SessionEvents.removeAuthListener(mFacebookAuthListener);
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts the analytics session that onStop ends, so events logged in onClick fall inside
        // an open session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Initializes screen controls.
     */
    private void setLayout() {
        LinearLayout ll;
        ll = (LinearLayout) this.findViewById(R.id.top_content);
        LogoImage li = new LogoImage(this);
        ll.addView(li);
        FrameLayout fl = (FrameLayout) this.findViewById(R.id.main_content);
        fl.setPadding(0, 0, 0, 0);
        fl.addView(RelativeLayout.inflate(this, R.layout.settings_socialnetworkaccounts, null));

        // Looked up in the frame that was just inflated, so it is valid from onCreate on.
        txtFacebookInfo = (TextView) fl.findViewById(R.id.txtFacebookInfo);
    }


    /**
     * Assigns events
     */
    private void setTouchEvents() {
        findViewById(R.id.settings_linearlayout_twitter).setOnClickListener(this);
        findViewById(R.id.button_done).setOnClickListener(this);
    }

    /**
     * Facebook connect
     */
    private void prepareFacebookConnect() {
        LoginButton loginButton = (LoginButton) findViewById(R.id.settings_fbbutton);
        // Facebook login button is shown only for a Dradatro login; otherwise the info text
        // replaces it.
        if (GlobalSettings.getInstance(this).getLoginCredentials().isDradatroLogin()) {
            loginButton.setVisibility(View.VISIBLE);
            txtFacebookInfo.setVisibility(View.GONE);
        } else {
            loginButton.setVisibility(View.GONE);
            txtFacebookInfo.setVisibility(View.VISIBLE);
        }
        Facebook facebook = ((DradatroApplication) getApplication()).getFacebook(this);
        SessionEvents.addAuthListener(mFacebookAuthListener);
        SessionEvents.addLogoutListener(new SessionEvents.LogoutListener() {
            @Override
            public void onLogoutBegin() {
            }

            @Override
            public void onLogoutFinish() {
            }
        });

        // The button gets the application's shared Facebook object and the permission set before
        // its image is refreshed to match the current login state.
        loginButton.init(facebook, Facebook.PERMISSIONS);
        loginButton.refreshDrawalbeAccordingToState(this);
    }

    /**
     * Twitter connect
     */
    private void prepareTwitterConnect() {
        Twitter twitter = ((DradatroApplication) getApplication()).getTwitter(this);
        // Processed before isSessionValid is read, so a token retrieved on return from the Twitter
        // login screen is reflected in the status text right away.
        processTwitterCallback();

        // Only the connected case sets text here; otherwise the layout's own text stays.
        if (twitter.isSessionValid()) {
            TextView textview = ((TextView) findViewById(R.id.settings_textview_twitterstatus));
            textview.setText(getText(R.string.settings_socialnetworkaccounts_connectedwithtwitter).toString());
        }
    }

    /**
     * Process the Twitter callback
     */
    private void processTwitterCallback() {
        ((DradatroApplication) getApplication()).getTwitter(this).retrieveAccessToken(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_done:
                // Done opens the Settings screen and closes this one instead of just finishing.
                this.startActivity(new Intent(this, Settings.class));
                this.finish();
                break;
            case R.id.settings_linearlayout_twitter:
                // The row acts as a toggle: with no valid session it opens the login screen with
                // the permission URL as the "URL" extra, otherwise it clears the stored session
                // and resets the text.
                if (!((DradatroApplication) getApplication()).getTwitter(this).isSessionValid()) {
                    Intent intent = new Intent(this, TwitterLoginActivity.class);
                    intent.putExtra("URL", ((DradatroApplication) getApplication()).getTwitter(this).getPermissionURL());
                    this.startActivity(intent);

                    FlurryAgent.onEvent("Settings_Social_Twitter_Login");
                } else {
                    ((DradatroApplication) getApplication()).getTwitter(this).clear(this);
                    TextView textview = ((TextView) findViewById(R.id.settings_textview_twitterstatus));
                    textview.setText(getText(R.string.settings_socialnetworkaccounts_connectwithtwitter).toString());

                    FlurryAgent.onEvent("Settings_Social_Twitter_Logout");
                }
                break;
        }
    }

    /**
     * Held in a field so that the instance passed to addAuthListener is the same one passed to
     * removeAuthListener.
     */
    private SessionEvents.AuthListener mFacebookAuthListener = new SessionEvents.AuthListener() {
        @Override
        public void onAuthSucceed() {
        }

        @Override
        public void onAuthFail(String error) {
        }
    };
}
