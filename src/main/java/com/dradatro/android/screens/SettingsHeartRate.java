/*
 * Shows and edits the heart-rate monitor setting and drives Bluetooth scanning, connection and
 * disconnection through the shared HeartRateManager. Clicks on the checkbox and scan button start
 * scans or disconnects, asking the system to turn Bluetooth on first when it is off. The manager
 * reports back through mHandler, which is registered in onStart and removed in onStop, so live
 * readings reach the screen only while it is visible. onResume switches the session data file to
 * the current user and loads the saved setting into the checkbox, and onPause writes the checkbox
 * state back to GlobalSettings.
 */
package com.dradatro.android.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dradatro.android.data.HeartRateSettings;
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.heartrate.data.RawHeartRateData;
import com.dradatro.android.layout.LogoImage;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.logic.HeartRateManager;
import com.dradatro.android.pro.R;
import com.dradatro.util.DradatroUtils;

public class SettingsHeartRate extends Activity implements View.OnClickListener {
    private static final String TAG = "SettingsHeartRate";  //logging tag
    /**
     * Request code passed to startActivityForResult for the enable-Bluetooth prompt and matched
     * again in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1; /* Intent request codes */
    private static final int DIALOG_HEART_RATE_ID = 1;

    /****************************************************/
    // Layout
    private FrameLayout contentFrame;

    /****************************************************/
    // UI Controls
    private CheckBox mChkHeartRateEnabled;
    /**
     * The text views below show the connection state, device name, last heart rate and battery
     * level, and are rewritten by mHandler on each manager message.
     */
    private TextView mPulseSensor;
    private TextView mPulseSensorName;
    private TextView mCurrentHeartRate;
    private TextView mBatteryStatus;
    private Button mScanDeviceButton;
    private TextView mStatusText;

    //Bluetooth
    private BluetoothAdapter mBluetoothAdapter;

    // Heart Rate Manager
    private HeartRateManager mHrManager;

    // Handle the heart rate monitor events
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HeartRateManager.MESSAGE_READ: // heart rate data received
                    // For MESSAGE_READ, obj carries one reading; the device name is taken from the
                    // manager, not from the message.
                    RawHeartRateData data = (RawHeartRateData) msg.obj;
                    mPulseSensor.setText(R.string.settings_heart_rate_connected);
                    mPulseSensorName.setText(mHrManager.getBluetoothDevice().getName());
                    mCurrentHeartRate.setText(String.valueOf(data.getHeartRate()));
                    // Battery level is shown as a number with a percent sign, for example 80
                    // becomes "80%".
                    mBatteryStatus.setText(data.getBatteryStatus() + "%");
                    mStatusText.setText(null);
                    // A reading means the scan has finished, so the progress bar started by a
                    // click is hidden here.
                    LogoImage.showProgressBar(SettingsHeartRate.this, false);
                    break;
                case HeartRateManager.MESSAGE_TOAST: // toast
                    // The text comes in obj, since HeartRateManager forwards no message bundle.
                    Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case HeartRateManager.MESSAGE_DISCONNECTED: // connection lost
                    mPulseSensor.setText(R.string.settings_heart_rate_not_connected);
                    mPulseSensorName.setText(R.string.settings_heart_rate_not_available);
                    mCurrentHeartRate.setText(R.string.settings_heart_rate_not_available);
                    mBatteryStatus.setText(R.string.settings_heart_rate_not_available);
                    mStatusText.setText(null);
                    break;
                case HeartRateManager.MESSAGE_STATUS: // status text update
                    String message;
                    // Status obj may be a string resource id or a literal string; an Integer is
                    // resolved with getString first.
                    if (msg.obj instanceof Integer) {
                        message = getString((Integer) msg.obj);
                    } else {
                        message = (String) msg.obj;
                    }
                    mStatusText.setText(message);
                    break;
                case HeartRateManager.MESSAGE_PROGRESS_BAR: // show or hide the logo progress bar
                    // The Boolean in obj chooses whether the logo progress bar is shown or hidden.
                    LogoImage.showProgressBar(SettingsHeartRate.this, (Boolean) msg.obj);
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        setLayout();
        createUIControlHandles();
        setTouchEvents();
        // The manager is taken from a shared instance, so a connection made here can outlive this
        // screen.
        mHrManager = HeartRateManager.getInstance(this);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Initiates layout
     */
    private void setLayout() {
        LinearLayout ll = (LinearLayout) this.findViewById(R.id.top_content);
        ll.addView(new LogoImage(this));
        ll = (LinearLayout) this.findViewById(R.id.bottom_content);
        ll.setVisibility(View.GONE);
        contentFrame = (FrameLayout) this.findViewById(R.id.main_content);
        contentFrame.setPadding(0, 0, 0, 0);
        // The settings layout is inflated into the shared main frame; createUIControlHandles can
        // only find its views after this runs, which is why onCreate calls setLayout first.
        contentFrame.addView(RelativeLayout.inflate(this, R.layout.settings_heart_rate, null));
    }

    /**
     * Assigns events
     */
    private void setTouchEvents() {
        findViewById(R.id.chkHeartRateEnabled).setOnClickListener(this);
        findViewById(R.id.button_done).setOnClickListener(this);
        findViewById(R.id.button_scan_devices).setOnClickListener(this);

    }

    /**
     * Creates handlers for UI controls
     */
    private void createUIControlHandles() {
        mChkHeartRateEnabled = (CheckBox) findViewById(R.id.chkHeartRateEnabled);
        mPulseSensor = (TextView) findViewById(R.id.pulse_sensor);
        mPulseSensorName = (TextView) findViewById(R.id.pulse_sensor_name);
        mCurrentHeartRate = (TextView) findViewById(R.id.current_heart_rate);
        mBatteryStatus = (TextView) findViewById(R.id.battery_status);
        mScanDeviceButton = (Button) findViewById(R.id.button_scan_devices);
        mStatusText = (TextView) findViewById(R.id.status_text);
    }

    @Override
    public void onStart() {
        super.onStart();
        mScanDeviceButton.setText(R.string.scan_for_devices);

        // Paired with removeHandler in onStop, so a hidden screen receives no heart-rate messages.
        mHrManager.addHandler(mHandler);

    }

    @Override
    public void onStop() {
        // Unregistered as the screen is hidden; onStart registers it again.
        mHrManager.removeHandler(mHandler);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user id is cast to int before the session manager switches to that user's data file,
        // which must happen before refreshScreen reads the settings.
        long userId = GlobalSettings.getInstance(this).getUserId();
        SessionManager.getInstance().switchDataFile((int) userId, this);
        refreshScreen();
    }

    @Override
    protected void onPause() {
        // Saves the checkbox state whenever the screen leaves the foreground, including after
        // finish from save().
        updateDataModel();
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so start scanning
                    mScanDeviceButton.performClick();
                } else {
                    // User did not enable Bluetooth or an error occured
                    Log.d(TAG, "BT not enabled");
                    Toast.makeText(this, R.string.bt_not_enabled, Toast.LENGTH_SHORT).show();
                }
        }
    }

    /**
     * Saves settings and terminates activity
     */
    private void save() {
        updateDataModel();
        finish();
    }

    /**
     * Refresh UI with values stored in data storages
     */
    private void refreshScreen() {
        HeartRateSettings heartRateSettings = GlobalSettings.getInstance(this).getHeartRateSettings();
        mChkHeartRateEnabled.setChecked(heartRateSettings.isEnabled());
        // The scan button is usable only when the heart-rate feature is available; otherwise
        // clicks do nothing.
        mScanDeviceButton.setEnabled(GlobalSettings.getInstance(this).isHeartRateFeatureAvailable());
        // Replaces any earlier status with the list of compatible monitors, one entry after the
        // bullet line.
        mStatusText.setText(getString(R.string.compatible_heart_rate_monitors) + "\n* " + getString(R.string.hrm_zephyr));
    }

    /**
     * Updates and saves changes made to controls in data model
     */
    private void updateDataModel() {
        HeartRateSettings heartRateSettings = GlobalSettings.getInstance(this).getHeartRateSettings();
        heartRateSettings.setEnabled(mChkHeartRateEnabled.isChecked());
        // Writes the changed settings object to storage; without this call the in-memory change is
        // not kept.
        GlobalSettings.getInstance(this).saveHeartRateSettings();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_done:
                this.save();
                break;
            case R.id.chkHeartRateEnabled:
                if (GlobalSettings.getInstance(this).isHeartRateFeatureAvailable()) {
                    // If BT is not on, request that it be enabled.
                    if (!mBluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                        break;
                    }
                    if (((CheckBox) v).isChecked()) {
                        // Checking the box scans only when no device is connected, and unchecking
                        // disconnects only a connected device.
                        if (!mHrManager.isConnected()) {
                            LogoImage.showProgressBar(this, true);
                            mHrManager.invokeScan();
                        }
                    } else {
                        if (mHrManager.isConnected()) {
                            mHrManager.disconnect();
                        }
                    }
                } else {
                    // Without the feature the box is forced back to unchecked and a dialog offers
                    // to open the store listing; "no" just closes it.
                    mChkHeartRateEnabled.setChecked(false);
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.heart_rate_not_available))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DradatroUtils.openUrlNoError(SettingsHeartRate.this, "market://details?id=com.dradatro.android.pro");
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                }
                break;
            case R.id.button_scan_devices:
                // Off Bluetooth triggers the enable prompt; a successful result clicks this button
                // again through onActivityResult, which then reaches the scan branch.
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                } else {
                    LogoImage.showProgressBar(this, true);
                    mStatusText.setText(R.string.scanning);
                    mHrManager.invokeScan();
                }
                break;
        }
    }
}
