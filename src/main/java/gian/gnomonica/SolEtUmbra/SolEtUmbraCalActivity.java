/*
 * Turns raw accelerometer and magnetometer readings into a smoothed device heading (declination),
 * tilt (inclination) and a roll-like angle, and shows them on a calibration view drawn over an
 * optional camera preview. Both sensor listeners only append samples to fixed buffers. A handler
 * tick, first posted 500 ms after onStart and then every 150 ms while RunTimer is set, averages
 * the buffered samples and filters them with the shared FilterLevel. It then builds a rotation
 * matrix, derives the three angles and writes them to the application singleton and the view.
 * After each tick it resets the buffer counts. The application-wide dataValid flag is false while
 * paused or stopped and becomes true after the first successful tick.
 */
package gian.gnomonica.SolEtUmbra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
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
import android.view.MenuItem;
import android.view.Surface;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Method;

public class SolEtUmbraCalActivity extends Activity
{
    private static final int ONE_MINUTE			    = 60*1000;
    private static final int WALL_DIALOG            = 1;
    public static final String NTP_SERVER           = "pool.ntp.org";

    Sensor                              aSensor;
    Sensor                              mfSensor;
    SolEtUmbraCalView                   view;

    PreviewDummy                        mPreview;
    SensorManager                       sm;
    Vibrator                            vibrator;
    Handler                             handler = new Handler();
    /**
     * Last accuracy reported for each sensor; mag_acc is passed to the view on every tick.
     */
    int                                 acc_acc;
    int                                 mag_acc;
    float[]                             accelerometerValues = {0, 0, 0};
    float[]                             magneticFieldValues = {0, 0, 0};
    /**
     * Number of samples buffered since the last tick; each tick that reaches the averaging step or
     * fails the rotation matrix resets both to 0.
     */
    int                                 a_count, m_count;
    /**
     * Buffer capacity per sensor; samples arriving after the buffer is full are dropped until the
     * next tick resets the count.
     */
    private final static int aMax = 20;
    private final static int mMax = 20;
    /**
     * Indexed [axis][sample], so column k holds the x, y and z values of the k-th event since the
     * last tick.
     */
    float accSensorValues[][] = new float[3][aMax];
    float magSensorValues[][] = new float[3][mMax];
    int                                 ID;
    long                                GpsTime;
    /**
     * Previous filtered outputs, used to low-pass the next tick's angles.
     */
    float                               dOld = 0,iOld = 0, aOld =0;
    /**
     * Receives SensorManager.getOrientation output (azimuth, pitch, roll), converted in place to
     * degrees.
     */
    float[]                             values = new float[3];
    boolean                             firstAccSample = true;
    boolean                             firstMagSample = true;
    int                                 sensorType = Sensor.TYPE_ORIENTATION;
    int                                 resId;
    float                               angle;
    public  boolean                     IsStopped = false;
    /**
     * Gates every repost of Timer_Tick. Clearing it lets a running tick finish without scheduling
     * another.
     */
    public volatile boolean             RunTimer = true;

    Location                            location;
    LocationListener                    locationListener;

    Handler mRepeatHandler = new Handler();
    int SatNumber = 0;
    int SatFixed = 0;
    double Accuracy = 0;
    double PreviousLatitude = SolEtUmbraApplication.getInstance().CurrentLatitude;
    double PreviousLongitude = SolEtUmbraApplication.getInstance().CurrentLongitude;
    float PreviousD = 1e10f;
    float PreviousI = 1e10f;
    float PreviousAngle = 1e10f;
    int minutes = 0;
    boolean status = false;

    Time Previous_t = new Time();
    Time ClockTime = new Time();

    private Runnable Timer_Tick = new Runnable()
    {
        public void run()
        {
            // Without both sensors the tick returns without reposting, so the loop ends for this
            // start and the frozen defaults set in onCreate stay in place.
            if (!SolEtUmbraApplication.getInstance().orientationSensors)
                return;

            // Weight given to the previous value in every low-pass step. With factor 0.8, new =
            // 0.8*old + 0.2*sample.
            float factor = SolEtUmbraApplication.getInstance().FilterLevel;

            Log.d("count", String.format("%d ,  %d", a_count, m_count));

            // At least two samples per sensor are needed because the averaging below uses count-1
            // samples; otherwise the tick retries in 150 ms.
            if (a_count < 2 || m_count < 2) {
                mRepeatHandler.removeCallbacks(Timer_Tick);
                if(RunTimer)
                    mRepeatHandler.postDelayed(Timer_Tick, 150);
                return;
            }
            float[] aVal = {0,0,0};
            float[] mVal = {0,0,0};
            // Averages only the first a_count-1 samples by dividing each by a_count-1. For a_count
            // = 5, indices 0..3 are summed, each divided by 4, and the newest sample is left out.
            for(int i=0;i<a_count-1; i++){
                aVal[0] += accSensorValues[0][i]/(a_count-1);
                aVal[1] += accSensorValues[1][i]/(a_count-1);
                aVal[2] += accSensorValues[2][i]/(a_count-1);
            }
            for(int i=0;i<m_count-1; i++) {
                mVal[0] += magSensorValues[0][i]/(m_count-1);
                mVal[1] += magSensorValues[1][i]/(m_count-1);
                mVal[2] += magSensorValues[2][i]/(m_count-1);
            }
            // Exponential smoothing of the averaged vectors. These persist across ticks and feed
            // getRotationMatrix.
            accelerometerValues[0] = accelerometerValues[0]*factor + (1-factor)*aVal[0];
            accelerometerValues[1] = accelerometerValues[1]*factor + (1-factor)*aVal[1];
            accelerometerValues[2] = accelerometerValues[2]*factor + (1-factor)*aVal[2];
            magneticFieldValues[0] = magneticFieldValues[0]*factor + (1-factor)*mVal[0];
            magneticFieldValues[1] = magneticFieldValues[1]*factor + (1-factor)*mVal[1];
            magneticFieldValues[2] = magneticFieldValues[2]*factor + (1-factor)*mVal[2];

            Log.d("mag", String.format("%f ,  %f , %f",mVal[0], mVal[1], mVal[2]));

            WindowManager w = (WindowManager)getSystemService(WINDOW_SERVICE);
            Display display = w.getDefaultDisplay();
            int screenRotation = display.getRotation();

            float r[] = new float[9];

            // getRotationMatrix reports failure for unusable input, for instance in free fall. The
            // buffered samples are then discarded and the tick retried.
            if (!SensorManager.getRotationMatrix(r, null, accelerometerValues, magneticFieldValues)) {
                m_count=0;
                a_count=0;
                mRepeatHandler.removeCallbacks(Timer_Tick);
                if(RunTimer)
                    mRepeatHandler.postDelayed(Timer_Tick, 150);
                return;
            }

            SensorManager.getOrientation(r, values);

            // radians to degrees
            for (int i = 0; i < 3; i++)
                values[i] *=  57.29577951308232;

            // r is row-major, so r[2], r[5], r[8] are the world components of the device z axis.
            // Lying flat face up gives r[8] = 1, atan2(1, 0) = 90 and i = 0. Held upright gives
            // r[8] = 0 and i = 90.
            float i = 90 - (float)Math.toDegrees(Math.atan2(r[8], Math.sqrt(r[2] * r[2] + r[5] * r[5])));

            float a = -90 - (float)Math.toDegrees(Math.atan2(r[2] * r[4] - r[5] * r[1], r[2] * r[3] - r[5] * r[0]));
            float d;
            // At 2 degrees of tilt or more, the heading comes from the horizontal projection of
            // the screen normal (r[2], r[5]). Nearer to flat that projection is too short to point
            // reliably, so the device y axis (r[1], r[4]) is used instead, shifted 90 degrees in
            // natural rotation.
            if (Math.abs(i) >= 2)
            {
                d = -90 - (float)Math.toDegrees(Math.atan2(r[5], r[2]));
            } else {
                d = 180 - (float)Math.toDegrees(Math.atan2(r[4], r[1]));
                if (screenRotation == Surface.ROTATION_0)
                    d -= 90;
            }

            // One wrap brings d into [-180, 180]. The first branch yields (-270, 90] and the
            // second at most [-90, 360], so a single add or subtract is enough; for example, -200
            // becomes 160.
            if(d < -180)
                d += 360;
            if(d > 180)
                d -= 360;

            // The angle is meaningless when the device lies nearly flat, so it is forced to 0.
            if(Math.abs(i) < 2)
            {
                a = 0;
            }

            if(screenRotation == Surface.ROTATION_0 && Math.abs(i) >= 2)
            {
                a += 90;
            }

            // Smoothing is skipped on jumps of 90 degrees or more so the value is not averaged
            // across the ±180 seam. With dOld = 179 and d = -179 the gap is 358, so d is taken as
            // is instead of being blended toward 0.
            if (Math.abs(d-dOld)<90)
                d = dOld*factor + (1-factor)*d;
            dOld = d;
            if (Math.abs(i-iOld)<90)
                i = iOld*factor + (1-factor)*i;
            iOld = i;

            // Unlike dOld and iOld, aOld is updated inside the block below, after the new angle
            // has been stored.
            if ((Math.abs(a-aOld)<90))
                a = aOld*factor + (1-factor)*a;

            synchronized (this) {
                SolEtUmbraApplication.getInstance().currentDecl = d;
                SolEtUmbraApplication.getInstance().currentIncl = i;
                angle                                           = a;
                // The first successful tick marks the shared values usable for the rest of the
                // app.
                SolEtUmbraApplication.getInstance().dataValid   = true;
                aOld                                            = a;
             }
            Log.d("declination", String.format("%f", SolEtUmbraApplication.getInstance().currentDecl));
            // The view reads these fields when it redraws, and invalidate schedules that redraw.
            view.azimuth        = SolEtUmbraApplication.getInstance().currentDecl;
            view.elevation      = SolEtUmbraApplication.getInstance().currentIncl;
            view.angle          = angle;
            view.accuracy       = mag_acc;
            view.invalidate();
            PreviousD           = SolEtUmbraApplication.getInstance().currentDecl;
            PreviousI           = SolEtUmbraApplication.getInstance().currentIncl;
            PreviousAngle       = angle;

            // Resetting the counts makes the next tick average only samples that arrive after this
            // one. Removing before reposting keeps a single pending tick.
            m_count=0;
            a_count=0;
            mRepeatHandler.removeCallbacks(Timer_Tick);
            if(RunTimer)
                mRepeatHandler.postDelayed(Timer_Tick, 150);
        }
    };

    final SensorEventListener accSensorListener = new SensorEventListener()
    {
        public void onSensorChanged(SensorEvent sensorEvent)
        {
            // Events of other sensor types are ignored.
            if(sensorEvent.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
                return;
            if(a_count<aMax){
                accSensorValues[0][a_count] = sensorEvent.values[0];
                accSensorValues[1][a_count] = sensorEvent.values[1];
                accSensorValues[2][a_count] = sensorEvent.values[2];
                a_count++;
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
            if(sensor.getType() != Sensor.TYPE_ACCELEROMETER)
                return;

            acc_acc = accuracy;
        }
    };

    final SensorEventListener magSensorListener = new SensorEventListener()
    {
        public void onSensorChanged(SensorEvent sensorEvent)
        {
            if(sensorEvent.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD)
                return;
            // Accuracy is taken from every event as well as from onAccuracyChanged, so the view
            // sees the latest value either way.
            mag_acc = sensorEvent.accuracy;
            if(m_count<mMax)
            {
                magSensorValues[0][m_count] = sensorEvent.values[0];
                magSensorValues[1][m_count] = sensorEvent.values[1];
                magSensorValues[2][m_count] = sensorEvent.values[2];
                m_count++;
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
            if(sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD)
                return;

            mag_acc = accuracy;
        }
    };

    public SolEtUmbraCalActivity()
    {
        super();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On Honeycomb and later the action bar offers up navigation. Earlier devices drop the
        // title bar instead, which must be requested before any content view is set, as here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // Used in the title if the package lookup fails.
        String versionName = "x.x";

        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.v("activity create", e.getMessage());
        }

        setTitle(this.getResources().getString(R.string.app_name)+ " " + versionName);

        // With a camera, the preview becomes the base content and the calibration view is layered
        // on top by addContentView below.
        if(SolEtUmbraApplication.getInstance().cameraAvailable)
        {
            mPreview       = new PreviewDummy(this);
            LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            setContentView(mPreview, p);
        }

        view           = new SolEtUmbraCalView(this);
        LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addContentView(view, p);

        for(int i=0;i<3;i++)
        {
            for(int j=0;j<aMax;j++)
                accSensorValues[i][j] = 0.0f;
            for(int j=0;j<mMax;j++)
                magSensorValues[i][j] = 0.0f;
        }

        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

        sm = (SensorManager)getSystemService(SENSOR_SERVICE);
        aSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A missing sensor is reported to the user but does not stop the activity.
        if (aSensor == null)
            Toast.makeText(getBaseContext(), getString(R.string.noAccelerometer), Toast.LENGTH_LONG).show();
        mfSensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (mfSensor == null)
            Toast.makeText(getBaseContext(), getString(R.string.noMagnetometer), Toast.LENGTH_LONG).show();

        // With both sensors present, data stays invalid until the first tick. Otherwise fixed
        // defaults are published: heading 0, inclination 90, angle 0, frozen and valid. Clearing
        // orientationSensors makes every tick return at once.
        if (aSensor != null && mfSensor != null)
        {
            SolEtUmbraApplication.getInstance().dataValid = false;
        }
        else
        {
            SolEtUmbraApplication.getInstance().orientationSensors = false;
            SolEtUmbraApplication.getInstance().frozen             = true;
            SolEtUmbraApplication.getInstance().currentDecl        = 0.0f;
            SolEtUmbraApplication.getInstance().currentIncl        = 90.0f;
            SolEtUmbraApplication.getInstance().dataValid          = true;
            angle                                                  = 0.0f;
        }

        resId = R.string.rotationMatrixError;
    }



    protected void onStart()
    {
        super.onStart();

        // Without sensors the frozen defaults stay valid; with them, the first tick marks the data.
        SolEtUmbraApplication.getInstance().dataValid = !SolEtUmbraApplication.getInstance().orientationSensors;
        firstAccSample = true;
        firstMagSample = true;

        // Both listeners deliver at UI rate and only fill the buffers; Timer_Tick consumes them.
        sm.registerListener(accSensorListener, aSensor,  SensorManager.SENSOR_DELAY_UI);
        sm.registerListener(magSensorListener, mfSensor, SensorManager.SENSOR_DELAY_UI);
        // Stale counts from before the stop are cleared so the first tick sees only fresh samples.
        m_count=0;
        a_count=0;
        RunTimer = true;
        mRepeatHandler.removeCallbacks(Timer_Tick);
        // The first tick waits 500 ms to give both buffers time to collect samples.
        mRepeatHandler.postDelayed(Timer_Tick, 500);

        // Keeps the screen on only when the app setting asks for it, and clears a flag left from
        // an earlier start.
        if(SolEtUmbraApplication.getInstance().EnableScreenOn){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    protected void onResume()
    {
        super.onResume();

    }

    protected void onPause()
    {
        // Marked invalid before the superclass call, so other code sees the change as soon as
        // pausing begins. The sensor listeners keep running until onStop.
        SolEtUmbraApplication.getInstance().dataValid = false;
        super.onPause();
        firstAccSample = true;
        firstMagSample = true;

        // cameraAvailable is checked first so mPreview, created only in that case, is not touched
        // otherwise. The camera is released on every pause and the reference nulled so it is not
        // released twice.
        if(SolEtUmbraApplication.getInstance().cameraAvailable && mPreview.mCamera != null)
        {
            mPreview.mCamera.stopPreview();
            mPreview.mCamera.setPreviewCallback(null);
            mPreview.mCamera.release();
            mPreview.mCamera = null;
        }

    }

    protected void onStop()
    {
        // Stopping the listeners and the tick here ends all sensor work while the activity is
        // hidden. RunTimer = false also stops a tick already running from reposting.
        super.onStop();
        SolEtUmbraApplication.getInstance().dataValid = false;
        firstAccSample = true;
        firstMagSample = true;


        sm.unregisterListener(accSensorListener);
        sm.unregisterListener(magSensorListener);
        mRepeatHandler.removeCallbacks(Timer_Tick);
        RunTimer = false;
    }

    protected void onDestroy()
    {
        SolEtUmbraApplication.getInstance().dataValid = false;
        super.onDestroy();
        firstAccSample = true;
        firstMagSample = true;

        // Listeners are unregistered again in case onStop did not run.
        sm.unregisterListener(accSensorListener);
        sm.unregisterListener(magSensorListener);

    }

    public void onBackPressed() {
        // Stops the tick loop before the activity finishes.
        RunTimer = false;
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu5, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	switch (item.getItemId())
    	{
            case R.id.calHelp:
            {
                // Opens the help screen explicitly, with the data URI "calibrationHelp" naming the
                // topic to show.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("calibrationHelp"), this, SolEtUmbraHelpActivity.class));
                return true;
            }
            default:
            {
            	return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        // show icons in the overflow menu
        if( featureId == Window.FEATURE_ACTION_BAR && menu != null)
        {
            // Reflection calls the menu's non-public setOptionalIconsVisible. A missing method is
            // only logged, but any other reflection failure is rethrown unchecked.
            if(menu.getClass().getSimpleName().equals("MenuBuilder"))
            {
                try
                {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                }
                catch(NoSuchMethodException e)
                {
                    Log.e("SolEtUmbra", "onMenuOpened", e);
                }
                catch(Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true lets the menu be shown every time without changes.
        return true;
    }

}
