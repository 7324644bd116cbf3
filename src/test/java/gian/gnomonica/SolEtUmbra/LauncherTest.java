/*
 * Goes through the launcher as a user does. Menu items are picked by inflating the options menu
 * into a plain Menu, and each pick returns the started intent. Date and time are set through the
 * picker dialogs, and position through the map screen, whose result is handed back. The main
 * looper's clock is advanced so posted work runs. Views are drawn into bitmaps and saved as PNGs,
 * and their pixels are counted by colour. Each test opens the launcher with open, which stores the
 * controller, activity and application that the helpers use.
 */
package gian.gnomonica.SolEtUmbra;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/** The launcher as a user goes through it: its menu, the joins it makes and the screens it starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {
	/**
	 * A fixed instant in milliseconds since the epoch, used by the time-setting tests; setTime
	 * turns it into local date fields.
	 */
	private static final long JUNE_21_13_UTC = 1718974800000L; // 2024-06-21 13:00:00 UTC
	private ActivityController<SolEtUmbraActivity> controller;
	private SolEtUmbraActivity launcher;
	private SolEtUmbraApplication app;

	private void open(boolean grant) {
		// Permissions are granted before the activity is built so its start-up checks see them;
		// open(false) leaves them missing, so the first test can check the request.
		if (grant)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA);
		controller = Robolectric.buildActivity(SolEtUmbraActivity.class).setup();
		launcher = controller.get();
		app = SolEtUmbraApplication.getInstance();
		idle(1);
	}

	private static void idle(int seconds) {
		// Advances the main looper's clock, running every task that falls due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Opens the activity's options menu, picks an item and returns the screen it started. */
	private Intent pick(Activity activity, int id) {
		// A PopupMenu supplies an empty Menu for the activity to inflate its options into, without
		// a real action bar.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		assertTrue(activity.onOptionsItemSelected(item));
		// For items that open a dialog rather than a screen, this is null.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Date picker, then time picker, to the local date and minute of the given instant. */
	private void setTime(long millis) {
		Time local = new Time();
		// Time.set(millis) uses the default time zone, so the pickers receive the local year,
		// month, day, hour and minute.
		local.set(millis);
		pick(launcher, R.id.setTime);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(local.year, local.month, local.monthDay);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted work so the time picker is showing before it is looked up.
		idle(0);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(local.hour, local.minute);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
	}

	/** Set position: the map opens on the current position, the marker is dragged, back returns it. */
	private void setPlace(double latitude, double longitude) {
		Intent intent = pick(launcher, R.id.setPosition);
		Bundle start = intent.getBundleExtra("LatLong");
		assertEquals(app.CurrentLatitude, start.getDouble("Latitude"), 0);
		assertEquals(app.CurrentLongitude, start.getDouble("Longitude"), 0);
		// The launcher is paused and stopped while the map is on top and restarted after the
		// result, as when one screen covers another.
		controller.pause().stop();
		SolEtUmbraMapActivity map = Robolectric.buildActivity(SolEtUmbraMapActivity.class, intent).setup().get();
		map.mMap.dragMarker(map.dialMarker, new LatLng(latitude, longitude));
		map.onBackPressed();
		// Back on the map sets its result; receiveResult delivers that code and intent to the
		// launcher as the answer to the intent it started.
		shadowOf(launcher).receiveResult(intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		controller.restart().resume();
		idle(1);
	}

	private static Bitmap draw(View view, int width, int height, String png) throws Exception {
		// Exact measure specs and a layout at the given size let a view that is not attached to a
		// window draw at that size.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return bitmap;
	}

	/** Pixels near the given colour (lines are antialiased). */
	private static int count(Bitmap bitmap, int color) {
		int n = 0;
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++) {
				int p = bitmap.getPixel(x, y);
				if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
						+ Math.abs(Color.blue(p) - Color.blue(color)) < 60)
					n++;
			}
		return n;
	}

	@Test
	public void eachMenuItemStartsItsScreenWithWhatItNeeds() {
		open(false);
		// The title is the app name followed by " 1.0".
		assertEquals(launcher.getString(R.string.app_name) + " 1.0", launcher.getTitle().toString());
		// On a first start without grants, the launcher asks for at least fine location and
		// camera.
		assertTrue(Arrays.asList(shadowOf(launcher).getLastRequestedPermission().requestedPermissions)
				.containsAll(Arrays.asList(ACCESS_FINE_LOCATION, CAMERA)));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA);

		int[] items = {R.id.sundial, R.id.lighting, R.id.calibration, R.id.preferences, R.id.qibla, R.id.setPosition};
		Class<?>[] screens = {SolEtUmbraDialActivity.class, SolEtUmbraCameraActivity.class, SolEtUmbraCalActivity.class,
				SolEtUmbraPreferences.class, SolEtUmbraQiblaActivity.class, SolEtUmbraMapActivity.class};
		for (int i = 0; i < items.length; i++) {
			Intent intent = pick(launcher, items[i]);
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			// Each screen is built with the intent it was started with, so one that needs an extra
			// it did not get fails here.
			Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup();
		}
		for (String topic : new String[] {"mainPageHelp", "sundialHelp", "lightingHelp", "sunpathHelp", "setPositionHelp",
				"setTimeHelp", "astrolabeHelp", "preferencesHelp", "calibrationHelp"}) {
			// Each help item's id has the topic's name. The page it loads is the string named with
			// Help replaced by Content: mainPageHelp loads mainPageContent.
			Intent intent = pick(launcher, launcher.getResources().getIdentifier(topic, "id", launcher.getPackageName()));
			assertEquals(SolEtUmbraHelpActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(topic, intent.getDataString());
			SolEtUmbraHelpActivity help = Robolectric.buildActivity(SolEtUmbraHelpActivity.class, intent).setup().get();
			int page = launcher.getResources().getIdentifier(topic.replace("Help", "Content"), "string", launcher.getPackageName());
			assertEquals(launcher.getString(page), shadowOf(help.webview).getLastLoadDataWithBaseURL().data);
		}
	}

	@Test
	public void qiblaGetsTheBearingToTheKaabaAndTheSunFromTheSetPlaceAndTime() {
		open(true);
		setPlace(41.9, 12.5);
		setTime(JUNE_21_13_UTC);
		Bundle b = pick(launcher, R.id.qibla).getBundleExtra("gian.gnomonica.SolEtUmbra.Qibla");
		// Bearings here are taken from south: 180 − 123.28 = 56.72.
		assertEquals(56.72, b.getFloat("Qibla"), 0.05); // 123.28 from north
		assertEquals(59.05, b.getFloat("sunAzimuth"), 0.5); // west of south in the afternoon
	}

	@Test
	public void mapResultSetsThePositionAndStopsGpsUntilAskedBack() {
		Location milan = new Location(LocationManager.GPS_PROVIDER);
		milan.setLatitude(45.46);
		milan.setLongitude(9.19);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, milan);
		open(true);
		// The last known GPS fix is used at start.
		assertEquals(45.46, launcher.view.latitudeFromGPS, 1e-9);

		setPlace(41.9, 12.5);
		idle(3);
		// A position picked on the map stops location updates, marks the position as changed and
		// is stored as a string preference.
		assertFalse(app.LocationRun);
		assertTrue(app.positionChanged);
		assertEquals(41.9, launcher.view.latitudeFromGPS, 1e-9);
		assertEquals(12.5, launcher.view.longitudeFromGPS, 1e-9);
		assertEquals("41.9", launcher.getSharedPreferences("SolEtUmbra", Context.MODE_PRIVATE).getString("CurrentLatitude", ""));

		// Asking for the GPS position again restarts updates and brings back the last known fix's
		// longitude.
		pick(launcher, R.id.gpsPosition);
		idle(1);
		assertTrue(app.LocationRun);
		assertEquals(9.19, launcher.view.longitudeFromGPS, 1e-9);
	}

	@Test
	public void setDateAndTimeIsWhatTheSundialDrawsUntilBackToTheClock() {
		open(true);
		setTime(JUNE_21_13_UTC);
		idle(3);
		// Setting a time stops the running clock; the set instant reads back exactly, because the
		// pickers go to the minute and the instant has no seconds.
		assertFalse(app.TimeRun);
		assertTrue(app.dateChanged && app.timeChanged);
		assertEquals(JUNE_21_13_UTC, app.t.toMillis(true));

		Intent intent = pick(launcher, R.id.sundial);
		controller.pause();
		ActivityController<SolEtUmbraDialActivity> dial = Robolectric.buildActivity(SolEtUmbraDialActivity.class, intent).setup();
		idle(1);
		// The sundial opened afterwards draws the set instant, not the clock.
		assertEquals(JUNE_21_13_UTC, dial.get().view.currentTime.toMillis(true));

		dial.pause();
		controller.resume();
		pick(launcher, R.id.clockTime);
		idle(1);
		assertTrue(app.TimeRun);
		Time now = new Time();
		now.setToNow();
		// Back to the clock, the launcher's time is within 5 s of the current time.
		assertTrue(Math.abs(launcher.view.currentTime.toMillis(true) - now.toMillis(true)) < 5000);
	}

	@Test
	public void sunPathScreenDrawsItsLinesAndTheSun() throws Exception {
		open(true); // 45 N 15 E, the first start's position
		setTime(JUNE_21_13_UTC);
		Intent intent = pick(launcher, R.id.sundial);
		controller.pause();
		SolEtUmbraDialActivity dial = Robolectric.buildActivity(SolEtUmbraDialActivity.class, intent).setup().get();
		idle(1);
		intent = pick(dial, R.id.Draw);
		assertEquals(SolEtUmbraDrawingActivity.class.getName(), intent.getComponent().getClassName());
		SolEtUmbraDrawingView view = Robolectric.buildActivity(SolEtUmbraDrawingActivity.class, intent).setup().get().view;
		idle(1);
		Bitmap bitmap = draw(view, 800, 480, "target/sunpath.png");
		assertEquals(57.9, view.currentAzimuth, 1.0);
		assertEquals(57.8, view.currentHeight, 1.0);
		assertTrue(count(bitmap, Color.YELLOW) > 500); // hour lines
		assertTrue(count(bitmap, Color.CYAN) > 500); // date lines
		// the sun's icon, where the plot puts azimuth 57.9 and height 57.8 (frame 10%..95%)
		int x = (int) (80 + (180 + 57.9) * (760 - 80) / 360), y = (int) (48 + (90 - 57.8) * (456 - 48) / 90);
		assertNotEquals(Color.BLACK, bitmap.getPixel(x, y));
	}

	@Test
	public void astrolabeDrawsTheSetPlaceAndTimeAndStepsADayAFrame() throws Exception {
		open(true);
		setPlace(41.9, 12.5);
		setTime(JUNE_21_13_UTC);
		SolEtUmbraAstrolabDrawingView view = launcher.view;
		Bitmap bitmap = draw(view, 480, 800, "target/launcher-astrolabe.png");
		assertEquals(41.9, view.latitude, 1e-9);
		// Unix milliseconds divided by a day's milliseconds, plus 2440587.5, the Julian date of
		// the Unix epoch.
		double jd = JUNE_21_13_UTC / 86400000.0 + 2440587.5;
		assertEquals(jd, view.ComputeJd(), 1e-6);
		assertNotEquals(0, count(bitmap, Color.rgb(191, 139, 0))); // circles and hour arcs

		// One day step adds exactly 1.0 to the Julian date and leaves the latitude unchanged.
		pick(launcher, R.id.dayStep);
		idle(1);
		double before = view.ComputeJd();
		draw(view, 480, 800, "target/launcher-day.png");
		assertEquals(before + 1, view.ComputeJd(), 1e-6);
		assertEquals(41.9, view.latitude, 1e-9);
	}
}
