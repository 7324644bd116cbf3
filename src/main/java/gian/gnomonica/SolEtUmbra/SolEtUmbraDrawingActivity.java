package gian.gnomonica.SolEtUmbra;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.WindowManager;

/**
 * Sun path diagram for the dial's plane: hosts a SolEtUmbraDrawingView and hands it, once a
 * second, the position, the time, the plane and the sun's current azimuth and height.
 */
public class SolEtUmbraDrawingActivity extends Activity {

	SolEtUmbraDrawingView view;
	public volatile boolean RunTimer = true;
	Handler mRepeatHandler = new Handler();
	Time ClockTime = new Time();

	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			SolEtUmbraApplication app = SolEtUmbraApplication.getInstance();
			ClockTime.setToNow();
			ClockTime.set(ClockTime.toMillis(true) + app.timeError);
			if (app.TimeRun)
				app.t.set(ClockTime);
			Time t = new Time(app.t);
			double latitude = app.CurrentLatitude, longitude = app.CurrentLongitude;

			// The sun now, as the dial finds it: the day's declination and equation of time (in
			// seconds), and the clock turned into local solar time.
			int dayOfYear = DateTime.DayMonthToDayOfYear(t.monthDay, t.month + 1) - 1;
			double sunDecl = DateTime.ComputeSunDeclination(dayOfYear);
			double h = t.hour + t.minute / 60.0 + t.second / 3600.0 - (t.gmtoff / 3600.0 - longitude / 15.0)
					- DateTime.ComputeEoT(dayOfYear) / 3600.0;

			// written under the semaphore, as the view reads them
			try {
				app.semaphore.acquire();
			} catch (InterruptedException ex) {
			}
			view.latitude = latitude;
			view.longitude = longitude;
			view.currentTime.set(t);
			view.NewDeclination = app.currentDecl;
			view.NewInclination = app.currentIncl;
			view.currentAzimuth2 = view.ComputeSunAzimuth(h, sunDecl, latitude, longitude);
			view.currentHeight2 = view.ComputeSunHeight(h, sunDecl, latitude, longitude);
			app.semaphore.release();
			app.dataValid = true;
			view.invalidate();

			mRepeatHandler.removeCallbacks(Timer_Tick);
			if (RunTimer)
				mRepeatHandler.postDelayed(Timer_Tick, 1000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.v("activity create", e.getMessage());
			version = "x.x";
		}
		setTitle(getResources().getString(R.string.app_name) + " " + version);

		view = new SolEtUmbraDrawingView(this);
		setContentView(view);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (SolEtUmbraApplication.getInstance().EnableScreenOn)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		RunTimer = true;
		mRepeatHandler.removeCallbacks(Timer_Tick);
		mRepeatHandler.post(Timer_Tick);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mRepeatHandler.removeCallbacks(Timer_Tick);
		RunTimer = false;
	}
}
