/*
 * Shows one help page in a WebView, chosen by the data string of the starting intent, and titles
 * the screen with the app name and package version. Each of nine page keys loads a matching HTML
 * string resource, using the asset folder as base URL so relative references resolve to bundled
 * assets; an unknown key leaves the WebView empty. The keep-screen-on flag follows the
 * EnableScreenOn setting in onStart and is cleared in onStop.
 */
package gian.gnomonica.SolEtUmbra;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class SolEtUmbraHelpActivity extends Activity {

    WebView webview;
    
    @Override
    protected void onStart() {
    	super.onStart();
	    if (SolEtUmbraApplication.getInstance().EnableScreenOn) {
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
	    else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
    	super.onStop();
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        // The action bar exists from HONEYCOMB on, so the up arrow is only enabled there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getActionBar().setDisplayHomeAsUpEnabled(true);
		String version;
		// If the package lookup fails, the title shows "x.x" instead of a version name.
		try {
			version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.v("activity create", e.getMessage());
			version = "x.x";
		}
		setTitle(getResources().getString(R.string.app_name)+" "+version);
		String page = getIntent().getDataString();
        webview = (WebView) findViewById(R.id.webview);
        WebSettings settings = webview.getSettings();
        // Built-in zoom controls let the user pinch or tap to zoom the help text.
        settings.setBuiltInZoomControls(true);
        if (page.contentEquals("mainPageHelp")) 
          webview.loadDataWithBaseURL("file:///android_asset/",getResources().getString(R.string.mainPageContent),"text/html", "utf-8",null); 
        if (page.contentEquals("sundialHelp"))
          webview.loadDataWithBaseURL("file:///android_asset/",getResources().getString(R.string.sundialContent),"text/html", "utf-8",null); 
        if (page.contentEquals("lightingHelp")) 
          webview.loadDataWithBaseURL("file:///android_asset/",getResources().getString(R.string.lightingContent),"text/html", "utf-8",null); 
        if (page.contentEquals("sunpathHelp")) 
		  webview.loadDataWithBaseURL("file:///android_asset/",getResources().getString(R.string.sunpathContent),"text/html", "utf-8",null); 
        if (page.contentEquals("setPositionHelp")) 
		  webview.loadDataWithBaseURL("file:///android_asset/",getResources().getString(R.string.setPositionContent),"text/html", "utf-8",null); 
        if (page.contentEquals("setTimeHelp")) 
          webview.loadDataWithBaseURL("file:///android_asset/",getResources().getString(R.string.setTimeContent),"text/html", "utf-8",null); 
        if (page.contentEquals("astrolabeHelp")) 
          webview.loadDataWithBaseURL("file:///android_asset/",getResources().getString(R.string.astrolabeContent),"text/html", "utf-8",null); 
        if (page.contentEquals("preferencesHelp")) 
          webview.loadDataWithBaseURL("file:///android_asset/",getResources().getString(R.string.preferencesContent),"text/html", "utf-8",null); 
        if (page.contentEquals("calibrationHelp")) 
          webview.loadDataWithBaseURL("file:///android_asset/",getResources().getString(R.string.calibrationContent),"text/html", "utf-8",null); 
    }
}
