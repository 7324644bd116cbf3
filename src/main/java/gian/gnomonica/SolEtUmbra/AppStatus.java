/*
 * getInstance lazily makes one shared instance and ignores its context. isOnline queries the
 * connectivity service afresh on every call, so nothing is cached.
 */
package gian.gnomonica.SolEtUmbra;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class AppStatus {
	private static AppStatus instance;

	public static synchronized AppStatus getInstance(Context context) {
		if(instance == null)
			instance = new AppStatus();
		return instance;
	}

	public boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network counts as offline.
		return info != null && info.isConnected();
	}
}
