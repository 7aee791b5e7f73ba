/*
 * Signs a user in with email and password or with a Facebook access token, or registers a new
 * account. The new user checkbox switches the form between login and register mode, showing the
 * repeat-password field. Login validates the fields and calls WebService.login with
 * mLoginListener. Registration validates, stores the credentials in the application and starts
 * SettingsUserData; when that returns under request code 1, onActivityResult calls
 * WebService.registerUser, and mRegisterListener logs in with the same credentials after a
 * confirmation dialog. On a successful login the user and credentials go to GlobalSettings, and
 * sessions stored under user id -1 are offered for import before SessionTraining opens. Web
 * service callbacks move their work onto the UI thread with runOnUiThread.
 */
package com.dradatro.android.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dradatro.android.data.LoginCredentials;
import com.dradatro.android.data.User;
import com.dradatro.android.database.Session;
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.facebook.Facebook;
import com.dradatro.android.facebook.LoginButton;
import com.dradatro.android.facebook.SessionEvents;
import com.dradatro.android.facebook.SessionStore;
import com.dradatro.android.layout.Dialogs;
import com.dradatro.android.layout.LogoImage;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.android.pro.DradatroApplication;
import com.dradatro.android.service.SensorTracker;
import com.dradatro.net.ws.LoginListener;
import com.dradatro.net.ws.WebService;

import java.util.Vector;

/**
 * Class responsible for user login
 */
public class Login extends Activity implements View.OnClickListener
{

    /**
     * Credentials of the latest attempt, replaced by each login, register or Facebook path; the
     * login success handler rereads them from the application.
     */
    private LoginCredentials mLoginCredentials;
    private TextView mTxtEmail;
    private TextView mTxtPassword;
    private CheckBox mCheckNewUser;
    /**
     * One dialog field shared by all requests; each request creates a new dialog and the listeners
     * dismiss whichever is current.
     */
    private ProgressDialog mProgressDialog;
    public static final int MINIMUM_PASSWORD_LENGTH = 6;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        setLayout();
        createUIControlHandles();
        setTouchEvents();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first press of a key is handled here; repeats go to the default handling.
        if (event.getRepeatCount() == 0)
        {
            switch (keyCode)
            {
                // Back sends the user to the home screen and returns without calling super, so
                // this key does not reach the default back handling.
                case KeyEvent.KEYCODE_BACK:
                {
                    // "minimize" the application instead of closing the login!
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    startActivity(i);
                    
                    return false;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /*
     * Function that initializes the views of the layout the activity uses
     * Parameters:
     *     -
     * No parameters
     * Returns:
     *     void
     */
    private void createUIControlHandles()
    {
        // Views cached for the click and listener code; needs setContentView to have run first.
        mTxtEmail = (TextView) findViewById(R.id.e_mail);
        mTxtPassword = (TextView) findViewById(R.id.password);
        mCheckNewUser = (CheckBox) findViewById(R.id.new_user);
    }

    /*Called when an activity is created. It is used to load the layout and assign
     * it to this activity
     * Parameters:
     *     -
     * No parameters
     * Returns:
     *     void
     */
    private void setLayout()
    {
        LinearLayout top_content = (LinearLayout) findViewById(R.id.top_content);
        top_content.addView(new LogoImage(this));
    }
    
    /*Called when an activity is created. It is used to assign actions to touch events
     * Parameters:
     *     -
     * No parameters
     * Returns:
     *     void
     */
    private void setTouchEvents()
    {
        findViewById(R.id.later).setOnClickListener(this);
        findViewById(R.id.login).setOnClickListener(this);
        findViewById(R.id.new_user).setOnClickListener(this);
    }
    
    /**
     * Reinitializes the layout
     */
    protected void onResume()
    {
        super.onResume();
        
        // Each return to the screen clears the password and resets to login mode, while the typed
        // email is kept.
        mTxtPassword.setText("");
        mCheckNewUser.setChecked(false);
        findViewById(R.id.re_password).setVisibility(View.GONE);
        findViewById(R.id.re_password_label).setVisibility(View.GONE);

        ((Button)findViewById(R.id.login)).setText(R.string.login);
        
        // Registers the Facebook auth listener on every resume; onPause removes it, so the two
        // calls stay paired.
        prepareFacebookConnect();
    }
    
    private void prepareFacebookConnect()
    {
        Facebook facebookInstance = ((DradatroApplication) getApplication()).getFacebook(this);
        SessionEvents.addAuthListener(mFacebookLoginListener);

        LoginButton fbLoginButton = (LoginButton) findViewById(R.id.login_fbbutton);
        // Binds the button to the application's Facebook instance and updates its drawable to the
        // current session state.
        fbLoginButton.init(facebookInstance, Facebook.PERMISSIONS);
        fbLoginButton.refreshDrawalbeAccordingToState(this);        
    }
    
    protected void onPause()
    {
        SessionEvents.removeAuthListener(mFacebookLoginListener);
        
        // Stops the SensorTracker service whenever this screen leaves the foreground.
        stopService(new Intent(this, SensorTracker.class)); 

        super.onPause();
    }
    
    public void onClick(View v)
    {
        switch(v.getId()) {
            // Switching to register mode relabels the button and shows an emptied repeat-password
            // field; unchecking hides it again.
            case (R.id.new_user):
            {   // shows or hides registration views
                Button loginButton = (Button)findViewById(R.id.login);

                if (mCheckNewUser.isChecked())
                {
                    loginButton.setText(R.string.register);

                    EditText rePassword = (EditText)findViewById(R.id.re_password);
                    rePassword.setText("");

                    findViewById(R.id.re_password_label).setVisibility(View.VISIBLE);
                    rePassword.setVisibility(View.VISIBLE);
                }
                else
                {
                    loginButton.setText(R.string.login);

                    findViewById(R.id.re_password_label).setVisibility(View.GONE);
                    findViewById(R.id.re_password).setVisibility(View.GONE);
                }
                break;
            }
            case (R.id.later):
            {   // start session_training page
                Intent intent = new Intent(this, SessionTraining.class);
                startActivity(intent);
                break;
            }
                // Last case, so the missing break changes nothing.
                case (R.id.login):
                {   // login or register
                    if (mCheckNewUser.isChecked())
                    {
                        onButtonRegister();
                    }
                    else
                    {
                        onButtonLogin();
                    }
                }
        }
    }
    
    /**
     * Handles a login request from the application
     */
    private void onButtonLogin()
    {
        // The email is trimmed but the password is used exactly as typed.
        String username = mTxtEmail.getText().toString().trim();
        String password = mTxtPassword.getText().toString();

        // The email check runs first, so a bad email gives error 2 even if the password is also
        // too short.
        if (!isEmailValid(username))
        {
            Dialogs.showError(this, 2);
        }
        else if (username.length() <= 0 || password.length() < MINIMUM_PASSWORD_LENGTH)
        {
            Dialogs.showError(this, 1);
        }
        else
        {
            mLoginCredentials = new LoginCredentials(username, password);
            ((DradatroApplication)getApplication()).setLoginCredentials(mLoginCredentials);
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getResources().getString(R.string.login_wait));
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
            // Asynchronous; the result comes back through mLoginListener.
            WebService.login(mLoginCredentials, mLoginListener);
        }
    }
    
    /**
     * E-Mail validation
     * @param email
     * @return true on success
     */
    private boolean isEmailValid(String email)
    {
        String[] emailSplit = email.split("@");

        if (emailSplit != null && emailSplit.length == 2)
        {
            if (emailSplit[0].length() > 0 && emailSplit[1].length() >= 3 && emailSplit[1].contains("."))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the result of a child activity
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 1 comes from onButtonRegister; any result other than canceled starts
        // registration with the user data held in GlobalSettings.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 1:
                if (resultCode != RESULT_CANCELED)
                {
                    User newUser = GlobalSettings.getInstance(this).getUserData();
                    // onActivityResult runs before onResume clears the password, so the typed
                    // email and password can still be read from the fields.
                    String email = mTxtEmail.getText().toString().trim();
                    String password = mTxtPassword.getText().toString();
                    mLoginCredentials = new LoginCredentials(email, password);
                    mProgressDialog = new ProgressDialog(this);
                    mProgressDialog.setMessage(getString(R.string.register_wait));
                    mProgressDialog.setCancelable(true);
                    mProgressDialog.show();
                    // Asynchronous; the result comes back through mRegisterListener.
                    WebService.registerUser(mLoginCredentials, newUser, mRegisterListener);
                }
                break;
        }
    }

    /**
     * Handles the registration request for a new user
     */
    private void onButtonRegister()
    {
        EditText edtRePassword = (EditText) findViewById(R.id.re_password);
        String email = mTxtEmail.getText().toString().trim();
        String password = mTxtPassword.getText().toString();
        String repassword = edtRePassword.getText().toString();

        // Checks run in order email, matching passwords, then length, so only the first failing
        // rule is reported.
        if (!isEmailValid(email))
        {
            Dialogs.showError(this, 2);
        }
        else if (!password.equals(repassword))
        {
            Dialogs.showError(this, 4);
        }
        else if (mTxtPassword.length() < MINIMUM_PASSWORD_LENGTH)
        {
            Dialogs.showError(this, 3);
        }
        else
        {
            mLoginCredentials = new LoginCredentials(email, password);
            ((DradatroApplication)getApplication()).setLoginCredentials(mLoginCredentials);
            // Registration continues in onActivityResult once SettingsUserData returns under
            // request code 1.
            Intent intent = new Intent(this, SettingsUserData.class);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Listens for Facebook authentication and logs in with the session's access token through the
     * same mLoginListener as email logins.
     */
    private SessionEvents.AuthListener mFacebookLoginListener = new SessionEvents.AuthListener() {
        @Override
        public void onAuthSucceed()
        {
            Facebook facebookInstance = ((DradatroApplication) getApplication()).getFacebook(Login.this);
            
            mProgressDialog = new ProgressDialog(Login.this);
            mProgressDialog.setMessage(getResources().getString(R.string.login_wait));
            mProgressDialog.setCancelable(true);

            // Errors from showing the dialog are ignored so the login request below is still sent.
            try {
                mProgressDialog.show();
            } catch (Exception ex) {
            }
            
            mLoginCredentials = new LoginCredentials(facebookInstance.getAccessToken());
            ((DradatroApplication)getApplication()).setLoginCredentials(mLoginCredentials);

            WebService.login(mLoginCredentials, mLoginListener);
        }

        // A failed Facebook authentication does nothing on this screen.
        @Override
        public void onAuthFail(String error)
        {
            // no-op
        }
    };

    private LoginListener mLoginListener = new LoginListener()
    {
        // Runs its work on the UI thread whatever thread the web service calls from; after any
        // failed login the Facebook session is cleared and the button redrawn.
        @Override
        public void onError(final int errorCode, final String message)
        {
            Login.this.runOnUiThread(new Runnable(){
                public void run()
                {
                    mProgressDialog.dismiss();
                    Dialogs.showError(Login.this, errorCode);
                    Facebook facebookInstance = ((DradatroApplication) getApplication()).getFacebook(Login.this);
                    facebookInstance.clearSession(Login.this);
                    ((LoginButton) findViewById(R.id.login_fbbutton)).refreshDrawalbeAccordingToState(Login.this);
                }
            });
        }

        @Override
        public void onSuccess(final User user)
        {
            Login.this.runOnUiThread(new Runnable(){
                public void run()
                {
                    mProgressDialog.dismiss();
                    // Persists the user id, user data and the credentials read back from the
                    // application.
                    GlobalSettings.getInstance(Login.this).setUserId(user.getId());
                    GlobalSettings.getInstance(Login.this).setUserData(user);
                    mLoginCredentials = ((DradatroApplication)getApplication()).getLoginCredentials();
                    GlobalSettings.getInstance(Login.this).setLoginCredentials(mLoginCredentials);

                    // login type 2 is a facebook login
                    if (mLoginCredentials.getLoginType() == LoginCredentials.FACEBOOK_LOGIN)
                    {
                        SessionStore.save(((DradatroApplication) getApplication()).getFacebook(Login.this), Login.this);
                    }

                    // check if unassigned sessions exist
                    SessionManager.getInstance().loadSessionsByUserId(Login.this, -1, new Handler()
                    {
                        @Override
                        public void handleMessage(Message msg)
                        {
                            Vector<Session> sessions = (Vector<Session>)msg.getData().getSerializable("sessions");

                            // With one or more such sessions a dialog that cannot be cancelled
                            // forces a choice; either choice opens SessionTraining, and with none
                            // it opens directly.
                            if (sessions.size() > 0)
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
                                // The message is formatted with the number of sessions found.
                                builder.setMessage(String.format(getString(R.string.import_database), sessions.size()));
                                builder.setCancelable(false);
                                builder.setPositiveButton(getString(R.string.import_takeownership), new DialogInterface.OnClickListener() {
                        
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                        // Imports the sessions stored under user id -1 into the
                                        // logged-in user's id.
                                        SessionManager.getInstance().importData(Login.this, -1L, user.getId(), true);
                                        Intent intent = new Intent(Login.this, SessionTraining.class);
                                        startActivity(intent);
                                    }
                                });
                                
                                builder.setNegativeButton(getString(R.string.import_ignore), new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                        Intent intent = new Intent(Login.this, SessionTraining.class);
                                        startActivity(intent);                                        
                                    }
                                });
                                
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                            else
                            {
                                // start session_training page
                                Intent intent = new Intent(Login.this, SessionTraining.class);
                                startActivity(intent);
                            }
                        }
                    });
                }
            });
        }
    };

    /**
     * On a failed registration the checkbox is set and onClick is called directly, which shows an
     * emptied repeat-password field again before the error is shown.
     */
    private LoginListener mRegisterListener = new LoginListener()
    {
        @Override
        public void onError(final int errorCode, final String message)
        {
            Login.this.runOnUiThread(new Runnable(){
                public void run()
                {
                    mProgressDialog.dismiss();
                    mCheckNewUser.setChecked(true);
                    onClick(mCheckNewUser);
                    Dialogs.showError(Login.this, errorCode);
                }
            });
        }

        // After the user confirms the success dialog, the same credentials are sent to
        // WebService.login, so registration ends in the normal login flow.
        @Override
        public void onSuccess(final User user)
        {
            Login.this.runOnUiThread(new Runnable(){
                public void run()
                {
                    mProgressDialog.dismiss();
                    new AlertDialog.Builder(Login.this).setMessage(getString(R.string.user_register_success))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                mProgressDialog = new ProgressDialog(Login.this);
                                mProgressDialog.setMessage(getResources().getString(R.string.login_wait));
                                mProgressDialog.setCancelable(true);
                                mProgressDialog.show();
                                WebService.login(mLoginCredentials, mLoginListener);
                            }
                    }).show();
                }
            });
        }
    };

    @Override
    public void onStart()
    {
       super.onStart();
       // The analytics session is bracketed by onStart and onStop.
       FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop()
    {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }    
}
