/*
 * Draws a sun-path chart with solar azimuth from -180 to 180 degrees across and solar elevation
 * from 0 to 90 degrees up. It shows 24 hour lines, 7 declination lines and the launcher icon at
 * the sun's current position. onDraw first copies the pending inclination, declination and sun
 * position while holding the application's semaphore. If any input differs from the last run, it
 * calls computeValues, then maps every sampled sky point to the screen through scale.
 * computeValues fills hourLines and declLines from ComputeSunAzimuth and ComputeSunHeight, plus
 * each point's elevation above a plane turned by the declination and tilted by the inclination,
 * which picks each segment's colour. Display settings come from the SolEtUmbraApplication
 * singleton.
 */
package gian.gnomonica.SolEtUmbra;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import java.util.Date;

public class SolEtUmbraDrawingView extends View {

	/**
	 * Its hour, minute and second are printed above the frame, its date is printed beside them,
	 * and it is passed to computeValues as the clock time.
	 */
	Time currentTime = new Time();
	/**
	 * 999 is outside any real latitude or longitude, so the first recompute check in onDraw always
	 * sees a change.
	 */
	double oldLatitude = 999;
	double oldLongitude = 999;
	Time oldTime = new Time();
	/**
	 * Declination and inclination used by the last computeValues call, compared in onDraw to
	 * decide whether to recompute.
	 */
	float oldD, oldI;
	Angle angle = new Angle(0);

	private Paint paintFrame;
	private Paint paintSun;
	private Paint paintHours;
	private Paint paintSeasons;
	private Paint paintAzimuthText;
	private Paint paintHeightText;
	private Paint paintHourText;
	private Paint paintSeasonText;
	/**
	 * One sampled curve: index k is shared by the three arrays, and computeValues sets nPoints to
	 * the count it filled (100 for an hour line, 97 for a declination line) within the fixed
	 * capacity of 100.
	 */
	class line {
		int nPoints = 100;
		public double[] azimuth = new double[100];
		public double[] height = new double[100];
		/**
		 * Sun elevation in degrees above the turned and tilted plane; onDraw colours a segment
		 * only when both ends are at or above 0.
		 */
		public double[] LocalElevation = new double[100];
	}

	/**
	 * Each array gets 100 entries in init, but only the first 24 hourLines (one per clock hour)
	 * and the first 7 declLines are filled and drawn.
	 */
	line[] hourLines, declLines;

	/**
	 * The values ending in 2 are pending inputs; onDraw copies them into currentAzimuth and
	 * currentHeight under the semaphore, and only the unsuffixed pair is drawn.
	 */
	double currentAzimuth, currentHeight, currentAzimuth2, currentHeight2;

	double latitude, longitude;
	/**
	 * NewInclination and NewDeclination are pending values in degrees, copied into Inclination and
	 * Declination under the semaphore before computeValues uses them.
	 */
	float Inclination, Declination, NewInclination, NewDeclination;
	float StartPosX, StartPosY;

	public SolEtUmbraDrawingView(Context context) {
		super(context);
		initSolEtUmbraDrawingView();
	}

	public SolEtUmbraDrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSolEtUmbraDrawingView();
	}

	public SolEtUmbraDrawingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSolEtUmbraDrawingView();
	}

	/**
	 * Background 0 gives the dark palette and 1 the light one; with any other value the paints
	 * keep Paint's default colour, except paintHours, which is set to yellow first. Clearing
	 * dataValid at the end means onDraw draws nothing until that flag is set again or frozen is
	 * on.
	 */
	protected void initSolEtUmbraDrawingView() {

		paintFrame = new Paint(Paint.ANTI_ALIAS_FLAG);
		switch (SolEtUmbraApplication.getInstance().Background) {
		case 0:
			paintFrame.setColor(Color.GRAY);
			break;
		case 1:
			paintFrame.setColor(Color.BLACK);
			break;
		}
		paintFrame.setStrokeWidth(1f);
		paintFrame.setStyle(Paint.Style.STROKE);
		paintFrame.setTextAlign(Paint.Align.CENTER);

		paintSun = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintSun.setColor(Color.RED);
		paintSun.setStrokeWidth(1f);
		paintSun.setStyle(Paint.Style.FILL_AND_STROKE);

		paintHours = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintHours.setColor(Color.YELLOW);
		switch (SolEtUmbraApplication.getInstance().Background) {
		case 0:
			paintHours.setColor(Color.YELLOW);
			break;
		case 1:
			paintHours.setColor(Color.rgb(240, 97, 0));
			break;
		}
		paintHours.setStrokeWidth(1f);
		paintHours.setStyle(Paint.Style.STROKE);
		paintHours.setTextAlign(Paint.Align.CENTER);

		paintSeasons = new Paint(Paint.ANTI_ALIAS_FLAG);
		switch (SolEtUmbraApplication.getInstance().Background) {
		case 0:
			paintSeasons.setColor(Color.CYAN);
			break;
		case 1:
			paintSeasons.setColor(Color.rgb(0, 113, 255));
			break;
		}
		paintSeasons.setStrokeWidth(1f);
		paintSeasons.setStyle(Paint.Style.STROKE);
		paintSeasons.setTextAlign(Paint.Align.CENTER);

		paintHourText = new Paint(Paint.ANTI_ALIAS_FLAG);
		switch (SolEtUmbraApplication.getInstance().Background) {
		case 0:
			paintHourText.setColor(Color.YELLOW);
			break;
		case 1:
			paintHourText.setColor(Color.rgb(240, 97, 0));
			break;
		}
		paintHourText.setStrokeWidth(1f);
		paintHourText.setStyle(Paint.Style.STROKE);
		paintHourText.setTextAlign(Paint.Align.LEFT);

		paintSeasonText = new Paint(Paint.ANTI_ALIAS_FLAG);
		switch (SolEtUmbraApplication.getInstance().Background) {
		case 0:
			paintSeasonText.setColor(Color.CYAN);
			break;
		case 1:
			paintSeasonText.setColor(Color.rgb(0, 113, 255));
			break;
		}
		paintSeasonText.setStrokeWidth(1f);
		paintSeasonText.setStyle(Paint.Style.STROKE);
		paintSeasonText.setTextAlign(Paint.Align.CENTER);

		paintAzimuthText = new Paint(Paint.ANTI_ALIAS_FLAG);
		switch (SolEtUmbraApplication.getInstance().Background) {
		case 0:
			paintAzimuthText.setColor(Color.GRAY);
			break;
		case 1:
			paintAzimuthText.setColor(Color.BLACK);
			break;
		}
		paintAzimuthText.setStrokeWidth(1f);
		paintAzimuthText.setStyle(Paint.Style.STROKE);
		paintAzimuthText.setTextAlign(Paint.Align.RIGHT);

		paintHeightText = new Paint(Paint.ANTI_ALIAS_FLAG);
		switch (SolEtUmbraApplication.getInstance().Background) {
		case 0:
			paintHeightText.setColor(Color.GRAY);
			break;
		case 1:
			paintHeightText.setColor(Color.BLACK);
			break;
		}
		paintHeightText.setStrokeWidth(1f);
		paintHeightText.setStyle(Paint.Style.STROKE);
		paintHeightText.setTextAlign(Paint.Align.RIGHT);

		hourLines = new line[100];
		for (int j = 0; j < 100; j++)
			hourLines[j] = new line();

		declLines = new line[100];
		for (int j = 0; j < 100; j++)
			declLines[j] = new line();

		setFocusable(true);

		SolEtUmbraApplication.getInstance().dataValid = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = measure(widthMeasureSpec);
		int measuredHeight = measure(heightMeasureSpec);

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/**
	 * Both EXACTLY and AT_MOST take the full offered size; only UNSPECIFIED falls back to 200
	 * pixels.
	 */
	private int measure(int measureSpec) {
		int result = 0;
		int defaultSize = 200;

		// Decode the measurement specifications.
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.UNSPECIFIED) {
			result = defaultSize;
		} else {
			result = specSize;
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Without valid data the view draws nothing, but a frozen display is still drawn from the
		// last values.
		if ((SolEtUmbraApplication.getInstance().dataValid) || (SolEtUmbraApplication.getInstance().frozen)) {

			PointF origin = new PointF();
			PointF End = new PointF();
			PointF newP = new PointF();
			PointF NewP2 = new PointF();
			PointF screenP = new PointF();
			PointF screenP2 = new PointF();
			PointF skyPoint = new PointF();
			// screen position of the last drawn hour-line segment, used for the hour label
			PointF labelPoint = new PointF();

			float Wi = getMeasuredWidth();
			float He = getMeasuredHeight();

			// Any change in position, time or orientation triggers a full resample; frozen forces
			// one on every draw.
			if ((latitude != oldLatitude) || (longitude != oldLongitude)
					|| (currentTime != oldTime) || (Declination != oldD)
					|| (Inclination != oldI) || (SolEtUmbraApplication.getInstance().frozen)) {
				// Holding the semaphore makes the four pending values be taken together, so
				// inclination, declination and sun position belong to the same update.
				try {
					SolEtUmbraApplication.getInstance().semaphore.acquire();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Declination = NewDeclination;
				Inclination = NewInclination;
				currentAzimuth = currentAzimuth2;
				currentHeight = currentHeight2;
				SolEtUmbraApplication.getInstance().semaphore.release();
				computeValues(latitude, longitude, currentTime, Declination, Inclination);
				oldLatitude = latitude;
				oldLongitude = longitude;
				oldTime.set(currentTime);
				oldD = Declination;
				oldI = Inclination;
			}

			// The plot leaves a tenth of the view on the left and top for labels and a twentieth
			// on the right and bottom; for 400x300 the frame runs from (40,30) to (380,285).
			origin.set(Wi / 10, He / 10);
			End.set(Wi - Wi / 20, He - He / 20);

			switch (SolEtUmbraApplication.getInstance().Background) {
			case 0:
				canvas.drawColor(Color.BLACK);
				break;
			default:
				canvas.drawColor(Color.LTGRAY);
				break;
			}

			paintFrame.setTextSize(Math.min(Wi, He) * 0.03f);
			canvas.drawLine(origin.x, origin.y, End.x, origin.y, paintFrame);
			canvas.drawLine(End.x, origin.y, End.x, End.y, paintFrame);
			canvas.drawLine(End.x, End.y, origin.x, End.y, paintFrame);
			canvas.drawLine(origin.x, End.y, origin.x, origin.y, paintFrame);

			// Vertical grid lines every 60 degrees of azimuth; the rightmost one is labelled with
			// the axis name instead of a number.
			for (float j = -180; j <= 180; j += 60) {
				newP.set(j, 0);
				NewP2.set(j, 90);
				screenP = scale(origin, End, newP);
				screenP2 = scale(origin, End, NewP2);
				canvas.drawLine(screenP.x, screenP.y, screenP2.x, screenP2.y, paintFrame);
				String txt;
				if (j == 180)
					txt = String.format("%s", getResources().getText(R.string.SunAz));
				else {
					// In north-based mode (AzimuthNorthSouth 0) the label is shifted by 180, so
					// the grid at -180 reads 0, at 0 reads 180 and at 120 reads 300.
					txt = String.format("%.0f", ((SolEtUmbraApplication.getInstance().AzimuthNorthSouth == 0) && (j + 180 <= 360)) ? j + 180
							: (((SolEtUmbraApplication.getInstance().AzimuthNorthSouth == 0) && (j + 180 > 360)) ? j + 180 - 360 : j));
				}
				canvas.drawText(txt, screenP.x, screenP.y + He / 30, paintFrame);
			}

			// Horizontal grid lines every 15 degrees of elevation, labelled left of the frame; the
			// top one carries the axis name.
			for (float j = 0; j <= 90; j += 15) {
				newP.set(-180, j);
				NewP2.set(180, j);
				screenP = scale(origin, End, newP);
				screenP2 = scale(origin, End, NewP2);
				canvas.drawLine(screenP.x, screenP.y, screenP2.x, screenP2.y, paintFrame);
				String txt;
				if (j == 90)
					txt = String.format("%s", getResources().getText(R.string.SunEl));
				else {
					txt = String.format("%.0f", j);
				}
				canvas.drawText(txt, screenP.x - Wi / 40, screenP.y,paintFrame);
			}

			paintHourText.setTextSize(Math.min(Wi, He) * 0.05f);
			paintSeasonText.setTextSize(Math.min(Wi, He) * 0.05f);
			paintAzimuthText.setTextSize(Math.min(Wi, He) * 0.03f);
			paintHeightText.setTextSize(Math.min(Wi, He) * 0.03f);
			String txt = String.format("%02d:%02d:%02d", currentTime.hour,
					currentTime.minute, currentTime.second);
			canvas.drawText(txt, origin.x, origin.y - He * 0.04f, paintHourText);
			Date date = new Date(currentTime.toMillis(true));
			java.text.DateFormat shortDateFormat = DateFormat.getDateFormat(getContext());
			canvas.drawText(shortDateFormat.format(date),(origin.x + End.x) / 2, origin.y - He * 0.04f,paintSeasonText);

			// Only the printed value is shifted in north-based mode: 30 shows as 210, and 200
			// becomes 380 and wraps to 20.
			if (SolEtUmbraApplication.getInstance().AzimuthNorthSouth == 0) {
				Declination += 180;
				if (Declination > 360) Declination = Declination - 360;
			}
			// AngleFormat10_60 equal to 1 prints decimal degrees; any other value prints a sign
			// followed by the two-digit GetDeg and GetMin values from angle.
			if (SolEtUmbraApplication.getInstance().AngleFormat10_60 == 1)
			canvas.drawText(String.format("%s %.2f", getResources().getText(R.string.incl), Inclination), End.x, origin.y	- He * 0.06f, paintAzimuthText);
			else {
				angle.SetAngle(Inclination);
				String s = String.format("%s %c%02d:%02d",getResources().getText(R.string.incl),(Inclination >= 0) ? '+' : '-', angle.GetDeg(), angle.GetMin());
				canvas.drawText(s, End.x, origin.y - He * 0.06f, paintAzimuthText);
			}
			if (SolEtUmbraApplication.getInstance().AngleFormat10_60 == 1)
			    canvas.drawText(String.format("%s %.2f", getResources().getText(R.string.decl), Declination), End.x, origin.y - He * 0.02f,	paintHeightText);
			else {
				angle.SetAngle(Declination);
				String s = String.format("%s %c%02d:%02d",getResources().getText(R.string.decl),(Declination >= 0) ? '+' : '-',angle.GetDeg(), angle.GetMin());
				canvas.drawText(s, End.x, origin.y - He * 0.02f, paintHeightText);
			}
			
			// Clipping to the frame hides the parts of the curves that scale places below the
			// horizon line or outside the azimuth range.
			canvas.clipRect(origin.x, origin.y, End.x, End.y);

			paintHours.setTextSize(Math.min(Wi, He) * 0.03f);
			for (int j = 0; j < 24; j++) {
				// Each hour line is drawn as segments between consecutive samples; skyPoint and
				// altitude carry the previous sample forward.
				skyPoint.set((float)hourLines[j].azimuth[0], (float)hourLines[j].height[0]);
				double altitude = hourLines[j].LocalElevation[0];
				double altitude2 ;
				for (int k = 1; k < hourLines[j].nPoints; k++) {
					NewP2.set((float)hourLines[j].azimuth[k],(float)hourLines[j].height[k]);
					altitude2 = hourLines[j].LocalElevation[k];
					screenP = scale(origin, End, skyPoint);
					screenP2 = scale(origin, End, NewP2);
					// When azimuth wraps from +180 to -180, two neighbouring samples land on
					// opposite sides of the chart; a jump over a quarter of the width or height is
					// skipped instead of drawn across it.
					if ((Math.abs(screenP.x - screenP2.x) < Wi / 4)	&& (Math.abs(screenP.y - screenP2.y) < He / 4)) {
						// Segments with either end below the turned and tilted plane are drawn in
						// the frame colour rather than the hour colour.
						if ((altitude>=0) && (altitude2>=0))
						 canvas.drawLine(screenP.x, screenP.y, screenP2.x, screenP2.y,paintHours);
						else 
						 canvas.drawLine(screenP.x, screenP.y, screenP2.x, screenP2.y,paintFrame);							
						labelPoint.set(screenP2);
					}
					skyPoint.set(NewP2);
					altitude = altitude2;
				}
				// Only even hours get a number, placed just above the end of the last drawn
				// segment of that line.
				if ((j % 2) == 0)
					canvas.drawText(String.valueOf(j), labelPoint.x, labelPoint.y - He	* 0.01f, paintHours);
			}

			// Declination lines use the same segment, wrap-skip and colour rules as the hour lines
			// but get no labels.
			for (int j = 0; j < 7; j++) {
				skyPoint.set((float)declLines[j].azimuth[0], (float)declLines[j].height[0]);
				double altitude = declLines[j].LocalElevation[0];
				double altitude2;
				for (int k = 1; k < declLines[j].nPoints; k++) {
					NewP2.set((float)declLines[j].azimuth[k],(float)declLines[j].height[k]);
					altitude2 = declLines[j].LocalElevation[k];
					screenP = scale(origin, End, skyPoint);
					screenP2 = scale(origin, End, NewP2);
					if ((Math.abs(screenP.x - screenP2.x) < Wi / 4)	&& (Math.abs(screenP.y - screenP2.y) < He / 4)) {
						if ((altitude>=0) && (altitude2>=0))
						 canvas.drawLine(screenP.x, screenP.y, screenP2.x, screenP2.y,paintSeasons);
						else 
						 canvas.drawLine(screenP.x, screenP.y, screenP2.x, screenP2.y,paintFrame);
					}
					skyPoint.set(NewP2);
					altitude = altitude2;
				}
			}

			skyPoint.set((float)currentAzimuth, (float)currentHeight);
			screenP = scale(origin, End, skyPoint);

			// The icon radius is a twenty-fifth of the shorter side, so on a 500-pixel side it is
			// drawn in a 40-pixel square centred on the sun.
			float r = 2.0f * (float) (Math.min(Wi, He) / 50.0);
			RectF oval = new RectF(screenP.x - r, screenP.y - r, screenP.x + r,
					screenP.y + r);
			canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher), null, oval,null);

			canvas.save();
		}
	}

	/**
	 * Samples both line families into hourLines and declLines; it must run before onDraw reads
	 * them, which the recompute check in onDraw ensures.
	 */
	void computeValues(double Latitude, double Longitude, Time CTime,
			float declination, float inclination) {

		// With SundialTime 0, tz turns clock time into local solar hours: gmtoff 3600, no DST and
		// longitude 12 give 1 - 0 - 0.8 = 0.2, so clock hour 13 is treated as 12.8. Otherwise
		// clock hours are used as they are.
		float tz;
		if (SolEtUmbraApplication.getInstance().SundialTime == 0)
			tz = (float) (CTime.gmtoff / 3600.0f - CTime.isDst
					- Longitude / 15.0);
		else
			tz = 0;

		float d = (float) Math.toRadians(declination);
		float i = (float) Math.toRadians(inclination);

		for (double j = 0; j < 24; j++) {
			int k = 0;
			// The step is 46.88/99, so s runs from -23.44 to 23.44 in exactly 100 samples, filling
			// each hour line's arrays.
			for (double s = -23.44; s < 23.5; s += 0.4735353535353536) {
				double l = j - tz;
				double azi = ComputeSunAzimuth(l, s, Latitude, Longitude);
				double hei = ComputeSunHeight(l, s, Latitude, Longitude);
				hourLines[(int) j].azimuth[k] = azi;
				hourLines[(int) j].height[k] = hei;

				azi = (float) Math.toRadians(azi);
				hei = (float) Math.toRadians(hei);

				// The sun direction is written as a vector, rotated by the declination about the
				// vertical, then by the inclination about the horizontal; AEL is its angle above
				// the rotated plane. With both at 0, vh is sin(hei) and the root is cos(hei), so
				// AEL equals the sun height.
				double Hsin = Math.sin(hei);
				double Hcos = Math.cos(hei);
				double m = -Hcos * Math.sin(azi);
				double n = Hcos * Math.cos(azi);
				double mh = Math.cos(d) * m + Math.sin(d) * n;
				double nh = -Math.sin(d) * m + Math.cos(d) * n;
				double vh = Math.cos(i) * Hsin + Math.sin(i) * nh;
				double wh = -Math.sin(i) * Hsin + Math.cos(i) * nh;
				double AEL = Math.atan(vh / Math.sqrt(mh * mh + wh * wh));
				hourLines[(int) j].LocalElevation[k] = Math.toDegrees(AEL);

				k++;
				hourLines[(int) j].nPoints = k;
			}
		}

		// Seven day declinations from -23.44 through 0 to 23.44, mirrored in pairs around case 3.
		for (int A = 0; A < 7; A++) {
			double s = 0;
			double l = 0;

			switch (A) {
			case 0:
				s = -23.44;
				break;
			case 6:
				s = 23.44;
				break;

			case 1:
				s = -20;
				break;
			case 5:
				s = 20;
				break;

			case 2:
				s = -11.5;
				break;
			case 4:
				s = 11.5;
				break;

			case 3:
				s = 0;
				break;
			}

			int k = 0;

			// Quarter-hour steps from 0 to 24 inclusive give 97 samples per declination line.
			for (double j = 0; j < 24.1; j += 0.25) {
				l = j - tz;
				double azi = ComputeSunAzimuth(l, s, Latitude, Longitude);
				double hei = ComputeSunHeight(l, s, Latitude, Longitude);
				declLines[A].azimuth[k] = azi;
				declLines[A].height[k] = hei;

				azi = (float) Math.toRadians(azi);
				hei = (float) Math.toRadians(hei);

				double Hsin = Math.sin(hei);
				double Hcos = Math.cos(hei);
				double m = -Hcos * Math.sin(azi);
				double n = Hcos * Math.cos(azi);
				double mh = Math.cos(d) * m + Math.sin(d) * n;
				double nh = -Math.sin(d) * m + Math.cos(d) * n;
				double vh = Math.cos(i) * Hsin + Math.sin(i) * nh;
				double wh = -Math.sin(i) * Hsin + Math.cos(i) * nh;
				double AEL = Math.atan(vh / Math.sqrt(mh * mh + wh * wh));
				declLines[A].LocalElevation[k] = Math.toDegrees(AEL);

				k++;
				declLines[A].nPoints = k;
			}
		}
	}

	/**
	 * The hour angle a is 15 degrees per hour from noon. atan2 keeps the result in -180..180, with
	 * 0 at noon when sin(lat) exceeds cos(lat)*tan(decl) and positive values in the afternoon. For
	 * latitude 45 and declination 0, noon gives atan2(0, 0.707) = 0.
	 */
	double ComputeSunAzimuth(double Local, double Declination,
			double Latitude, double Longitude) {
		double LocalLat = Latitude * 3.14159265358979 / 180.0;
		double a = (Local - 12.0) * 15.0 * 3.14159265358979 / 180.0;
		double b = Math.sin(a);
		double e = Math.sin(LocalLat) * Math.cos(a) - Math.cos(LocalLat)
				* Math.tan(Declination * 3.14159265358979 / 180.0);
		double c = Math.atan2(b, e);
		a = c * 57.2957795130823;

		if (a > 1e40)
			a = 180;
		if (a < -1e40)
			a = 180;
		if (a > 180)
			a = a - 360;
		if (a < -180)
			a = a + 360;

		return a;
	}

	/**
	 * Returns sun height from sin h = sin(lat)sin(decl) + cos(lat)cos(decl)cos(hour angle); asin
	 * keeps it within -90..90. Latitude 45, declination 0 at noon gives asin(0.707) = 45 degrees.
	 */
	double ComputeSunHeight(double Local, double Declination, double Latitude,
			double Longitude) {
		double LocalLat = Latitude * 3.14159265358979 / 180;
		double a = LocalLat;
		double decl = Declination * 3.14159265358979 / 180.0;
		double d = Math.sin(a) * Math.sin(decl)
				+ Math.cos(a) * Math.cos(decl)
				* Math.cos((Local - 12.0) * 15.0 * 3.14159265358979 / 180.0);
		double c = Math.asin(d);
		a = c * 57.2957795130823;
		if (a > 1e40)
			a = 0;
		if (a < -1e40)
			a = 0;
		if (a > 180)
			a = a - 360;
		if (a < -180)
			a = a + 360;

		return a;
	}

	/**
	 * Maps sky degrees to screen pixels linearly: azimuth -180..180 spans origin.x..End.x and
	 * elevation 90..0 spans origin.y..End.y. Negative elevations land below End.y. A new PointF is
	 * returned each call.
	 */
	PointF scale(PointF origin, PointF End, PointF test) {
		PointF NewP = new PointF();

		NewP.x = origin.x+(180+test.x)*(End.x-origin.x)/360;
		NewP.y = origin.y+(90-test.y)*(End.y-origin.y)/90;
		
		return NewP;
	}

}
