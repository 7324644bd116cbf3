/*
 * Stand-in for the Google Play services map client, which needs the Google Play services app
 * (absent here): told when the map can be used.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

	void onMapReady(GoogleMap map);
}
