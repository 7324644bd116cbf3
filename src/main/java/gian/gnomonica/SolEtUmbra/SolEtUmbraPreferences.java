/*
 * Shows the preference screen built from R.xml.soletumbrapreferences and titles it with the app
 * name plus the version name, or "x.x" when the package info can't be read.
 */
package gian.gnomonica.SolEtUmbra;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

public class SolEtUmbraPreferences extends PreferenceActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
  		super.onCreate(savedInstanceState);
    	addPreferencesFromResource(R.xml.soletumbrapreferences);
		// The Up arrow is shown only on API 11 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		 
		String version = null;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "x.x";
			Log.v("activity create", e.getMessage());
		}
		
		setTitle(this.getResources().getString(R.string.app_name)+" "+version);
    }

}
