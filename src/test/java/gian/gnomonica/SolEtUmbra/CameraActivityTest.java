/*
 * Drives the lighting screen under Robolectric the way a device would. A shadow camera hands
 * takePicture a prepared JPEG and can refuse to open. The sensor manager gets accelerometer and
 * magnetometer readings computed from a chosen heading and tilt. The drawn screen is rendered into
 * bitmaps whose pixels are counted. launch must run before aim, tap, screen or horizonRow, since
 * they read the activity and application it stores. setUp clears TimeRun and the busy flag before
 * each test, so the fixed time from launch stays unless a test stores TimeRun itself.
 */
package gian.gnomonica.SolEtUmbra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Time;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The lighting screen: sensors and camera are fed the way a device feeds them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land", shadows = CameraActivityTest.DeviceCamera.class)
public class CameraActivityTest {
	/** The device's part: takePicture hands the JPEG callback a real picture; a busy camera does not open. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * Static and shared by every camera instance: the test puts the encoded picture here
		 * before clicking snapshot, and takePicture passes exactly these bytes on.
		 */
		static byte[] jpeg;
		/**
		 * While true, open throws as a camera held elsewhere does; setUp resets it so a test that
		 * leaves it set cannot affect the next one.
		 */
		static boolean busy;
		/**
		 * The Camera object this shadow belongs to, handed back to the picture callback as the
		 * camera that took the picture.
		 */
		@RealObject Camera camera;

		@Implementation
		protected static Camera open() {
			if (busy) throw new RuntimeException("Fail to connect to camera service");
			return ShadowCamera.open();
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpg) {
			// Only the JPEG callback runs, and it runs at once on the calling thread, so the
			// picture is handled before clickMenuItem returns and the saved file can be checked
			// straight after.
			jpg.onPictureTaken(jpeg, camera);
		}
	}

	private SolEtUmbraCameraActivity activity;
	private SolEtUmbraApplication app;
	private SensorManager sm;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Both sensors must exist in the shadow manager for the activity to have activity.aSensor
		// and activity.mfSensor, which aim sends its events through.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		// TimeRun off keeps the fixed instant that launch writes into app.t; commit writes
		// synchronously, so the activity reads the value when it is created.
		context.getSharedPreferences("SolEtUmbra", Context.MODE_PRIVATE).edit().putBoolean("TimeRun", false).commit();
		DeviceCamera.busy = false;
	}

	/** Opens the screen with a 60° camera whose surface becomes ready; 5 November, 11:00 UTC at 45 N 15 E. */
	private void launch() {
		activity = Robolectric.buildActivity(SolEtUmbraCameraActivity.class).setup().get();
		app = SolEtUmbraApplication.getInstance();
		// The 60° angle is what resetReturnsToCameraAngle expects back after a reset: ortho = dx /
		// 2 / tan(30°).
		activity.mPreview.mCamera.getParameters().set("horizontal-view-angle", "60");
		SurfaceHolder holder = activity.mPreview.getHolder();
		// The surface callbacks are called by hand with the preview's own size, so the preview
		// goes through its created and changed steps.
		activity.mPreview.surfaceCreated(holder);
		activity.mPreview.surfaceChanged(holder, PixelFormat.RGBA_8888, activity.mPreview.getWidth(), activity.mPreview.getHeight());
		// Time.set takes second, minute, hour, day of month, zero-based month, year.
		app.t.set(0, 0, 11, 5, 10, 2024);
		app.t.gmtoff = 0;
		app.t.isDst = 0;
	}

	/**
	 * Holds the phone still with the camera toward heading (degrees from south, west positive) and
	 * tilt (degrees up) until the filtered reading settles. Field 20 µT north, 40 µT down.
	 */
	private void aim(double heading, double tilt) {
		double sh = Math.sin(Math.toRadians(heading)), ch = Math.cos(Math.toRadians(heading));
		double st = Math.sin(Math.toRadians(tilt)), ct = Math.cos(Math.toRadians(tilt));
		// device axes in world (east, north, up): z out of the screen, y up the screen
		double[] z = {ct * sh, ct * ch, -st}, y = {st * sh, st * ch, ct};
		// x = y × z completes a right-handed frame; at heading 0, tilt 0 it is (-1, 0, 0), west,
		// which is the right-hand side for someone looking south through the phone.
		double[] x = {y[1] * z[2] - y[2] * z[1], y[2] * z[0] - y[0] * z[2], y[0] * z[1] - y[1] * z[0]};
		// In the land configuration the display reports a rotation while the sensors stay fixed to
		// the device, so the screen's up becomes device x and device y is the old -x.
		if (activity.getWindowManager().getDefaultDisplay().getRotation() != 0) {
			double[] up = y;
			y = new double[] {-x[0], -x[1], -x[2]};
			x = up;
		}
		// A still accelerometer reads 9.81 times each axis's upward component; the portrait, level
		// case gives (0, 9.81, 0).
		float[] acc = {(float) (9.81 * x[2]), (float) (9.81 * y[2]), (float) (9.81 * z[2])};
		// The field (0 east, 20 north, -40 up) projected on each device axis: 20 times the north
		// component minus 40 times the up component.
		float[] mag = {(float) (20 * x[1] - 40 * x[2]), (float) (20 * y[1] - 40 * y[2]), (float) (20 * z[1] - 40 * z[2])};
		// Sixty rounds of paired readings let the activity's filtered heading and tilt settle.
		// After each round the main looper runs tasks until a_count is back to zero, so the
		// readings are handled before more are sent.
		for (int n = 0; n < 60; n++) {
			for (int k = 0; k < 2; k++) {
				shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(activity.aSensor)
						.setValues(acc.clone()).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
				shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(activity.mfSensor)
						.setValues(mag.clone()).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
			}
			while (activity.a_count > 0) shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	private void tap() {
		// A down and an up at the same point 10 ms apart form a single short touch.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	/** Pixels of the bitmap close to the colour. */
	private static int count(Bitmap b, int color) {
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		int n = 0;
		// The sum of absolute RGB differences must stay below 40: (230, 10, 5) against red (255,
		// 0, 0) gives 25 + 10 + 5 = 40 and is not counted.
		for (int p : pixels)
			if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
					+ Math.abs(Color.blue(p) - Color.blue(color)) < 40) n++;
		return n;
	}

	/** The screen as the user sees it, over a blue sky, also saved as a PNG to look at. */
	private Bitmap screen(String png) throws Exception {
		Bitmap b = Bitmap.createBitmap(activity.mDraw.getWidth(), activity.mDraw.getHeight(), Bitmap.Config.ARGB_8888);
		// The sky colour fills the bitmap before the window is drawn over it, so counted overlay
		// colours stand out from a known background.
		b.eraseColor(Color.rgb(70, 110, 170));
		activity.getWindow().getDecorView().draw(new Canvas(b));
		// The PNG goes under target/, so that directory must exist or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return b;
	}

	/** Row of the screen where the horizon lies with the camera tilted up by tilt degrees. */
	private int horizonRow(double tilt) {
		int h = activity.mDraw.getHeight();
		// The projected offset ortho·tan(tilt) is in the same units as app.dy and is scaled to
		// pixels by h / dy; tilting up moves the horizon below the centre row.
		return Math.round(h / 2f + (float) (app.ortho * Math.tan(Math.toRadians(tilt))) * h / app.dy);
	}

	@Test
	public void overlayFollowsHeadingAndTilt() throws Exception {
		launch();
		aim(0, 20);
		// The declination equals the heading, and the inclination is 90 minus the tilt: tilt 20
		// gives 70, and tilt 10 later gives 80.
		assertEquals(0, app.currentDecl, 0.1);
		assertEquals(70, app.currentIncl, 0.1);
		// the sun, just past noon at 29° up, is just right of the centre and above it
		assertTrue(app.sunPosition.x > 0 && app.sunPosition.x < 0.1 * app.dx);
		assertTrue(app.sunPosition.y < 0);
		Bitmap south = screen("target/camera-south.png");
		// Column 100 on the computed horizon row must be exactly light grey, so the horizon is
		// drawn where horizonRow predicts.
		assertEquals(Color.LTGRAY, south.getPixel(100, horizonRow(20)));
		assertTrue(count(south, Color.RED) > 100);
		assertTrue(count(south, Color.YELLOW) > 100);

		aim(-20, 10);
		assertEquals(-20, app.currentDecl, 0.1);
		assertEquals(80, app.currentIncl, 0.1);
		// turned toward the east, the sun moves right; tilted down, it moves up
		assertTrue(app.sunPosition.x > app.ortho * Math.tan(Math.toRadians(15)));
		assertTrue(app.sunPosition.y < -app.ortho * Math.tan(Math.toRadians(15)));
		Bitmap east = screen("target/camera-east.png");
		// After the tilt drops to 10°, the light grey horizon is on the new row and no longer on
		// the tilt-20 row.
		assertEquals(Color.LTGRAY, east.getPixel(100, horizonRow(10)));
		assertFalse(Color.LTGRAY == east.getPixel(100, horizonRow(20)));
	}

	@Test
	public void openedWithTimeRunOnItFollowsTheClock() {
		// A stored time of 0 with TimeRun on must be overridden: after the readings are handled,
		// app.t is within 2 s of the clock.
		RuntimeEnvironment.getApplication().getSharedPreferences("SolEtUmbra", Context.MODE_PRIVATE).edit()
				.putBoolean("TimeRun", true).putLong("t", 0).commit();
		activity = Robolectric.buildActivity(SolEtUmbraCameraActivity.class).setup().get();
		aim(0, 20);
		Time now = new Time();
		now.setToNow();
		assertEquals(now.toMillis(true), SolEtUmbraApplication.getInstance().t.toMillis(true), 2000);
	}

	@Test
	public void snapshotSavesPictureWithOverlay() throws Exception {
		// With the camera unable to open, snapshot leaves the flag off; the activity is then
		// destroyed before the one with a working camera is launched.
		DeviceCamera.busy = true;
		ActivityController<SolEtUmbraCameraActivity> noCamera = Robolectric.buildActivity(SolEtUmbraCameraActivity.class).setup();
		shadowOf(noCamera.get()).clickMenuItem(R.id.snapshot);
		assertFalse("without a camera the overlay goes on", noCamera.get().snapshot);
		noCamera.pause().stop().destroy();
		DeviceCamera.busy = false;

		launch();
		aim(0, 20);
		// A 1280 × 960 JPEG of plain sky is the picture the shadow camera returns.
		Bitmap sky = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
		sky.eraseColor(Color.rgb(70, 110, 170));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		sky.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		DeviceCamera.jpeg = jpeg.toByteArray();
		shadowOf(activity).clickMenuItem(R.id.snapshot);
		File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/SolEtUmbra").listFiles();
		assertEquals(1, saved.length);
		// The saved name is SEU_, eight digits, an underscore, six digits and .png.
		assertTrue(saved[0].getName().matches("SEU_\\d{8}_\\d{6}\\.png"));
		byte[] png = Files.readAllBytes(saved[0].toPath());
		Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
		// 1280 halved once gives 640, so the saved picture was decoded at half size.
		assertEquals("sampled down to at most about 630", 640, picture.getWidth());
		assertTrue(count(picture, Color.RED) > 100);
		assertEquals(activity.getString(R.string.pictureSaved), ShadowToast.getTextOfLatestToast());
		// After saving, the preview is running again and the snapshot flag is cleared, so the
		// overlay goes back to live use.
		assertTrue(shadowOf(activity.mPreview.mCamera).isPreviewing());
		assertFalse(activity.snapshot);
	}

	@Test
	public void twoTapCalibration() {
		launch();
		aim(0, 0);
		// The first tap marks the view at heading 0 and the second at heading -40. The 40° turn
		// becomes calAngle, and ortho becomes dx / 2 / tan(20°), as if 40° spanned the screen
		// width.
		shadowOf(activity).clickMenuItem(R.id.calCamera);
		tap();
		aim(-40, 0);
		tap();
		assertFalse(activity.mDraw.calibrating);
		assertTrue(app.useCalibration);
		assertEquals(40, app.calAngle, 0.1);
		float ortho = app.ortho;
		assertEquals(app.dx / 2 / Math.tan(Math.toRadians(20)), ortho, 0.5);
		// a turn of less than 25° changes nothing
		shadowOf(activity).clickMenuItem(R.id.calCamera);
		tap();
		aim(-20, 0);
		tap();
		assertFalse(activity.mDraw.calibrating);
		assertEquals(40, app.calAngle, 0.1);
		assertEquals(ortho, app.ortho, 0);
	}

	@Test
	public void resetReturnsToCameraAngle() {
		// Stored calibration of 40° is applied at launch, before any reset, so ortho starts from
		// tan(20°).
		RuntimeEnvironment.getApplication().getSharedPreferences("SolEtUmbra", Context.MODE_PRIVATE).edit()
				.putBoolean("useCalibration", true).putFloat("calAngle", 40).commit();
		launch();
		assertEquals(app.dx / 2 / Math.tan(Math.toRadians(20)), app.ortho, 0.5);
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.resetCamera).isVisible());
		// Reset turns calibration off and returns ortho to the camera's own 60°, that is dx / 2 /
		// tan(30°); the reset item then hides.
		shadowOf(activity).clickMenuItem(R.id.resetCamera);
		assertFalse(app.useCalibration);
		assertEquals(app.dx / 2 / Math.tan(Math.toRadians(30)), app.ortho, 0.5);
		activity.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.resetCamera).isVisible());
	}
}
