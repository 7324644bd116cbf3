/*
 * Overlays SolEtUmbraQiblaView on a camera preview, when a camera exists, and keeps it updated
 * with the device orientation plus the qibla and sunAzimuth values handed in by the launching
 * intent. Two sensor listeners append raw accelerometer and magnetometer readings into 20-slot
 * buffers. Timer_Tick runs on a Handler and averages those buffers, low-pass filters them, builds
 * a rotation matrix and derives a declination, an inclination and an azimuth angle from it. It
 * publishes the first two through the SolEtUmbraApplication singleton, feeds everything to the
 * view, empties the buffers and reposts itself every 150 ms while RunTimer is set. onStart
 * registers the listeners and starts the tick, and onStop undoes both; a device lacking either
 * sensor gets fixed orientation values instead.
 */
package gian.gnomonica.SolEtUmbra;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Method;

public class SolEtUmbraQiblaActivity extends Activity {
    Handler handler = new Handler();
    	
	int ID;
	int resId;
	float angle;
	private static final int WALL_DIALOG = 1;
	LocationListener locationListener;
	/**
	 * Low-pass filtered readings carried from tick to tick; they start at zero, so the first ticks
	 * ramp up from there toward the averaged samples.
	 */
	float[] accelerometerValues = new float[3];
	float[] magneticFieldValues = new float[3];
	/**
	 * Raw sample buffers indexed [axis][slot]; a_count and m_count say how many slots have been
	 * filled since the last tick reset them to zero.
	 */
	float [][] accSensorValues = new float[3][aMax];
	float [][] magSensorValues = new float[3][mMax];
	private static final int aMax = 20;
	private static final int mMax = 20;
    int a_count, m_count;
	PreviewDummy mPreview;
	/**
	 * Latest accuracy codes from the sensors; mag_acc is passed to the view on each tick.
	 */
	int acc_acc, mag_acc;
	/**
	 * Filtered declination, inclination and azimuth from the previous tick, blended into the next
	 * tick's values.
	 */
	float dOld = 0;
	float iOld = 0;
	float aOld = 0;
	/**
	 * Receives SensorManager.getOrientation output, converted in place to degrees on each tick.
	 */
	float [] values = new float[3];
	private static final int ONE_MINUTE = 60000;
	Location location;
	SolEtUmbraQiblaView view;
	Vibrator vibrator;
	SensorManager sm;
	Sensor aSensor, mfSensor;
	boolean firstAccSample = true;
	boolean firstMagSample = true;
	int sensorType = Sensor.TYPE_ORIENTATION;
	float qibla;
	float sunAzimuth;
	public boolean IsStopped = false;
	public volatile boolean RunTimer = true; 
	Handler mRepeatHandler = new Handler();
	long GpsTime;
	int SatNumber = 0;
	int SatFixed = 0;
	double Accuracy = 0;
	public static final String NTP_SERVER = "pool.ntp.org";
	double PreviousLatitude = SolEtUmbraApplication.getInstance().CurrentLatitude;
	double PreviousLongitude = SolEtUmbraApplication.getInstance().CurrentLongitude;
	/**
	 * Set to the published values at the end of each tick; they start at 1e10f, far outside any
	 * angle range.
	 */
	float PreviousD = 1e10f;
	float PreviousI = 1e10f;
	float PreviousAngle = 1e10f;

	int minutes = 0;
	boolean status = false;

	Time Previous_t = new Time();
	Time ClockTime = new Time();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Honeycomb and later get an action bar with the Up affordance; older versions drop the
		// title bar instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		} else {
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}

		String pkgVer;
		// If the package entry cannot be found, the title falls back to the version label x.x.
		try {
			pkgVer = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    	Log.v("activity create", e.getMessage());
	    	pkgVer  = "x.x";
	    }

	    setTitle(getResources().getString(R.string.app_name) + " " + pkgVer);

		// Create a preview for the back-facing camera
        if (SolEtUmbraApplication.getInstance().cameraAvailable) {
			mPreview = new PreviewDummy(this);
			ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			this.setContentView(mPreview, mParams);
        }

		//Create vector view
		view = new SolEtUmbraQiblaView(this);
		ViewGroup.LayoutParams vParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.addContentView(view, vParams);

		//Accelerometer initialization
		for(int i=0; i<3; i++) { 
			for(int j=0; j<aMax; j++)
			accSensorValues[i][j] = 0.0f;
		}
			
		//Magnetometer initialization
		for(int i=0; i<3; i++) { 
			for(int j=0; j<mMax; j++)
				magSensorValues[i][j] = 0.0f;
		}
		vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
	
		//Test for accelerometer
		sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		aSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);      
		if (aSensor == null) {
	      Toast.makeText(getBaseContext(), getString(R.string.noAccelerometer), Toast.LENGTH_LONG).show();
		}

		//Test for magnetometer
		mfSensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (mfSensor == null) {
		  Toast.makeText(getBaseContext(), getString(R.string.noMagnetometer), Toast.LENGTH_LONG).show();
		}

		// Without orientation sensors, use fixed orientation data
		if ((aSensor == null) || (mfSensor == null)) {
			SolEtUmbraApplication.getInstance().orientationSensors = false;
			SolEtUmbraApplication.getInstance().frozen = true;
			SolEtUmbraApplication.getInstance().currentDecl = 0;
			SolEtUmbraApplication.getInstance().currentIncl = 90;
			SolEtUmbraApplication.getInstance().dataValid = true;
			angle = 0;
		} else {
			// With both sensors present, the data stays invalid until a tick publishes angles.
			SolEtUmbraApplication.getInstance().dataValid = false;
		}

		resId = R.string.rotationMatrixError;

		// The launching intent must carry a bundle under this key holding the Qibla and sunAzimuth
		// floats; they are read once here and passed unchanged to the view on every tick.
		Intent mIntent = getIntent();
		Bundle extras = mIntent.getBundleExtra("gian.gnomonica.SolEtUmbra.Qibla");
		qibla = extras.getFloat("Qibla");
		sunAzimuth = extras.getFloat("sunAzimuth");
	}

	/**
	 * Runs on the main thread through mRepeatHandler. Each pass either waits for more samples or
	 * computes and publishes a new orientation, then reposts itself 150 ms later while RunTimer is
	 * true.
	 */
	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			if( !SolEtUmbraApplication.getInstance().orientationSensors )
				return;
			
			// FilterLevel is the weight kept from the previous value in every blend below: 0
			// follows new data directly, and values near 1 smooth heavily.
			float magFilter = SolEtUmbraApplication.getInstance().FilterLevel;

	    	// At least two samples per sensor are required, because the mean below covers only the
	    	// first count-1 slots.
	    	if( (a_count < 2) || (m_count < 2) ) {
	    		mRepeatHandler.removeCallbacks(Timer_Tick);
	    		if (RunTimer)
	    			mRepeatHandler.postDelayed(Timer_Tick, 150);
	    		return;
	    	}

	    	
	    	// accelerometer data mean value computation
	    	float [] Af = {0f, 0f, 0f};
	    	float [] Mf = {0f, 0f, 0f};
	    	for (int item=0; item<a_count-1; item++) {
	    		Af[0] = Af[0] + (accSensorValues[0][item])/(a_count-1);
	    		Af[1] = Af[1] + (accSensorValues[1][item])/(a_count-1);
	    		Af[2] = Af[2] + (accSensorValues[2][item])/(a_count-1);
	    	}

	    	// magnetometer data mean value computation
	    	for (int item=0; item<m_count-1; item++) {
	    		Mf[0] = Mf[0] + (magSensorValues[0][item])/(m_count-1);
	    		Mf[1] = Mf[1] + (magSensorValues[1][item])/(m_count-1);
	    		Mf[2] = Mf[2] + (magSensorValues[2][item])/(m_count-1);
	    	}
	    	
	    	// accelerometer & magnetometer data filtering
	    	accelerometerValues[0] = accelerometerValues[0]*magFilter + (1 - magFilter)*Af[0];
	    	accelerometerValues[1] = accelerometerValues[1]*magFilter + (1 - magFilter)*Af[1];
	    	accelerometerValues[2] = accelerometerValues[2]*magFilter + (1 - magFilter)*Af[2];
	    	
	    	magneticFieldValues[0] = magneticFieldValues[0]*magFilter + (1 - magFilter)*Mf[0];
	    	magneticFieldValues[1] = magneticFieldValues[1]*magFilter + (1 - magFilter)*Mf[1];
	    	magneticFieldValues[2] = magneticFieldValues[2]*magFilter + (1 - magFilter)*Mf[2];
	
			float d,i;
	
			//To obtain screen orientation
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
			int rotation = display.getRotation();
	
			// Rotation matrix based on current readings from accelerometer and magnetometer.
		    final float[] rotationMatrix = new float[9];
			// getRotationMatrix returns false when the readings cannot yield a matrix, for example
			// near free fall. The buffers are then discarded and the tick retries after 150 ms.
			boolean rc = SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magneticFieldValues);
			
			// Matrix data null
			if (!rc) {
	    		m_count = a_count = 0;
	    		mRepeatHandler.removeCallbacks(Timer_Tick);
	    		if (RunTimer)
	    			mRepeatHandler.postDelayed(Timer_Tick, 150);
				return;
	
			}
			
			// Express the updated rotation matrix as three orientation angles.
			SensorManager.getOrientation(rotationMatrix, values);
			
			//To degrees
			for(int k=0; k<3; ++k)
				values[k] = (float) (values[k] * (180/Math.PI));
			
			// Pitch
			float pitch = (float) Math.toDegrees(Math.atan2(rotationMatrix[8], Math.sqrt(rotationMatrix[2]*rotationMatrix[2] + rotationMatrix[5]*rotationMatrix[5])));
			
			// Inclination is the degree of pitch with respect with the horizon
			i = 90 - pitch;

			// Computed azimuth needs correction according with current orientation
			float aFactor = 0;
			// Away from flat, aFactor is the compass bearing of the screen normal minus 180;
			// facing east (R[2]=1, R[5]=0) gives -0-90 = -90. Within 2 degrees of flat the normal
			// has no usable bearing, so the device's y axis (elements 1 and 4) is used, with a
			// further -90 in the natural rotation.
			if (Math.abs(i) >= 2)
				aFactor = (float) -Math.toDegrees(Math.atan2(rotationMatrix[5], rotationMatrix[2])) -90;
			else {
				aFactor = 180 - (float) Math.toDegrees(Math.atan2(rotationMatrix[4], rotationMatrix[1]));
				if (rotation == Surface.ROTATION_0)
					aFactor -= 90;
			}
			// Wraps aFactor into -180..180; for example, -200 becomes 160.
			if (aFactor < -180.0)
				aFactor += 360.0;
			if (aFactor > 180.0)
				aFactor -= 360.0;
			
			// Computation of corrected azimuth
			angle = -90 - (float) Math.toDegrees(Math.atan2(rotationMatrix[2]*rotationMatrix[4]-rotationMatrix[5]*rotationMatrix[1],rotationMatrix[2]*rotationMatrix[3]-rotationMatrix[5]*rotationMatrix[0]));

			// With opposite face up, orientation trick brings always an azimuth measure of zero degrees
			if (Math.abs(i) < 2)
				angle = 0;
			
			// Screen orientation correction of azimuth calculation
			if (rotation == Surface.ROTATION_0) {
				if (Math.abs(i) >= 2)
					angle += 90;
			}
						
			// Filter for declination updates
			if (Math.abs(aFactor-dOld) < 90)
	    		aFactor = aFactor*(1.0f-magFilter) + magFilter*dOld; 
			dOld = aFactor;
		d = aFactor;
			
			// Filter for inclination updates
			if (Math.abs(i-iOld) < 90)
				i = i*(1.0f-magFilter) + magFilter*iOld;
			iOld = i;
		
			// Filter for azimuth updates
			if (Math.abs(angle-aOld) < 90)
				angle = angle*(1.0f-magFilter) + magFilter*aOld;
		
				// Inside the anonymous Runnable, this is the Runnable itself, so the singleton's
				// declination, inclination and validity flag are written together under its
				// monitor.
				synchronized (this) {
		    	SolEtUmbraApplication.getInstance().currentDecl = d;
		    	SolEtUmbraApplication.getInstance().currentIncl = i;
		    	SolEtUmbraApplication.getInstance().dataValid = true;
				aOld = angle;	
				}

			// The view draws from these fields; invalidate schedules that redraw.
			view.d = SolEtUmbraApplication.getInstance().currentDecl;
			view.i = SolEtUmbraApplication.getInstance().currentIncl;
			view.angle = angle;
			view.accuracy = mag_acc;
			view.qibla = qibla;
			view.sunAzimuth = sunAzimuth;
	
			view.invalidate();
			//Stash last values
			PreviousD = SolEtUmbraApplication.getInstance().currentDecl;
			PreviousI = SolEtUmbraApplication.getInstance().currentIncl;
			PreviousAngle = angle;
	    		// Emptying both buffers makes the next tick average only samples gathered after
	    		// this one.
	    		m_count = a_count = 0;
	    		// Removing pending posts first keeps at most one Timer_Tick queued.
	    		mRepeatHandler.removeCallbacks(Timer_Tick);
	    		if (RunTimer)
	    			mRepeatHandler.postDelayed(Timer_Tick, 150);
		}
	};

	/**
	 * Appends readings until aMax slots are filled; further events are dropped until a tick resets
	 * a_count.
	 */
	final SensorEventListener accSensorListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent sensorEvent) {
			if(sensorEvent.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
				return;
			
			if (a_count < aMax) {
				accSensorValues[0][a_count] = sensorEvent.values[0];
				accSensorValues[1][a_count] = sensorEvent.values[1];
				accSensorValues[2][a_count] = sensorEvent.values[2];
				a_count++;
			}
		}
		
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			if(sensor.getType() != Sensor.TYPE_ACCELEROMETER)
				return;
			acc_acc = accuracy;
		}
	};
	
	/**
	 * Buffers readings the same way as the accelerometer listener, and also tracks each event's
	 * accuracy for the view and the calibration warning.
	 */
	final SensorEventListener magSensorListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent sensorEvent) {
			if(sensorEvent.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD)
				return;
			// The application-wide CalNeededWarning flag limits the calibration notice to once until
			// that flag is cleared.
			mag_acc = sensorEvent.accuracy;
			if (mag_acc == SensorManager.SENSOR_STATUS_UNRELIABLE) {
				if ( !SolEtUmbraApplication.getInstance().CalNeededWarning) {
					NotifyCalNeeded();
					SolEtUmbraApplication.getInstance().CalNeededWarning = true;
				}
			}
			if (m_count < mMax) {
				magSensorValues[0][m_count] = sensorEvent.values[0];
				magSensorValues[1][m_count] = sensorEvent.values[1];
				magSensorValues[2][m_count] = sensorEvent.values[2];
				m_count++;
			}
		}
		
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			if(sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD)
				return;
			mag_acc = accuracy;
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
	
		// Without sensors the fixed orientation data stays valid.
		SolEtUmbraApplication.getInstance().dataValid = !SolEtUmbraApplication.getInstance().orientationSensors;
		firstAccSample = true;
		firstMagSample = true;
		// Listeners and the tick start here and stop in onStop; the first tick waits 500 ms so the
		// buffers can fill.
		sm.registerListener(accSensorListener, aSensor, SensorManager.SENSOR_DELAY_UI);
		sm.registerListener(magSensorListener, mfSensor, SensorManager.SENSOR_DELAY_UI);
		m_count = a_count = 0;
		
		RunTimer = true;
		mRepeatHandler.removeCallbacks(Timer_Tick);
		mRepeatHandler.postDelayed(Timer_Tick, 500);

		// Whether the screen stays on follows the EnableScreenOn setting.
		if (SolEtUmbraApplication.getInstance().EnableScreenOn)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// dataValid is cleared first, marking the shared angles stale while the activity is
		// paused.
		SolEtUmbraApplication.getInstance().dataValid = false;
		super.onPause();
		firstAccSample = true;
		firstMagSample = true;
		// mPreview exists only when cameraAvailable is set. The camera is stopped, detached from
		// its preview callback and released, so the system can hand it to other apps.
		if (SolEtUmbraApplication.getInstance().cameraAvailable) {
			if (mPreview.mCamera != null) {
				mPreview.mCamera.stopPreview();
				mPreview.mCamera.setPreviewCallback(null);
				mPreview.mCamera.release();
				mPreview.mCamera = null;
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		SolEtUmbraApplication.getInstance().dataValid = false;
		firstAccSample = true;
		firstMagSample = true;
		sm.unregisterListener(accSensorListener);
		sm.unregisterListener(magSensorListener);

		// Clearing RunTimer stops a running tick from reposting itself once the pending post is
		// removed.
		mRepeatHandler.removeCallbacks(Timer_Tick);
		RunTimer = false;
	}
	
	@Override
	protected void onDestroy() {
		SolEtUmbraApplication.getInstance().dataValid = false;
		super.onDestroy();
		firstAccSample = true;
		firstMagSample = true;
		sm.unregisterListener(accSensorListener);
		sm.unregisterListener(magSensorListener);
	}

    @Override
    public void onBackPressed() {
			// Stops the tick from reposting before the activity finishes.
			RunTimer = false; 
			super.onBackPressed();
    }

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu5, menu);
		return true;
    }

	public boolean onPrepareOptionsMenu(Menu menu) {
    	return true;
	}

	/**
	 * calHelp opens SolEtUmbraHelpActivity through an explicit intent whose data is the string
	 * calibrationHelp.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.calHelp:
			Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("calibrationHelp"), this, SolEtUmbraHelpActivity.class);
			startActivity(mIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Calls the menu class's hidden setOptionalIconsVisible by reflection, so item icons show in
	 * the action bar's menu. A missing method is only logged, and any other reflection failure is
	 * rethrown unchecked.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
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

	/**
	 * Posts notification id 1, so a repeat replaces the earlier one. Tapping it opens
	 * SolEtUmbraCalActivity, and the same text is also shown as a toast.
	 */
	public void NotifyCalNeeded() {

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		// Create a pending intent and set up the notification.
		Notification notification;
		String StatusBar_Text = (String) getResources().getText(R.string.CalibrationNeeded);
		CharSequence contentTitle = "Sol Et Umbra";
		CharSequence contentText = StatusBar_Text;
		long when = System.currentTimeMillis();         // notification time
		Context context = getApplicationContext();      // application Context

			notification = new Notification(R.drawable.ic_launcher, StatusBar_Text, when);
			Intent toLaunch = new Intent(this, SolEtUmbraCalActivity.class);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, toLaunch, PendingIntent.FLAG_IMMUTABLE);

			notification = new Notification.Builder(context).setContentTitle(contentTitle).setContentText(contentText).
					setContentIntent(contentIntent).setSmallIcon(R.drawable.baseline_warning_black_18dp).build();

		mNotificationManager.notify(1, notification);

		Toast.makeText(getBaseContext(),getResources().getText(R.string.CalibrationNeeded), Toast.LENGTH_LONG).show();

	}
}
