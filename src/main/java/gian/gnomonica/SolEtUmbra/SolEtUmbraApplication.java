/*
 * Holds one process-wide object whose public fields carry the position, the clock, the dial's
 * plane, the camera geometry, the line tables and the preference values between screens. onCreate
 * publishes the instance and fills in the preference defaults. It then reads the preferences once
 * and registers itself as a listener, so every later change reads all of them again. Screens read
 * and write the fields directly. The semaphore's single permit is taken by the drawing activity
 * while it copies these values into its view.
 */
package gian.gnomonica.SolEtUmbra;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.text.format.Time;

import java.util.concurrent.Semaphore;

/**
 * State shared by every screen: position, time, the dial's plane, the camera's field of view, the
 * line tables and the preference values, which are read at start and again on every change.
 */
public class SolEtUmbraApplication extends Application
  implements SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Set only in onCreate, so getInstance returns null until the platform has created the
   * application.
   */
  private static SolEtUmbraApplication instance;

  // position and time
  public double CurrentLatitude = 45.0, CurrentLongitude = 15.0;
  /**
   * While TimeRun is true, the drawing activity copies the corrected clock into t on every tick;
   * when it is false, t keeps whatever time was last set.
   */
  public boolean TimeRun = true, LocationRun = true;
  public boolean timeChanged, dateChanged, positionChanged;
  public Time t = new Time();
  /**
   * The drawing activity adds timeError, in milliseconds, to the system clock before using it.
   */
  public long timeError, systemTime;

  // orientation of the dial's plane
  public float currentDecl, currentIncl;
  public boolean orientationSensors = true, frozen, dataValid, CalNeededWarning;
  public Semaphore semaphore = new Semaphore(1);

  // camera
  public boolean cameraAvailable, useCalibration;
  public float dx, dy, ortho, fwAngle, calAngle;
  public line[] hourLines, declLines;
  public line todayLine, horizonLine;
  public PointF sunLocalAzEl = new PointF(), sunPosition = new PointF();

  // preferences
  public float FilterLevel = 0.8f;
  public int SundialTime, Background, AzimuthNorthSouth = 1, AngleFormat10_60;
  public boolean horizon = true, ShowTime = true, rotateFrozenDial, EnableNtp, EnableScreenOn = true;

  public static SolEtUmbraApplication getInstance() {
    return instance; }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    t.setToNow();
    cameraAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    // With readAgain false, the XML defaults are written only the first time, so values the user
    // has already chosen are kept.
    PreferenceManager.setDefaultValues(this, R.xml.soletumbrapreferences, false);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    readPreferences(prefs);
    prefs.registerOnSharedPreferenceChangeListener(this); }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    // The key is ignored: every change reads all values again, which keeps the fields consistent
    // whichever key changed.
    readPreferences(prefs); }

  void readPreferences(SharedPreferences prefs) {
    // List preferences are stored as strings, hence the parsing: "0.8" becomes 0.8f. The fallback
    // strings apply only when a key is absent.
    FilterLevel = Float.parseFloat(prefs.getString("FilterLevel", "0.8"));
    SundialTime = Integer.parseInt(prefs.getString("SundialTime", "0"));
    Background = Integer.parseInt(prefs.getString("Background", "0"));
    AzimuthNorthSouth = Integer.parseInt(prefs.getString("AzimuthNorthSouth", "1"));
    AngleFormat10_60 = Integer.parseInt(prefs.getString("AngleFormat10_60", "0"));
    horizon = prefs.getBoolean("horizon", true);
    ShowTime = prefs.getBoolean("ShowTime", true);
    rotateFrozenDial = prefs.getBoolean("rotateFrozenDial", false);
    EnableNtp = prefs.getBoolean("EnableNtp", false);
    EnableScreenOn = prefs.getBoolean("EnableScreenOn", true); }
}
