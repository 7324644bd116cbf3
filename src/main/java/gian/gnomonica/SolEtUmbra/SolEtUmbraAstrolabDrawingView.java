/*
 * Draws a circular dial where a sky position at declination δ is placed at radius
 * r_Analemma·tan((90−δ)/2). On it go fixed hour ticks and three circles, a family of
 * latitude-dependent circles, eleven hour arcs plus a vertical line, a rotating ecliptic ring with
 * twelve glyphs, and a bitmap at the Sun's place. Each onDraw first syncs mCalendar and the
 * position from currentTime and the GPS fields, or steps them when a simulation mode is set. It
 * then calls ComputeJd to get a Julian day and ComputeSunParameters for the equation of time,
 * right ascension, declination and sidereal time, which set the ring rotation and the Sun marker.
 * Paints and bitmaps are built once at construction, and sizes scale with the view radius against
 * 480.
 */
package gian.gnomonica.SolEtUmbra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Build;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SolEtUmbraAstrolabDrawingView extends View {
    private Bitmap mLogoBitmap, mGrayLogoBitmap;

    private static final float SECOND_TICK_STROKE_WIDTH = 1f;
    private static final float DATE_STROKE_WIDTH = 1f;
    private int mDateColor;
    private int mWatchEotColor;
    private Paint mBackgroundPaint;
    private Paint mHourPaint;
    private Paint mZodiacPaint;    
    private Paint mDatePaint;
    private Paint mContinuousLines;
    private Paint mContinuousLines2;
    private Paint mContinuousLines3;
    private Paint mDashedLines;

    private Calendar mCalendar;
    DateFormat mDateFormat;
    /**
     * Sentinel values outside the valid latitude and longitude ranges.
     */
    double oldlatitude=999;
    double oldlongitude=999;
    double latitude;
    double longitude;
    /**
     * Both start at 0, so until something else sets them, onDraw copies 0,0 into latitude and
     * longitude and returns before drawing anything.
     */
    double latitudeFromGPS=0;
    double longitudeFromGPS=0;
    float oldD=10000000000f;
    float oldI=10000000000f;
	float angle;
	float angle2;
    float d;
    float d2;
	float i;
	float i2;
    boolean scaleInProgress=false;
    /**
     * Read by onDraw: 0 uses live time, 2 adds one day per frame, 3 adds five minutes per frame.
     * Any non-zero value stops the sync from currentTime.
     */
    int TimeSimulation = 0;
    /**
     * When 1, onDraw steps the latitude by one degree per frame, unless TimeSimulation is 1. Any
     * non-zero value stops the GPS copy.
     */
    int PlaceSimulation = 0;
    /**
     * Live clock source: in live mode, onDraw copies its millis and isDst flag into mCalendar on
     * each frame.
     */
    Time currentTime = new Time();
    Time oldTime = new Time();

 	private Paint paintStyle;
 	private Paint paintSeasons;
 	private Paint  paintHours;
 	private Paint  paintShadow;
 	private Paint  paintSeasonText;
 	private Paint  paintHourText;
 	private Paint  paintTitleText;
 	private Paint  paintTitleText2;
 	private Paint  paintTitleText3;
 	   	
    public SolEtUmbraAstrolabDrawingView(Context context) {
        super(context);
        initSolEtUmbraAstrolabDrawingView();
    }

    public SolEtUmbraAstrolabDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSolEtUmbraAstrolabDrawingView();

    }

    public SolEtUmbraAstrolabDrawingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSolEtUmbraAstrolabDrawingView();
    }
        
     protected void initSolEtUmbraAstrolabDrawingView() {
        mCalendar = Calendar.getInstance();
        mCalendar.setTimeZone(TimeZone.getDefault());
		// The GPS fields are still 0 here, so the view starts at 0,0 and stays blank until a
		// position arrives.
		latitude=latitudeFromGPS;
		longitude=longitudeFromGPS;
        // The locale's short date format is bound to mCalendar so that format() at the bottom of
        // onDraw uses the calendar's zone.
        mDateFormat = android.text.format.DateFormat.getDateFormat(getContext());
        mDateFormat.setCalendar(mCalendar);

        // The application's shared dataValid flag is cleared every time a view of this class is
        // built.
        SolEtUmbraApplication.getInstance().dataValid=false;

		mLogoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
		mGrayLogoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_grey);

        // Background 0 pairs this brighter amber with the black fill in onDraw; any other value
        // uses a darker amber for the light gray fill.
        if (SolEtUmbraApplication.getInstance().Background==0) mWatchEotColor=mDateColor=Color.rgb(255, 186,0);
        else mWatchEotColor=mDateColor=Color.rgb(151, 99,0);

        
   	    mContinuousLines = new Paint();
   	    mContinuousLines.setColor(Color.WHITE);   	  
   	    mContinuousLines.setColor(mWatchEotColor);   	  
   	    mContinuousLines.setStrokeWidth(SECOND_TICK_STROKE_WIDTH);
        mContinuousLines.setAntiAlias(true);
        mContinuousLines.setStyle(Paint.Style.STROKE);
        
   	    mContinuousLines2 = new Paint();
   	    mContinuousLines.setColor(mWatchEotColor);   	  
   	    mContinuousLines2.setColor(Color.rgb(191,139,0));   	  
   	    mContinuousLines2.setStrokeWidth(SECOND_TICK_STROKE_WIDTH);
        mContinuousLines2.setAntiAlias(true);
        mContinuousLines2.setStyle(Paint.Style.STROKE);

   
   	    mContinuousLines3 = new Paint();
   	    mContinuousLines3.setColor(Color.rgb(191,139,0));   	  
   	    mContinuousLines3.setColor(mWatchEotColor);   	  
   	    mContinuousLines3.setStrokeWidth(SECOND_TICK_STROKE_WIDTH);
        mContinuousLines3.setAntiAlias(true);
        mContinuousLines3.setStyle(Paint.Style.STROKE);
   	  
   	    mDashedLines = new Paint();
   	    mDashedLines.setColor(mWatchEotColor);   	 
   	    mDashedLines.setStrokeWidth(SECOND_TICK_STROKE_WIDTH);
   	    mDashedLines.setAntiAlias(true);
   	    mDashedLines.setStyle(Paint.Style.STROKE);
   	    // Dashes and gaps of 5 px each, used for the three circles drawn at negative values.
   	    mDashedLines.setPathEffect(new DashPathEffect(new float[] {5, 5}, 0));

        mDatePaint = new Paint();
        mDatePaint.setColor(mDateColor);
   	    mDatePaint.setStrokeWidth(DATE_STROKE_WIDTH);
        mDatePaint.setAntiAlias(true);
        mDatePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mDatePaint.setTextAlign(Paint.Align.CENTER);


        mHourPaint = new Paint();
        mHourPaint.setColor(mWatchEotColor);
   	    mHourPaint.setStrokeWidth(DATE_STROKE_WIDTH);
        mHourPaint.setAntiAlias(true);
        mHourPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mHourPaint.setTextAlign(Paint.Align.CENTER);

        // The zodiac glyphs at the end of onDraw are character codes rendered in this font, so the
        // font must be loaded before mZodiacPaint is used.
        Typeface face=FontCache.get("fonts/wingding.ttf",getContext());
        
        mZodiacPaint = new Paint();
    	mZodiacPaint.setTypeface(face);   	  
    	mZodiacPaint.setColor(mWatchEotColor);   	  
    	mZodiacPaint.setStrokeWidth(1);

    	mZodiacPaint.setAntiAlias(true);
        mZodiacPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mZodiacPaint.setTextAlign(Paint.Align.CENTER);


        setFocusable(true);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measure(widthMeasureSpec), measure(heightMeasureSpec));
    }

    /**
     * EXACTLY and AT_MOST both return the offered size, so the view fills whatever its parent
     * allows. Only UNSPECIFIED falls back to 200 px. onDraw then uses the smaller side as the
     * diameter.
     */
    private int measure(int measureSpec) {
        int result;

        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.UNSPECIFIED) {
            // Default size
            result = 200;
       } else {
            // Use the given size
            result = size;
       }
       return result;
    }

    /**
     * Converts mCalendar's local wall time to universal time before building the Julian day.
     * Offsets in milliseconds become hours, and a negative or over-23 hour rolls the date back or
     * forward through month and year ends. Minutes and seconds pass through unchanged.
     */
    double ComputeJd() {
		double[] DaysArray=new double[]{31,28,31,30,31,30,31,31,30,31,30,31};
	    int seconds = mCalendar.get(Calendar.SECOND);
	    int minutes = mCalendar.get(Calendar.MINUTE);
        int hours = mCalendar.get(Calendar.HOUR_OF_DAY);
        int day = mCalendar.get(Calendar.DATE);
        int month = mCalendar.get(Calendar.MONTH)+1;
        int year = mCalendar.get(Calendar.YEAR);
        double dstOffset = mCalendar.get(Calendar.DST_OFFSET);
        double zoneOffset = mCalendar.get(Calendar.ZONE_OFFSET);
        boolean IsLeap=AADate.IsLeap(year,true);
        
        // Example: 01:30 local in a +1 h zone with 1 h DST gives Hours = 1 − 1 − 1 = −1, so the
        // block below makes it 23 on the previous day.
        double Hours=hours-zoneOffset/1000/3600-dstOffset/1000/3600;
      
        if (Hours<0){
        	Hours=24+Hours;
        	day-=1;
        	if (day<1){
        		month-=1;
        		if (month<1){
        			year-=1;
        			month=12;
        		}//end if 
        		// After stepping back a day past the 1st, the day becomes the last day of the
        		// previous month, with February lengthened in a leap year.
        		day=(short) DaysArray[month-1];
                if (month==2 && IsLeap) day+=1;
        	}//end if
        }//end if
        
        IsLeap=AADate.IsLeap(year,true);
        if (Hours>23){
        	Hours=Hours-24;
        	day+=1;
            // The day overflows past the month's table length, or one day more for February in a
            // leap year, and then moves to day 1 of the next month.
            if (day>DaysArray[month-1] && !(month==2 && IsLeap) || day>DaysArray[month-1]+1 && (month==2 && IsLeap)){
                month+=1;
                if (month>12){
                  year+=1;
                  month=1;
                }//end if
                day=1;
            }//end if
           
        }//end if
        

        
        AADate now=new AADate();
        now.Set(year,month,day,Hours, minutes, seconds, true);
        return now.Julian();
    }
    //================================================================

    SunParameters ComputeSunParameters(double Jd_now,double Lat,double Long){
       double JDE=0;
       SunParameters Sun=new SunParameters(); 
       
       //Calculate the parameter E. O. T.//
       double EquOfTime=0;
       double GST=AASidereal.ApparentGreenwichSiderealTime(Jd_now);
       double DeltaT=AADynamicalTime.DeltaT(Jd_now);
       // DeltaT is in seconds, so dividing by 86400 turns it into days to give the dynamical-time
       // JDE.
       JDE=Jd_now + DeltaT/(24 * 60 * 60);
       double alpha=AASun.ApparentEclipticLongtitude(JDE);
       if (alpha<0) alpha=360+alpha;
       // Multiplied by 60 so EquOfTime is in seconds, which the half-of-86400 test below assumes.
       // onDraw divides it back by 60.
       EquOfTime=60.0 * AAEquationOfTime.Calculate(JDE);
       // Hours turned into degrees. It is divided by 15 again when stored in GMST.
       GST=GST*15;
       double beta=AASun.ApparentEclipticLatitude(JDE);
       double epsilon=AANutation.TrueObliquityOfEcliptic(JDE);
       //Do the real and final E.O.T.
       double quantity=0.00273790935;
       EquOfTime=EquOfTime-quantity*DeltaT;
       if (EquOfTime>86400/2) EquOfTime=EquOfTime-86400;//keep the E. O. T. within half a day
       Sun.EoT=EquOfTime;

       //Calculate the declination angle//
        AA2DCoordinate m_J2000Equatorial =  AACoordinateTransformation.Ecliptic2Equatorial(alpha, beta, epsilon);
       
       //Calculate the parameters of Parallax//
       AA2DCoordinate   m_ApparentTopocentricEquatorial=AAParallax.Equatorial2Topocentric(m_J2000Equatorial.X,m_J2000Equatorial.Y,AAEarth.RadiusVector(Jd_now), Long + 0.0,Lat + 0.0,0.0,JDE);
       //Calculate the azimuth and height angles
       double azim=GST-Long- m_ApparentTopocentricEquatorial.X * 15.0;
       double Az=AACoordinateTransformation.DegreesToRadians(azim);
       double EpsLat=AACoordinateTransformation.DegreesToRadians(Lat);
       double tmp1=Math.sin(Az);
       double tmp2=Math.cos(Az)*Math.sin(EpsLat);
       double tmp3=Math.tan(AACoordinateTransformation.DegreesToRadians( m_ApparentTopocentricEquatorial.Y))*Math.cos(EpsLat);
       // atan2(sin H, cos H·sin φ − tan δ·cos φ), the standard azimuth formula measured from the
       // south.
       double tmp4=Math.atan2(tmp1,tmp2- tmp3);
       double tmp5=AACoordinateTransformation.RadiansToDegrees(tmp4);

       // Altitude from sin h = sin φ·sin δ + cos φ·cos δ·cos H, converted to degrees two lines
       // down.
       double Height=Math.sin(EpsLat)*Math.sin(AACoordinateTransformation.DegreesToRadians( m_ApparentTopocentricEquatorial.Y))+Math.cos(EpsLat)*Math.cos(AACoordinateTransformation.DegreesToRadians( m_ApparentTopocentricEquatorial.Y))*Math.cos(AACoordinateTransformation.DegreesToRadians(azim));
       Height=Math.asin(Height);
       Height=AACoordinateTransformation.RadiansToDegrees(Height);
    
       //Fill the structure data//
       Sun.Azimuth=tmp5;
       Sun.Elevation=Height;
       Sun.Latitude=beta;
       Sun.Longitude=alpha;
       Sun.JD=Jd_now;
       Sun.GMST=GST/15;
       Sun.DeltaT=DeltaT;
       Sun.Epsilon=epsilon;
       // Taken from the geocentric coordinates, so the dial's Sun marker ignores parallax.
       Sun.AR=m_J2000Equatorial.X;
       Sun.Declination=m_J2000Equatorial.Y;
       
       return Sun;
    }
    //================================================================
    @Override
    protected void onDraw(Canvas canvas) {
        int x, y;
        int cx, cy;
        int diameter, radius;

        // Both branches centre on the view's midpoint. Only the diameter, the smaller of width and
        // height, differs.
        if (getMeasuredHeight() >= getMeasuredWidth()) {
            diameter = getMeasuredWidth();
            radius = diameter / 2;
            cx = getMeasuredWidth() / 2;
            cy = getMeasuredHeight() / 2;
        } else {
            diameter = getMeasuredHeight();
            radius = diameter / 2;
            cx = getMeasuredWidth() / 2;
            cy = getMeasuredHeight() / 2;
        }
        
        //while simulating time or place the date and the gps position are not updated
        if (TimeSimulation==0 && PlaceSimulation==0){
	        // The DST offset is forced to a whole hour or zero from Time.isDst, so ComputeJd
	        // subtracts exactly that amount.
	        mCalendar.setTimeInMillis(currentTime.toMillis(true));
	        mCalendar.set(Calendar.DST_OFFSET,currentTime.isDst>0?3600*1000:0);
			latitude=latitudeFromGPS;
			longitude=longitudeFromGPS;
        }else if (TimeSimulation==2) mCalendar.add(Calendar.DAY_OF_YEAR,1);
        else if (TimeSimulation==3) mCalendar.add(Calendar.MINUTE,5);
        //
        if (PlaceSimulation==1 && TimeSimulation!=1) {
        	latitude=(int)(latitude+1);
        	if  (latitude>90) latitude=-90;
        	if  (latitude==0) latitude=0.1;
        	}
        
        // Returns before the background fill, so the canvas is left untouched while the position
        // is still at its 0,0 default.
        if  (latitude==0 && longitude==0) return;

        // Clamped to ±89.99 so the tan of |EpsLat| in the day-arc formulas and tan(45 ± |φ|/2)
        // below stay finite.
        double EpsLat=latitude>89.99?89.99:latitude;
        EpsLat=EpsLat<-89.99?-89.99:EpsLat;
        double Jd=ComputeJd();
        SunParameters Sun=ComputeSunParameters(Jd,latitude,-longitude);
        double EoT= Sun.EoT/60;

		// Layout numbers are tuned for a 480 px radius. At a 240 px radius, for example, text
		// sizes halve.
		float scale=(float) (radius/480.);
		mDatePaint.setTextSize(35*scale);
		mHourPaint.setTextSize(30*scale);
		mZodiacPaint.setTextSize(30*scale);
    
        if (SolEtUmbraApplication.getInstance().Background==0) canvas.drawColor(Color.BLACK);
        else canvas.drawColor(Color.LTGRAY);

        int mDayOfMonth = mCalendar.get(Calendar.DATE);
        int mMonth = mCalendar.get(Calendar.MONTH);
        int mZoneOffset = (int) (mCalendar.get(Calendar.ZONE_OFFSET) / DateUtils.HOUR_IN_MILLIS);
        int mDstOffset = (int) (mCalendar.get(Calendar.DST_OFFSET) / DateUtils.HOUR_IN_MILLIS);
        double hour=(mCalendar.get(Calendar.AM_PM)*12+mCalendar.get(Calendar.HOUR)+mCalendar.get(Calendar.MINUTE)/60f+mCalendar.get(Calendar.SECOND)/3600f+mCalendar.get(Calendar.MILLISECOND)/3600000f-mDstOffset-mZoneOffset-longitude/15.+EoT/60);
        if(hour<0) hour=24+hour;
        if(hour>24) hour=hour-24;

        
        x = cx;
        y = cy;

    	float h_mezzogiorno=12;
        // Half day arc from cos H0 = -tan ε tan|φ| with the declination set to the obliquity. For
        // φ = 45° and ε = 23.44°, this gives acos(-0.4335) = 115.7°, or 7.71 h, so sunrise is 4.29
        // and sunset is 19.71.
        // Beyond the polar circle the product leaves -1..1 (no sunset or no sunrise) and is held
        // at its end, giving 180° or 0°.
        float b=(float) Math.toDegrees(Math.acos(Math.max(-1, -(Math.tan(Math.toRadians(Sun.Epsilon))*Math.tan(Math.toRadians(Math.abs(EpsLat)))))));//half day arc at declination +epsilon
        // Hours from noon: 115.7° / 15 = 7.71 h in the existing example.
        float AngleSunrise=b/15;
        float sunrise=h_mezzogiorno-AngleSunrise;
        float sunset=h_mezzogiorno+AngleSunrise;
        // With −ε the product becomes +tan ε·tan φ, clamped at 1. For φ = 45° this gives
        // acos(0.4335) = 64.3°, or 4.29 h, so sunrise2 is 7.71 and sunset2 is 16.29.
        float e=(float) Math.toDegrees(Math.acos(Math.min(1, -(Math.tan(Math.toRadians(-Sun.Epsilon))*Math.tan(Math.toRadians(Math.abs(EpsLat)))))));//half day arc at declination -epsilon
        float AngleSunrise2=e/15;
        float sunrise2=h_mezzogiorno-AngleSunrise2;
        float sunset2=h_mezzogiorno+AngleSunrise2;

		//inner radius for hour tick labels
		float r1 = radius - 30*scale;
		//outer end of the short half-hour ticks
		float r2 = radius - 12*scale;
		//draw hour ticks and labels
        canvas.save();
        canvas.translate(x, y);
        // j maps i to a 12-hour label: i=0 gives 12, i=6 gives 18 reduced to 6, and i=18 gives 30
        // reduced to 6. So labels 12, 6, 12, 6 land at the top, right, bottom and left, with long
        // ticks on the other hours.
        for (int i = 0; i < 24; i++) {
        	int j=i+12;
        	while (j>12){j=j-12;}
        	if (j%6!=0) canvas.drawLine(0,-r1, 0, -radius, mContinuousLines2);
        	//labels only for the hours 6 and 12
        	if (j%6==0) {        		
        		canvas.drawText(Integer.toString(j), 0, -r1-5*scale, mHourPaint);
        		}
        	// 0.1309 rad is 7.5°, so two rotations per pass give 15° per hour and 24 passes a full
        	// turn. The short tick between the rotations marks the half hour.
        	canvas.rotate(((float)Math.toDegrees(0.13089969389957472)), 0, 0);
        	canvas.drawLine(0,-r1, 0, -r2, mContinuousLines2);
        	canvas.rotate(((float)Math.toDegrees(0.13089969389957472)), 0, 0);
        }
        canvas.restore();

        
        //Draw the tropic and equator circles********************************************************************/
    	float r_Analemma=(float) (r1/Math.tan(Math.toRadians(56.720)));
    	float r_Outer=(float) (r_Analemma*Math.tan(Math.toRadians(56.720)));
    	float r_Equator=(float) (r_Analemma*Math.tan(Math.toRadians(45)));
    	float r_Inner=(float) (r_Analemma*Math.tan(Math.toRadians(33.28)));

        canvas.drawCircle(x, y, r_Outer, mContinuousLines2);
        canvas.drawCircle(x, y, r_Equator, mContinuousLines2);
        canvas.drawCircle(x, y, r_Inner, mContinuousLines2);
        // Two fixed points on the vertical axis, with r3 negative so it lies on the other side of
        // the centre. Every arc in the second loop below passes through both.
        float r4 = (float) (r_Analemma*Math.tan(Math.toRadians(45-Math.abs(EpsLat)/2)));
        float r3 = (float) (-r_Analemma*Math.tan(Math.toRadians(90-(45-Math.abs(EpsLat)/2))));
        
        //Draw the earth parallels**********************************************************************************************/
        canvas.save();
		canvas.translate(x, y);
		// After the half turn, positive y in these formulas is drawn upward on screen.
		canvas.rotate(180);
    	// Path clipping is not supported under hardware acceleration on API levels 11 to 17, hence
    	// the software layer there.
    	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN_MR1) setLayerType(View.LAYER_TYPE_SOFTWARE, null); // To disable HW acceleration
	    //latitude arcs every 15 degrees
    	Path path = new Path();
    	path.addCircle( 0, 0, r_Outer, Path.Direction.CW);
    	canvas.clipPath(path);

		float yC = 0;
    	float rC = 0;
    	  // Each circle spans y from −r5 to r6, so its centre is their midpoint and its radius is
    	  // half their sum. When i exceeds |φ|, r5 is negative and that end crosses to the other
    	  // side. The i = 0 circle is kept in yC and rC.
    	  for (float i=0;i<=90;i=i+15) {      	  		  
	    	float r5 = (float) (r_Analemma*Math.tan(Math.toRadians((float) ((Math.abs(EpsLat)-i)/2))));//radius from earth center to internal extreme of the parallel
	    	float r6 = (float) (r_Analemma*Math.tan(Math.toRadians((float) ((180-Math.abs(EpsLat)-i)/2))));//radius from earth center to outer extreme of the parallel
	    	float rN = (r5+r6)/2;
	    	float yN = rN-r5;
	    	canvas.drawCircle(0, yN, rN, mContinuousLines2);
    		if (i==0) {yC=yN; rC=rN;}
    		}//end for

    	//longitude arcs every 15 degrees
    	path.reset();
    	// The following arcs are clipped to the disk of the i = 0 circle.
    	path.addCircle( 0, yC, rC, Path.Direction.CW); 
	    canvas.clipPath(path);
	    for (float i1=0;i1<=180;i1=i1+15) {      	  		
	        // The circle centred at (a·tan(90−i1), r4−a) with radius a/sin(i1) always passes
	        // through (0,r4) and (0,r3). As i1 grows, the centre slides along the line y = c.
	        float a=(r4 - r3) / 2;
	        float b1 = Math.abs(r4 - r3) / 2;
	        float av=(float) (a* Math.tan(Math.toRadians(90 - i1)));
	        float bv=(float) (b1 / Math.sin(Math.toRadians(i1)));
	        float c=(r4 - a);	    	  
	        canvas.drawCircle(av, c, bv, mContinuousLines);
	        }
    	canvas.drawLine(0, -y, 0, y, mContinuousLines2);
    	
		canvas.restore();
        
		//***************Draw the dashed circles at -18, -12 and -6 degrees *************************************************************/
        canvas.save();
   	 	canvas.translate(x, y); //to do the translate before the path work
		canvas.rotate(180);
   		path = new Path();
   		path.addCircle(  0, 0, r_Outer, Path.Direction.CW);
    	canvas.clipPath(path);
    	path.reset();
    	path.addCircle(  0, 0, r_Inner, Path.Direction.CW);
    	canvas.clipPath(path,Region.Op.DIFFERENCE);

        // The same construction as the loop above, with the loop value set to −18, −12 and −6,
        // drawn dashed inside the annulus between r_Inner and r_Outer.
        float r9A = (float) (r_Analemma*Math.tan(Math.toRadians((float) ((Math.abs(EpsLat)-(-18))/2))));//radius from earth center to internal extreme of the parallel
        float r9B = (float) (r_Analemma*Math.tan(Math.toRadians((float) ((180-Math.abs(EpsLat)-(-18))/2))));//radius from earth center to outer extreme of the parallel
        float r9 = (r9A+r9B)/2;
        float y9 = r9-r9A;
    	canvas.drawCircle(0, y9 , r9, mDashedLines);
        float r10A = (float) (r_Analemma*Math.tan(Math.toRadians((float) ((Math.abs(EpsLat)-(-12))/2))));//radius from earth center to internal extreme of the parallel
        float r10B = (float) (r_Analemma*Math.tan(Math.toRadians((float) ((180-Math.abs(EpsLat)-(-12))/2))));//radius from earth center to outer extreme of the parallel
        float r10 = (r10A+r10B)/2;
        float y10 = r10-r10A;
    	canvas.drawCircle(0, y10 , r10, mDashedLines);
        float r11A = (float) (r_Analemma*Math.tan(Math.toRadians((float) ((Math.abs(EpsLat)-(-6))/2))));//radius from earth center to internal extreme of the parallel
        float r11B = (float) (r_Analemma*Math.tan(Math.toRadians((float) ((180-Math.abs(EpsLat)-(-6))/2))));//radius from earth center to outer extreme of the parallel
        float r11 = (r11A+r11B)/2;
        float y11= r11-r11A;
    	canvas.drawCircle(0, y11 , r11, mDashedLines);
        
       	canvas.restore();
       	canvas.save();
   	 	canvas.translate(x, y);
		canvas.rotate(180);

   		//Draw the hour arcs----------------------------//
   		path = new Path();
    	path.addCircle( 0, 0, r_Outer, Path.Direction.CW);  
    	canvas.clipPath(path);
    	path.reset();
    	path.addCircle(  0, 0, r_Inner, Path.Direction.CW); 
    	canvas.clipPath(path,Region.Op.DIFFERENCE);
    	path.reset();
	    //exclude the i = 0 circle's disk from the hour arcs
    	path.addCircle( 0,yC, rC,Path.Direction.CW); 
	    canvas.clipPath(path,Region.Op.DIFFERENCE);
	    
	    // One twelfth of the night arc in degrees, so hours are unequal. At φ = 45° the outer
	    // night is 15.43 h, giving 19.29° per hour, and the inner night is 8.57 h, giving 10.71°.
	    // The equator point below uses 15°.
	    float StepHour_Outer=(sunrise2 + 24 - sunset2) * 15/12;
	    float StepHour_Inner=(sunrise + 24 - sunset) * 15/12;
	   	 // For i = 0 the three points all lie on the vertical axis, so the straight line drawn
	   	 // after the loop stands for that hour.
	   	 for ( int i = -5; i < 6; i++ ) {
	        //point of the hour arc on the outer circle
	        float x7 = (float) (r_Outer*Math.sin(Math.toRadians(i*StepHour_Outer+180)));
	        float y7 = (float) (r_Outer*Math.cos(Math.toRadians(i*StepHour_Outer+180)));
	        //point of the hour arc on the inner circle
	    	float x8 = (float) (r_Inner*Math.sin(Math.toRadians(i*StepHour_Inner+180)));
	        float y8 = (float) (r_Inner*Math.cos(Math.toRadians(i*StepHour_Inner+180)));
	        //point of the hour arc on the equator
	    	float x9 = (float) (r_Equator*Math.sin(Math.toRadians(i*15+180)));
	        float y9e = (float) (r_Equator*Math.cos(Math.toRadians(i*15+180)));
	        //centre of the circle through the three points
	        float ax=x8-x7;
	        float ay=y8-y7;
	        float ax2=(x8*x8-x7*x7+(y8*y8-y7*y7))/2;
	        float by=y9e-y7;
	        float xO=(ax2/ay-(x9*x9-x7*x7+(y9e*y9e-y7*y7))/2/by)/(ax/ay-(x9-x7)/by);    
	        float yO=(ax2-ax*xO)/ay;
	        float d=(float) (Math.sqrt((xO-x7)*(xO-x7)+(yO-y7)*(yO-y7)));
	    	canvas.drawCircle(xO, yO, d, mContinuousLines2);
		 }// end for drawing 11 hour lines

         canvas.drawLine(0, -y, 0, y, mContinuousLines2);
         canvas.restore();

         //***************Draw the ecliptic circle******************************************************************************************/
        float r7 = (float) (r_Analemma*Math.tan(Math.toRadians(33.275)));
        float r8 = (float) (r_Analemma*Math.tan(Math.toRadians(56.725)));
        float y77 = (r8-r7)/2;//centre y of the circle
        float r77 = (r8+r7)/2;//radius of the circle
        float v_Ang=0;
      	canvas.save();
	 	canvas.translate(x, y);
	 	// The sidereal angle plus longitude, offset by 270°, turns the ring. For negative
	 	// latitudes the sense is reversed, matching the mirrored angles used for the glyphs and
	 	// the Sun.
	 	if (EpsLat>=0) {v_Ang=(float) (Sun.GMST*15+longitude+270);}
	 	else {v_Ang=(float) (270-(Sun.GMST*15+longitude));}
	 	canvas.rotate(v_Ang);
      	canvas.drawCircle( 0, y77 , r77, mContinuousLines3);
      	// Starts where the ring crosses the x axis, at x = √(r77² − y77²), and runs out to the
      	// tick radius r1.
      	canvas.drawLine((float) (Math.sqrt(r77*r77-y77*y77)), 0, r1, 0, mContinuousLines3);
      	//draw the ticks on the ring every 30 degrees
      	path.reset();
        path.addCircle(0, y77, r77, Path.Direction.CW); 	  
        canvas.clipPath( path);
        path.reset();
        // Clips to a band 10·scale wide inside the ring edge, so each chord below shows only as two
        // ticks.
        path.addCircle(0, y77, r77-10*scale, Path.Direction.CW); 	  
        // The DIFFERENCE clip removes the inner disk, leaving only the band at the ring's edge.
        canvas.clipPath( path,Region.Op.DIFFERENCE);
		float xG=0;
		float yG=0;
	 	for ( int i = 0; i < 360; i+=30) {
		    // tan(atan2(a, b)) is a/b, so yG is cos ε·sin λ / cos λ, the slope of a line from the
		    // centre at the right ascension of ecliptic longitude λ = i.
		    yG=(float) Math.tan(Math.toRadians(Math.toDegrees(Math.atan2(Math.cos(Math.toRadians(23.433333333333334))*Math.sin(Math.toRadians(i)),Math.cos(Math.toRadians(i))))));
		    //intersections of the line y=yG*x with the circle
		    float A2=yG*yG+1;
		    // Substituting y = yG·x into x² + (y − y77)² = r77² gives a quadratic whose two roots
		    // are the chord ends.
		    double delta=yG*yG*y77*y77-(y77*y77-r77*r77)*A2;
		    float x77=(float) ((yG*y77+Math.sqrt(delta))/A2);
		    float x78=(float) ((yG*y77-Math.sqrt(delta))/A2);
	    	canvas.drawLine(x77, x77*yG, x78, x78*yG, mContinuousLines3);
			}
	    canvas.restore();

       	//Draw the Zodiac
    	canvas.save();
    	canvas.translate(x, y);

    	for (int i=0;i<12;i++){
	    		// 360/24 is integer 15, so the glyphs sit at ecliptic longitudes 15, 45, … 345,
	    		// the middle of each 30° sector.
	    		float EpsZod=30*i+360/24;
	    	    double t=Math.toDegrees(Math.asin(Math.sin(Math.toRadians(23.433333333333334))*Math.sin(Math.toRadians(EpsZod))));
        		if (EpsLat<0) t=-t;
        		double fi=Math.toDegrees(Math.atan2((Math.sin(Math.toRadians(EpsZod))*Math.cos(Math.toRadians(23.433333333333334))),Math.cos(Math.toRadians(EpsZod))));
        		if (EpsLat<0) fi=-fi;
        		double angZod;
	    	    if (EpsLat>=0) {angZod=fi-(Sun.GMST*15+longitude+270);}
	    	 	else {angZod=fi-(270-(Sun.GMST*15+longitude));}
	    	 	// t = 0 lands on r_Analemma, the equator circle. t = +23.43 gives
	    	 	// tan(33.28°)·r_Analemma, the inner circle.
	    	 	double rZod=Math.tan(Math.toRadians((90-t)/2))*r_Analemma;
	    		float xZod=(float) (Math.cos(Math.toRadians(angZod))*rZod);
        		float yZod=-(float) (rZod*Math.sin(Math.toRadians(angZod)));
		    	// Character codes 94 to 105, drawn in the font set on mZodiacPaint.
		    	canvas.drawText(Character.toString((char)(94+i)), xZod, yZod, mZodiacPaint);
		    	}//end for
    	canvas.restore();
    	
        //Draw the Sun   
    	canvas.save();
		canvas.translate(x, y);
		
        // The marker is 0.75 of the bitmap size, times scale.
        float sunWidth = mGrayLogoBitmap.getWidth() * scale*.75f;
    	float sunHeight = mGrayLogoBitmap.getHeight() * scale*.75f;
		
        Rect src = new Rect(0, 0, mGrayLogoBitmap.getWidth(), mGrayLogoBitmap.getHeight());

    	// Declination and right ascension go through the same projection and rotation offset as
    	// the zodiac glyphs, so the marker sits on the ecliptic ring.
    	double Epsilon=Sun.Declination;
    	if (EpsLat<0) Epsilon=-Epsilon;
    	double Alpha=Sun.AR*15;
    	if (EpsLat<0) Alpha=-Alpha;
    	if (EpsLat>=0) Alpha=Alpha-(Sun.GMST*15+longitude+270);
    	else Alpha=Alpha-(270-(Sun.GMST*15+longitude));
    	double rSun=Math.tan(Math.toRadians((90-Epsilon)/2))*r_Analemma;
    	xG=(float) (Math.cos(Math.toRadians(Alpha))*rSun);
        yG=-(float) (rSun*Math.sin(Math.toRadians(Alpha)));
		float left = xG - sunWidth*0.5f;
		float upper = yG - sunHeight*0.5f;			
		RectF dst = new RectF(left, upper, left + sunWidth, upper + sunHeight);   	
		canvas.drawBitmap(mLogoBitmap, src, dst, null);

        canvas.restore();        

 
		//***************Draw time, date and position *******************************************************************/
        canvas.save();
    	canvas.translate(x, y);
        Date now = new Date();
        int hours = mCalendar.get(Calendar.HOUR_OF_DAY);
        int minutes = mCalendar.get(Calendar.MINUTE);
        int seconds = mCalendar.get(Calendar.SECOND);

        // Shows the calendar's local clock time, including any simulated advance, not a solar
        // hour.
        String timeText = String.format("%02d:%02d:%02d", hours,minutes,seconds);
        mDatePaint.setTextAlign(Paint.Align.LEFT);
        // textX = −radius is the left edge of the dial's square, and −0.75·y puts the line above
        // the centre. textX is later set to +radius and reused for the right-aligned texts.
        float textX=-radius;
        canvas.drawText(timeText,textX,-y*0.75f, mDatePaint);

        now.setTime(mCalendar.getTimeInMillis());
        mDatePaint.setTextAlign(Paint.Align.RIGHT);
        textX=radius;
        canvas.drawText(mDateFormat.format(now),textX,-y*0.75f, mDatePaint);

        //Draw latitude and longitude information
        if (SolEtUmbraApplication.getInstance().AngleFormat10_60==0) 
        {
        // AngleFormat10_60 = 0 selects decimal degrees, with %f giving six decimals, shown as an
        // absolute value plus a hemisphere letter from string resources.
        String latText=String.format("%f %s",Math.abs(latitude),latitude>=0?getResources().getText(R.string.N):getResources().getText(R.string.S));
        mDatePaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(latText, -radius, y*0.9f, mDatePaint);

        String longText=String.format("%f %s",Math.abs(longitude),longitude>=0?getResources().getText(R.string.E):getResources().getText(R.string.W));
        mDatePaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(longText,textX,y*0.9f, mDatePaint);
        } else
        {
        Angle latitudeDMS=new Angle(0.0);
        latitudeDMS.SetAngle(latitude);
        // The tenths digit is the truncated fraction of the seconds: 12.57 s gives 12 and 5.
        String latText=String.format("%02d:%02d:%02d.%01d %s",latitudeDMS.GetDeg(),latitudeDMS.GetMin(),(int)latitudeDMS.GetSec(),(int)((latitudeDMS.GetSec()-(int)latitudeDMS.GetSec())*10),latitude>=0?getResources().getText(R.string.N):getResources().getText(R.string.S));
        mDatePaint.setTextAlign(Paint.Align.LEFT);
        // cy equals y here, so this row lines up with the decimal-format branch.
        canvas.drawText(latText, -radius, cy*0.9f, mDatePaint);

        Angle longitudeDMS=new Angle(0.0);
        longitudeDMS.SetAngle(longitude);
        String longText=String.format("%02d:%02d:%02d.%01d %s",longitudeDMS.GetDeg(),longitudeDMS.GetMin(),(int)longitudeDMS.GetSec(),(int)((longitudeDMS.GetSec()-(int)longitudeDMS.GetSec())*10),longitude>=0?getResources().getText(R.string.E):getResources().getText(R.string.W));
        mDatePaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(longText,textX,cy*0.9f, mDatePaint);
        }
    }
}
