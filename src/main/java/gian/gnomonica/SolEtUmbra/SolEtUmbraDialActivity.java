/*
 * Shows a live sundial whose orientation follows the phone's accelerometer and magnetometer,
 * combined with the current time and a GPS or network position. The two sensor listeners buffer
 * raw samples into fixed arrays. Timer_Tick, reposted on a handler every 150 ms, averages and
 * smooths those samples, derives wall declination, screen inclination and dial angle from the
 * rotation matrix, and publishes them into the shared SolEtUmbraApplication instance and the
 * drawing view. Lifecycle methods register and release sensors and location updates, and start or
 * end the tick loop through IsStopped and RunTimer. A dialog lets the user enter a fixed
 * orientation that sets the frozen flag, and state is saved to SharedPreferences on pause and
 * restored on resume.
 */
package gian.gnomonica.SolEtUmbra;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.Iterator;

public class SolEtUmbraDialActivity extends Activity {
	
  int resId;
  Sensor aSensor, mfSensor;
  /**
   * Number of samples written into accSensorValues and magSensorValues since the last completed
   * tick. The listeners cap them at aMax and mMax, and Timer_Tick and onStart reset them to zero.
   */
  int a_count, m_count;
  SensorManager sm;
  SolEtUmbraDialDrawingView view;
  /**
   * Capacity of each sample buffer. Samples that arrive once 20 are held are dropped until the
   * next tick resets the count.
   */
  private static final int aMax = 20, mMax = 20;
  private static final int WALL_DIALOG = 1;
  /**
   * Latest accuracy codes reported through onAccuracyChanged for the accelerometer and the
   * magnetometer.
   */
  int acc_acc, mag_acc;

  // callback function method
  private Runnable notifyOk = new Runnable(){
	    public void run(){ } };
  // callback function method
  private Runnable notifyError = new Runnable(){
	    public void run(){ } };


  public static final String NTP_SERVER = "pool.ntp.org";
  /**
   * Created with the activity, so runnables that ListeningNTP posts from its background thread run
   * on the UI thread.
   */
  Handler handler = new Handler();

  /**
   * Rotation of the dial on screen in degrees, smoothed against aOld. It is forced to 0 when the
   * phone lies within 2 degrees of flat, or when the dial is frozen and rotateFrozenDial is off.
   */
  float angle;
  /**
   * Low-pass filtered sensor vectors fed to getRotationMatrix. They keep their values across
   * ticks, so each tick blends its new mean into them.
   */
  float[] accelerometerValues = {0.0f, 0.0f, 0.0f};
  float[] magneticFieldValues = {0.0f, 0.0f, 0.0f};
  /**
   * Raw sample buffers indexed as [axis][sample]. Only the first a_count or m_count columns hold
   * samples from the current interval.
   */
  float[][] accSensorValues = new float[3][aMax];
  float[][] magSensorValues = new float[3][mMax];
  /**
   * Previous smoothed declination, inclination and angle. A jump of 90 degrees or more skips
   * smoothing, so a wrap from 179 to -179 is taken directly instead of being averaged to a value
   * near 0.
   */
  float dOld=0f, iOld=0f, aOld=0f;
  float[] values=new float[3];
  boolean firstAccSample=true, firstMagSample=true;
  int sensorType = Sensor.TYPE_ORIENTATION;
  /**
   * Id of the last dialog passed to onCreateDialog or onPrepareDialog.
   */
  int ID;

  /**
   * True between onPause or onStop and the next onStart or onResume. While it is set, Timer_Tick
   * returns without reposting itself, so the loop ends until a lifecycle method posts it again.
   */
  public boolean IsStopped=false;
  Vibrator vibrator;

  LocationManager gps;
  LocationListener locationListener;
  /**
   * elapsedRealtime of the last non-null location callback, or of onCreate. Timer_Tick clears
   * status once this is more than 6000 ms old.
   */
  long GpsTime;
  Location location;
  int SatNumber=0,SatFixed=0;
  /**
   * Taken from the application instance when the activity is constructed, then compared each tick
   * to decide whether the dial needs redrawing.
   */
  double Accuracy=0, PreviousLatitude = SolEtUmbraApplication.getInstance().CurrentLatitude;
  double PreviousLongitude = SolEtUmbraApplication.getInstance().CurrentLongitude;
  /**
   * The 1e10 start values make the first tick's differences exceed every threshold, so the first
   * tick always redraws.
   */
  float PreviousD=1e10f, PreviousI=1e10f, PreviousAngle = 1e10f;
  int minutes = 0;
  boolean status = false;
  /**
   * ClockTime holds the local clock plus the NTP offset; Previous_t keeps the time used by the
   * previous tick.
   */
  Time Previous_t = new Time();
  Time ClockTime = new Time();

  private static final int ONE_MINUTE = 60000;
  /**
   * Volatile flag checked before every repost of Timer_Tick. onStop and onBackPressed clear it so
   * the loop ends.
   */
  public volatile boolean RunTimer=true;
  /**
   * Drives the tick loop. Calling removeCallbacks before each postDelayed keeps at most one
   * Timer_Tick pending.
   */
  Handler mRepeatHandler = new Handler();
  
  PreviewDummy mPreview;

  // gps status listener; not registered, gps freshness is checked in Timer_Tick
  GpsStatus.Listener gpsListener = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event)  
		{
        	GpsStatus gpsStatus;
        	gpsStatus = gps.getGpsStatus(null);           	
        	switch(event) {// handle event
        	case GpsStatus.GPS_EVENT_FIRST_FIX: //Notification of first fix
        		status = true; //GPS is actually running..
        		break;           
        	case GpsStatus.GPS_EVENT_STOPPED:
        		status = false;
        		break;
        	case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
        		Iterable<GpsSatellite> Sats = gpsStatus.getSatellites();
        		Iterator<GpsSatellite> it = Sats.iterator();
        		// Both counts are reset on each satellite event and recounted; SatFixed counts
        		// only satellites used in the current position solution.
        		SatNumber=0; SatFixed=0;
        		while (it.hasNext()) {
        			SatNumber++;
        			GpsSatellite satellite = it.next();
        			if(satellite.usedInFix())  
        				SatFixed++; 
        		}
        		break; } }};

  // periodic update of orientation, time and position, reposted every 150 ms
  private Runnable Timer_Tick = new Runnable() {
	    @Override
	    public void run() {
			if(IsStopped) 
				return;

			float dTheta=0f, iTheta=0f;
			if(SolEtUmbraApplication.getInstance().orientationSensors)
			  {
			    // FilterLevel is the weight kept by the old value. For example, with level 0.8, an
			    // old value of 10 and a new mean of 20 give 0.8*10 + 0.2*20 = 12.
			    float level = SolEtUmbraApplication.getInstance().FilterLevel; 
			    float oneMinusLevel = 1f - level;
				
			    // The averaging below uses only the first count-1 samples, so at least two of each
			    // are needed. With fewer, the tick retries in 150 ms without resetting the counts,
			    // so samples keep accumulating.
			    if((a_count < 2) || (m_count < 2))
					{// remove last callback and if condition is true , repost it "delay" msec later again
					mRepeatHandler.removeCallbacks(Timer_Tick);
					if(RunTimer)
					  mRepeatHandler.postDelayed(Timer_Tick, 150);
					return; }

			  float [] meanAcc   = {0f, 0f, 0f};
			  float [] meanMag   = {0f, 0f, 0f};

			  // Averages the first a_count-1 buffered samples and leaves out the last one. For
			  // example, with a_count 4, samples 0 to 2 are each divided by 3 and summed.
			  for(int i=0; i<a_count-1; i++)
			  { meanAcc[0] += accSensorValues[0][i]/((float)(a_count-1));
			    meanAcc[1] += accSensorValues[1][i]/((float)(a_count-1));
			    meanAcc[2] += accSensorValues[2][i]/((float)(a_count-1)); }

			    for(int i=0; i<m_count-1; i++)
				{ meanMag[0] += magSensorValues[0][i]/((float)(m_count-1));
				  meanMag[1] += magSensorValues[1][i]/((float)(m_count-1));
				  meanMag[2] += magSensorValues[2][i]/((float)(m_count-1)); }

			  accelerometerValues[0] = (accelerometerValues[0]*level + meanAcc[0]*(1.0f-level));
			  accelerometerValues[1] = (accelerometerValues[1]*level + meanAcc[1]*(1.0f-level));
			  accelerometerValues[2] = (accelerometerValues[2]*level + meanAcc[2]*(1.0f-level));
      
			  magneticFieldValues[0] = (magneticFieldValues[0]*level + meanMag[0]*(1.0f-level));
			  magneticFieldValues[1] = (magneticFieldValues[1]*level + meanMag[1]*(1.0f-level));
			  magneticFieldValues[2] = (magneticFieldValues[2]*level + meanMag[2]*(1.0f-level));
	      
			  // The display rotation is read because the declination and angle formulas below add
			  // an extra 90 degree offset when the screen is in ROTATION_0.
			  WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			  Display display = mWindowManager.getDefaultDisplay();
			  int rot = display.getRotation(); 
	      
			  float[] matrixR = new float[9];
			  // getRotationMatrix can fail, for instance when the device is in free fall. The
			  // buffers are then reset and the tick retries in 150 ms without publishing anything.
			  if(!(SensorManager.getRotationMatrix(matrixR, null, accelerometerValues, magneticFieldValues)))
  				{
  				a_count=0; m_count=0;
  				mRepeatHandler.removeCallbacks(Timer_Tick);
  				if(RunTimer)
  				{
  				mRepeatHandler.postDelayed(Timer_Tick, 150);}
  				return; }

			  // The converted angles land in values, while the dial quantities below are computed
			  // directly from matrixR.
			  SensorManager.getOrientation(matrixR, values);

			  // values[0] = Declination in radians	  
			  // values[1] = Inclination in radians	  
			  // values[2] = Roll in radians
			  for(int n=0; n<3 ; n++)
			    values[n] = (float) ((values[n]) * (180d / Math.PI));
			    float d,i;

			  // inclination of the screen plane in degrees
			  i = 90 - (float) (Math.toDegrees(Math.atan2(matrixR[8], Math.sqrt((matrixR[2]*matrixR[2])+(matrixR[5]*matrixR[5])))));
      
			  // matrixR[2], [5] and [8] are the east, north and up components of the screen
			  // normal, so i is 90 minus the normal's elevation: 0 for a screen facing up and 90
			  // for an upright one. When tilted, d comes from the normal's horizontal heading: a
			  // normal toward south (0, -1) gives -90 - (-90) = 0, toward west (-1, 0) gives -270
			  // and wraps to 90, and toward east gives -90.
			  if(Math.abs(i)>=2.0)
			    d = -90 - (float) (Math.toDegrees(Math.atan2(matrixR[5], matrixR[2])));
			  else
				{
				// Near flat, the screen normal has no usable horizontal heading, so the device y
				// axis (matrixR[1], [4]) is used instead. For example, a y axis pointing north
				// gives 180 - 90 = 90, and in ROTATION_0 this becomes 0.
				d = 180 - (float) (Math.toDegrees(Math.atan2(matrixR[4], matrixR[1])));
				if(rot == Surface.ROTATION_0)
				  d = d - 90; }
			  // Wraps d into -180..180; for example, -270 becomes 90.
			  if(d<-180)
				  d += 360;
			  if(d>180)
				  d -= 360;

			  // Dial rotation around the screen normal, computed from the horizontal components of
			  // the device x and y axes weighted by those of the normal. The lines below override
			  // it when the phone is nearly flat or in ROTATION_0.
			  angle = -90 - (float) (Math.toDegrees(Math.atan2((matrixR[2]*matrixR[4] - matrixR[5]*matrixR[1]),(matrixR[2]*matrixR[3] - matrixR[5]*matrixR[0] ))));

			  if(Math.abs(i)<2.0)
				angle = 0;
			  if((rot == Surface.ROTATION_0) && (Math.abs(i)>=2.0))
				angle += 90;

			  // Exponential smoothing of each angle against its previous value. Only d and i store
			  // their result here; aOld is updated later, after the frozen check.
			  if(Math.abs(d-dOld)<90)
				d = (dOld*level + d*oneMinusLevel);
			  dOld = d;
			  if(Math.abs(i-iOld)<90)
				i = (iOld*level + i*oneMinusLevel);
			  iOld = i;
			  if(Math.abs(angle-aOld)<90)
				angle = (aOld*level + angle*oneMinusLevel);
			  dTheta = d;
			  iTheta = i;
			  }
			else
			  { // without orientation sensors keep the current values
				dTheta = SolEtUmbraApplication.getInstance().currentDecl;
				iTheta = SolEtUmbraApplication.getInstance().currentIncl; }

			// While frozen, set by the dialog's OK or by missing sensors in onResume, the
			// published declination and inclination keep their stored values and only the local
			// angle is used.
			synchronized (this) {
			// if it has been frozen, don't update data
			  if(!SolEtUmbraApplication.getInstance().frozen)
			  { // this flag indicates that sensor thread can pick up those values (no frozen)
				SolEtUmbraApplication.getInstance().currentDecl = dTheta;
				SolEtUmbraApplication.getInstance().currentIncl = iTheta;
				SolEtUmbraApplication.getInstance().dataValid = true; }
			  else 
			    if(!SolEtUmbraApplication.getInstance().rotateFrozenDial)
			      angle = 0f; // override current dial orientation to maintain fixed E,S,W (don't follow screen rotation)
			  // Stores the angle after any override, so the next tick smooths from the value
			  // actually shown.
			  aOld = angle; }

			// If no location callback has arrived within 6 s, the position is marked as not
			// current.
			if((SystemClock.elapsedRealtime()-GpsTime)>6000)
				status = false;
	    
		    ClockTime.setToNow();
		    // timeError is the NTP clock offset in milliseconds. It stays 0 when NTP is disabled
		    // or the request failed.
		    ClockTime.set(ClockTime.toMillis(true) + SolEtUmbraApplication.getInstance().timeError);
		    // With TimeRun off, the time the user set in the application's t is kept. The dial
		    // gets a copy of t so later changes to the shared value don't alter this tick's time.
		    if(SolEtUmbraApplication.getInstance().TimeRun)
				SolEtUmbraApplication.getInstance().t.set(ClockTime);
		    Time t = new Time(SolEtUmbraApplication.getInstance().t);

			// With LocationRun off, manually set coordinates are kept, and the last received
			// location is ignored.
			if(SolEtUmbraApplication.getInstance().LocationRun)
			  if(location != null)
			    {
			    SolEtUmbraApplication.getInstance().CurrentLatitude = location.getLatitude();
			    SolEtUmbraApplication.getInstance().CurrentLongitude = location.getLongitude();
			    Accuracy = location.getAccuracy(); }					

			// manage synchronization with interval timer thread
			try
				{ SolEtUmbraApplication.getInstance().semaphore.acquire(); } 
				catch(InterruptedException ex)
				{}

			view.latitude = SolEtUmbraApplication.getInstance().CurrentLatitude;
			view.longitude = SolEtUmbraApplication.getInstance().CurrentLongitude;
			view.d2 = SolEtUmbraApplication.getInstance().currentDecl;
			view.i2 = SolEtUmbraApplication.getInstance().currentIncl;
			view.angle2 = angle;
			view.currentTime.set(t);
				    
			SolEtUmbraApplication.getInstance().semaphore.release();
			
			// redraw the dial only on significant changes
		    if(  (Math.abs(view.latitude-PreviousLatitude)>0.016666668f)
			  || (Math.abs(view.longitude-PreviousLongitude)>0.016666668f)
			  || (Math.abs(SolEtUmbraApplication.getInstance().currentDecl-PreviousD)>0.1f)
			  || (Math.abs(SolEtUmbraApplication.getInstance().currentIncl-PreviousI)>0.1f)
			  || (Math.abs(angle-PreviousAngle)>1)
			  || SolEtUmbraApplication.getInstance().frozen ) 
		      view.invalidate();
		    
			Previous_t.set(t);
			PreviousLatitude = SolEtUmbraApplication.getInstance().CurrentLatitude;
			PreviousLongitude = SolEtUmbraApplication.getInstance().CurrentLongitude;
			PreviousD = SolEtUmbraApplication.getInstance().currentDecl;
			PreviousI = SolEtUmbraApplication.getInstance().currentIncl;
			PreviousAngle = angle;	    
			// Resets the counts so the next tick averages only new samples, and the listeners
			// overwrite the buffers from index 0.
			a_count=0; m_count=0;
			mRepeatHandler.removeCallbacks(Timer_Tick);
			if(RunTimer)
			  mRepeatHandler.postDelayed(Timer_Tick, 150); 
		}
	};


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // From Honeycomb on, the action bar overlays the content with a transparent background;
	    // older versions drop the title bar. Either request comes before any content view is set,
	    // as requestFeature requires.
	    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
	    	final ActionBar actionBar = getActionBar();
	    	actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    	actionBar.setDisplayHomeAsUpEnabled(true); 	}
	  	else 
	  		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	  	
	  	// Falls back to "x.x" in the title if the package info cannot be found.
	  	String version = "x.x";
	    try {
		    PackageManager manager = this.getPackageManager();
		    PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
		    version = info.versionName;		    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
			Log.v("activity create", e.getMessage()); }
	    setTitle(getResources().getString(R.string.app_name) + " " + version);    
	    
	    // With a camera, the preview becomes the content view, and the dial view is added on top
	    // of it by addContentView.
	    if(SolEtUmbraApplication.getInstance().cameraAvailable)
		  { mPreview = new PreviewDummy(this);
			LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			setContentView(mPreview,layout); }
	    
	    view = new SolEtUmbraDialDrawingView(this);
	    LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addContentView(view, layout);

	    // init acquisition sensors array
	    for(int i = 0; i < 3; i++)
	        for(int j = 0; j < aMax; j++)
	          accSensorValues[i][j] = 0.0f;
	    for(int i = 0; i < 3; i++)
	        for(int j = 0; j < mMax; j++)
	          magSensorValues[i][j] = 0.0f;
	    
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	    gps = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    locationListener = new MyLocationListener();
	    
	    // initial location; later updates come from the location listener
	    location = new Location(LocationManager.GPS_PROVIDER);
	    // getLastKnownLocation may return null. Timer_Tick checks for null, and isBetterLocation
	    // accepts any new reading when the current one is null.
	    location = gps.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    // Starts the 6 s freshness window used by Timer_Tick.
	    GpsTime = SystemClock.elapsedRealtime();

	    // A missing provider (IllegalArgumentException) or a denied permission (SecurityException)
	    // is ignored, and the dial keeps the stored coordinates.
	    try    { // get first fast fix with network triangulation (wifi)	
			gps.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
			// concurrently get fix from gps (slow because it has to receive satellite constellation data)
			gps.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener); }
	    catch (IllegalArgumentException ex) 
		{ }
	    catch (SecurityException ex) 
		{ }
	    
		IsStopped=false;

		sm = (SensorManager)getSystemService(SENSOR_SERVICE);

		// A missing sensor is only reported here. onResume then switches to manual, frozen
		// orientation.
		aSensor  = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); 
		if(aSensor==null)
			Toast.makeText(getBaseContext(), getString(R.string.noAccelerometer), Toast.LENGTH_LONG).show();

		mfSensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD); 
		if(mfSensor==null)
			Toast.makeText(getBaseContext(), getString(R.string.noMagnetometer), Toast.LENGTH_LONG).show(); 
		
	    resId = R.string.rotationMatrixError;
	    // The NTP request runs on its own thread because Android forbids network access on the
	    // main thread.
	    if(SolEtUmbraApplication.getInstance().EnableNtp)
	    { Thread thread = new Thread(new ListeningNTP());
          thread.start(); }
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
		
	    // Stays false until the first tick publishes fresh orientation data.
	    SolEtUmbraApplication.getInstance().dataValid = false;
	    firstAccSample = true; firstMagSample = true;
	    // Only true after onPause or onStop, because onCreate already requested updates. On
	    // restart, GPS updates are requested every 2000 ms or 50 m, unlike the 1000 ms, 0 m used
	    // in onCreate.
	    if(IsStopped)
	    { IsStopped=false;
	      try    { // request fast network updates
			    gps.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
			    // concurrently, get gps updates every 2 s or 50 m
			    gps.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 50, locationListener); }
	      catch (IllegalArgumentException ex) 
		    { }
	      catch (SecurityException ex) 
		    { } }
	    // Registered here and unregistered in onStop, so sensors run only while the activity is
	    // visible.
	    sm.registerListener(accSensorListener, aSensor, SensorManager.SENSOR_DELAY_UI);
		sm.registerListener(magSensorListener, mfSensor, SensorManager.SENSOR_DELAY_UI);

		a_count=0; m_count=0;
		RunTimer=true;
		// The first tick runs 500 ms after start, giving the listeners time to buffer samples.
		mRepeatHandler.removeCallbacks(Timer_Tick);
		mRepeatHandler.postDelayed(Timer_Tick, 500);
		
		if(SolEtUmbraApplication.getInstance().EnableScreenOn)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	  
	    // Restores the saved values first, so the missing-sensor fallback below can override them.
	    retrieveState();

	    // Without both sensors, the dial is frozen at declination 0 and inclination 90, the values
	    // the tick produces for an upright screen facing south.
	    if((aSensor == null) || (mfSensor == null))
	    { SolEtUmbraApplication.getInstance().orientationSensors = false;
		  SolEtUmbraApplication.getInstance().frozen = true;
		  SolEtUmbraApplication.getInstance().currentDecl = 0;
		  SolEtUmbraApplication.getInstance().currentIncl = 90;
		  SolEtUmbraApplication.getInstance().dataValid = true;
		  angle = 0f;}
	    else
	    { SolEtUmbraApplication.getInstance().orientationSensors = true;
	      SolEtUmbraApplication.getInstance().dataValid = false; }
		if(IsStopped)
		  { IsStopped = false;
		    // A pause without a stop ended the tick loop, so it is posted again.
		    mRepeatHandler.removeCallbacks(Timer_Tick);
		    mRepeatHandler.postDelayed(Timer_Tick, 500);
			try    { // request fast network updates
			    gps.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
			    // concurrently, get gps updates every 2 s or 50 m
			    gps.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 50, locationListener); }
			catch (IllegalArgumentException ex) 
			{ }
			catch(SecurityException ex)
			{ }
		  }
	}
	
	@Override
	protected void onPause() {
	    // Marks the data invalid before anything else stops, and IsStopped makes any pending tick
	    // return without reposting.
	    SolEtUmbraApplication.getInstance().dataValid = false;
	  	super.onPause();
		gps.removeUpdates(locationListener);
		IsStopped = true;
		firstAccSample = true; firstMagSample = true;
		SaveState();
		// The camera is stopped, its callback cleared and released, then set to null, so a second
		// pause skips the release.
		if(SolEtUmbraApplication.getInstance().cameraAvailable)
		{ if(mPreview.mCamera != null)
		  { mPreview.mCamera.stopPreview();
		    mPreview.mCamera.setPreviewCallback(null);
	        mPreview.mCamera.release();
	        mPreview.mCamera = null; } }
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    
		// Removes updates and sensor listeners, and clears RunTimer, so nothing reposts the tick
		// until onStart.
		gps.removeUpdates(locationListener);
		SolEtUmbraApplication.getInstance().dataValid = false;
		firstAccSample = true; firstMagSample = true;
		if(!IsStopped){
		  IsStopped=true; }
		sm.unregisterListener(accSensorListener);
		sm.unregisterListener(magSensorListener);
		mRepeatHandler.removeCallbacks(Timer_Tick);
		RunTimer=false;
	}
	
	@Override
	protected void onDestroy() {
	    SolEtUmbraApplication.getInstance().dataValid = false;
	    super.onDestroy();
	    firstAccSample = true; firstMagSample = true;
	    // Location updates are removed here only if the activity was not already stopped, since
	    // onPause and onStop remove them too.
	    if(!IsStopped)
	      { IsStopped=true;
			gps.removeUpdates(locationListener); }
		sm.unregisterListener(accSensorListener);
		sm.unregisterListener(magSensorListener);
	}


	
	/**
	 * Accepts a reading that is over a minute newer, rejects one over a minute older, and
	 * otherwise weighs accuracy and provider. For example, a reading 30 s newer at 50 m accuracy
	 * against 20 m has accuracyDelta 30: it is less accurate but within 200 m, so it is accepted
	 * only if it comes from the same provider.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) 
	{ // methods to evaluate if a new location is better or equal with respect to the previous
		if (currentBestLocation == null) 
			return true;
		
		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > ONE_MINUTE;
		boolean isSignificantlyOlder = timeDelta < -ONE_MINUTE;
		boolean isNewer = timeDelta > 0;
		// If it's been more than one minute since the current location, use the new location
		if (isSignificantlyNewer) 
			return true;     
		// If the new location is more than one minute older, it must be worse
		else
			if (isSignificantlyOlder) 
				return false; 				
		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		int mAccuracy = 200; // meters
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > mAccuracy;
		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
		// Determine location quality using a combination of timeliness and accuracy
		if (isMoreAccurate)   return true;
		else if (isNewer && !isLessAccurate)   return true;
		else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)   return true;
		return false;	} 
	
	/**
	 * Two null providers count as equal; one null and one named provider don't.
	 */
	private boolean isSameProvider(String provider1, String provider2) 
	{ // 2 providers are the same or not
	    if (provider1 == null) 
	      return provider2 == null;
	    return provider1.equals(provider2);	}
	
	/**
	 * Receives both network and GPS updates through the same instance.
	 */
	private class MyLocationListener implements LocationListener 
	{ // new location callback handler
	    public void onLocationChanged(Location loc) 
	    {
			// Only an accepted reading sets status. GpsTime is refreshed on every non-null
			// callback, even one that isBetterLocation rejects.
			if(loc != null)
			{ if(isBetterLocation(loc, location)) 
				{ location = loc; status = true; }
			  GpsTime = SystemClock.elapsedRealtime(); }
			else 
			  status = false;
	    }
	    public void onProviderDisabled(String provider) 
	    {  }
	    public void onProviderEnabled(String provider) 
	    {  }
	    public void onStatusChanged(String provider, int status, Bundle extras) 
	    { }}

	final SensorEventListener accSensorListener = new SensorEventListener()
	{
		// buffers accelerometer samples until Timer_Tick consumes them
	    public void onSensorChanged(SensorEvent event) 
        { if(event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
            { return; }
	      // Samples are dropped once the buffer is full, until Timer_Tick resets a_count.
	      if(a_count < aMax)
	        { accSensorValues[0][a_count] = event.values[0]; 
	          accSensorValues[1][a_count] = event.values[1]; 
	          accSensorValues[2][a_count] = event.values[2]; 
	          a_count++; } }
	    public void onAccuracyChanged(Sensor sensor, int accuracy)
	      { if(sensor.getType () != Sensor.TYPE_ACCELEROMETER)
	    	  return;
	        acc_acc = accuracy; }  };

	final SensorEventListener magSensorListener = new SensorEventListener()
	{
		// buffers magnetic field samples until Timer_Tick consumes them;
		// warns once when the sensor reports unreliable accuracy
	    public void onSensorChanged(SensorEvent event) 
	      { if(event.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD)
	          { return; }
	    	// The warning is raised at most once while the application's CalNeededWarning flag
	    	// stays false. The flag is set right after the notification.
	    	if(event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE)
	    	  if(!SolEtUmbraApplication.getInstance().CalNeededWarning)
	    		{ NotifyCalNeeded();
	    		  SolEtUmbraApplication.getInstance().CalNeededWarning = true; }
	        if(m_count < mMax)
	          { magSensorValues[0][m_count] = event.values[0]; 
	            magSensorValues[1][m_count] = event.values[1]; 
	            magSensorValues[2][m_count] = event.values[2]; 
	            m_count++; 
		        // Logs every buffered magnetometer sample at debug level.
		        Log.d("soletumbra", "dial activity - mag values = " + event.values[0] + " , " + event.values[1] + " , " + event.values[2]); } }
	    public void onAccuracyChanged(Sensor sensor, int accuracy)
	        { if(sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD)
	            { return; }
	          mag_acc = accuracy; }  	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu2, menu);
	    return true; }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Draw opens the drawing activity, and setOrientation opens the wall orientation dialog.
		switch(item.getItemId())
		{    case R.id.Draw: { // set activity tab draw
			Intent intent2 = new Intent(SolEtUmbraDialActivity.this, SolEtUmbraDrawingActivity.class);
			startActivity(intent2);
			return true; }
        		case R.id.setOrientation:
        		{ RunTimer = false;
			    showDialog(WALL_DIALOG);
			    RunTimer = true;
			    return true; }
			default:
				return super.onOptionsItemSelected(item); } }

	/**
	 * On the action bar menu, reflection calls MenuBuilder's setOptionalIconsVisible so overflow
	 * items show their icons. A missing method is only logged; any other reflection failure is
	 * rethrown as a RuntimeException.
	 */
	@Override
	public boolean onMenuOpened (int featureId, Menu menu) {
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
        	if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
        		try {
        			Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
        			m.setAccessible(true);
        			m.invoke(menu, true);         
        		} catch (NoSuchMethodException e) {
        			Log.e("SolEtUmbra", "onMenuOpened", e); 
        		}
        		catch (Exception e) {
        			throw new RuntimeException(e);
        		}    
        	}
        }
		return super.onMenuOpened(featureId, menu);
	}
	
	/**
	 * Returning true lets the menu be displayed every time it is opened.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Queries the NTP server with a 10 s timeout. On success, the reference NTP time is advanced
	 * by the time elapsed since that reference: for example, NTP time 1,000,000 ms at reference
	 * 500 ms with elapsedRealtime 800 gives 1,000,300. On failure, the local clock is used with
	 * zero error.
	 */
	public class ListeningNTP implements Runnable {
		@Override
		public void run() { long mNow = 0, mNowError = 0;
 
		SntpClient client = new SntpClient();
		
		if(client.requestTime(NTP_SERVER, 10000)) 
		{  	mNow = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
			mNowError = client.getClockOffset();
			SolEtUmbraApplication.getInstance().systemTime = mNow;
			SolEtUmbraApplication.getInstance().timeError = mNowError;
			handler.post(notifyOk); }
		else
		{	SolEtUmbraApplication.getInstance().systemTime = System.currentTimeMillis(); 
			SolEtUmbraApplication.getInstance().timeError = 0L;
			handler.post(notifyError); }	} };

	@Override
	public void onBackPressed() {
	    // Clearing RunTimer stops the tick from reposting once the activity finishes.
	    RunTimer=false;
		super.onBackPressed();   }
		

  /**
   * Managed dialogs are built once per id and reused, and onPrepareDialog refreshes their fields
   * before each showing. The auto button unfreezes the dial so sensors drive it again, and
   * AzimuthNorthSouth 0 selects 0..360 declination entry with the east/west buttons hidden.
   */
  @Override
  public Dialog onCreateDialog(int dialogID) 
  { this.ID = dialogID;
    switch (dialogID) {
      case WALL_DIALOG:
      { // wall orientation dialog
        final Dialog dialog = new Dialog(this);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, 
                              WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setContentView(R.layout.wall_dialog);
        RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.eastwest);
        if(SolEtUmbraApplication.getInstance().AzimuthNorthSouth == 0)
          rg.setVisibility(View.INVISIBLE);
    	Button ok = (Button) dialog.findViewById(R.id.auto);
    	ok.setOnClickListener(new View.OnClickListener() {
      	  public void onClick(View v) { 
      		SolEtUmbraApplication.getInstance().frozen = false;
      		dialog.cancel(); } });
    	ok = (Button) dialog.findViewById(R.id.ok);
    	ok.setOnClickListener(new View.OnClickListener() {
      	  // Commas are turned into points so a decimal comma is accepted, and Math.abs turns a
      	  // negative entry into a positive value. Each invalid field shows its own toast and
      	  // vibration, so several can appear at once.
      	  public void onClick(View v) { CharSequence text; double dIncl=0.0D, dDecl=0.0D;
      		EditText inclination = (EditText) dialog.findViewById(R.id.inclination);
      	    EditText declination = (EditText) dialog.findViewById(R.id.declination);
      	    RadioButton rb = (RadioButton) dialog.findViewById(R.id.east);
      	    boolean error = false;
      	    String in = inclination.getText().toString().replace(',','.');
      	    try {
      	 		dIncl = Math.abs(Double.parseDouble(in)); } 
      	    catch(NumberFormatException ex) {
      	 		text = getResources().getText(R.string.errorInInclination); 
      	 		Toast.makeText(getBaseContext(), text, Toast.LENGTH_LONG).show();
      		    error = true; 
      		    vibrator.vibrate(1000); }
      	    String dn = declination.getText().toString().replace(',','.');
      	    try {
      	 		dDecl = Math.abs(Double.parseDouble(dn)); } 
      	    catch(NumberFormatException ex) {
      	 		text = getResources().getText(R.string.errorInDeclination); 
      	 		Toast.makeText(getBaseContext(), text, Toast.LENGTH_LONG).show(); 
      			error = true; 
      		    vibrator.vibrate(1000); }
      	    if((dIncl < 0D) || (dIncl > 180D)) {
      	      text = getResources().getText(R.string.InclinationOutOfRange); 
      	      Toast.makeText(getBaseContext(), text, Toast.LENGTH_LONG).show(); 
      		  error = true; 
      		  vibrator.vibrate(1000); }
      	    if(SolEtUmbraApplication.getInstance().AzimuthNorthSouth == 0)
      	    { if((dDecl < 0D) || (dDecl > 360D)) {
      	        text = getResources().getText(R.string.DeclinationOutOfRange360); 
      	    	Toast.makeText(getBaseContext(), text, Toast.LENGTH_LONG).show(); 
      			error = true; 
      		    vibrator.vibrate(1000); }
      	      // Shifts a 0..360 entry to the -180..180 convention used by the tick: 180 becomes 0,
      	      // 90 becomes -90 and 270 becomes 90.
      	      dDecl = dDecl - 180D; }
            else
        	{ if((dDecl < 0D) || (dDecl > 180D)) {
        	    text = getResources().getText(R.string.DeclinationOutOfRange); 
        	  	Toast.makeText(getBaseContext(), text, Toast.LENGTH_LONG).show(); 
        		error = true; 
        		vibrator.vibrate(1000); } }
      	    // Any error closes the dialog without storing the values.
      	    if(error) {
      		  dialog.cancel();
      	      return; }

      	    SolEtUmbraApplication.getInstance().currentIncl = (float ) dIncl;
      	    SolEtUmbraApplication.getInstance().currentDecl = (float ) dDecl;
      	    // East is stored as a negative declination. In 0..360 mode the buttons are hidden and
      	    // the shifted entry already has its sign.
      	    if(rb.isChecked() && SolEtUmbraApplication.getInstance().AzimuthNorthSouth != 0)
      	      SolEtUmbraApplication.getInstance().currentDecl = -SolEtUmbraApplication.getInstance().currentDecl;
            // Freezing stops Timer_Tick from overwriting the values just entered.
            SolEtUmbraApplication.getInstance().frozen = true;
      		dialog.cancel(); } });
    	ok = (Button) dialog.findViewById(R.id.cancel);
    	ok.setOnClickListener(new View.OnClickListener() {
      	  public void onClick(View v) { 
      		dialog.cancel(); } });
        return dialog; }
      default:
        return null; } }

    @Override
    protected void onPrepareDialog(int dialogID, Dialog dialog, Bundle b) {
      this.ID = dialogID;
      switch (dialogID) {
        case WALL_DIALOG:
      	{ EditText inclination, declination; RadioButton rb1, rb2;
      	  inclination = (EditText) dialog.findViewById(R.id.inclination);
      	  declination = (EditText) dialog.findViewById(R.id.declination);
      	  rb1 = (RadioButton) dialog.findViewById(R.id.west);
      	  rb2 = (RadioButton) dialog.findViewById(R.id.east);
      	  // String.format uses the default locale, so a decimal comma is turned back into a point.
      	  // In 0..360 mode, 180 is added back, the inverse of the shift made on OK.
      	  inclination.setText(String.format("%.1f",Math.abs(
      			  SolEtUmbraApplication.getInstance().currentIncl)).replace(',','.'));
      	  if(SolEtUmbraApplication.getInstance().AzimuthNorthSouth == 0)
      	    declination.setText(String.format("%.1f",SolEtUmbraApplication.getInstance().
      			                    currentDecl + 180.0F).replace(',','.'));
      	  else
      	    declination.setText(String.format("%.1f",Math.abs(
    	                            SolEtUmbraApplication.getInstance().currentDecl)).replace(',','.'));
      	  // A negative stored declination selects east, and zero or positive selects west.
      	  if(SolEtUmbraApplication.getInstance().currentDecl < 0D)
      	    { rb2.setChecked(true);
              rb1.setChecked(false); }
      	  else
      	    { rb1.setChecked(true);
              rb2.setChecked(false); } } } }
  
  /**
   * Latitude and longitude are stored as strings, which keeps full double precision that putFloat
   * would lose. The time is stored as milliseconds plus gmtoff and isDst, and commit writes
   * synchronously.
   */
  public void SaveState()
  { SharedPreferences prefs = getSharedPreferences("SolEtUmbra", MODE_PRIVATE);
	SharedPreferences.Editor editor = prefs.edit();
	editor.putBoolean("TimeRun", SolEtUmbraApplication.getInstance().TimeRun);
	editor.putBoolean("LocationRun", SolEtUmbraApplication.getInstance().LocationRun);
    editor.putString("CurrentLatitude", String.valueOf(SolEtUmbraApplication.getInstance().CurrentLatitude));
    editor.putString("CurrentLongitude", String.valueOf(SolEtUmbraApplication.getInstance().CurrentLongitude));
    editor.putBoolean("orientationSensors", SolEtUmbraApplication.getInstance().orientationSensors);
    editor.putFloat("currentDecl", SolEtUmbraApplication.getInstance().currentDecl);
    editor.putFloat("currentIncl", SolEtUmbraApplication.getInstance().currentIncl);
    editor.putBoolean("timeChanged", SolEtUmbraApplication.getInstance().timeChanged);
    editor.putBoolean("dateChanged", SolEtUmbraApplication.getInstance().dateChanged);
    editor.putBoolean("positionChanged", SolEtUmbraApplication.getInstance().positionChanged);
    editor.putBoolean("frozen", SolEtUmbraApplication.getInstance().frozen);
    editor.putLong("t", SolEtUmbraApplication.getInstance().t.toMillis(true));
    editor.putLong("gmtoff", SolEtUmbraApplication.getInstance().t.gmtoff);
    editor.putInt("isDst", SolEtUmbraApplication.getInstance().t.isDst);
    editor.commit(); }

  /**
   * Missing keys fall back to latitude 45, longitude 15, time 0 ms and running time and location.
   * The saved gmtoff and isDst replace the ones that set(millis) computes.
   */
  public void retrieveState()
  { SharedPreferences prefs = getSharedPreferences("SolEtUmbra", MODE_PRIVATE);
    SolEtUmbraApplication.getInstance().TimeRun = prefs.getBoolean("TimeRun",true);
    SolEtUmbraApplication.getInstance().LocationRun = prefs.getBoolean("LocationRun",true);
    String CurrentLatitudeString = prefs.getString("CurrentLatitude","45.");
    SolEtUmbraApplication.getInstance().CurrentLatitude = Double.parseDouble(CurrentLatitudeString);
    String CurrentLongitudeString = prefs.getString("CurrentLongitude","15.");
    SolEtUmbraApplication.getInstance().CurrentLongitude = Double.parseDouble(CurrentLongitudeString);
    SolEtUmbraApplication.getInstance().orientationSensors = prefs.getBoolean("orientationSensors",true);
    SolEtUmbraApplication.getInstance().currentDecl = prefs.getFloat("currentDecl",0);
    SolEtUmbraApplication.getInstance().currentIncl = prefs.getFloat("currentIncl",0);
    SolEtUmbraApplication.getInstance().timeChanged = prefs.getBoolean("timeChanged",false);
	SolEtUmbraApplication.getInstance().dateChanged = prefs.getBoolean("dateChanged",false);
    SolEtUmbraApplication.getInstance().positionChanged = prefs.getBoolean("positionChanged",false);
    SolEtUmbraApplication.getInstance().frozen = prefs.getBoolean("frozen",false);
    SolEtUmbraApplication.getInstance().t.set(prefs.getLong("t",0));
    SolEtUmbraApplication.getInstance().t.gmtoff = prefs.getLong("gmtoff",0);
    SolEtUmbraApplication.getInstance().t.isDst = prefs.getInt("isDst",0); }

	/**
	 * Posts a notification under id 1, so a repeated warning replaces the earlier one, and tapping
	 * it opens SolEtUmbraCalActivity through an immutable PendingIntent. A toast shows the same
	 * text.
	 */
	public void NotifyCalNeeded()
	{ NotificationManager notificationManager = 
			(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String title = (String) getResources().getText(R.string.CalibrationNeeded);

		long when = System.currentTimeMillis(); // notification time
		Notification notification = new Notification(R.drawable.ic_launcher, title, when);   
		Context context = getApplicationContext(); 
		
		Intent notificationIntent=null;
		CharSequence contentTitle;
		// intent for the calibration activity
		notificationIntent = new Intent(this, SolEtUmbraCalActivity.class);
		contentTitle = "Sol Et Umbra";

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = new Notification.Builder(context);
	    Notification notification2 = builder
	            .setContentTitle(contentTitle)
	            .setContentText(title)
	            .setContentIntent(pendingIntent)
	            .setSmallIcon(R.drawable.baseline_warning_black_18dp).build();

		notificationManager.notify(1, notification2);
		
		Toast.makeText(getBaseContext(), getResources().getText(R.string.CalibrationNeeded), Toast.LENGTH_LONG).show(); }

}
