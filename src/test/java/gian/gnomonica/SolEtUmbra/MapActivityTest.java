/*
 * Tests the map screen, which opens on a position passed in the LatLong bundle and shows a
 * draggable dial marker. Its menu moves the marker and the camera to each other or to the device's
 * location. A place search runs in the background against a local geocoding server, and the
 * marker's position is given back as the result. setUp grants fine location and opens the map, so
 * each test begins on 45.5, 9.2 with the marker there. tearDown stops any server and clears
 * geocoder.url.
 */
package gian.gnomonica.SolEtUmbra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

/** The map screen: the dial marker, its menu, the place search and the position given back. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
	private ActivityController<SolEtUmbraMapActivity> controller;
	private SolEtUmbraMapActivity activity;
	private HttpServer server;

	@Before
	public void setUp() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		open();
	}

	/** Opens the map on 45.5, 9.2. */
	private void open() {
		Bundle latLong = new Bundle();
		latLong.putDouble("Latitude", 45.5);
		latLong.putDouble("Longitude", 9.2);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SolEtUmbraMapActivity.class)
				.putExtra("LatLong", latLong);
		// setup drives the activity to resumed; the tests then use the map, mMap, and the marker,
		// dialMarker, that this builds.
		controller = Robolectric.buildActivity(SolEtUmbraMapActivity.class, intent).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		if(server != null)
			server.stop(0);
		System.clearProperty("geocoder.url");
	}

	private static void assertAt(double latitude, double longitude, LatLng position) {
		assertEquals(latitude, position.latitude, 1e-9);
		assertEquals(longitude, position.longitude, 1e-9);
	}

	/** The dial marker is at the position, showing its coordinates. */
	private void assertDialShows(double latitude, double longitude) {
		assertAt(latitude, longitude, activity.dialMarker.getPosition());
		// The snippet uses %f, six decimals: 46.25 shows as "(46.250000 , 10.750000)".
		assertEquals(String.format("(%f , %f)", latitude, longitude), activity.dialMarker.getSnippet());
		assertTrue(activity.dialMarker.isInfoWindowShown());
	}

	private void moveCamera(double latitude, double longitude) {
		activity.mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
	}

	@Test
	public void opensOnGivenPositionWithDialMarker() {
		Marker marker = activity.dialMarker;
		assertAt(45.5, 9.2, marker.getPosition());
		assertEquals(activity.getString(R.string.marker), marker.getTitle());
		assertEquals(String.format("(%f , %f)", 45.5, 9.2), marker.getSnippet());
		assertAt(45.5, 9.2, activity.mMap.getCameraPosition().target);
		assertEquals(10, activity.mMap.getCameraPosition().zoom, 0);
		assertTrue(activity.findViewById(R.id.map).isShown());
	}

	@Test
	public void dragShowsNewCoordinates() {
		activity.mMap.dragMarker(activity.dialMarker, new LatLng(46.25, 10.75));
		assertDialShows(46.25, 10.75);
	}

	@Test
	public void dialToCenterAndCenterToDial() {
		moveCamera(40, 8);
		// Dial to centre moves the marker to the camera's target; centre to dial then moves the
		// camera to the marker.
		shadowOf(activity).clickMenuItem(R.id.dialToCenter);
		assertDialShows(40, 8);
		assertAt(40, 8, activity.mMap.getCameraPosition().target);

		activity.dialMarker.setPosition(new LatLng(42, 11));
		shadowOf(activity).clickMenuItem(R.id.centerToDial);
		assertAt(42, 11, activity.mMap.getCameraPosition().target);
	}

	/** Gives the device a last known location. */
	private void simulateFix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// The fix is timestamped now and passed to the shadow location manager, which keeps it as
		// the last known location.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	@Test
	public void myLocationMovesDialOrCentre() {
		// No last known location yet: both items leave marker and map as they are.
		shadowOf(activity).clickMenuItem(R.id.dialToLocation);
		shadowOf(activity).clickMenuItem(R.id.centerToLocation);
		assertAt(45.5, 9.2, activity.dialMarker.getPosition());
		assertAt(45.5, 9.2, activity.mMap.getCameraPosition().target);

		simulateFix(41.9, 12.5);
		// Centre to location moves only the camera; dial to location moves the marker and also
		// centres the camera on it.
		shadowOf(activity).clickMenuItem(R.id.centerToLocation);
		assertAt(41.9, 12.5, activity.mMap.getCameraPosition().target);
		assertAt(45.5, 9.2, activity.dialMarker.getPosition());

		moveCamera(40, 8);
		shadowOf(activity).clickMenuItem(R.id.dialToLocation);
		assertDialShows(41.9, 12.5);
		assertAt(41.9, 12.5, activity.mMap.getCameraPosition().target);
	}

	@Test
	public void locationPermissionAskedWhenMissing() {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		open();
		simulateFix(41.9, 12.5);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Without the permission, the map asks for fine location only, and dial to location then
		// leaves the marker where it is.
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, request.requestedPermissions);
		shadowOf(activity).clickMenuItem(R.id.dialToLocation);
		assertAt(45.5, 9.2, activity.dialMarker.getPosition());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// A granted result lets dial to location use the fix; a denied result closes the screen.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		shadowOf(activity).clickMenuItem(R.id.dialToLocation);
		assertDialShows(41.9, 12.5);

		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(activity.isFinishing());
	}

	@Test
	public void upReturnsMarkerPosition() {
		activity.mMap.dragMarker(activity.dialMarker, new LatLng(-33.75, 151.5));
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
		// Up returns RESULT_OK with the marker's coordinates as double extras.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(-33.75, result.getDoubleExtra("Latitude", 0), 1e-9);
		assertEquals(151.5, result.getDoubleExtra("Longitude", 0), 1e-9);
	}

	@Test
	public void leftBeforeTheMapIsReadyGivesNoPosition() {
		// With no marker, back ends the screen with RESULT_CANCELED and no position.
		activity.dialMarker = null; // the map has not called back yet
		controller.pause();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void recreatedScreenKeepsDraggedPosition() {
		activity.mMap.dragMarker(activity.dialMarker, new LatLng(44, 7));
		// The recreated activity shows the dragged position, not the 45.5, 9.2 from the intent.
		activity = controller.recreate().get();
		assertAt(44, 7, activity.dialMarker.getPosition());
	}

	@Test
	public void offlineSearchToastsAndVibrates() {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, search shows a toast, vibrates for 1000 ms and opens no dialog.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		shadowOf(activity).clickMenuItem(R.id.findLocation);
		assertEquals(activity.getString(R.string.noInternetConnection), ShadowToast.getTextOfLatestToast());
		assertEquals(1000, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertNull(ShadowDialog.getLatestDialog());
	}

	private void service(String body) throws IOException {
		// serve also points geocoder.url at the new server, and tearDown stops it.
		server = GeocoderApiTest.serve(body);
	}

	/**
	 * Searches for the name through the menu and its dialog, as the user does. Under Robolectric the
	 * platform geocoder fails after about 20 s, so the search goes on to GeocoderApi.
	 */
	private void search(String name) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.findLocation);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.findLocation)).setText(name);
		dialog.findViewById(R.id.ok).performClick();
		((AsyncTask<?, ?, ?>) activity.myFindTask).get(60, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void foundPlaceCentresMap() throws Exception {
		service("{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"Rome, Italy\","
				+ "\"geometry\":{\"location\":{\"lat\":41.9,\"lng\":12.5}}}]}");
		search("Rome");
		// A found place moves only the camera; the dial marker stays where it was.
		assertAt(41.9, 12.5, activity.mMap.getCameraPosition().target);
		assertAt(45.5, 9.2, activity.dialMarker.getPosition());
	}

	@Test
	public void unknownPlaceToasts() throws Exception {
		service("{\"status\":\"ZERO_RESULTS\",\"results\":[]}");
		search("Atlantis");
		assertEquals(activity.getString(R.string.noPlaceFound), ShadowToast.getTextOfLatestToast());
		// With no result, a toast is shown and the camera stays on the opening position.
		assertAt(45.5, 9.2, activity.mMap.getCameraPosition().target);
	}

	@Test
	public void searchErrorsToast() throws Exception {
		service("{\"status\":\"OVER_QUERY_LIMIT\",\"results\":[]}");
		search("Rome");
		assertEquals(activity.getString(R.string.LimitExceededException), ShadowToast.getTextOfLatestToast());

		server.stop(0);
		// The server is stopped and the field cleared, so tearDown does not stop it twice; the
		// next search goes to a released port and gets a refused connection.
		server = null;
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("geocoder.url", "http://127.0.0.1:" + closedPort + "/geocode/json");
		search("Rome");
		assertEquals(activity.getString(R.string.IOException), ShadowToast.getTextOfLatestToast());
	}
}
