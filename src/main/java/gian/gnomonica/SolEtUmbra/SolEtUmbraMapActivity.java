/*
 * Shows a hybrid map with a draggable marker placed at the coordinates in the launching intent's
 * "LatLong" bundle. The user can move the marker by dragging it, snap it to the screen centre or
 * to the device location, or pan to a place name typed into a dialog. onMapReady sets the shared
 * mMap and dialMarker fields, which the menu handlers then use, so those handlers assume the map
 * callback has already run. Place search runs in FindTask, which fills the place and error fields
 * in the background and reads them back on the UI thread.
 */
package gian.gnomonica.SolEtUmbra;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

public class SolEtUmbraMapActivity extends FragmentActivity
implements OnMapReadyCallback {

	private static final int SHOW_MAP = 1;

	/**
	 * Dialog id passed to showDialog and matched in both onCreateDialog and onPrepareDialog; it
	 * shares the value 1 with the permission request code, but the two are separate id spaces.
	 */
	private static final int FINDAPLACE_DIALOG = 1;

	/**
	 * Null until onMapReady runs.
	 */
	GoogleMap mMap;

	/**
	 * Created in onMapReady; its position is what onPause and onBackPressed write out.
	 */
	Marker dialMarker;

	Vibrator vibrator;

	Intent result=new Intent();

	/**
	 * Holds the latest geocoding task so that a new search can replace one still running.
	 */
	FindTask myFindTask=null;

	/**
	 * Starting coordinates read in onCreate and used only in onMapReady to place the marker.
	 */
	double latitude;

	double longitude;

	Geocoder geocoder;
	
	/**
	 * Written by FindTask on its background thread and read in onPostExecute on the UI thread;
	 * null means no lookup has produced a list.
	 */
	List<Address> place=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		
		if (availability != ConnectionResult.SUCCESS){
			GooglePlayServicesUtil.getErrorDialog(availability, getParent(), 1);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// If the package info can't be read, the title falls back to "x.x" in place of the version
		// name.
		String version = null;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "x.x";
			Log.v("activity create", e.getMessage());
		}
		
		setTitle(this.getResources().getString(R.string.app_name)+" "+version);

		vibrator=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		
		geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());

		// The intent must carry a "LatLong" bundle, or b is null here; getDouble returns 0.0 for a
		// missing key.
		Bundle b = getIntent().getBundleExtra("LatLong");
		latitude = b.getDouble("Latitude");
		longitude = b.getDouble("Longitude");

		// Try to obtain the map from the SupportMapFragment.
		// A map is initialized only if it's not already created.
		if (mMap == null) {
			((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
			.getMapAsync(this);
		}
	}

	/**
	 * Creates the marker, asks for location permission if needed, centres the camera and installs
	 * the drag listener.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		this.mMap = map;
		mMap.setMapType( GoogleMap.MAP_TYPE_HYBRID);
		
		LatLng dialPos = new LatLng(latitude,longitude);
		// %f uses six decimals and the default locale, so 45.5, 9.2 shows as "(45.500000 ,
		// 9.200000)" where the separator is a point.
		String snippet =String.format ("(%f , %f)",latitude,longitude);
		// Anchor (0.5, 1.0) puts the bottom centre of the icon on the exact position.
		MarkerOptions opt= new MarkerOptions().position(dialPos)
				.title(getString(R.string.marker))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_dial))
				.snippet(snippet)
				.anchor(0.5f, 1.0f);

		dialMarker = mMap.addMarker(opt);
		dialMarker.setDraggable(true);
		
		mMap.setMapType( GoogleMap.MAP_TYPE_HYBRID);

		// Without permission the my-location layer stays off until onRequestPermissionsResult
		// turns it on.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted: request it
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
		}
		else
		{
			// Permission has already been granted
			mMap.setMyLocationEnabled(true);
		}
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(dialPos, 10));
		// All three callbacks rewrite the snippet from the live position, so the open info window
		// tracks the marker while it is dragged.
		mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

			@Override
			public void onMarkerDragStart(Marker marker) {
				LatLng position=marker.getPosition();
				String snippet =String.format ("(%f , %f)",position.latitude,position.longitude);
				marker.setSnippet(snippet);
				marker.showInfoWindow();
			}

			@Override
			public void onMarkerDragEnd(Marker marker) {
				LatLng position=marker.getPosition();
				String snippet =String.format ("(%f , %f)",position.latitude,position.longitude);
				marker.setSnippet(snippet);
				marker.showInfoWindow();
			}

			@Override
			public void onMarkerDrag(Marker marker) {
				LatLng position=marker.getPosition();
				String snippet =String.format ("(%f , %f)",position.latitude,position.longitude);
				marker.setSnippet(snippet);
				marker.showInfoWindow();
			}
		});

	}

	/**
	 * Request code sent by onMapReady and matched in onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		// An empty grantResults counts as a denial, so cancelling the request also closes the app.
		case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// permission was granted: show the user's location
				if (mMap != null) {
					mMap.setMyLocationEnabled(true);
				}

			} else {

				// permission denied: close the application
				finishAffinity();
				return;
			}
			return;
		}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The app-wide setting is read on every start, so a change made in the preferences takes
		// effect when the user comes back.
		if(SolEtUmbraApplication.getInstance().EnableScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Writes the marker position back into the launching intent's "LatLong" extras, which
		// onCreate reads.
		// Before the map has called back there is no marker, and the extras still hold the start.
		Bundle b = getIntent().getBundleExtra("LatLong");
		if (dialMarker != null) {
			b.putDouble("Latitude", dialMarker.getPosition().latitude);
			b.putDouble("Longitude", dialMarker.getPosition().longitude);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();    		
	}

	/**
	 * The marker position at exit is returned with RESULT_OK; before the map has made the marker,
	 * nothing is returned. The Up button also goes through here.
	 */
	@Override
	public void onBackPressed() {
		if (dialMarker != null) {
			result.putExtra("Latitude", dialMarker.getPosition().latitude);    
			result.putExtra("Longitude", dialMarker.getPosition().longitude);
			setResult(Activity.RESULT_OK, result);
		}
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu4, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId())
		{
		case android.R.id.home:
			onBackPressed();
			return true;

		// Moves the marker to the camera target, which is the point at the screen centre; the
		// camera itself stays put.
		case R.id.dialToCenter:
			dialMarker.setPosition(mMap.getCameraPosition().target);
			String snippet =String.format ("(%f , %f)",mMap.getCameraPosition().target.latitude
					,mMap.getCameraPosition().target.longitude);
			dialMarker.setSnippet(snippet);
			dialMarker.showInfoWindow();
			return true;

		case R.id.dialToLocation:
			// getMyLocation is null when the location layer is off or has no fix yet; in that case
			// the item does nothing.
			if (mMap.getMyLocation() == null) {
				return true;
			}
			LatLng myLocation;
			double Latitude=mMap.getMyLocation().getLatitude();
			double Longitude=mMap.getMyLocation().getLongitude();
			myLocation=new LatLng(Latitude, Longitude);
			dialMarker.setPosition(myLocation);
			snippet =String.format ("(%f , %f)",Latitude,Longitude);
			dialMarker.setSnippet(snippet);
			dialMarker.showInfoWindow();
			mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(mMap.getMyLocation().getLatitude(),mMap.getMyLocation().getLongitude())));
			return true;

		// Only the camera moves here; the marker stays where it is.
		case R.id.centerToLocation:
			Location location = mMap.getMyLocation();
			if (location != null) {
				myLocation = new LatLng(location.getLatitude(), location.getLongitude());
				mMap.animateCamera(CameraUpdateFactory.newLatLng(myLocation));
			}
			return true;

		case R.id.centerToDial:
			mMap.animateCamera(CameraUpdateFactory.newLatLng(dialMarker.getPosition()));
			dialMarker.showInfoWindow();
			return true;

		case R.id.findLocation:
			// A search needs a connection; offline, the user gets a toast and a one-second
			// vibration instead.
			if(AppStatus.getInstance(this).isOnline(this)) 
			{
				showDialog(FINDAPLACE_DIALOG);
			}
			else {
				Toast toast = Toast.makeText(this.getBaseContext(),
						this.getResources().getText(R.string.noInternetConnection),
						Toast.LENGTH_SHORT);
				toast.show();
		        vibrator.vibrate(1000);
			}
			return true;

		default:
			return false;
		}

	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
			// Calls the hidden setOptionalIconsVisible of the support MenuBuilder so that overflow
			// items show their icons; a missing method is only logged, while any other reflection
			// failure is rethrown unchecked.
			if (menu.getClass().getSimpleName().equals("MenuBuilder")){
				try{
					Method m = menu.getClass().getDeclaredMethod(
							"setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				}
				catch(NoSuchMethodException e){
					Log.e("SolEtUmbra", "onMenuOpened", e);
				}
				catch (Exception e){
					throw new RuntimeException(e);
				}
			}
		}
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case FINDAPLACE_DIALOG:
			dialog = new Dialog(this);

			// Dim the activity behind the dialog
			dialog.getWindow().setFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND,
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			dialog.setContentView(R.layout.find_place);

			EditText findLocation=(EditText)dialog.findViewById(R.id.findLocation);
			Button ok=(Button)dialog.findViewById(R.id.ok);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String sLocation=findLocation.getText().toString();
					// A new search starts only if there is no task, the last one finished, or
					// cancel(true) succeeded; otherwise the query is dropped, and the dialog
					// closes either way.
					if(myFindTask==null || myFindTask.getStatus()==FindTask.Status.FINISHED || myFindTask.cancel(true))
					{
						myFindTask=new FindTask();
						myFindTask.execute(sLocation);
					}
					dialog.cancel();
				}
			});

			Button cancel=(Button)dialog.findViewById(R.id.cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});

			break;
		default:
			dialog = null;            
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		if(id==FINDAPLACE_DIALOG)
		{
			EditText findLocation=(EditText)dialog.findViewById(R.id.findLocation);
			dialog.setTitle(R.string.findLocation);
			// The dialog is reused, so the previous query is cleared each time it opens.
			findLocation.setText("");
		}
	}

	/**
	 * Geocodes a place name off the UI thread, then on the UI thread either reports the error code
	 * (1 means both geocoders hit I/O errors, 2 a bad argument, 3 the web limit) or pans to the
	 * first result.
	 */
	private class FindTask extends AsyncTask<String, Void, Void>{

		private GeocoderApi geocoderApi;
		int error=0;
		@Override
		protected Void doInBackground(String... locations) {
			geocoderApi=new GeocoderApi(getBaseContext());

			// Only the first string passed to execute is looked up.
			find(locations[0]);
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if(error==1)
			{
				Toast toast = Toast.makeText(getBaseContext(),
						getResources().getText(R.string.IOException),
						Toast.LENGTH_SHORT);
				toast.show();
				vibrator.vibrate(1000);
			} 
			else if(error==2)
			{
				Toast toast = Toast.makeText(getBaseContext(),
						getResources().getText(R.string.IllegalArgumentException),
						Toast.LENGTH_SHORT);
				toast.show();
				vibrator.vibrate(1000);
			} 
			else if(error==3)
			{
				Toast toast = Toast.makeText(getBaseContext(),
						getResources().getText(R.string.LimitExceededException),
						Toast.LENGTH_SHORT);
				toast.show();
				vibrator.vibrate(1000);
			} 
			else
				if(place!=null)
				{
					if(place.size()>0) {
						Address address=place.get(0);	
						// Only the camera moves to the found place; the marker keeps its position.
						mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(address.getLatitude(), address.getLongitude())));
					}
					else
					{
						Toast toast = Toast.makeText(getBaseContext(),
								getResources().getText(R.string.noPlaceFound),
								Toast.LENGTH_SHORT);
						toast.show();
						vibrator.vibrate(1000);
					}
				}
		}
		/**
		 * Tries the platform geocoder and, on an I/O error, falls back once to GeocoderApi.
		 */
		protected void find(String location) {
			int remaining=10;

			place=null;
			error=0;
			// remaining is tested before it is decremented, so there are at most ten attempts; a
			// name that keeps raising IllegalArgumentException uses all ten and leaves error at 2.
			while(place==null && remaining-- >0)
			{
				try {
					place = geocoder.getFromLocationName(location, 1);
					// Clears an error 2 left by an earlier failed attempt once a call succeeds.
					error=0;
				} 
				catch (IOException e1) {
					e1.printStackTrace();
					// Fall back to the web geocoder when the platform one fails
					try {
						place = geocoderApi.getFromLocationName(location, 1);
						// Whatever the fallback returns is final: the return skips any further
						// attempts with the platform geocoder.
						return;
					} 
					catch (IOException e2) {
						error=1;
						// Stops retrying, because the platform geocoder already failed and so did
						// the fallback.
						break;
					}
					catch (GeocoderApi.LimitExceededException e2) {
						error=3;
						break;
					}
				}
				catch (IllegalArgumentException e1) {
					e1.printStackTrace();
					error=2;
				}
			}
		}
	}
}
