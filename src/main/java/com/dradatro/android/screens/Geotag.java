/*
 * Shows a full-screen camera preview, lets the user shoot a photo in landscape or portrait, shows
 * it for review, and then stores it scaled and rotated with the current location, session duration
 * and distance added to the current session. A shoot button starts autofocus; the focus callback
 * takes the picture and hides the controls; the JPEG callback decodes the image into mPhoto and
 * switches to review mode. "Use" saves the photo, asking for a note if that setting is on, and
 * finishes; "retake" frees the bitmap and restarts the preview. The camera is opened in onResume
 * or surfaceCreated and released in onStop. Two service connections bound in onStart supply the
 * session and sensor interfaces that saving reads.
 */
package com.dradatro.android.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.dradatro.android.data.GeotaggedPhoto;
import com.dradatro.android.data.GpsCoordinate;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.android.pro.DradatroApplication;
import com.dradatro.android.service.ISensorService;
import com.dradatro.android.service.ISessionService;
import com.dradatro.android.service.SensorTracker;
import com.dradatro.android.service.SessionTracker;
import com.dradatro.util.FileUtil;
import com.dradatro.util.UnitConverter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Geotag extends Activity implements SurfaceHolder.Callback, View.OnClickListener
{
    /**
     * Used both as the camera's requested picture size and as the target size for scaling when
     * saving.
     */
    private static final int PICTURE_SIZE_WIDTH = 800;
    private static final int PICTURE_SIZE_HEIGHT = 600;
    /**
     * Fixed external folder, used when the SD card is writable; otherwise HD_PATH is appended to
     * the app's private files directory.
     */
    private static final String SDCARD_PATH = "/sdcard/DCIM/Camera/";
    private static final String HD_PATH = "/GeotaggedPhotos/";

    /**
     * Modes for updateUI; the values only need to be distinct.
     */
    private static final int PREVIEW_PHOTO = 1;
    private static final int TAKE_PHOTO = 2;
    private static final int HIDE_ALL = 3;

    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    
    /**
     * One connection object per bound service. Both are the same class and route the binder by its
     * type, so either connection can fill either interface field.
     */
    private ServiceManager mSensorServiceManager = new ServiceManager();
    private ServiceManager mSessionServiceManager = new ServiceManager();

    /**
     * Filled asynchronously once binding completes and null before that or after a disconnect, so
     * saving checks mSessionService before use.
     */
    private ISessionService mSessionService = null;
    private ISensorService mSensorService = null;

    private Camera mCamera = null;
    /**
     * True from startPreview until stopPreview or an autofocus request. It prevents a second start
     * and makes shootPhoto ignore taps while no preview is live.
     */
    private boolean mPreviewRunning = false;
    
    /**
     * Decoded JPEG of the last shot; recycled on retake.
     */
    private Bitmap mPhoto;

    /**
     * Set by savePhoto and reset on every resume; the note dialog's OK handler checks it so one
     * photo is not stored twice.
     */
    private boolean mAlreadySaved = false;
    
    /**
     * Set by whichever shoot button was pressed and read later in savePhoto to pick the rotation.
     */
    private boolean mLandscape;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        this.setLayout();
        this.setTouchEvents();
    }

    private void setLayout()
    {
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.geotag);
        
        mSurfaceView = (SurfaceView) findViewById(R.id.surface_camera);
        mSurfaceHolder = mSurfaceView.getHolder();
        // Registers the surface lifecycle callbacks so the camera can be attached once the surface
        // exists.
        mSurfaceHolder.addCallback(this);
        // Camera previews on older platform versions require a push-buffer surface.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    private void setTouchEvents()
    {
        findViewById(R.id.surface_camera).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);
        findViewById(R.id.button_shoot_landscape).setOnClickListener(this);
        findViewById(R.id.button_shoot_portrait).setOnClickListener(this);
        findViewById(R.id.button_retake).setOnClickListener(this);
        findViewById(R.id.button_use).setOnClickListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Each new visit allows one save again.
        this.mAlreadySaved = false;

        // The camera may still be held if onStop was not reached, so it is opened only after being
        // released.
        if (this.mCamera == null)
        {
            try
            {
                this.mCamera = Camera.open();
            }
            catch (Exception e)
            {
                Log.e("dradatro", "Camera could not be openend: " + e.getMessage());
                finish();
            }
        }

        // Restarts the preview after a pause. On first launch surfaceChanged also calls this once
        // the surface size is known; the mPreviewRunning check keeps it from starting twice.
        this.startCameraPreviewing();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Only the preview stops here; the camera itself is released in onStop.
        if (this.mCamera != null) this.mCamera.stopPreview();
        this.mPreviewRunning = false;
    }

    @Override
    public void onClick(View view) 
    {
        // The preview surface has this listener but no case below, so tapping it does nothing.
        switch (view.getId())
        {
            case R.id.button_cancel:
                this.finish();
                break;
            case R.id.button_use:
                this.onButtonSavePhoto();
                break;
            case R.id.button_retake:
                this.onButtonRetake();
                break;
            case R.id.button_shoot_landscape:
                // The orientation is recorded now because it is only read later, in savePhoto.
                mLandscape = true;
                
                this.shootPhoto();
                break;
            case R.id.button_shoot_portrait:
                mLandscape = false;
                
                this.shootPhoto();
                break;
        }
    }
    
    /**
     * Also called from the JPEG callback after an out-of-memory error. Restarting the preview
     * switches the controls back to shooting mode.
     */
    private void onButtonRetake()
    {
        try
        {
            // The drawable is detached first so the view never draws the bitmap that is recycled
            // below.
            this.findViewById(R.id.imageview_preview).setBackgroundDrawable(null);
        
            this.startCameraPreviewing();
            
            if (this.mPhoto != null)
            {
                this.mPhoto.recycle();
                this.mPhoto = null;
            }
            
            // Asks the runtime to reclaim the large bitmap before the next shot.
            System.gc();
        }
        catch(Exception e)
        {
            Log.e("dradatro", "Can't retake photo: " + e.getMessage());
        }
    }

    /**
     * Shooting takes two steps: request autofocus here, and let mAutoFocusCallback take the
     * picture.
     */
    private void shootPhoto()
    {
        if (this.mPreviewRunning)
        {
            try
            {
                this.mCamera.autoFocus(this.mAutoFocusCallback);
                // Cleared right after the focus request so repeated taps during focus and capture
                // are ignored until the preview restarts.
                this.mPreviewRunning = false;
            }
            catch (Exception e)
            {
                Log.e("dradatro", "Can't autofocus camera: " + e.getMessage());
            }
        }
    }
    
    /**
     * Both a decoded photo and the session service are required, because saving reads the duration
     * and distance from the service; otherwise the tap is only logged.
     */
    private void onButtonSavePhoto()
    {
        if (this.mPhoto != null && this.mSessionService != null)
        {
            // With the note setting off, the photo is saved without a note and the screen closes
            // at once.
            if (!GlobalSettings.getInstance(this).isGeoTaggingNotice())
            {
                this.savePhoto(null);
                this.finish();
            }
            else
            {
                LayoutInflater factory = LayoutInflater.from(Geotag.this);
                final View dialogView = factory.inflate(R.layout.geotag_dialog_note, null);
                
                new AlertDialog.Builder(Geotag.this)
                .setTitle(R.string.note)
                .setView(dialogView)
                .setPositiveButton(R.string.ok, 
                        new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) 
                                { 
                                    // Skips saving if this photo was already stored during this
                                    // visit.
                                    if (!Geotag.this.mAlreadySaved)
                                    {
                                        String note = ((EditText) dialogView.findViewById(R.id.edittext_note)).getText().toString();
                                        savePhoto(note);
                                        Geotag.this.findViewById(R.id.imageview_preview).setBackgroundDrawable(null);
                                        finish();
                                    }
                                }
                        })
                .setNegativeButton(R.string.cancel, 
                        new DialogInterface.OnClickListener() {
                                // Cancel discards the photo without saving and closes the screen.
                                public void onClick(DialogInterface dialog, int whichButton) 
                                { 
                                    Geotag.this.findViewById(R.id.imageview_preview).setBackgroundDrawable(null);
                                    finish();
                                }
                        })
                .create().show();
            }
        }
        else Log.e("dradatro", "No photo to save.");
    }

    /**
     * The file name is the current time to the second, so a shot at 14:05:09 ends in
     * "14.05.09.jpg". Two saves within the same second get the same name.
     */
    private void savePhoto(String note)
    {
        // Set before any work so the flag holds even if writing fails.
        this.mAlreadySaved = true;
        
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
        String fileName = formatter.format(new Date(System.currentTimeMillis())) + ".jpg";
        
        try
        {
            String filePath;
            
            if (!FileUtil.isSDCardWriteable()) filePath = this.getFilesDir().getPath() + "/" + HD_PATH;
            else filePath = SDCARD_PATH;
            
            String filePathAndName = filePath + fileName;
            
            // The directory has to exist before the bitmap is written into it.
            FileUtil.mkDir(filePath);
            
            try
            {
                int scaledWidth = PICTURE_SIZE_WIDTH;
                int scaledHeight = PICTURE_SIZE_HEIGHT;
                int rotatedAngle;

                // Portrait shots are rotated by 90 degrees and landscape shots are left as they
                // are; the 800x600 target is passed in both cases.
                if (mLandscape)
                {
                    rotatedAngle = 0;
                }
                else
                {
                    rotatedAngle = 90;
                }
                
                // The first three entries of the returned array go unchanged into the photo record
                // below.
                int[] imgParams = FileUtil.scaleRotateAndSaveBitmap(filePathAndName, this.mPhoto, scaledWidth, scaledHeight, rotatedAngle);

                // Stays null when the sensor service is not bound or reading the location fails,
                // and the photo is then stored without coordinates.
                GpsCoordinate coord = null;

                try
                {
                    if (mSensorService != null)
                    {
                        Location location = mSensorService.getLastLocation();
                        // The constructor takes longitude first, then latitude and altitude, each
                        // narrowed from double to float.
                        coord = new GpsCoordinate((float) location.getLongitude(), 
                                                  (float) location.getLatitude(),
                                                  (float) location.getAltitude());
                    }
                }
                catch (Exception e2) {}
                
                // The service reports duration in seconds, which is converted to milliseconds,
                // e.g. 754 s becomes 754000. Distance is requested in metres and truncated to int.
                GeotaggedPhoto gp = new GeotaggedPhoto(System.currentTimeMillis(),
                                                       imgParams[0],
                                                       imgParams[1],
                                                       imgParams[2],
                                                       filePathAndName,
                                                       note,
                                                       System.currentTimeMillis(),
                                                       (mSessionService.getDurationInSeconds() * 1000), 
                                                       (int) mSessionService.getDistance(UnitConverter.METER), 
                                                       false,
                                                       coord);
                
                ((DradatroApplication) this.getApplication()).getCurrentSession().addGeotaggedPhoto(gp);
            }
            catch (OutOfMemoryError e)
            {
                // An out-of-memory error while scaling is shown to the user instead of crashing,
                // and no record is added to the session.
                new AlertDialog.Builder(Geotag.this)
                .setMessage(R.string.error_geotag_outofmemory)
                .setPositiveButton(R.string.ok, null)
                .show();
            }
        }
        catch (Exception e)
        {
            // Any other failure, including creating the directory, shows a generic save error.
            Log.e("dradatro", "Can't save geotagged photo: " + e.toString());
            
            new AlertDialog.Builder(Geotag.this)
            .setMessage(R.string.error_geotag_save_photo)
            .setPositiveButton(R.string.ok, null)
            .show();
        }
    }

    /**
     * Opens the camera if onResume did not, then binds it to the new surface and shows the
     * shooting controls.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder)
    {
        try
        {
            if (this.mCamera == null) this.mCamera = Camera.open();

            try 
            {
                this.mCamera.setPreviewDisplay(surfaceholder);
            }
            catch (IOException ioexception)
            {
                // Without a display the camera is of no use, so it is released at once.
                this.mCamera.release();
                this.mCamera = null;
            }
            
            this.updateUI(TAKE_PHOTO);
        }
        catch (Exception error)
        {
            Log.e("dradatro", "Error in surfaceCreated: " + error.getMessage());
        }
    }

    /**
     * Called with the real surface size. Camera parameters are only changed while the preview is
     * stopped, so a running preview is stopped first.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        try
        {
            if (this.mPreviewRunning)
            {
                this.mCamera.stopPreview();
                this.mPreviewRunning = false;
            }
            
            Camera.Parameters cameraParameters = this.mCamera.getParameters();
            // The preview matches the surface exactly, and the picture size is fixed at 800x600.
            cameraParameters.setPreviewSize(width, height);
            cameraParameters.setPictureSize(Geotag.PICTURE_SIZE_WIDTH, Geotag.PICTURE_SIZE_HEIGHT);
            
            this.mCamera.setParameters(cameraParameters);
            
            try 
            {
                this.mCamera.setPreviewDisplay(holder);
            }
            catch (IOException e)
            {
                Log.e("dradatro", "Can't set camera preview display: " + e.toString());
            }

            // Always starts the preview here, because mPreviewRunning was cleared above.
            this.startCameraPreviewing();
        }
        catch (Exception error)
        {
            Log.e("dradatro", "Error in surfaceChanged: " + error.getMessage());
        }
    }

    /**
     * Does nothing while a preview is running. Otherwise it switches the UI to shooting mode
     * before starting the preview, and the flag is set only if the start succeeds.
     */
    private void startCameraPreviewing()
    {
        if (!this.mPreviewRunning)
        {
            this.updateUI(TAKE_PHOTO);
            
            try
            {
                this.mCamera.startPreview();
                this.mPreviewRunning = true;
            }
            catch (Exception e)
            {
                Log.e("dradatro", "Can't start camera preview: " + e.getMessage());
            }
        }
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder)
    {
        // do nothing
    }

    /**
     * Each mode sets the visibility of every control. HIDE_ALL still shows retake, so the user can
     * get back to the preview if no image arrives.
     */
    private void updateUI(int mode)
    {
        switch (mode)
        {
            case TAKE_PHOTO:
                this.findViewById(R.id.button_cancel).setVisibility(View.VISIBLE);
                this.findViewById(R.id.button_shoot_landscape).setVisibility(View.VISIBLE);
                this.findViewById(R.id.button_shoot_portrait).setVisibility(View.VISIBLE);
                this.findViewById(R.id.button_use).setVisibility(View.GONE);
                this.findViewById(R.id.button_retake).setVisibility(View.GONE);
                this.findViewById(R.id.imageview_preview).setVisibility(View.GONE);
                this.findViewById(R.id.surface_camera).setVisibility(View.VISIBLE);
                break;
            case PREVIEW_PHOTO:
                this.findViewById(R.id.button_cancel).setVisibility(View.GONE);
                this.findViewById(R.id.button_shoot_landscape).setVisibility(View.GONE);
                this.findViewById(R.id.button_shoot_portrait).setVisibility(View.GONE);
                this.findViewById(R.id.button_use).setVisibility(View.VISIBLE);
                this.findViewById(R.id.button_retake).setVisibility(View.VISIBLE);
                this.findViewById(R.id.imageview_preview).setVisibility(View.VISIBLE);
                this.findViewById(R.id.surface_camera).setVisibility(View.GONE);
                break;
            case HIDE_ALL:
                this.findViewById(R.id.button_cancel).setVisibility(View.GONE);
                this.findViewById(R.id.button_shoot_landscape).setVisibility(View.GONE);
                this.findViewById(R.id.button_shoot_portrait).setVisibility(View.GONE);
                this.findViewById(R.id.button_use).setVisibility(View.GONE);
                this.findViewById(R.id.button_retake).setVisibility(View.VISIBLE);
                this.findViewById(R.id.imageview_preview).setVisibility(View.GONE);
                this.findViewById(R.id.surface_camera).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Receives the JPEG bytes from takePicture. It switches to review mode even when data is null.
     */
    Camera.PictureCallback mJpegCallback = new Camera.PictureCallback()
    {
        public void onPictureTaken(byte [] data, Camera camera)
        {
            Geotag.this.updateUI(PREVIEW_PHOTO);
            
            if (data != null)
            {
                try
                {
                    // Decoding a full JPEG can run out of memory, which is handled below.
                    Geotag.this.mPhoto = BitmapFactory.decodeByteArray(data, 0, data.length);
                    Geotag.this.findViewById(R.id.imageview_preview).setBackgroundDrawable(new BitmapDrawable(mPhoto));
                }
                catch (OutOfMemoryError e)
                {
                    new AlertDialog.Builder(Geotag.this)
                    .setMessage(R.string.error_geotag_outofmemory)
                    .setPositiveButton(R.string.ok, null)
                    .show();
                    
                    // Returns to shooting mode and frees any bitmap that was decoded.
                    Geotag.this.onButtonRetake();
                }
                catch (Exception e)
                {
                    Log.e("dradatro", "Can't decode taken picture: " + e.getMessage());
                }
            }
        }
    };

    /**
     * Takes the picture whether or not focusing succeeded, asking for the JPEG callback only, and
     * then hides the controls until the image arrives.
     */
    Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback()
    {
        public void onAutoFocus(boolean success, Camera camera)
        {
            if (camera != null) camera.takePicture(null, null, Geotag.this.mJpegCallback);
            
            Geotag.this.updateUI(HIDE_ALL);
        }
    };
    
    /**
     * Flags of 0 mean binding does not create the service; startService makes each service run, so
     * the pending binding can connect.
     */
    private void bindServices()
    {
        Intent serviceIntent = new Intent(this, SessionTracker.class);
        this.bindService(serviceIntent, mSessionServiceManager, 0);
        startService(serviceIntent);
        
        serviceIntent = new Intent(this, SensorTracker.class);
        this.bindService(serviceIntent, mSensorServiceManager, 0);
        startService(serviceIntent);
    }

    private void unbindServices()
    {
        try
        {
            unbindService(mSensorServiceManager);
            unbindService(mSessionServiceManager);
        }
        catch (Exception e) {}
    }

    /**
     * The instanceof checks only match binders that live in this process, and the matching
     * interface field is filled.
     */
    private class ServiceManager implements ServiceConnection {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) 
        {
            if (iBinder instanceof ISensorService.Stub)
            { 
                mSensorService = ISensorService.Stub.asInterface(iBinder);
            }
            
            if (iBinder instanceof ISessionService.Stub)
            { 
                mSessionService = ISessionService.Stub.asInterface(iBinder);
            }
        }

        /**
         * A disconnect from either service clears both interfaces.
         */
        public void onServiceDisconnected(ComponentName componentName)
        {
            mSensorService = null;
            mSessionService = null;
        }
    };
    
    /**
     * Starts the analytics session and binds the services each time the screen becomes visible;
     * onStop undoes both.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        this.bindServices();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        
        try
        {
            this.unbindServices();
            // Releasing frees the camera for other apps. Setting it to null makes onResume or
            // surfaceCreated open it again.
            this.mCamera.release();
            this.mCamera = null;
        }
        catch (Exception e){}
        
        FlurryAgent.onEndSession(this);
    }
}
