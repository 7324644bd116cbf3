/*
 * Shows the camera preview with a sundial overlay. Accelerometer and magnetometer samples give the
 * phone's viewing azimuth, tilt and roll, and from these, plus the site and the time, the code
 * projects hour lines, declination lines, today's sun path, the horizon and the sun onto the
 * image. The two sensor listeners fill small sample buffers. Timer_Tick averages and smooths them
 * on mRepeatHandler, writes heading and tilt into the shared SolEtUmbraApplication instance, calls
 * computeValues to refill that instance's line tables and invalidates mDraw. Draw renders those
 * tables on any canvas it is given, and jpegCallback uses it to burn the overlay into a saved
 * snapshot. A two-tap calibration sets the field of view, and saveState and retrieveState carry
 * settings across pauses through shared preferences.
 */
package gian.gnomonica.SolEtUmbra;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Lifecycle order matters here. onCreate builds the views and looks up the sensors, and onStart
 * registers the listeners and starts the timer. onResume reloads state and opens the camera,
 * onPause saves state and releases the camera, and onStop unregisters the listeners and stops the
 * timer.
 */
public class SolEtUmbraCameraActivity extends Activity {
    private static final int ONE_MINUTE = 60 * 1000;
    /**
     * Camera preview view. Its mCamera and preview fields are opened, closed and reset by
     * onResume, onPause and jpegCallback.
     */
    Preview mPreview;
    /**
     * Overlay view added on top of mPreview. Its calibrating flag and calPhase drive the two-tap
     * calibration in onTouchEvent and suppress the options menu while set.
     */
    DrawOnTop mDraw;
    /**
     * Smoothed gravity and field vectors, starting at zero. The first tick therefore moves them
     * only (1 - FilterLevel) of the way toward the first averages.
     */
    float[] accelerometerValues = {0, 0, 0};
    float[] magneticFieldValues = {0, 0, 0};
    /**
     * Sample buffers indexed [axis][sample]. aMax and mMax are compile-time constants, so these
     * initializers may use them before their declarations.
     */
    float[][] accSensorValues = new float[3][aMax];
    float[][] magSensorValues = new float[3][mMax];
    int accAccuracy, magAccuracy;
    /**
     * Last smoothed declination, inclination and roll, kept between ticks for the angle smoothing
     * in Timer_Tick.
     */
    float dOld = 0, iOld = 0, aOld = 0;
    /**
     * Orientation angles from SensorManager.getOrientation, converted to degrees in each tick.
     */
    float[] values = new float[3];
    Sensor aSensor, mfSensor;
    boolean firstAccSample = true, firstMagSample = true;
    SensorManager sensorManager;
    int sensorType = Sensor.TYPE_ORIENTATION;
    boolean status = false;
    /**
     * Roll of the view around the camera axis, in degrees. Timer_Tick sets it and computeValues
     * reads it, rotating every projected point by -angle.
     */
    float angle;
    /**
     * Samples stored since the last tick. The listeners stop storing at aMax and mMax, and
     * Timer_Tick and onStart reset both counts to zero.
     */
    int a_count, m_count;
    /**
     * Set by the snapshot menu item and cleared at the end of jpegCallback. While it is true,
     * Timer_Tick only reposts itself, so the tables Draw reads for the picture do not change under
     * it.
     */
    boolean snapshot = false;
    /**
     * Created with the activity, so Timer_Tick runs on the thread that constructed it.
     */
    Handler mRepeatHandler = new Handler();
    PointF Ortho = new PointF();
    /**
     * Projection scale in pixels, copied from the application's ortho at the start of
     * computeValues. A direction θ away from the camera axis lands OrthoStileLength·tan θ from the
     * image centre.
     */
    float OrthoStileLength;
    Vibrator vibrator;

    private static final int mMax = 20;
    private static final int aMax = 20;
    /**
     * Headings (currentDecl) captured at the first and second calibration tap.
     */
    float calAzimuthStart, calAzimuthEnd;

    /**
     * Last file written by jpegCallback.
     */
    File file;

    /**
     * Re-arms sampling each time the activity becomes visible. Listener registration is skipped
     * when onCreate found a sensor missing. The removeCallbacks before postDelayed keeps a single
     * Timer_Tick in the queue. The first tick waits 500 ms so the buffers can gather samples.
     */
    protected void onStart() {
        super.onStart();
        firstAccSample = true;
        firstMagSample = true;
        if ((aSensor != null) && (mfSensor != null)) {
            sensorManager.registerListener(accSensorListener, aSensor, SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(magSensorListener, mfSensor, SensorManager.SENSOR_DELAY_UI);
        }
        m_count = 0;
        a_count = 0;
        mRepeatHandler.removeCallbacks(Timer_Tick);
        mRepeatHandler.postDelayed(Timer_Tick, 500);
        // The keep-screen-on flag is re-read from EnableScreenOn on every start, so a changed
        // setting applies the next time the activity becomes visible.
        if (SolEtUmbraApplication.getInstance().EnableScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else											   getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void onResume() {
        super.onResume();
        // State is reloaded before the camera opens, so the values saved by onPause are in place
        // for the next ticks and draws.
        retrieveState();
        // Camera.open takes the first back-facing camera and returns null if there is none. If it
        // throws, for example while the camera is held elsewhere, only the stack trace is printed,
        // and mCamera keeps its value, which is null after onPause.
        try {
            mPreview.mCamera=Camera.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No preview is running yet. onPause reads this flag to decide whether stopPreview is
        // needed.
        mPreview.preview=false;
    }

    protected void onPause() {
        // Marks the orientation data invalid and saves state before the camera is released.
        super.onPause();
        SolEtUmbraApplication.getInstance().dataValid = false;
        firstAccSample = true;
        firstMagSample = true;
        saveState();
        // The preview callback is cleared before release, so no frame callback reaches a released
        // camera. mCamera is then set to null, so takePicture and the next onResume treat the
        // camera as closed.
        if(mPreview.mCamera != null) {
            if (mPreview.preview) {
                mPreview.mCamera.stopPreview();
            }
            mPreview.mCamera.setPreviewCallback(null);
            mPreview.mCamera.release(); 
            mPreview.mCamera=null;
        }
        mPreview.preview = false;
        try {
            Thread.sleep(1000);
        } catch (
                InterruptedException e) {
            e.printStackTrace();
        }
    }

    protected void onStop() {
        // Stops sampling and the timer. A later onStart registers and posts them again.
        super.onStop();
        SolEtUmbraApplication.getInstance().dataValid = false;
        firstAccSample = true;
        firstMagSample = true;
        sensorManager.unregisterListener(accSensorListener);
        sensorManager.unregisterListener(magSensorListener);
        mRepeatHandler.removeCallbacks(Timer_Tick);
    }

    protected void onDestroy() {
        // dataValid is cleared before super.onDestroy, so nothing reading the shared application
        // state takes the last heading as current.
        SolEtUmbraApplication.getInstance().dataValid = false;
        super.onDestroy();
        firstAccSample = true;
        firstMagSample = true;
        sensorManager.unregisterListener(accSensorListener);
        sensorManager.unregisterListener(magSensorListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageInfo info;
        String version = "x.x";
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            ActionBar ab = getActionBar();
            ab.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ab.setDisplayHomeAsUpEnabled(true);
        }
        else
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // remove time bar
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); // remove time bar
        // The version name is appended to the title. If the package lookup fails, the title shows
        // x.x.
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.v("activity create",e.getMessage());
        }
        String title = getResources().getString(R.string.app_name) + " " + version;
        setTitle (title);
        // Preview is the content view and DrawOnTop is added after it, so the overlay is drawn
        // above the camera image. Both are centred horizontally.
        mPreview = new Preview(this);
        mDraw = new DrawOnTop(this);
        setContentView(mPreview, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addContentView(mDraw, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((FrameLayout.LayoutParams)mPreview.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        ((FrameLayout.LayoutParams)mDraw.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        // Calibration starts off. The calCamera menu item sets calPhase to 1 to begin it.
        mDraw.calibrating = false;
        mDraw.calPhase = 0;

        // A missing accelerometer or magnetometer shows a toast and calls finish(). onCreate still
        // runs to its end, and onStart then skips listener registration because a sensor field is
        // null.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        aSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (aSensor == null) {
            Toast.makeText(getBaseContext(), getString(R.string.noAccelerometer), Toast.LENGTH_LONG).show();
            finish();
        }
        mfSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (mfSensor == null) {
            Toast.makeText(getBaseContext(), getString(R.string.noMagnetometer), Toast.LENGTH_LONG).show();
            finish();
        }
        // init variables
        SolEtUmbraApplication app = SolEtUmbraApplication.getInstance();
        if (app.hourLines == null) {
            app.hourLines = new line[100];
            for (int n = 0;n < 100; n++) {
                app.hourLines[n] = new line();
                for (int m = 0;m < 100; m++) {
                    app.hourLines[n].points[m] = new PointF();
                    app.hourLines[n].az_el[m] = new PointF();
                    app.hourLines[n].local_az_el[m] = new PointF();
                }
            }
        }
        if (app.declLines == null) {
            app.declLines = new line[100];
            for (int n = 0;n < 100; n++) {
                app.declLines[n] = new line();
                for (int m = 0;m < 100; m++) {
                    app.declLines[n].points[m] = new PointF();
                    app.declLines[n].az_el[m] = new PointF();
                    app.declLines[n].local_az_el[m] = new PointF();
                }
            }
        }
        if (app.todayLine == null) {
            app.todayLine = new line();
            for (int m = 0;m < 100; m++) {
                app.todayLine.points[m] = new PointF();
                app.todayLine.az_el[m] = new PointF();
                app.todayLine.local_az_el[m] = new PointF();
            }
        }
        // The horizon gets 101 slots because computeValues samples it at 101 azimuths, from -180
        // to 180 in steps of 3.6 degrees.
        if (app.horizonLine == null) {
            app.horizonLine = new line();
            for (int m = 0;m < 101; m++) {
                app.horizonLine.points[m] = new PointF();
                app.horizonLine.az_el[m] = new PointF();
                app.horizonLine.local_az_el[m] = new PointF();
            }
        }
        // init Vibrator
        vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu6, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
         switch (item.getItemId()) {
        case R.id.snapshot:
            // snapshot is set before takePicture so that Timer_Tick stops refilling the tables
            // while the picture is processed.
            snapshot = true;
            takePicture();
            return true;
        case R.id.calCamera:
            mDraw.calibrating = true;
            mDraw.calPhase = 1;
            return true;
        case R.id.resetCamera:
            // Drops the calibration and returns to the nominal field of view. ortho becomes half
            // the preview width over tan(fwAngle/2): width 1280 and fwAngle 60 give 640 / tan 30°
            // ≈ 1108.5.
            SolEtUmbraApplication.getInstance().useCalibration = false;
            SolEtUmbraApplication.getInstance().ortho = (float)(mPreview.cs.width/2 / Math.tan(Math.toRadians(SolEtUmbraApplication.getInstance().fwAngle/2.0f)));
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false while calibrating keeps the menu from showing. Otherwise the reset item
        // is shown and enabled only while a calibration is in use.
        if (mDraw.calibrating)
            return false;
        MenuItem resetItem = menu.findItem(R.id.resetCamera);
        if (SolEtUmbraApplication.getInstance().useCalibration) {
            resetItem.setTitleCondensed(getResources().getText(R.string.resetCamera));
            resetItem.setEnabled(true);
            resetItem.setVisible(true);
        }
        else {
            resetItem.setTitleCondensed(getResources().getText(R.string.resetCamera));
            resetItem.setEnabled(false);
            resetItem.setVisible(false);
        }
        return true;
     }

     @Override
     public boolean onMenuOpened(int featureId, Menu menu) {
         // For the action bar's overflow menu, the hidden MenuBuilder method
         // setOptionalIconsVisible is called by reflection so that item icons appear. A missing
         // method is only logged, and any other reflection failure is rethrown unchecked.
         if(featureId == Window.FEATURE_ACTION_BAR && menu != null){
             if(menu.getClass().getSimpleName().equals("MenuBuilder")){
                 try{
                     Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                     m.setAccessible(true);
                     m.invoke(menu, true);
                 }
                 catch(NoSuchMethodException e){
                     Log.e("SolEtUmbra", "onMenuOpened", e);
                 }
                 catch(Exception e){
                     throw new RuntimeException(e);
                 }
             }
         }
         return super.onMenuOpened(featureId, menu);
     }

    public void NotifyCalNeeded() {
        // Posts a notification with the fixed ID 1, so repeated calls replace it rather than
        // stack. Tapping it opens SolEtUmbraCalActivity, and a long toast shows the same text on
        // screen.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence tickerText = getResources().getText(R.string.CalibrationNeeded);
        long when = System.currentTimeMillis();
        Notification notification1 = new Notification(R.drawable.ic_launcher, tickerText, when);
        Context context = getApplicationContext();
        Intent notificationIntent = new Intent(this, SolEtUmbraCalActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        Notification mNotification = new Notification.Builder(context)
                .setContentTitle("Sol Et Umbra")
                .setContentText(tickerText)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.baseline_warning_black_18dp)
                .build();
        final int NOTIFY_ID = 1; // ID of notification
        notificationManager.notify(NOTIFY_ID, mNotification);
        Toast.makeText(getBaseContext(), getResources().getText(R.string.CalibrationNeeded), Toast.LENGTH_LONG).show();
    }

    /**
     * Each accelerometer event is stored until aMax samples are buffered. Later events are dropped
     * until Timer_Tick resets a_count. The reported accuracy is only recorded.
     */
    final SensorEventListener accSensorListener = new SensorEventListener() {
   		public void onAccuracyChanged(Sensor sensor, int accuracy) {
     			if (sensor.getType() != Sensor.TYPE_ACCELEROMETER)
     				return;
     			accAccuracy = accuracy;
   		}

   		public void onSensorChanged(SensorEvent event) {
     			if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
     				return;
     			if (a_count < aMax) {
        	    	accSensorValues[0][a_count] = event.values[0];
        	    	accSensorValues[1][a_count] = event.values[1];
        	    	accSensorValues[2][a_count] = event.values[2];
        	    	a_count++;
     			}
   		}
 	};

 	/**
 	 * Same buffering as the accelerometer listener, for the magnetometer.
 	 */
 	final SensorEventListener magSensorListener = new SensorEventListener() {
 		public void onAccuracyChanged(Sensor sensor, int accuracy) {
 			if (sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD)
 				return;
 			magAccuracy = accuracy;
 		}

 		public void onSensorChanged(SensorEvent event) {
 			if (event.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD)
 				return;

 			// An unreliable reading raises the calibration notice at most once while the
 			// application's CalNeededWarning flag stays set. The sample is still stored.
 			if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE)
 				if (!SolEtUmbraApplication.getInstance().CalNeededWarning) {
 					NotifyCalNeeded();
 					SolEtUmbraApplication.getInstance().CalNeededWarning = true;
 				}
    	    if (m_count < mMax) {
        			magSensorValues[0][m_count] = event.values[0];
        			magSensorValues[1][m_count] = event.values[1];
        			magSensorValues[2][m_count] = event.values[2];
        			m_count++;
    	    	    Log.d("soletumbra", "camera activity - acc values = " + event.values[0] + " , " + event.values[1] + " , " + event.values[2]);
    	    }
 		}
 	};


	/**
	 * Runs on mRepeatHandler and reposts itself with no delay at every exit but one. When
	 * orientation sensors are switched off it returns without reposting, and the loop stays
	 * stopped until onStart posts it again.
	 */
	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			if (!SolEtUmbraApplication.getInstance().orientationSensors) return;
        	float alpha = SolEtUmbraApplication.getInstance().FilterLevel;
        	// The average below leaves out the newest sample, so with fewer than two there would
        	// be nothing to average. During a snapshot the tick only waits.
        	if ((a_count < 2) || (m_count < 2) || (snapshot)) {
        		mRepeatHandler.removeCallbacks(Timer_Tick);
     	        mRepeatHandler.postDelayed(Timer_Tick, 0);
     	        return;
        	}
        	float[] accelerometerValuesFiltered = {0,0,0};
        	float[] magneticFieldValuesFiltered = {0,0,0};
        	// Mean of the buffered samples except the newest. With a_count 5, samples 0 to 3 are
        	// each divided by 4 and summed.
        	for (int i = 0;i < a_count-1;i++) {
        		accelerometerValuesFiltered[0] += accSensorValues[0][i]/(a_count-1);
        		accelerometerValuesFiltered[1] += accSensorValues[1][i]/(a_count-1);
        		accelerometerValuesFiltered[2] += accSensorValues[2][i]/(a_count-1);
        	}
        	for (int i = 0;i < m_count-1;i++) {
        		magneticFieldValuesFiltered[0] += magSensorValues[0][i]/(m_count-1);
        		magneticFieldValuesFiltered[1] += magSensorValues[1][i]/(m_count-1);
        		magneticFieldValuesFiltered[2] += magSensorValues[2][i]/(m_count-1);
        	}
        	
    	    // Vector smoothing: new = old·alpha + mean·(1-alpha). With alpha 0.8, an old x of 0
    	    // and a mean of 9.8 give 1.96. An alpha near 1 reacts slowly, and 0 uses the mean
    	    // alone.
    	    accelerometerValues[0]= accelerometerValues[0]*alpha+accelerometerValuesFiltered[0]*(1-alpha);
    	    accelerometerValues[1]= accelerometerValues[1]*alpha+accelerometerValuesFiltered[1]*(1-alpha);
    	    accelerometerValues[2] = accelerometerValues[2]*alpha+accelerometerValuesFiltered[2]*(1-alpha);
    	    magneticFieldValues[0] = magneticFieldValues[0]*alpha+magneticFieldValuesFiltered[0]*(1-alpha);
    	    magneticFieldValues[1] = magneticFieldValues[1]*alpha+magneticFieldValuesFiltered[1]*(1-alpha);
    	    magneticFieldValues[2] = magneticFieldValues[2]*alpha+magneticFieldValuesFiltered[2]*(1-alpha);
    	    
    		// The display rotation changes how declination and angle are derived below. ROTATION_0
    		// gets extra 90-degree corrections.
    		WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
    		int rotation = window.getDefaultDisplay().getRotation();

    		float inclination = 0.0f;
    		float declination = 0.0f;
    		
    		float[] rotationMatrix = new float[9];
    		// getRotationMatrix returns false when the vectors give no usable frame, for instance
    		// in free fall. The buffers are then emptied and the tick is retried.
    		if (!SensorManager.getRotationMatrix(rotationMatrix, null,accelerometerValues, magneticFieldValues)) {
     			m_count = 0;
     			a_count = 0;
    			mRepeatHandler.removeCallbacks(Timer_Tick);
         	    mRepeatHandler.postDelayed(Timer_Tick, 0);
       			return;
       		}
       		SensorManager.getOrientation(rotationMatrix, values);
       	    for(int i = 0;i < 3; i++)
       	    	values[i] = (float)(values[i]*(180.0/Math.PI));
       	    // rotationMatrix is row-major and maps device axes to world axes (x east, y north,
       	    // z up). Its third column (2, 5, 8) is therefore the screen normal in world
       	    // coordinates. The result is 90 minus the normal's elevation: 0 lying face up, 90
       	    // upright, 180 face down.
       	    inclination = 90-(float)Math.toDegrees(Math.atan2(rotationMatrix[8],Math.sqrt(rotationMatrix[2] * rotationMatrix[2] + rotationMatrix[5] * rotationMatrix[5])));
       	    // More than 2 degrees from lying face up, the screen normal has a usable horizontal
       	    // direction. A normal pointing north (R[5]=1, R[2]=0) gives -90-90 = -180, which the
       	    // later +180 turns into 0. A normal pointing east gives -90 here and 90 after the
       	    // shift.
       	    if (Math.abs(inclination) >= 2.0f) {
       	    	// pitch
       	    	declination = -90-(float)Math.toDegrees(Math.atan2(rotationMatrix[5],rotationMatrix[2]));
       	    }
       	    else {
       	    	// roll
       	    	declination = 180-(float)Math.toDegrees(Math.atan2(rotationMatrix[4],rotationMatrix[1]));
       	    	if (rotation == Surface.ROTATION_0)
       	    		declination = declination -90;
       	    }
       	    // Wraps into -180..180, so the jump test against dOld compares values in the same
       	    // range.
       	    if (declination < -180)
       	    	declination += 360;
       	    if (declination > 180)
       	    	declination -= 360;

       	    // Roll about the viewing axis. Take a phone upright in portrait with the screen normal
       	    // north, device x west and y up. The numerator is 0 and the denominator 1, so atan2
       	    // gives 0 and angle is -90. The ROTATION_0 correction below brings it to 0.
       	    angle = -90-(float)Math.toDegrees(Math.atan2(rotationMatrix[2] * rotationMatrix[4] - rotationMatrix[5] * rotationMatrix[1],
       			rotationMatrix[2] * rotationMatrix[3] - rotationMatrix[5] * rotationMatrix[0]));
       	    // Within 2 degrees of face up, this roll formula is not used and angle is forced to 0.
       	    if (Math.abs(inclination) < 2.0f)
       	    	angle = 0.0f;
       	    if (rotation == Surface.ROTATION_0)
       	    	if (Math.abs(inclination) >= 2.0f)
       	    		angle = angle + 90;
       	    // Angle smoothing, skipped when the new value is 90 degrees or more from the last one.
       	    // A wrap from 179 to -179 is therefore taken at once instead of blending toward 0.
       	    // dOld keeps the smoothed value from before the shifts below.
       	    if (Math.abs(declination-dOld) < 90)
       	    	declination = declination * (1 - alpha) + dOld * alpha;
       	    dOld = declination;
       	    if (Math.abs(inclination-iOld) < 90)
       	    	inclination = inclination * (1 - alpha) + iOld * alpha;
       	    iOld = inclination;
       	    if (Math.abs(angle-aOld) < 90)
       	    	angle = angle * (1 - alpha) + aOld * alpha;
       	  	// Turns device angles into camera angles. Inclination 0 (face up) becomes 180, so the
       	  	// back camera looks at the nadir, and 90 (upright) stays 90. Declination turns by 180
       	  	// to measure where the camera looks, opposite the screen normal: 0 south, 90 west.
       	  	inclination = 180 - inclination;
       	    declination = declination + 180;
       	    if (declination > 180) declination = declination-360;
       	    // Inside the anonymous Runnable, this refers to the Runnable, not the activity. When
       	    // frozen, the stored heading and tilt stay as they were and dataValid is not set, but
       	    // computeValues below still gets the live values. The roll is zeroed unless
       	    // rotateFrozenDial is on.
       	    synchronized (this) {
	       	    if (!SolEtUmbraApplication.getInstance().frozen) {
	       			SolEtUmbraApplication.getInstance().currentDecl = declination;
	           		SolEtUmbraApplication.getInstance().currentIncl = inclination;
	           		SolEtUmbraApplication.getInstance().dataValid = true;
	       	    } else {
	       	    	if (!SolEtUmbraApplication.getInstance().rotateFrozenDial) angle = 0;
	       	    }
	       	    // aOld is set after the frozen check, so a zeroed roll also becomes the next
	       	    // smoothing reference.
	       	    aOld = angle;
       	    }
			// while TimeRun is on, the sun and today's line follow the clock (plus the NTP correction)
			if (SolEtUmbraApplication.getInstance().TimeRun) {
				SolEtUmbraApplication.getInstance().t.setToNow();
				SolEtUmbraApplication.getInstance().t.set(SolEtUmbraApplication.getInstance().t.toMillis(true) + SolEtUmbraApplication.getInstance().timeError); }
			Time time = SolEtUmbraApplication.getInstance().t;
 			// computeValues must run after angle is set, since it rotates every point by -angle.
 			// The invalidate then has mDraw redraw from the refilled tables.
 			computeValues(SolEtUmbraApplication.getInstance().CurrentLatitude, SolEtUmbraApplication.getInstance().CurrentLongitude,
					inclination, declination, time);
            mDraw.invalidate(); // REDRAW item
 			// Emptying the buffers makes each tick average only the samples gathered since the
 			// previous tick.
 			m_count = 0;
 			a_count = 0;
			mRepeatHandler.removeCallbacks(Timer_Tick);
     	    mRepeatHandler.postDelayed(Timer_Tick, 0);
		}
	};

    /**
     * Fills the shared line tables with sky coordinates (az_el), camera-relative coordinates
     * (local_az_el) and pixel offsets from the image centre (points), rotated by the roll.
     * tiltAnglePhone and decl are in degrees. computeValues fills them while holding the
     * activity's lock.
     */
    void computeValues(double latitude, double longitude, float tiltAnglePhone, float decl, Time t) {
    	synchronized (this) {
	    	SolEtUmbraApplication app = SolEtUmbraApplication.getInstance();
	    	// ortho is the focal length, in pixels, of the projection used below. Calibration sets
	    	// it, and the reset menu item recomputes it from the field of view.
	    	OrthoStileLength = app.ortho;
	    	float declRadians = (float)Math.toRadians(decl);
	    	float tiltAnglePhoneRadians = (float)Math.toRadians(tiltAnglePhone);
	    	// Every projection below uses the same rotation. A sky direction (azimuth from south,
	    	// positive west, and elevation) becomes a unit vector, turned by decl about the
	    	// vertical and by tiltAnglePhone about the horizontal. Its component along the camera
	    	// axis then sets the local elevation. With decl 0 and tilt 90, south on the horizon
	    	// gives xh 0, yh 1, xr 0, yr 1, zr 0, and a local elevation of atan(1/0) = 90: the
	    	// image centre.
	    	double cosA = Math.cos(declRadians);
	    	double sinA = Math.sin(declRadians);
	    	double cosI = Math.cos(tiltAnglePhoneRadians);
	    	double sinI = Math.sin(tiltAnglePhoneRadians);
	    	// dx and dy are the application's reference image size. Draw divides its canvas size
	    	// by them to scale these points.
	    	float dx = app.dx;
	    	float dy = app.dy;
	    	Ortho.set(dx / 2, dy / 2);
    		float EoT = 0;
    		// EoT is the clock-to-solar-time shift in hours, and it is non-zero only in mode 0.
    		// Example: gmtoff 3600, isDst 0, longitude 12 gives 1 - 0.8 = 0.2 h. Every other mode
    		// uses plain local solar time.
    		if (SolEtUmbraApplication.getInstance().SundialTime == 0) {
    			// time zone offset without daylight saving, corrected for longitude
    			EoT = (float)((t.gmtoff/3600f - t.isDst) - longitude/15);
    		}
       		// hour lines
    		if (SolEtUmbraApplication.getInstance().SundialTime != 6) {
        		int i = 0; // line
        		int j = 0; // point
        		double azimut = 0;
        		double elevation = 0;
        		// One line per hour value h, each sampled at 100 declinations from -23.44 to 23.44
        		// in steps of 46.88/99 (about 0.4735). The bound of 23.5 admits the last step.
        		for (double h = 0;h < 24; h++) {
        			j = 0;
        			for (double decl1 = -23.44; decl1 < 23.5; decl1 += 2 * 23.44 / 99) {
        				switch (SolEtUmbraApplication.getInstance().SundialTime) {
 	        			// Modes 0 and 1: h is a clock or solar hour, shifted by EoT, which is 0 in
 	        			// mode 1.
 	        			case 0:
 	        			case 1: {
 	        				double hour = h - EoT;
 	           				azimut = ComputeSunAzimuth(hour, decl1, latitude, longitude);
 	           				elevation = ComputeSunHeight(hour, decl1, latitude, longitude);
 	           				break;
 	        			}
	        			case 2: {
	        				// Math.acos(-tan φ·tan δ), in degrees divided by 15, is the half-day A
	        				// in hours. Hour A-12+h gives an hour angle of (A-24+h)·15, which
	        				// equals 15·(A+h) modulo 360, so h counts hours after sunset. Where
	        				// |tan φ·tan δ| > 1, acos returns NaN, and so do the point's
	        				// coordinates. Draw's range tests are false for NaN, so such points
	        				// are never drawn.
	        				double hour = Math.acos(-Math.tan(Math.toRadians(latitude)) * Math.tan(Math.toRadians(decl1))) * (180.0 / Math.PI) / 15.0 - 12 + h;
 	        				azimut = ComputeSunAzimuth(hour, decl1, latitude, longitude);
 	        				elevation = ComputeSunHeight(hour, decl1, latitude, longitude);
 	        				break;
	        			}
	        			case 3: {
	        				// Same as mode 2, shifted by half an hour.
	        				double hour = Math.acos(-Math.tan(Math.toRadians(latitude)) * Math.tan(Math.toRadians(decl1))) * (180.0 / Math.PI) / 15.0 - 12 + h + 0.5;
 	        				azimut = ComputeSunAzimuth(hour, decl1, latitude, longitude);
 	        				elevation = ComputeSunHeight(hour, decl1, latitude, longitude);
 	        				break;
	        			}
	        			case 4: {
	        				// Hour -12-A+h gives an hour angle of (-24-A+h)·15, which equals
	        				// 15·(h-A) modulo 360, so h counts hours after sunrise.
	        				double hour = -12.0 - Math.acos(-Math.tan(Math.toRadians(latitude)) * Math.tan(Math.toRadians(decl1))) * (180.0 / Math.PI) / 15.0 + h;
 	        				azimut = ComputeSunAzimuth(hour, decl1, latitude, longitude);
 	        				elevation = ComputeSunHeight(hour, decl1, latitude, longitude);
 	        				break;
	        			}
	        			case 5: {
	        				// spread the daylight span evenly over twelve hours
	        				double start = -12.0 - Math.acos(-Math.tan(Math.toRadians(latitude)) * Math.tan(Math.toRadians(decl1))) * (180.0 / Math.PI) / 15.0;
	        				// At the equator A is 6, so start is -18 and the end is -6. h values
	        				// 0, 6 and 12 give hours -18, -12 and -6, which are sunrise, noon and
	        				// sunset modulo 360. Draw shows only 13 lines in this mode.
	        				double hour = start + (Math.acos(-Math.tan(Math.toRadians(latitude)) * Math.tan(Math.toRadians(decl1))) * (180.0 / Math.PI) / 15.0 - 12 - start) / 12.0 * h;
 	        				azimut = ComputeSunAzimuth(hour, decl1, latitude, longitude);
 	        				elevation = ComputeSunHeight(hour, decl1, latitude, longitude);
 	        				break;
	        			}
 	        			default:
 	        			}
       					// az_el keeps the sky position in degrees before the same variables are
       					// reused for radians.
       					app.hourLines[i].az_el[j].set((float)azimut, (float)elevation);

       					// convert azimuth/elevation to phone coordinates
       					azimut = Math.toRadians(azimut);
       					elevation = Math.toRadians(elevation);
       					double sinE = Math.sin(elevation);
       					double xh = -Math.cos(elevation) * Math.sin(azimut);
       					double yh = Math.cos(elevation) * Math.cos(azimut);
       					double xr = cosA * xh + sinA * yh;
       					double yr = -sinA * xh + yh * cosA;
       					double zr = -sinI * sinE + yr * cosI;
       					double elevation1 = Math.toDegrees(Math.atan((cosI * sinE + sinI * yr) / Math.sqrt(xr * xr + zr * zr)));
       					// atan2(-xr, zr) gives the point's direction around the image centre.
       					// Points with a local elevation of 0 or less lie behind the camera, and
       					// Draw's elevation tests skip them.
       					double azimut1 = Math.toDegrees(Math.atan2(-xr, zr));
       					app.hourLines[i].local_az_el[j].set((float)azimut1, (float)elevation1);
       					double azimut1Rad = Math.toRadians(azimut1);
       					double elevation1Rad = Math.toRadians(elevation1);
						// Gnomonic projection. With the local elevation e1 measured from the image
						// plane, the point lands OrthoStileLength/tan e1 from the centre. For
						// example, ortho 1000, e1 45 and az1 90 give x 1000 and y about 0.
						double x1 = OrthoStileLength*Math.sin(azimut1Rad) / Math.tan(elevation1Rad);
						double y1 = OrthoStileLength*Math.cos(azimut1Rad) / Math.tan(elevation1Rad);
       					app.hourLines[i].points[j].set((float)x1, (float)(y1));
       					// The roll is applied last, rotating the offset around the centre by
       					// -angle.
       					app.hourLines[i].points[j].set(correctAngle(app.hourLines[i].points[j],-angle,dx,dy));
       					j++;
       					// nPoints is rewritten at every step, so it always equals the number of
       					// points filled so far.
       					app.hourLines[i].nPoints = j;
        			}
       				i++;
        		}

           	} else {
       			// azimuth grid lines
        		int i = 0; // line
        		int j = 0; // point
       			// Mode 6 replaces the hour lines with 37 azimuth meridians, from 180 down to -180
       			// every 10 degrees. Each has 91 points from elevation -90 to 90 every 2 degrees,
       			// and Draw walks the same counts.
       			for (double azimut = 180;azimut > -181; azimut -= 10) {
       				j = 0;
       				double elevationRad;
       				for (double elevation = -90; elevation <= 90; elevation = Math.toDegrees(elevationRad) + 2.0) {
       					app.hourLines[i].az_el[j].set((float)azimut, (float)elevation);
       					double azimutRad = Math.toRadians(azimut);
       					elevationRad = Math.toRadians(elevation);
       					// convert azimuth/elevation to phone coordinates
       					double sinE = Math.sin(elevationRad);
       					double xh = -Math.cos(elevationRad) * Math.sin(azimutRad);
       					double yh = Math.cos(elevationRad) * Math.cos(azimutRad);
       					double xr = cosA * xh + sinA * yh;
       					double yr = -sinA * xh + yh * cosA;
       					double zr = -sinI * sinE + yr * cosI;
       					double elevation1 = Math.toDegrees(Math.atan((cosI * sinE + sinI * yr) / Math.sqrt(xr * xr + zr * zr)));
       					double azimut1 = Math.toDegrees(Math.atan2(-xr, zr));
       					app.hourLines[i].local_az_el[j].set((float)azimut1, (float)elevation1);
       					double azimut1Rad = Math.toRadians(azimut1);
       					double elevation1Rad = Math.toRadians(elevation1);
						double x1 = OrthoStileLength*Math.sin(azimut1Rad) / Math.tan(elevation1Rad);
						double y1 = OrthoStileLength*Math.cos(azimut1Rad) / Math.tan(elevation1Rad);
       					app.hourLines[i].points[j].set((float)x1, (float)y1);
       					app.hourLines[i].points[j].set(correctAngle(app.hourLines[i].points[j],-angle,dx,dy));
       					j++;
       					app.hourLines[i].nPoints = j;
       					azimut = Math.toDegrees(azimutRad);
       				}
       				i++;
       			}
           	}

       		// declination lines
       		if (SolEtUmbraApplication.getInstance().SundialTime != 6) {
       			for (int i = 0; i < 7; i++) {
       				double lineDecl;
    				switch(i) {
    				case 0:lineDecl=-23.44;break;
    				case 1:lineDecl=-20.0;break;
    				case 2:lineDecl=-11.5;break;
    				case 4:lineDecl=11.5;break;
    				case 5:lineDecl=20.0;break;
    				case 6:lineDecl=23.44;break;
    				default:lineDecl=0.0;break;
    				}
    				int j = 0;
    				// h runs from 0 to 24 inclusive in quarter hours, giving 97 points. The hour
    				// shift by EoT applies in every mode, and EoT is 0 outside mode 0.
    				for (double h = 0.0; h < 24.1; h += 0.25) {
    					double hour = h - EoT;
    					double azimut = ComputeSunAzimuth(hour, lineDecl, latitude, longitude);
    					double elevation = ComputeSunHeight(hour, lineDecl, latitude, longitude);

    					app.declLines[i].az_el[j].set((float)azimut, (float)elevation);
    					// convert azimuth/elevation to phone coordinates
    					double azimutRad = Math.toRadians(azimut);
    					double elevationRad = Math.toRadians(elevation);
    					double sinE = Math.sin(elevationRad);
    					double xh = -Math.cos(elevationRad) * Math.sin(azimutRad);
    					double yh = Math.cos(elevationRad) * Math.cos(azimutRad);
    					double xr = cosA * xh + sinA * yh;
    					double yr = -sinA * xh + yh * cosA;
    					double zr = -sinI * sinE + yr * cosI;
    					double elevation1 = Math.toDegrees(Math.atan((cosI * sinE + sinI * yr) / Math.sqrt(xr * xr + zr * zr)));
    					double azimut1Rad = Math.toRadians(Math.toDegrees(Math.atan2(-xr, zr)));
    					double elevation1Rad = Math.toRadians(elevation1);
       					// declLines and todayLine store local_az_el in radians, while hourLines
       					// store degrees. Draw only tests the sign of y, which is the same in both
       					// units.
       					app.declLines[i].local_az_el[j].set((float)azimut1Rad, (float)elevation1Rad);
    					double x1 = OrthoStileLength*Math.sin(azimut1Rad) / Math.tan(elevation1Rad);
    					double y1 = OrthoStileLength*Math.cos(azimut1Rad) / Math.tan(elevation1Rad);
    					app.declLines[i].points[j].set((float)x1, (float)y1);
    					app.declLines[i].points[j].set(correctAngle(app.declLines[i].points[j],-angle,dx,dy));
    					j++;
    					app.declLines[i].nPoints = j;
    				}
       			}
       		} else {
       			// elevation grid lines
       			int i = 0;
       			// Mode 6 elevation circles: 19 lines from -90 to 90 every 10 degrees. Each has 91
       			// points from azimuth -180 to 180 every 4 degrees.
       			for (double elevation = -90.0; elevation <= 90.0;elevation += 10.0) {
           			 int j = 0;
           			 double azimutRad;
           			 for (double azimut = -180.0; azimut < 181.0; azimut = Math.toDegrees(azimutRad) + 4.0) {
    					app.declLines[i].az_el[j].set((float)azimut, (float)elevation);

    					azimutRad = Math.toRadians(azimut);
    					double elevationRad = Math.toRadians(elevation);

    					// convert azimuth/elevation to phone coordinates
						double sinE = Math.sin(elevationRad);
						double xh = -Math.cos(elevationRad) * Math.sin(azimutRad);
						double yh = Math.cos(elevationRad) * Math.cos(azimutRad);
						double xr = cosA * xh + sinA * yh;
						double yr = -sinA * xh + yh * cosA;
						double zr = -sinI * sinE + yr * cosI;
						double elevation1 = Math.toDegrees(Math.atan((cosI * sinE + sinI * yr) / Math.sqrt(xr * xr + zr * zr)));
       					double azimut1Rad = Math.toRadians(Math.toDegrees(Math.atan2(-xr, zr)));
       					double elevation1Rad = Math.toRadians(elevation1);
       					app.declLines[i].local_az_el[j].set((float)azimut1Rad, (float)elevation1Rad);

    					double x1 = OrthoStileLength*Math.sin(azimut1Rad) / Math.tan(elevation1Rad);
    					double y1 = OrthoStileLength*Math.cos(azimut1Rad) / Math.tan(elevation1Rad);
    					app.declLines[i].points[j].set((float)x1, (float)y1);
    					app.declLines[i].points[j].set(correctAngle(app.declLines[i].points[j],-angle, dx, dy));
    					j++;
    					app.declLines[i].nPoints = j;
    					elevation = Math.toDegrees(elevationRad);
       				}
       			i++;
       			}
       		}

    		// horizon
    		for (int h = 0;h < 101; h++) {
    			// Index 0 is -180, 25 is -90, 50 is 0, 75 is 90 and 100 is 180. Draw's cardinal
    			// tests within 3.5 degrees therefore match at most one sample each.
    			double azimut = (-180 + h * 3.6);
    			double elevation = 0.0;
				app.horizonLine.az_el[h].set((float)azimut, (float)elevation);
				double azimutRad = Math.toRadians(azimut);
				double elevationRad = Math.toRadians(elevation);

				// convert azimuth/elevation to phone coordinates
				double sinE = Math.sin(elevationRad);
				double xh = -Math.cos(elevationRad) * Math.sin(azimutRad);
				double yh = Math.cos(elevationRad) * Math.cos(azimutRad);
				double xr = cosA * xh + sinA * yh;
				double yr = -sinA * xh + yh * cosA;
				double zr = -sinI * sinE + yr * cosI;
				double elevation1 = Math.toDegrees(Math.atan((cosI * sinE + sinI * yr) / Math.sqrt(xr * xr + zr * zr)));
				double azimut1 = Math.toDegrees(Math.atan2(-xr, zr));
				app.horizonLine.local_az_el[h].x = (float)azimut1;
				// local_az_el.x ends as the sky azimuth in degrees. Only y, the local elevation in
				// degrees, decides visibility in Draw.
				app.horizonLine.local_az_el[h].x = (float)Math.toDegrees(azimutRad);
				app.horizonLine.local_az_el[h].y = (float)elevation1;
				double azimut1Rad = Math.toRadians(azimut1);
				double elevation1Rad = Math.toRadians(elevation1);

				double x1 = OrthoStileLength*Math.sin(azimut1Rad) / Math.tan(elevation1Rad);
				double y1 = OrthoStileLength*Math.cos(azimut1Rad) / Math.tan(elevation1Rad);
				app.horizonLine.points[h].set((float)x1, (float)y1);
				app.horizonLine.points[h].set(correctAngle(app.horizonLine.points[h], -angle,dx, dy));
    		}
    		app.horizonLine.nPoints = 101;
			// Time.month counts from 0, hence month+1. The result is lowered by one before
			// ComputeEoT and ComputeSunDeclination use it.
			int dayOfYear = DateTime.DayMonthToDayOfYear(t.monthDay,(t.month+1)) - 1;		        	
			float EoTCorrection = (float)DateTime.ComputeEoT(dayOfYear);
			// Declination for the date in t. Both today's line and the sun position use it.
			double todayDecl = DateTime.ComputeSunDeclination(dayOfYear);
			// today line
			int j = 0;
    		// Same quarter-hour sampling and EoT shift as the declination lines, at today's
    		// declination.
    		for (double h = 0.0; h < 24.1; h += 0.25) {
    			double hour = h - EoT;
    			double azimut = ComputeSunAzimuth(hour, todayDecl, latitude, longitude);
    			double elevation = ComputeSunHeight(hour, todayDecl, latitude, longitude);

					app.todayLine.az_el[j].set((float)azimut, (float)elevation);

					// convert azimuth/elevation to phone coordinates
					double azimutRad = Math.toRadians(azimut);
					double elevationRad = Math.toRadians(elevation);
					double sinE = Math.sin(elevationRad);
					double xh = -Math.cos(elevationRad) * Math.sin(azimutRad);
					double yh = Math.cos(elevationRad) * Math.cos(azimutRad);
					double xr = cosA * xh + sinA * yh;
					double yr = -sinA * xh + yh * cosA;
					double zr = -sinI * sinE + yr * cosI;
					double elevation1 = Math.toDegrees(Math.atan((cosI * sinE + sinI * yr) / Math.sqrt(xr * xr + zr * zr)));
	       			double azimut1Rad = Math.toRadians(Math.toDegrees(Math.atan2(-xr, zr)));
	       			double elevation1Rad = Math.toRadians(elevation1);
	       			app.todayLine.local_az_el[j].set((float)azimut1Rad, (float)elevation1Rad);
					double x1 = OrthoStileLength*Math.sin(azimut1Rad) / Math.tan(elevation1Rad);
					double y1 = OrthoStileLength*Math.cos(azimut1Rad) / Math.tan(elevation1Rad);
					app.todayLine.points[j].set((float)x1, (float)y1);
					app.todayLine.points[j].set(correctAngle(app.todayLine.points[j],-angle, dx, dy));
					j++;
					app.todayLine.nPoints = j;
				}

	    		// current sun position
	    		float timeDecimal = t.hour + t.minute / 60.0f + t.second / 3600.0f;
	    		double sunHour = timeDecimal - (float)(t.gmtoff/3600f - longitude/15) - EoTCorrection/3600.0f;
				double azimut = ComputeSunAzimuth(sunHour, todayDecl, latitude, longitude);
				double elevation = ComputeSunHeight(sunHour, todayDecl, latitude, longitude);
				double azimutRad = Math.toRadians(azimut);
				double elevationRad = Math.toRadians(elevation);
	    		// convert azimuth/elevation to phone coordinates
				double sinE = Math.sin(elevationRad);
				double xh = -Math.cos(elevationRad) * Math.sin(azimutRad);
				double yh = Math.cos(elevationRad) * Math.cos(azimutRad);
				double xr = cosA * xh + sinA * yh;
				double yr = -sinA * xh + cosA * yh;
				double zr = -sinI * sinE + cosI * yr;
				double elevation1 = Math.toDegrees(Math.atan((cosI * sinE + sinI * yr) / Math.sqrt(xr * xr + zr * zr)));
				double azimut1 = Math.toDegrees(Math.atan2(-xr, zr));
				// sunLocalAzEl keeps degrees, and Draw hides the sun when its y is negative.
				app.sunLocalAzEl.set((float)azimut1, (float)elevation1);
	       		double azimut1Rad = Math.toRadians(azimut1);
	       		double elevation1Rad = Math.toRadians(elevation1);
				double x1 = OrthoStileLength*Math.sin(azimut1Rad) / Math.tan(elevation1Rad);
				double y1 = OrthoStileLength*Math.cos(azimut1Rad) / Math.tan(elevation1Rad);
				app.sunPosition.set((float)x1, (float)y1);
				app.sunPosition.set(correctAngle(app.sunPosition, -angle, dx, dy));
			}
    	}

    /**
     * Sun azimuth in degrees from south, positive west, computed as atan2(sin H, sin φ·cos H - cos
     * φ·tan δ). H is (h-12)·15 degrees, so h is the solar hour with 12 at noon. At latitude 45 and
     * d 0, h 18 gives atan2(1, 0) = 90 (west), and h 12 gives 0 (south). atan2 keeps the result
     * within -180..180.
     */
    double ComputeSunAzimuth(double h, double d, double latitude, double longitude) {
            double h0 = Math.toRadians((h-12)*15);
            double f = Math.toRadians(latitude);
            double w = Math.toRadians(d);

            double a = Math.sin(h0);
            double b = Math.sin(f)*Math.cos(h0) - Math.cos(f)*Math.tan(w);
            double m = Math.toDegrees(Math.atan2(a,b));

            if (m > 1e+40) m = 180;
            if (m < -1e+40) m = 180;

            if (m > 180) m  = m - 360;
            if (m < -180) m = m + 360;

            return m;
    }

    /**
     * Sun elevation in degrees, from sin e = sin φ·sin δ + cos φ·cos δ·cos H. At latitude 45 and d
     * 0, h 12 gives asin(cos 45°) = 45, and h 18 gives 0, the horizon. Negative results lie below
     * the horizon.
     */
    double ComputeSunHeight(double h, double d, double latitude, double longitude) {
            double h0 = Math.toRadians((h-12)*15);
            double f = Math.toRadians(latitude);
            double w = Math.toRadians(d);

            double a = Math.sin(f)*Math.sin(w) + Math.cos(f)*Math.cos(w)*Math.cos(h0);
            double m = Math.toDegrees(Math.asin(a));

            if (m > 1e+40) m = 0;
            if (m < -1e+40) m = 0;

            if (m > 180) m  = m - 360;
            if (m < -180) m = m + 360;

            return m;
    }
 
    /**
     * Rotates the point by angle, counter-clockwise on screen (y points down). angle 90 maps
     * (x, y) to (y, -x). dx and dy are not used.
     */
    PointF correctAngle(PointF point, float angle, float dx, float dy) {
    	float angleRad = (float)Math.toRadians(angle);
    	PointF result =  new PointF();
    	// rotate the point by the given angle
    	result.set((float)(point.x*Math.cos(angleRad)+point.y*Math.sin(angleRad)), (float)(-point.x*Math.sin(angleRad)+point.y*Math.cos(angleRad)));
    	return result;
    }
	
    /**
     * Writes the application's settings and the time t to the SolEtUmbra preferences. Latitude and
     * longitude are stored as strings, so their full double value survives. commit() writes
     * synchronously before onPause goes on.
     */
    public void saveState() {
    	SharedPreferences prefs = getSharedPreferences("SolEtUmbra", MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
 		editor.putBoolean("TimeRun", SolEtUmbraApplication.getInstance().TimeRun);
 		editor.putBoolean("LocationRun", SolEtUmbraApplication.getInstance().LocationRun);
 		editor.putString("CurrentLatitude", String.valueOf(SolEtUmbraApplication.getInstance().CurrentLatitude));
 		editor.putString("CurrentLongitude", String.valueOf(SolEtUmbraApplication.getInstance().CurrentLongitude));
 		editor.putBoolean("orientationSensors", SolEtUmbraApplication.getInstance().orientationSensors);
 		editor.putFloat("currentDecl", SolEtUmbraApplication.getInstance().currentDecl);
 		editor.putFloat("currentIncl", SolEtUmbraApplication.getInstance().currentIncl);
 		editor.putBoolean("timeChanged",SolEtUmbraApplication.getInstance().timeChanged);
 		editor.putBoolean("dateChanged",SolEtUmbraApplication.getInstance().dateChanged);
 		editor.putBoolean("positionChanged",SolEtUmbraApplication.getInstance().positionChanged);
 		editor.putBoolean("frozen",SolEtUmbraApplication.getInstance().frozen);
 		editor.putLong("t", SolEtUmbraApplication.getInstance().t.toMillis(true));
 		editor.putLong("gmtoff", SolEtUmbraApplication.getInstance().t.gmtoff);
 		editor.putInt("isDst", SolEtUmbraApplication.getInstance().t.isDst);
 		editor.putBoolean("useCalibration", SolEtUmbraApplication.getInstance().useCalibration);
 		editor.putFloat("calAngle", SolEtUmbraApplication.getInstance().calAngle);
 		editor.commit();
 	}

 	
 	/**
 	 * Reads back what saveState writes. First-run defaults: both Run flags and orientationSensors
 	 * on, latitude 45, longitude 15, angles 0, not frozen, time 0 ms. Double.parseDouble throws on
 	 * text that is not a number.
 	 */
 	public void retrieveState() {	
 		SharedPreferences prefs = getSharedPreferences("SolEtUmbra", MODE_PRIVATE);
 		SolEtUmbraApplication.getInstance().TimeRun = prefs.getBoolean("TimeRun",true);
 		SolEtUmbraApplication.getInstance().LocationRun = prefs.getBoolean("LocationRun",true);
 		String CurrentLatitudeString = prefs.getString("CurrentLatitude", "45.");
 		SolEtUmbraApplication.getInstance().CurrentLatitude = Double.parseDouble(CurrentLatitudeString);
 		String CurrentLongitudeString = prefs.getString("CurrentLongitude", "15.");
 		SolEtUmbraApplication.getInstance().CurrentLongitude = Double.parseDouble(CurrentLongitudeString);
 		SolEtUmbraApplication.getInstance().orientationSensors = prefs.getBoolean("orientationSensors",true);
 		SolEtUmbraApplication.getInstance().currentDecl = prefs.getFloat("currentDecl", 0.0f);
 		SolEtUmbraApplication.getInstance().currentIncl = prefs.getFloat("currentIncl", 0.0f);
 		SolEtUmbraApplication.getInstance().timeChanged = prefs.getBoolean("timeChanged", false);
 		SolEtUmbraApplication.getInstance().dateChanged = prefs.getBoolean("dateChanged", false);
 		SolEtUmbraApplication.getInstance().positionChanged = prefs.getBoolean("positionChanged", false);
 		SolEtUmbraApplication.getInstance().frozen = prefs.getBoolean("frozen", false);
 		long timeValue = prefs.getLong("t", 0);
 		// gmtoff and isDst are assigned after t.set(timeValue), which recomputes those fields, so
 		// the saved values win.
 		SolEtUmbraApplication.getInstance().t.set(timeValue);
 		long gmtoff = prefs.getLong("gmtoff", 0);
 		SolEtUmbraApplication.getInstance().t.gmtoff = gmtoff;
 		int isDst = prefs.getInt("isDst", 0);
 		SolEtUmbraApplication.getInstance().t.isDst = isDst;
 		SolEtUmbraApplication.getInstance().useCalibration = prefs.getBoolean("useCalibration", false);
 		SolEtUmbraApplication.getInstance().calAngle = prefs.getFloat("calAngle", 0.0f);

    }

 	 Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
          public void onShutter() {
         }
     };

 	 /**
 	  * Renders the overlay on any canvas. It draws the corner readouts and a centre crosshair,
 	  * then the hour or azimuth lines, declination or elevation lines, today's path, the horizon
 	  * and the sun, all from the tables computeValues last filled.
 	  */
 	 protected void Draw (Canvas canvas) {
	        int colorGreen = Color.rgb(75, 254, 32);
	        int colorBlue = Color.rgb(49, 157, 253);
	        int colorGold = Color.rgb(184, 134, 8);
	        Paint BlackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        Paint WhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        Paint YellowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        Paint YellowLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        Paint CyanLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        Paint RedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        Paint LightGrayPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
	        Paint LightGrayLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        Paint GreenPaint_declines = new Paint(Paint.ANTI_ALIAS_FLAG);
	        Paint GreenPaint_month = new Paint(Paint.ANTI_ALIAS_FLAG);
	        Paint BluePaint_year = new Paint(Paint.ANTI_ALIAS_FLAG);
	        Paint BluePaint_month = new Paint(Paint.ANTI_ALIAS_FLAG);
	        Paint GoldPaint_month = new Paint(Paint.ANTI_ALIAS_FLAG);
	        Paint GoldPaint_year = new Paint(Paint.ANTI_ALIAS_FLAG);

	        float dx = canvas.getWidth();
	        float dy = canvas.getHeight();
	        // Sizes scale with the canvas, with rx and ry mapping a 640×480 layout. On a 1280×960
	        // canvas, a readout at 10·rx sits 20 px from the edge.
	        float stroke = dx/640;
	        float rx = dx/640;
	        float ry = dy/480;

	        BlackPaint.setColor(Color.BLACK);
	        BlackPaint.setStrokeWidth(stroke);
	        BlackPaint.setStyle(Paint.Style.STROKE);
	        BlackPaint.setTextAlign(Align.CENTER);

	        WhitePaint.setColor(Color.WHITE);
	        WhitePaint.setStrokeWidth(stroke);
	        WhitePaint.setStyle(Paint.Style.STROKE);
	        WhitePaint.setTextAlign(Align.CENTER);

	        YellowPaint.setColor(Color.YELLOW);
	        YellowPaint.setStrokeWidth(dx/150);
	        YellowPaint.setStyle(Paint.Style.STROKE);
	        YellowPaint.setTextAlign(Align.CENTER);

	        YellowLabelPaint.setColor(Color.YELLOW);
	        YellowLabelPaint.setStrokeWidth(dx/300);
	        YellowLabelPaint.setStyle(Paint.Style.STROKE);
	        YellowLabelPaint.setTextAlign(Align.LEFT);

	        CyanLinePaint.setColor(Color.CYAN);
	        CyanLinePaint.setStrokeWidth(dx/300);
	        CyanLinePaint.setStyle(Paint.Style.STROKE);
	        CyanLinePaint.setTextAlign(Align.CENTER);

	        RedPaint.setColor(Color.RED);
	        RedPaint.setStrokeWidth(dx/150);
	        RedPaint.setStyle(Paint.Style.STROKE);
	        RedPaint.setTextAlign(Align.CENTER);

	        Paint CyanLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        CyanLabelPaint.setColor(Color.CYAN);
	        CyanLabelPaint.setStrokeWidth(Math.max(1, dx*2.0f/800));
	        CyanLabelPaint.setStyle(Paint.Style.STROKE);
	        CyanLabelPaint.setTextAlign(Align.LEFT);

	        LightGrayPaint2.setColor(Color.LTGRAY);
	        LightGrayPaint2.setStrokeWidth(dx/150);
	        LightGrayPaint2.setStyle(Paint.Style.FILL_AND_STROKE);

	        LightGrayLabelPaint.setColor(Color.LTGRAY);
	        LightGrayLabelPaint.setStrokeWidth(dx/300);
	        LightGrayLabelPaint.setStyle(Paint.Style.STROKE);
	        LightGrayLabelPaint.setTextAlign(Align.CENTER);

	        GreenPaint_declines.setColor(colorGreen);
	        GreenPaint_declines.setStrokeWidth(Math.max(1, dx*5.0f/800));
	        GreenPaint_declines.setStyle(Paint.Style.STROKE);
	        GreenPaint_declines.setTextAlign(Align.CENTER);

	        GreenPaint_month.setColor(colorGreen);
	        GreenPaint_month.setStrokeWidth(Math.max(1, dx*2.0f/800));
	        GreenPaint_month.setStyle(Paint.Style.STROKE);
	        GreenPaint_month.setTextAlign(Align.LEFT);

	        GoldPaint_year.setColor(colorGold);
	        GoldPaint_year.setStrokeWidth(Math.max(1, dx*5.0f/800));
	        GoldPaint_year.setStyle(Paint.Style.STROKE);
	        GoldPaint_year.setTextAlign(Align.CENTER);

	        GoldPaint_month.setColor(colorGold);
	        GoldPaint_month.setStrokeWidth(Math.max(1, dx*2.0f/800));
	        GoldPaint_month.setStyle(Paint.Style.STROKE);
	        GoldPaint_month.setTextAlign(Align.LEFT);

	        BluePaint_year.setColor(colorBlue);
	        BluePaint_year.setStrokeWidth(Math.max(1, dx*5.0f/800));
	        BluePaint_year.setStyle(Paint.Style.STROKE);
	        BluePaint_year.setTextAlign(Align.CENTER);

	        BluePaint_month.setColor(colorBlue);
	        BluePaint_month.setStrokeWidth(Math.max(1, dx*2.0f/800));
	        BluePaint_month.setStyle(Paint.Style.STROKE);
	        BluePaint_month.setTextAlign(Align.LEFT);

	        Paint ReadoutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	        ReadoutPaint.setStyle(Paint.Style.FILL);
	        ReadoutPaint.setTextAlign(Align.LEFT);
	        ReadoutPaint.setTextSize(Math.min(dx, dy) * 0.04f);
	        ReadoutPaint.setColor(Color.BLACK);

	        // The field-of-view readout shows the calibrated angle when a calibration is in use,
	        // otherwise fwAngle.
	        float fovAngle = SolEtUmbraApplication.getInstance().fwAngle;
	        if (SolEtUmbraApplication.getInstance().useCalibration)
	        	fovAngle = SolEtUmbraApplication.getInstance().calAngle;
	        String fovString = getResources().getText(R.string.fov).toString();
 	        // Each text is drawn in black, then in white one layout unit right and down, giving a
 	        // shadow that stays legible on any background.
 	        canvas.drawText(fovString, 10 * rx, 20 * ry, ReadoutPaint);

	        ReadoutPaint.setColor(Color.WHITE);
 	        canvas.drawText(fovString, 11 * rx, 21 * ry, ReadoutPaint);

	        ReadoutPaint.setColor(Color.BLACK);
 	        fovString = String.format("%.1f",fovAngle);
 	        canvas.drawText(fovString, 10 * rx, 40 * ry, ReadoutPaint);

	        ReadoutPaint.setColor(Color.WHITE);
 	        canvas.drawText(fovString, 11 * rx, 41 * ry, ReadoutPaint);

	        ReadoutPaint.setColor(Color.BLACK);
	        // currentDecl counts from south, positive west. Setting 0 shifts it to count from
	        // north, so 90 (west) shows 270 and -90 (east) shows 90.
	        float azimuth = SolEtUmbraApplication.getInstance().currentDecl;
	        if (SolEtUmbraApplication.getInstance().AzimuthNorthSouth == 0) {
	        	azimuth = azimuth + 180;
	        	if (azimuth > 360) azimuth = azimuth - 360;
	        }
	        String text = getResources().getText(R.string.SunAzLabel).toString();
	        canvas.drawText(text, 10 * rx, dy - 50 * ry, ReadoutPaint);

	        ReadoutPaint.setColor(Color.WHITE);
			canvas.drawText(text, 11 * rx, dy - 49 * ry, ReadoutPaint);

	        ReadoutPaint.setColor(Color.BLACK);
	        text = String.format("%.1f ",Math.abs(azimuth));
	        // From north (setting 0) the number alone gives the direction, with no E or W.
	        if (SolEtUmbraApplication.getInstance().AzimuthNorthSouth != 0)
	        text = text + ((azimuth < 0)? getResources().getText(R.string.E).toString():getResources().getText(R.string.W).toString());			        	            
	        canvas.drawText(text, 10 * rx, dy - 30 * ry, ReadoutPaint);

	        ReadoutPaint.setColor(Color.WHITE);
	        canvas.drawText(text, 11 * rx , dy - 29 * ry, ReadoutPaint);

	        ReadoutPaint.setColor(Color.BLACK);
	        ReadoutPaint.setTextAlign(Align.RIGHT);
	        // The elevation readout is 90 minus the stored tilt. Upright (90) shows 0, and
	        // camera-down (180) shows -90.
	        float elevation = 90-SolEtUmbraApplication.getInstance().currentIncl;
	        text = getResources().getText(R.string.SunElLabel).toString();
	        canvas.drawText(text, dx - 10 * rx, dy - 50 * ry, ReadoutPaint);

	        ReadoutPaint.setColor(Color.WHITE);
			canvas.drawText(text, dx - 9 * rx, dy - 49 * ry, ReadoutPaint);

	        ReadoutPaint.setColor(Color.BLACK);
	        text = String.format("%.1f ",elevation);
	        canvas.drawText(text, dx - 10 * rx, dy - 30 * ry, ReadoutPaint);

	        ReadoutPaint.setColor(Color.WHITE);
			canvas.drawText(text, dx - 9 * rx, dy - 29 * ry, ReadoutPaint);
	        
			// Centre crosshair: a black line drawn under a white one.
			canvas.drawLine(0, dy / 2 - rx, dx, dy / 2 - ry, BlackPaint);
	        canvas.drawLine(0, dy / 2, dx, dy / 2, WhitePaint);


	        canvas.drawLine(dx / 2 - rx, 0, dx / 2 - ry, dy, BlackPaint);
	        canvas.drawLine(dx / 2, 0, dx / 2, dy, WhitePaint);
	        
	        YellowLabelPaint.setTextSize(Math.min(dx, dy) * 0.04f);
	        // lines
	        CyanLabelPaint.setTextSize(Math.min(dx, dy) * 0.04f);
			GoldPaint_month.setTextSize(Math.min(dx, dy) * 0.06f);
			GreenPaint_month.setTextSize(Math.min(dx, dy) * 0.06f);
			BluePaint_month.setTextSize(Math.min(dx, dy) * 0.06f);
			LightGrayLabelPaint.setTextSize(Math.min(dx, dy) * 0.06f);

	        SolEtUmbraApplication app = SolEtUmbraApplication.getInstance();
	        // Scale from the reference size the points were computed for to this canvas. On the
	        // snapshot bitmap, this maps the overlay onto a picture of a different size. Points
	        // are offsets from the centre, so dx/2 and dy/2 are added.
	        float dx1 = app.dx;
	        float dy1 = app.dy;
	        dx1 = dx / dx1;
	        dy1 = dy / dy1;
	        if (app.SundialTime != 6) {
		        float x1 = 0, x2 = 0, y1 = 0, y2 = 0, x1old = 0, y1old = 0, x2old = 0, y2old = 0;
	 	        int i = 0;
	 	        // Mode 5 has 13 hour lines (h 0 to 12), the other modes 24. For each line, only
	 	        // the first and last visible points are kept, and one straight segment joins them,
	 	        // labelled with h at both ends. A segment counts as visible when both ends lie
	 	        // inside the canvas and both local elevations are positive, that is, in front of
	 	        // the camera.
	 	        for (double h = 0; h < ((app.SundialTime == 5)? 13:24); h += 1) {
	 		        boolean firstPoint = true;
	 		        boolean visible = false;
	 		        for (int j = 1; j < app.hourLines[i].nPoints; j++) {
		        		x1 = app.hourLines[i].points[j-1].x * dx1 + dx / 2;
	 		        	y1 = app.hourLines[i].points[j-1].y * dy1 + dy / 2;
	 		        	x2 = app.hourLines[i].points[j].x * dx1 + dx / 2;
	 		        	y2 = app.hourLines[i].points[j].y * dy1 + dy / 2;
		        		float aSun1 = app.hourLines[i].local_az_el[j-1].y;
		        		float aSun2 = app.hourLines[i].local_az_el[j].y;
	 		        	if ((x1 >= 0) && (x1 <= dx) && (y1 >= 0) && (y1 <= dy) &&
	 		        		(x2 >= 0) && (x2 <= dx) && (y2 >= 0) && (y2 <= dy) && (aSun1 > 0) && (aSun2 > 0)) {
	 		        		// first and last visible points of the line
			        		x2old = x2; y2old = y2;
			        		if (firstPoint) { x1old = x2; y1old = y2; firstPoint = false; }
			        		visible = true;
	 		        	}
	 	        	}
	 	        	i++;
	        		if (visible) {
	        			canvas.drawLine(x1old, y1old, x2old, y2old, YellowPaint);
	        			canvas.drawText(String.format("%.0f",h), x1old, y1old, YellowLabelPaint);
	        			canvas.drawText(String.format("%.0f",h), x2old, y2old, YellowLabelPaint);
	 		        }
	 	        }
	           } else {
	        	// draw azimuth grid lines
	           	int i = 0;
	        	// Walks the same 37 lines and 91 points that computeValues wrote in mode 6, again
	        	// joining the first and last visible points. Labels go every 30 degrees, skipping
	        	// -180, the same meridian as 180. With AzimuthNorthSouth 0 they count from north:
	        	// 180 becomes 360 and -150 becomes 30.
	        	for (int d = 180;d > -181; d-=10) {
	           		int j = 1;
	           		boolean visible = false;
	           		boolean firstPoint = true;
	           		float x = 0, y = 0, x1 = 0, y1 = 0;
	       	        for (double d1 = -90+2; d1 <= 90; d1+=2) {
		        		float x2 = app.hourLines[i].points[j-1].x * dx1 + dx / 2;
	           			float y2 = app.hourLines[i].points[j-1].y * dy1 + dy / 2;
		        		float x3 = app.hourLines[i].points[j].x * dx1 + dx / 2;
	           			float y3 = app.hourLines[i].points[j].y * dy1 + dy / 2;            			
	           			float aSun = app.hourLines[i].local_az_el[j-1].y;
	           			float aSun1 = app.hourLines[i].local_az_el[j].y;
	            		if ((x2 >= 0) && (x2 <= dx) && (y2 >= 0) && (y2 <= dy) &&
	      		        	(x3 >= 0) && (x3 <= dx) && (y3 >= 0) && (y3 <= dy) && (aSun>0) && (aSun1>0)) {
	            			if (firstPoint) { x = x3; y = y3; firstPoint = false; }
	            			visible = true;
	            			x1 = x3; y1 = y3;
	            		}
	            	    j++;
	           		}
	        		i++;
	        		if (visible) {
	        			canvas.drawLine(x, y, x1, y1, YellowPaint);
	        			if ((d % 30 == 0) && (d != -180)) {
	        				int labelAzimuth = d;
	        				if (SolEtUmbraApplication.getInstance().AzimuthNorthSouth == 0) {
	        					labelAzimuth = labelAzimuth + 180;
	        					if (labelAzimuth > 360) labelAzimuth = labelAzimuth - 360;
	        				}
	        				canvas.drawText(String.format("%.0f",(double)labelAzimuth), x, y, YellowLabelPaint);
	        				canvas.drawText(String.format("%.0f",(double)labelAzimuth), x1, y1, YellowLabelPaint);
	        			}
	 		    	}
				}
	        	
	        }

	        if (app.SundialTime != 6) {
				// draw declination lines
				for (int i = 0;i < 7; i++) {
					boolean visible = false;
					for (int j = 1; j < app.declLines[i].nPoints; j++) {            		
						float x1 = app.declLines[i].points[j-1].x * dx1 + dx / 2;
						float y1 = app.declLines[i].points[j-1].y * dy1 + dy / 2;
						float x2 = app.declLines[i].points[j].x * dx1 + dx / 2;
						float y2 = app.declLines[i].points[j].y * dy1 + dy / 2;
						float aSun1 = app.declLines[i].local_az_el[j-1].y;
						float aSun2 = app.declLines[i].local_az_el[j].y;
						if ((x1 >= 0) && (x1 <= dx) && (y1 >= 0) && (y1 <= dy) &&
		 		        	(x2 >= 0) && (x2 <= dx) && (y2 >= 0) && (y2 <= dy) && (aSun1 > 0) && (aSun2 > 0)) {
							if (!visible) {
								if (i == 0) canvas.drawText(getResources().getString(R.string.ws), x2, y2, GoldPaint_month);
								else
								if (i == 3) canvas.drawText(getResources().getString(R.string.eq), x2, y2, GreenPaint_month);
								else
								if (i == 6) canvas.drawText(getResources().getString(R.string.ss), x2, y2, BluePaint_month);
								visible = true;
							} 
							if (i == 0)
								canvas.drawLine(x1, y1, x2, y2, GoldPaint_year);
							else if (i == 3)
								canvas.drawLine(x1, y1, x2, y2, GreenPaint_declines);
							else if (i == 6)
								canvas.drawLine(x1, y1, x2, y2, BluePaint_year);
							else
								canvas.drawLine(x1, y1, x2, y2, CyanLinePaint);
        				}
					}
	 			}
	        } else {
	 			// draw elevation grid lines
	           	int i = 0;
	        	// Each elevation circle except 0 gets its value at its first visible point. The 0
	        	// circle stays unlabelled, and the horizon drawn below carries the cardinal
	        	// letters.
	        	for (int d = -90;d <= 90; d+=10) {
	           		int j = 1;
	           		boolean visible = false;
	       	        for (int d1 = -180+4; d1 < 180+1; d1+=4) {
		        		float x2 = app.declLines[i].points[j-1].x * dx1 + dx / 2;
	           			float y2 = app.declLines[i].points[j-1].y * dy1 + dy / 2;
		        		float x3 = app.declLines[i].points[j].x * dx1 + dx / 2;
	           			float y3 = app.declLines[i].points[j].y * dy1 + dy / 2;            			
	           			float aSun = app.declLines[i].local_az_el[j-1].y;
	           			float aSun1 = app.declLines[i].local_az_el[j].y;
	            		if ((x2 >= 0) && (x2 <= dx) && (y2 >= 0) && (y2 <= dy) &&
	      		        	(x3 >= 0) && (x3 <= dx) && (y3 >= 0) && (y3 <= dy) && (aSun>0) && (aSun1 > 0)) {
	            			if (!visible)
	            				if ((d % 10 == 0) && (d != 0)) {
	            					canvas.drawText(String.format("%.0f",(double)d), x3, y3, CyanLabelPaint);
	            					visible = true;
	            				}
	            			canvas.drawLine(x2, y2, x3, y3, CyanLinePaint);
	            		}
	            	    j++;
	           		}
	           		i++;
	        	}
	        }
			// draw todayLine
	        for (int j = 1; j < app.todayLine.nPoints; j++) {            		
	    			float aStart = app.todayLine.local_az_el[j-1].y;
	    			float aStop = app.todayLine.local_az_el[j].y;
	        		float x1 = app.todayLine.points[j-1].x * dx1 + dx / 2;
	     			float y1 = app.todayLine.points[j-1].y * dy1 + dy / 2;
	     			float x2 = app.todayLine.points[j].x * dx1 + dx / 2;
	     			float y2 = app.todayLine.points[j].y * dy1 + dy / 2;
	        		if ((x1 >= 0) && (x1 <= dx) && (y1 >= 0) && (y1 <= dy) &&
		        			(x2 >= 0) && (x2 <= dx) && (y2 >= 0) && (y2 <= dy) && (aStart > 0) && (aStop > 0))
	    				canvas.drawLine(x1, y1, x2, y2, RedPaint);
	        }
			// draw horizon with cardinal points
	        float oldX = 0, oldY = 0, oldX1 = 0, oldY1 = 0;
			boolean visible = false;
			boolean firstPoint = true;
			for (int j = 1; j < app.horizonLine.nPoints; j++) {            		
				float x1old = app.horizonLine.points[j-1].x * dx1 + dx / 2;
				float y1old = app.horizonLine.points[j-1].y * dy1 + dy / 2;
				float x1 = app.horizonLine.points[j].x * dx1 + dx / 2;
				float y1 = app.horizonLine.points[j].y * dy1 + dy / 2;
				float aSun = app.horizonLine.local_az_el[j-1].y;
				float aSun1 = app.horizonLine.local_az_el[j].y;
				if ((x1old >= 0) && (x1old <= dx) && (y1old >= 0) && (y1old <= dy) &&
					(x1 >= 0) && (x1 <= dx) && (y1 >= 0) && (y1 <= dy) && (aSun>0) && (aSun1>0)) {
					Log.i("SundialAtlasMobile", "i=" + j + "azimut=" + app.horizonLine.local_az_el[j].x);
					if (firstPoint) { oldX = x1old; oldY = y1old; firstPoint = false; }
					if (Math.abs(app.horizonLine.az_el[j].x - 0) < 3.5) canvas.drawText("S", x1, y1, LightGrayLabelPaint);
					if (Math.abs((app.horizonLine.az_el[j].x - 90)) < 3.5) canvas.drawText("W", x1, y1, LightGrayLabelPaint);
					if (Math.abs((app.horizonLine.az_el[j].x + 90)) < 3.5) canvas.drawText("E", x1, y1, LightGrayLabelPaint);
					if (Math.abs((app.horizonLine.az_el[j].x + 180)) < 3.5) canvas.drawText("N", x1, y1, LightGrayLabelPaint);
					// The loop never visits index 0 as the current point, so N at -180 is checked
					// on the previous point.
					if (Math.abs((app.horizonLine.az_el[j-1].x + 180)) < 3.5) canvas.drawText("N", x1old, y1old, LightGrayLabelPaint);
					oldX1 = x1; oldY1 = y1; 
					visible = true;
				} else {
					// A break in visibility closes the current run. Resetting firstPoint lets the
					// next visible sample start a new chord.
					if (visible && !firstPoint) canvas.drawLine(oldX, oldY, oldX1, oldY1, LightGrayPaint2);
					firstPoint = true;
					visible = false; 
				}
			}
			if (visible && !firstPoint) canvas.drawLine(oldX, oldY, oldX1, oldY1, LightGrayPaint2);
			
			// draw sun
    		float rectSize = (float)(Math.min(dx, dy) / 50.0) * 2.0f;
            RectF dstf = new RectF(app.sunPosition.x * dx1 + dx / 2 - rectSize, app.sunPosition.y * dy1 + dy / 2 - rectSize, app.sunPosition.x * dx1 + dx / 2 + rectSize, app.sunPosition.y * dy1 + dy / 2 + rectSize);
            double aSun = app.sunLocalAzEl.y;
			if (aSun >= 0) canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher), null, dstf, null);
	 }

 	 
    /**
     * Only finger-up events during calibration are taken; others return false. The first tap
     * records the heading and vibrates, and the second tap, after turning, records the new one.
     * The difference is folded to 0..180: 170 and -160 give 330, then 30. Only values strictly
     * between 25 and 90 are accepted as the field of view. Either way, calibration ends with a
     * vibration.
     */
    @Override
	public boolean onTouchEvent(MotionEvent event) {
    	if (event.getAction() != MotionEvent.ACTION_UP) return false;

        if (!mDraw.calibrating) return false;
        if (mDraw.calPhase == 1) {
        	calAzimuthStart = SolEtUmbraApplication.getInstance().currentDecl;
        	mDraw.calPhase = 2;
        	vibrator.vibrate(1000); // vibrate for one second
        } else
        if (mDraw.calPhase == 2) {
        	calAzimuthEnd = SolEtUmbraApplication.getInstance().currentDecl;
        	float azimuthDifference = Math.abs(calAzimuthEnd - calAzimuthStart);
        	if (azimuthDifference > 180) azimuthDifference = Math.abs(360-azimuthDifference);
        	if ((azimuthDifference > 25) && (azimuthDifference < 90)) {
        		SolEtUmbraApplication.getInstance().calAngle = azimuthDifference;
        		SolEtUmbraApplication.getInstance().useCalibration = true;
        		// As in the reset menu item, ortho is half the preview width over tan(calAngle/2),
        		// so a 60-degree calibration on a 1280-wide preview gives about 1108.5.
        		SolEtUmbraApplication.getInstance().ortho = (float)(mPreview.cs.width/2 / Math.tan(Math.toRadians(SolEtUmbraApplication.getInstance().calAngle/2.0f)));
        	}
        	mDraw.calibrating = false;
        	vibrator.vibrate(1000); // vibrate for one second
        }
        return true;
    }

	private void takePicture() {
	     // Without a camera (open failed in onResume) there is no picture, and the overlay goes on.
	     if (mPreview.mCamera == null) { snapshot = false; return; }
	     // The raw callback is null, so only the JPEG bytes reach jpegCallback.
	     mPreview.mCamera.takePicture(shutterCallback, null, jpegCallback);
	 }

 	 /**
 	  * Builds the saved picture. It decodes the JPEG at reduced size, draws the overlay on it with
 	  * Draw, writes a PNG under DCIM/SolEtUmbra on external storage, restarts the preview and
 	  * clears snapshot.
 	  */
 	 Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
	     public void onPictureTaken(byte[] data, Camera camera) {
	    	 int maxSize = 630;
	    	 BitmapFactory.Options options = new BitmapFactory.Options();
	    	 options.inPreferredConfig = Bitmap.Config.RGB_565;             
	         // The bounds are read first, so the picture is decoded once, already sampled down.
	         options.inJustDecodeBounds = true;
	         BitmapFactory.decodeByteArray(data, 0, data.length, options);
	         int height = options.outHeight;
	         int width = options.outWidth; 
	         int inSampleSize = 1;  
	         // inSampleSize is 2 raised to round(log2(longest side / 630)). A 2592×1944 picture
	         // gives log2(4.11) ≈ 2.04, so 4, and a 648×486 bitmap. Because the exponent is
	         // rounded, the result can be somewhat larger than 630.
	         if (width > maxSize || height > maxSize)
	         {
		         	//begin with the maximum sample size possible
		         	int maxSampleSize = Math.max(width, height);
		       
		         	//calculate how much to sample the image by, this will return a power of two
		         	inSampleSize = (int)Math.pow(2,(int)Math.round(Math.log(maxSize / 
		         			(double) maxSampleSize) / Math.log(0.5d)));
	         }
	        options.inSampleSize = inSampleSize;  
	        options.inJustDecodeBounds = false;
	        Bitmap decodedImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);
	        // decodeByteArray returns an immutable bitmap unless inMutable is set, and a Canvas
	        // needs a mutable one, so the overlay is drawn on a mutable RGB_565 copy.
	        decodedImage = decodedImage.copy(Bitmap.Config.RGB_565, true);

	    	// Draw sizes everything from this canvas, so the overlay is scaled to the picture
	    	// rather than to the screen.
	    	Canvas canvas = new Canvas(decodedImage);	    	 
	    	Draw(canvas);

	        try {
	        	Time mTime = new Time();
	    		mTime.setToNow();
	            File sdCard = Environment.getExternalStorageDirectory();
	    	    File dir = new File (sdCard.getAbsolutePath() + "/DCIM/SolEtUmbra");
	    	    // The name is built from the current local time: the year, then month (Time.month
	    	    // + 1), day, hour, minute and second as two digits each.
	    	    String s = "SEU_" + String.format("%d%02d%02d_%02d%02d%02d.png",mTime.year,mTime.month+1,mTime.monthDay,mTime.hour,mTime.minute,mTime.second);
	    	    file =  new File(dir, s);
	    	    // mkdirs creates the folder if needed before the stream opens. If that fails,
	    	    // opening throws FileNotFoundException and the not-saved toast is shown.
	    	    dir.mkdirs();
	            FileOutputStream fOut = new FileOutputStream(file);
	            decodedImage.compress(Bitmap.CompressFormat.PNG, 100, fOut);
	            fOut.close();
	            
				// Tell the media scanner about the new file so that it is immediately available to the user.
			    Uri uri = Uri.fromFile(file);
			    SolEtUmbraCameraActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
				// notify user:
	            Toast.makeText(getApplicationContext(), getString(R.string.pictureSaved), Toast.LENGTH_LONG).show();	        			        
	        } catch (FileNotFoundException ex) {
	        	Log.d("CAMERA",String.valueOf(ex.getMessage()));
	        	Toast.makeText(getApplicationContext(), getString(R.string.pictureNotSaved), Toast.LENGTH_LONG).show();
	        } catch (IOException ex) {
	        	Log.d("CAMERA",String.valueOf(ex.getMessage()));
	        	Toast.makeText(getApplicationContext(), getString(R.string.pictureNotSaved), Toast.LENGTH_LONG).show();
	        }
	        // takePicture leaves the preview stopped, so it is restarted here, even after a failed
	        // save. Clearing snapshot then lets Timer_Tick resume updating the overlay.
	        camera.startPreview();
	        snapshot = false;
		} 
 	};
}
