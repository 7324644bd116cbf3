/*
 * Stand-in for the Google Play services map client, which needs the Google Play services app
 * (absent here): where the camera looks, the map's centre, and its zoom.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;

	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
