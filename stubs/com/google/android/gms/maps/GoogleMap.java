/*
 * Stand-in for the Google Play services map client, which needs the Google Play services app
 * (absent here): a plain view that draws, on a background of the map type's colour, the
 * markers where the camera puts them (Web Mercator projection, 256 dp wide at zoom 0), the
 * device's last known location once the my-location layer is on, and the camera's target and
 * zoom. dragMarker plays a user's drag of a marker.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	/** Satellite images with roads and labels. */
	public static final int MAP_TYPE_HYBRID = 4;

	/** Told when the user drags a draggable marker. */
	public interface OnMarkerDragListener {

		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	private final Context context;

	final View view;

	private final List<Marker> markers = new ArrayList<>();

	private int mapType = 1;

	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);

	private boolean myLocationEnabled;

	private OnMarkerDragListener dragListener;

	GoogleMap(Context context) {
		this.context = context;
		view = new View(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				paint(canvas);
			}
		};
	}

	public void setMapType(int type) {
		mapType = type;
		view.invalidate();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, view::invalidate);
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = new CameraPosition(update.target, Float.isNaN(update.zoom) ? camera.zoom : update.zoom);
		view.invalidate();
	}

	/** Moves at once: the stand-in draws no frames between. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.invalidate();
	}

	/** The newest last known location of the enabled providers, or null while the layer is off. */
	public Location getMyLocation() {
		if (!myLocationEnabled) {
			return null;
		}
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		dragListener = listener;
	}

	/**
	 * Plays the user's drag of a marker to a new position: a marker that is not draggable stays;
	 * one that is moves, and the listener hears the start, the move and the end.
	 */
	public void dragMarker(Marker marker, LatLng to) {
		if (!marker.isDraggable()) {
			return;
		}
		if (dragListener != null) {
			dragListener.onMarkerDragStart(marker);
		}
		marker.setPosition(to);
		if (dragListener != null) {
			dragListener.onMarkerDrag(marker);
			dragListener.onMarkerDragEnd(marker);
		}
	}

	private void paint(Canvas canvas) {
		float density = context.getResources().getDisplayMetrics().density;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawColor(mapType == MAP_TYPE_HYBRID ? Color.rgb(52, 70, 48) : Color.rgb(232, 228, 216));
		Location location = getMyLocation();
		if (location != null) {
			float[] at = toScreen(new LatLng(location.getLatitude(), location.getLongitude()), density);
			paint.setColor(Color.rgb(66, 133, 244));
			canvas.drawCircle(at[0], at[1], 7 * density, paint);
		}
		for (Marker marker : markers) {
			float[] at = toScreen(marker.getPosition(), density);
			marker.draw(canvas, context, at[0], at[1]);
		}
		paint.setColor(Color.WHITE);
		paint.setTextSize(12 * density);
		canvas.drawText(String.format("%.5f, %.5f  zoom %.1f", camera.target.latitude,
				camera.target.longitude, camera.zoom), 8 * density, view.getHeight() - 8 * density, paint);
	}

	private float[] toScreen(LatLng position, float density) {
		double world = 256 * density * Math.pow(2, camera.zoom);
		double dx = (position.longitude - camera.target.longitude) / 360 * world;
		double dy = (mercatorY(camera.target.latitude) - mercatorY(position.latitude)) / (2 * Math.PI) * world;
		return new float[] { (float) (view.getWidth() / 2 + dx), (float) (view.getHeight() / 2 + dy) };
	}

	private static double mercatorY(double latitude) {
		double phi = Math.toRadians(Math.max(-85, Math.min(85, latitude)));
		return Math.log(Math.tan(Math.PI / 4 + phi / 2));
	}
}
