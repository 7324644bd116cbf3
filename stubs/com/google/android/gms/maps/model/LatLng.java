/*
 * Stand-in for the Google Play services map client, which needs the Google Play services app
 * (absent here): a position in degrees, latitude held to [-90, 90] and longitude wrapped to
 * [-180, 180).
 */
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;

	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90, Math.min(90, latitude));
		if (-180 <= longitude && longitude < 180) {
			this.longitude = longitude;
		} else {
			this.longitude = ((longitude - 180) % 360 + 360) % 360 - 180;
		}
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
