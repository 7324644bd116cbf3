/*
 * Stand-in for the Google Play services map client, which needs the Google Play services app
 * (absent here): a camera move, a new target and, unless NaN, a new zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;

	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
