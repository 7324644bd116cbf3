/*
 * Stand-in for the Google Play services map client, which needs the Google Play services app
 * (absent here): what a new marker is made of.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	LatLng position;

	String title;

	String snippet;

	BitmapDescriptor icon;

	float anchorU = 0.5f;

	float anchorV = 1.0f;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	/** The point of the image, in fractions of its width and height, that lies on the position. */
	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}
}
