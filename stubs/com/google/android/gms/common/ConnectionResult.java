/*
 * Stand-in for the Google Play services map client, which needs the Google Play services app
 * (absent here): the result code of the availability check.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

	/** Google Play services can be used. */
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
