/*
 * Stand-in for the Google Play services map client, which needs the Google Play services app
 * (absent here): a marker image, an app drawable decoded when the map draws it.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	Bitmap decode(Context context) {
		return BitmapFactory.decodeResource(context.getResources(), resourceId);
	}
}
