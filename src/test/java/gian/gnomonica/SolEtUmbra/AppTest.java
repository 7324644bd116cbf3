/*
 * Robolectric tests drive the app's activities through start, sensor input, dialogs, camera,
 * notifications and preferences, then check the application's shared fields and what the views
 * draw. The helpers render a view into a bitmap, record the strings a view draws, install a fake
 * accelerometer and magnetometer, and deliver readings with a chosen accuracy. Each test reads and
 * writes SolEtUmbraApplication's fields through getInstance. Tests advance the main looper so the
 * screens' repeating ticks and redraws run.
 */
package gian.gnomonica.SolEtUmbra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The app's start and its own screens: sundial, wall dialog, calibration, preferences. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {

  /**
   * EXACTLY specs force the view to exactly w by h pixels; the layout then gives it that frame, so
   * the drawing fills a bitmap whose pixels can be read back.
   */
  static Bitmap draw(View v, int w, int h) {
    v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
    v.layout(0, 0, w, h);
    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(b));
    return b;
  }

  /** Canvas that records the texts drawn on it. */
  static class TextCanvas extends Canvas {
    final List<String> texts = new ArrayList<>();
    /**
     * Backed by a 400 by 400 bitmap. Only this drawText overload is captured; other drawing calls
     * still paint normally.
     */
    TextCanvas() { super(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)); }
    /**
     * Nothing is painted for these calls; the texts are kept in call order, so tests can index the
     * first one drawn.
     */
    @Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }
  }

  /**
   * Robolectric's sensor manager starts with no sensors. Adding these two makes getDefaultSensor
   * find them, and the dial test shows the screen stays frozen until they exist.
   */
  static SensorManager sensors(Context c) {
    SensorManager sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    return sm;
  }

  /**
   * Call sensors() first, so that a default sensor of the given type exists for the event.
   */
  static void send(SensorManager sm, int type, int accuracy, float... values) {
    shadowOf(sm).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(sm.getDefaultSensor(type), values).setAccuracy(accuracy).build());
  }

  @Test
  public void launcherStartsAndDraws() throws Exception {
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the emulated clock starts in 1970
    SolEtUmbraActivity a = Robolectric.buildActivity(SolEtUmbraActivity.class).setup().get();
    // Two seconds of looper time let the repeating ticks run before the frame is captured.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    Bitmap b = draw(a.getWindow().getDecorView(), 720, 1280);
    new File("target").mkdirs();
    try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
      b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    // The scan samples every 16 pixels in row order, giving 45 columns by 80 rows, or 3600
    // samples. More than 50 colour changes means the picture is not a flat fill.
    int colours = 0, last = 0;
    for (int y = 0; y < 1280; y += 16)
      for (int x = 0; x < 720; x += 16)
        if (b.getPixel(x, y) != last) { last = b.getPixel(x, y); colours++; }
    assertTrue("the astrolabe is drawn", colours > 50);
  }

  @Test
  public void dialFollowsThePhonesPlaneOrStaysOnASouthWall() {
    SolEtUmbraApplication app = SolEtUmbraApplication.getInstance();
    Robolectric.buildActivity(SolEtUmbraDialActivity.class).setup();
    // No sensors have been added yet, so the dial starts frozen on a vertical wall facing south:
    // inclination 90, declination 0.
    assertTrue("no sensors: frozen", app.frozen);
    assertEquals(90f, app.currentIncl, 0f);
    assertEquals(0f, app.currentDecl, 0f);
    Robolectric.buildActivity(SolEtUmbraCalActivity.class).setup();
    assertTrue("the calibration screen keeps the frozen defaults valid", app.dataValid);

    // upright, the screen facing east (x north, y up, z east); the field points north and down
    SensorManager sm = sensors(RuntimeEnvironment.getApplication());
    // A new dial activity, created now that both sensors exist, starts unfrozen.
    Robolectric.buildActivity(SolEtUmbraDialActivity.class).setup();
    assertFalse(app.frozen);
    // Sixty rounds of three reading pairs, with 150 ms between rounds, simulate 9 seconds. This
    // lets the computed plane settle within the 0.5 degree tolerance.
    for (int n = 0; n < 60; n++) {
      for (int k = 0; k < 3; k++) {
        send(sm, Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0f, 9.81f, 0f);
        send(sm, Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 22f, -42f, 0f);
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }
    assertEquals(90f, app.currentIncl, 0.5f);
    assertEquals("east is negative", -90f, app.currentDecl, 0.5f);
  }

  @Test
  public void dialShowsTheCameraPictureBehindAndReleasesIt() {
    // Forced on after the application's own check, so the dial builds its camera preview whatever
    // features the emulated device reports.
    SolEtUmbraApplication.getInstance().cameraAvailable = true;
    ActivityController<SolEtUmbraDialActivity> c = Robolectric.buildActivity(SolEtUmbraDialActivity.class).setup();
    PreviewDummy p = c.get().mPreview;
    // No real surface is created here, so the holder callbacks are called by hand in the
    // platform's order, created and then changed, to start the preview.
    p.surfaceCreated(p.getHolder());
    p.surfaceChanged(p.getHolder(), 0, 640, 480);
    assertTrue(shadowOf(p.mCamera).isPreviewing());
    // Kept in a local, because pausing clears p.mCamera, as the last assertion checks.
    Camera camera = p.mCamera;
    c.pause();
    assertTrue(shadowOf(camera).isReleased());
    assertEquals(null, p.mCamera);
  }

  @Test
  public void dialKeepsTickingAfterAPauseWithoutStop() {
    ActivityController<SolEtUmbraDialActivity> c = Robolectric.buildActivity(SolEtUmbraDialActivity.class).setup();
    c.pause();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    c.resume();
    // The latitude changes only after resume; the view showing 10 one tick later proves the timer
    // survived the pause.
    SolEtUmbraApplication.getInstance().CurrentLatitude = 10;
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(10, c.get().view.latitude, 0);
  }

  /**
   * Each call runs the menu item's handler and returns the newest dialog, so every entry works on
   * a freshly opened dialog.
   */
  private Dialog openWallDialog(SolEtUmbraDialActivity a) {
    shadowOf(a).clickMenuItem(R.id.setOrientation);
    return ShadowDialog.getLatestDialog();
  }

  private void enter(Dialog d, String incl, String decl, boolean east) {
    ((EditText) d.findViewById(R.id.inclination)).setText(incl);
    ((EditText) d.findViewById(R.id.declination)).setText(decl);
    ((RadioButton) d.findViewById(east ? R.id.east : R.id.west)).setChecked(true);
    d.findViewById(R.id.ok).performClick();
  }

  @Test
  public void wallDialogSetsFreezesAndRejects() {
    SolEtUmbraDialActivity a = Robolectric.buildActivity(SolEtUmbraDialActivity.class).setup().get();
    SolEtUmbraApplication app = SolEtUmbraApplication.getInstance();
    enter(openWallDialog(a), "80", "30", true);
    assertEquals(80f, app.currentIncl, 0f);
    // A wall facing 30 degrees east is stored as -30.
    assertEquals(-30f, app.currentDecl, 0f);
    assertTrue(app.frozen);

    // Three rejected entries follow: a malformed number, a declination of 200 and an inclination
    // of 190. Each shows its toast and leaves the plane at 80 and -30.
    enter(openWallDialog(a), "8x", "30", false);
    assertEquals(a.getString(R.string.errorInInclination), ShadowToast.getTextOfLatestToast());
    enter(openWallDialog(a), "80", "200", false);
    assertEquals(a.getString(R.string.DeclinationOutOfRange), ShadowToast.getTextOfLatestToast());
    enter(openWallDialog(a), "190", "20", false);
    assertEquals(a.getString(R.string.InclinationOutOfRange), ShadowToast.getTextOfLatestToast());
    assertEquals(80f, app.currentIncl, 0f);
    assertEquals(-30f, app.currentDecl, 0f);

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("the frozen plane outlives the ticks", -30f, app.currentDecl, 0f);
    // The auto button hands the plane back to the sensors, so frozen is cleared.
    openWallDialog(a).findViewById(R.id.auto).performClick();
    assertFalse(app.frozen);

    // azimuth 0..360 from north: no east/west buttons, the number alone gives the side
    a = Robolectric.buildActivity(SolEtUmbraDialActivity.class).setup().get();
    // In azimuth format 0 the field shows the azimuth from north: -30, that is 30 degrees east of
    // south, appears as 180 - 30 = 150. Pressing OK unchanged must give -30 back.
    app.AzimuthNorthSouth = 0;
    app.currentDecl = -30f;
    Dialog d = openWallDialog(a);
    a.onPrepareDialog(1, d, null); // the wall dialog, prepared as the platform does on each show (Robolectric does not)
    assertEquals("150.0", ((EditText) d.findViewById(R.id.declination)).getText().toString());
    d.findViewById(R.id.ok).performClick();
    assertEquals(-30f, app.currentDecl, 0f);
  }

  @Test
  public void calibrationScreenShowsTheMagnetometerAccuracy() {
    SensorManager sm = sensors(RuntimeEnvironment.getApplication());
    SolEtUmbraCalActivity a = Robolectric.buildActivity(SolEtUmbraCalActivity.class).setup().get();
    for (int n = 0; n < 4; n++) {
      // Gravity lies along z, so the phone is flat. The magnetometer reports MEDIUM accuracy.
      send(sm, Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0f, 0f, 9.8f);
      send(sm, Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, 0f, 20f, -40f);
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    TextCanvas c = new TextCanvas();
    a.view.draw(c);
    // The first text drawn must be entry 2 of calMessage, which matches the value 2 of
    // SENSOR_STATUS_ACCURACY_MEDIUM.
    assertEquals(a.getResources().getStringArray(R.array.calMessage)[2], c.texts.get(0));
  }

  @Test
  public void unreliableMagnetometerNotifiesOnce() {
    SensorManager sm = sensors(RuntimeEnvironment.getApplication());
    Robolectric.buildActivity(SolEtUmbraDialActivity.class).setup();
    // Two UNRELIABLE readings in a row must raise a single notification and a single toast.
    send(sm, Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_STATUS_UNRELIABLE, 0f, 20f, -40f);
    send(sm, Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_STATUS_UNRELIABLE, 0f, 20f, -40f);
    NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(1, shadowOf(nm).size());
    assertEquals(1, ShadowToast.shownToastCount());
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.CalibrationNeeded), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void qiblaCalibrationNoticeOpensTheCalibrationScreen() {
    SensorManager sm = sensors(RuntimeEnvironment.getApplication());
    Robolectric.buildActivity(SolEtUmbraQiblaActivity.class, new Intent(RuntimeEnvironment.getApplication(), SolEtUmbraQiblaActivity.class)
        .putExtra("gian.gnomonica.SolEtUmbra.Qibla", new Bundle())).setup();
    send(sm, Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_STATUS_UNRELIABLE, 0f, 20f, -40f);
    NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    Notification n = shadowOf(nm).getAllNotifications().get(0);
    // The notice's tap action is read back from the saved PendingIntent and must name the
    // calibration activity.
    assertEquals(SolEtUmbraCalActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void preferenceChangedOnItsScreenReachesTheApp() {
    SolEtUmbraPreferences a = Robolectric.buildActivity(SolEtUmbraPreferences.class).setup().get();
    SolEtUmbraApplication app = SolEtUmbraApplication.getInstance();
    // Before any change this holds the XML default, "0", read at application start.
    assertEquals(0, app.SundialTime);
    ListPreference p = (ListPreference) a.findPreference("SundialTime");
    assertNotNull(p);
    // setValue persists the string, which fires the application's change listener. So "5" and
    // "0.5" reach the fields as 5 and 0.5f with no extra call.
    p.setValue("5");
    ((ListPreference) a.findPreference("FilterLevel")).setValue("0.5");
    assertEquals(5, app.SundialTime);
    assertEquals(0.5f, app.FilterLevel, 0f);
  }
}
