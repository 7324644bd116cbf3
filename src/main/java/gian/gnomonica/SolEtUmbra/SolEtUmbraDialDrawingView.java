package gian.gnomonica.SolEtUmbra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Date;

public class SolEtUmbraDialDrawingView extends View {
	
	private Paint paintStyle, paintShadow;
	private Paint paintHours, paintSeasons; 
	private Paint paintHourText, paintSeasonText;
	private Paint paintTitleText, paintTitleText2, paintTitleText3;
	float dx, dy;
	float angle, angle2, d, d2, i, i2;
	double latitude, oldLatitude = 999.0;
	double longitude, oldLongitude = 999.0;
	double currentHeight, currentAzimuth;
	float oldD = 1e10f, oldI = 1e10f, OrthoStileLength, StartPosX, StartPosY;
	boolean scaleInProgress = false;
	float AssoStileLength, SubstileHeight, SubstileDistance;
	PointF P = new PointF(), oldP = new PointF();

	line hourLines[];
	line declLines[];

	PointF pTopLeft = new PointF(), pBottomRight = new PointF();
	PointF S1 = new PointF(), S2 = new PointF();
	PointF Sh1 = new PointF(), Sh2 = new PointF(), Sh3 = new PointF(), Ortho = new PointF();
	PointF Style1 = new PointF(), Style2 = new PointF();
	PointF Shadow1 = new PointF(), Shadow2 = new PointF(), Shadow3 = new PointF();
	boolean Shadow = false;
	float xOffset= 0.0f, yOffset= 0.0f;
	private ScaleGestureDetector mScaleDetector;
	private float mScaleFactor = 1.0f;
	long actionDownTime=0;

	Angle dmsAngle = new Angle(0.0);
	Time currentTime = new Time(), oldTime = new Time();
	
    public SolEtUmbraDialDrawingView(Context context) {
        super(context);
        initSolEtUmbraDialDrawingView();
    }
    
    public SolEtUmbraDialDrawingView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	initSolEtUmbraDialDrawingView();
    }
    
	public SolEtUmbraDialDrawingView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
    	initSolEtUmbraDialDrawingView();
	}
	
    protected void initSolEtUmbraDialDrawingView(){
    	int i,j;
    	//when the instance is initialized, tell the application that the data should be recomputed
    	SolEtUmbraApplication.getInstance().dataValid = false;
		
		paintStyle = new Paint(Paint.ANTI_ALIAS_FLAG); 
		paintStyle.setColor(Color.LTGRAY);
		// Background 0 gets the colours meant for the black canvas and 1 those for the light grey
		// one. Any other value keeps the defaults set just above.
		if(SolEtUmbraApplication.getInstance().Background == 0) paintStyle.setColor(Color.GRAY);
		else if(SolEtUmbraApplication.getInstance().Background == 1) paintStyle.setColor(Color.BLACK);
		paintStyle.setStrokeWidth(1f); 
		paintStyle.setStrokeWidth(1.0f);
		paintStyle.setStyle(Paint.Style.FILL_AND_STROKE);

		paintHours = new Paint(Paint.ANTI_ALIAS_FLAG); 
		paintHours.setColor(Color.YELLOW);
		if(SolEtUmbraApplication.getInstance().Background == 0) paintHours.setColor(Color.YELLOW);
		else if(SolEtUmbraApplication.getInstance().Background == 1) paintHours.setColor(Color.rgb(240,97,0));
		paintHours.setStrokeWidth(1f); 
		paintHours.setStyle(Paint.Style.STROKE);
		paintHours.setTextAlign(Paint.Align.CENTER);

		paintSeasons = new Paint(Paint.ANTI_ALIAS_FLAG); 
		paintSeasons.setColor(Color.CYAN);
		if(SolEtUmbraApplication.getInstance().Background == 0) paintSeasons.setColor(Color.CYAN);
		else if(SolEtUmbraApplication.getInstance().Background == 1) paintSeasons.setColor(Color.rgb(0,113,255));
		paintSeasons.setStrokeWidth(1f); 
		paintSeasons.setStyle(Paint.Style.STROKE);
		paintSeasons.setTextAlign(Paint.Align.CENTER);

		paintHourText = new Paint(Paint.ANTI_ALIAS_FLAG); 
		paintHourText.setColor(Color.YELLOW);
		if(SolEtUmbraApplication.getInstance().Background == 0) paintHourText.setColor(Color.YELLOW);
		else if(SolEtUmbraApplication.getInstance().Background == 1) paintHourText.setColor(Color.rgb(240,97,0));
		
		paintHourText.setStrokeWidth(1f); 
		paintHourText.setStyle(Paint.Style.STROKE);
		paintHourText.setTextAlign(Paint.Align.LEFT);

		paintSeasonText = new Paint(Paint.ANTI_ALIAS_FLAG); 
		paintSeasonText.setColor(Color.CYAN);
		if(SolEtUmbraApplication.getInstance().Background == 0) paintSeasonText.setColor(Color.CYAN);
		else if(SolEtUmbraApplication.getInstance().Background == 1) paintSeasonText.setColor(Color.rgb(0,113,255));
		paintSeasonText.setStrokeWidth(1f); 
		paintSeasonText.setStyle(Paint.Style.STROKE);
		paintSeasonText.setTextAlign(Paint.Align.CENTER);

		paintTitleText = new Paint(Paint.ANTI_ALIAS_FLAG); 
		paintTitleText.setColor(Color.LTGRAY);
		if(SolEtUmbraApplication.getInstance().Background == 0) paintTitleText.setColor(Color.LTGRAY);
		else if(SolEtUmbraApplication.getInstance().Background == 1) paintTitleText.setColor(Color.BLACK);
		paintTitleText.setStrokeWidth(1f); 
		paintTitleText.setStyle(Paint.Style.STROKE);
		paintTitleText.setTextAlign(Paint.Align.CENTER);

		paintTitleText2 = new Paint(Paint.ANTI_ALIAS_FLAG); 
		paintTitleText2.setColor(Color.LTGRAY);
		if(SolEtUmbraApplication.getInstance().Background == 0) paintTitleText2.setColor(Color.LTGRAY);
		else if(SolEtUmbraApplication.getInstance().Background == 1) paintTitleText2.setColor(Color.BLACK);
		paintTitleText2.setStrokeWidth(1f); 
		paintTitleText2.setStyle(Paint.Style.STROKE);
		paintTitleText2.setTextAlign(Paint.Align.RIGHT);

		paintTitleText3 = new Paint(Paint.ANTI_ALIAS_FLAG); 
		paintTitleText3.setColor(Color.LTGRAY);
		if(SolEtUmbraApplication.getInstance().Background == 0) paintTitleText3.setColor(Color.LTGRAY);
		else if(SolEtUmbraApplication.getInstance().Background == 1) paintTitleText3.setColor(Color.BLACK);
		paintTitleText3.setStrokeWidth(1f); 
		paintTitleText3.setStyle(Paint.Style.STROKE);
		paintTitleText3.setTextAlign(Paint.Align.LEFT);
		
		paintShadow = new Paint(Paint.ANTI_ALIAS_FLAG); 
		paintShadow.setColor(Color.RED);
		paintShadow.setStrokeWidth(1f); 
		paintShadow.setStrokeWidth(1.0f);
		paintShadow.setStyle(Paint.Style.FILL_AND_STROKE); 
		
		// Each line holds 100 points. computeValues writes up to 100 samples per line, and up to
		// 37 hour lines or 19 declination lines, so neither bound may shrink below that.
		hourLines = new line[100];
		for(i=0; i<100; i++) {
			hourLines[i] = new line();
			for(j=0; j<100; j++) {
				hourLines[i].points[j] = new PointF();
				hourLines[i].az_el[j] = new PointF();
				hourLines[i].local_az_el[j] = new PointF();
			}
		}
		
		declLines = new line[100];
		for(i=0; i<100; i++) {
			declLines[i] = new line();
			for(j=0; j<100; j++) {
				declLines[i].points[j] = new PointF();
				declLines[i].az_el[j] = new PointF();
				declLines[i].local_az_el[j] = new PointF();
			}
		}

		// Create our ScaleGestureDetector
		setFocusable(true);
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }
	
	// calculate width and height based on constraints passed in
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the width measurement
        int widthMeasure = measure(widthMeasureSpec);
        // Get the height measurement
        int heightMeasure = measure(heightMeasureSpec);
        setMeasuredDimension(widthMeasure, heightMeasure);
    }
    
    // determine width or height based on mode and measure spec
    private int measure(int measureSpec) {
        int result = 0;
        // Decode the measurement specifications.
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // UNSPECIFIED gives 200 px. AT_MOST and EXACTLY both give the full spec size.
        if (specMode == MeasureSpec.UNSPECIFIED) {
            // Return a default size of 200 if no bounds are specified.
            result = 200;
        } else {
            // As you want to fill the available space
            // always return the full available bounds.
            result = specSize;
        }
        return result;
    }
    
    
    @Override
    protected void onDraw(Canvas canvas) {
        PointF P0 = new PointF(); // position of the label of the current line
        int k, w, ww;
	    int hour_number_index;
	    float az_oldy, az_oldz;
	    double h, sun_decl;
	    
	    // Nothing is drawn until the application marks the data valid or frozen. Init clears
	    // dataValid, so a new view waits for a fresh update.
	    if(!SolEtUmbraApplication.getInstance().dataValid && !SolEtUmbraApplication.getInstance().frozen) return;

        dx = getMeasuredWidth();
        dy = getMeasuredHeight();
        
        //Acquire the semaphore
        try {
			// angle2, d2 and i2 are copied under the shared semaphore so that all three come from
			// the same update.
			SolEtUmbraApplication.getInstance().semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        
        angle = angle2;
        d = d2;
        i = i2;
        
        //Release the semaphore 
        SolEtUmbraApplication.getInstance().semaphore.release();
        
        // Recomputed on every frame with the current size, zoom, location and time.
        computeValues(latitude, longitude, i, d, currentTime);
        oldLatitude = latitude;
        oldLongitude = longitude;
        oldD = d;
        oldI = i;
        oldTime.set(currentTime);

        // set the rectangle that encloses the image window
        pTopLeft.set(0.0f, 0.0f);
        pBottomRight.set(dx, dy);

        if(SolEtUmbraApplication.getInstance().Background == 0) canvas.drawColor(Color.BLACK);
        else canvas.drawColor(Color.LTGRAY);

		// Titles use 5% of the shorter side and labels 3%. On a 1080-wide portrait view that is 54
		// px and 32.4 px.
		paintTitleText.setTextSize(Math.min(dx, dy)*0.05f);
		paintTitleText2.setTextSize(Math.min(dx, dy)*0.05f);
		paintTitleText3.setTextSize(Math.min(dx, dy)*0.05f);
		paintHourText.setTextSize(Math.min(dx, dy)*0.03f);
		paintSeasonText.setTextSize(Math.min(dx, dy)*0.03f);

        // draw some project info
        if(SolEtUmbraApplication.getInstance().AzimuthNorthSouth == 0) {
        	// With north-based azimuth the shown declination is shifted by 180 and wrapped, so 200
        	// becomes 20. Only the label changes; computeValues has already run with the unshifted
        	// value.
        	d += 180.0f;
        	if(d > 360.0f) d -= 360.0f;
        }
        if(SolEtUmbraApplication.getInstance().AngleFormat10_60 == 0){
        	canvas.drawText(String.format("%s %.1f  %s %.1f", getResources().getText(R.string.incl), i, getResources().getText(R.string.decl), d), pBottomRight.x, pBottomRight.y-dy*0.04f , paintTitleText2);
        } else {
        	dmsAngle.SetAngle(i);
        	String inclinationText = String.format("%s %c%02d:%02d", 
            				getResources().getText(R.string.incl),
            				(i >=0) ? '+' : '-',
            				dmsAngle.GetDeg(),
            				dmsAngle.GetMin());
        	dmsAngle.SetAngle(d);
        	canvas.drawText(
            		inclinationText
            		+ "   " + 
            		String.format("%s %c%02d:%02d", 
            				getResources().getText(R.string.decl),
            				(d >=0) ? '+' : '-',
            				dmsAngle.GetDeg(),
            				dmsAngle.GetMin())
            	, pBottomRight.x, pBottomRight.y-dy*0.04f , paintTitleText2);
        }

        java.text.DateFormat dateformat = DateFormat.getDateFormat(getContext());
        CharSequence dateString = dateformat.format(new Date(currentTime.toMillis(true)));
        canvas.drawText(
            		String.format("%02d:%02d:%02d", 
            				currentTime.hour,
            				currentTime.minute,
            				currentTime.second) 
            		+ "   " + 
            		dateString.toString() 
            	, pTopLeft.x , pBottomRight.y-dy*0.04f , paintTitleText3);
        
        //le ore
        if(SolEtUmbraApplication.getInstance().SundialTime != 6) {	// default sundial, no region map
        	// Type 5 has 13 lines (0..12); the other types have 24.
        	for(hour_number_index = 0, h=0.0; h < (SolEtUmbraApplication.getInstance().SundialTime == 5 ? 13:24); h+=1.0, hour_number_index++){
        		oldP.set(hourLines[hour_number_index].points[0]);
        		// Rotation is by -angle about the screen centre. The pan offsets are added only
        		// when drawing, so panning never moves the rotation centre.
        		oldP.set(correctAngle(oldP, -angle, dx, dy));
        		az_oldy = hourLines[hour_number_index].az_el[0].y;
        		az_oldz = hourLines[hour_number_index].local_az_el[0].y;
        		for(	k = 0, w = 0;
        				k<hourLines[hour_number_index].nPoints;
        				k++){
            		P.set(hourLines[hour_number_index].points[k]);
            		P.set(correctAngle(P, -angle, dx, dy));

            		// A segment is drawn only when both its ends are above the dial plane (local
            		// elevation >= 0). When horizon is set, both ends must also be above the
            		// horizon, with 0.001 degree tolerance.
            		if(
            				(az_oldy >= -0.001 || !SolEtUmbraApplication.getInstance().horizon) && az_oldz >= 0 	//consider only the hour line if the sun (without receding error) is above the horizon 
            				&& hourLines[hour_number_index].local_az_el[k].y >= 0		// consider only the hour line if the sun is above the horizon in local coordinates 
            				&& (hourLines[hour_number_index].az_el[k].y >= -0.001 || !SolEtUmbraApplication.getInstance().horizon)	//consider only the hour line if the sun (without receding error) is above the horizon 
            			){
                        canvas.drawLine(
                				oldP.x + xOffset,
                				oldP.y + yOffset,
                				P.x + xOffset,
                				P.y + yOffset,
                				paintHours);
                        // P0 ends up as the last drawn point, and the hour number goes there.
                        P0.set(P);
            			w = 1;
            		}
            		oldP.set(P);
            		az_oldy = hourLines[hour_number_index].az_el[k].y;
            		az_oldz = hourLines[hour_number_index].local_az_el[k].y;
        		}
        		P.set(hourLines[hour_number_index].points[k-1]);
        		P.set(correctAngle(P, -angle, dx, dy));
        		// draw the hour number at the last visible point of the line
        		if(w == 1){
        			// For types 2 and 3 the line at h = 0 is labelled 24.
        			canvas.drawText(String.format("%.0f",	(h == 0.0 && 
        													(
        															SolEtUmbraApplication.getInstance().SundialTime == 2 
        															|| SolEtUmbraApplication.getInstance().SundialTime == 3
        													)
            											) ? 24.0 : h
            						),
            						P0.x + xOffset , P0.y + yOffset , paintHourText);
        		}
        	} // end for h
        	
        } else {
    		// ww follows h from 180 down to -180, matching the order in which computeValues built
    		// the lines.
    		for(h=180.0, ww= 0;h>-181.0; h-=10.0) {
        		oldP.set(hourLines[ww].points[0]);
        		oldP.set(correctAngle(oldP, -angle, dx, dy));
				az_oldy = hourLines[ww].az_el[0].y;
				az_oldz = hourLines[ww].local_az_el[0].y;
        		for(	sun_decl = -90.0, w = 0;
        				sun_decl <= 90.0;
        				sun_decl += 2.0){
    				// Maps declination -90..90 in steps of 2 onto k = 0..90.
    				k = (int) ((sun_decl + 90.0) / 2.0);
            		P.set(hourLines[ww].points[k]);
            		P.set(correctAngle(P, -angle, dx, dy));

            		if(
            				(az_oldy >= -0.001 || !SolEtUmbraApplication.getInstance().horizon) && az_oldz>= 0 	//consider only the hour line if the sun (without receding error) is above the horizon 
            				&& hourLines[ww].local_az_el[k].y >= 0		// consider only the hour line if the sun is above the horizon in local coordinates 
            				&& (hourLines[ww].az_el[k].y >= -0.001|| !SolEtUmbraApplication.getInstance().horizon)	//consider only the hour line if the sun (without receding error) is above the horizon 
            			) {
                        canvas.drawLine(
                				oldP.x + xOffset,
                				oldP.y + yOffset,
                				P.x+xOffset,
                				P.y+yOffset,
                				paintHours);
                        // The label goes at the first drawn point that lies inside the view.
                        if(w == 0 && (P.x+xOffset) > 0.0f && (P.x+xOffset) < dx && (P.y+yOffset) > 0.0f && (P.y+yOffset) < dy) {
                        	P0.set(P);
            				w = 1;
                        }
            		}
            		oldP.set(P); 
           			az_oldy = hourLines[ww].az_el[k].y;
           			az_oldz = hourLines[ww].local_az_el[k].y;
        		} // end for sun_decl
        		
        		// draw a label if necessary
        		if(SolEtUmbraApplication.getInstance().AzimuthNorthSouth == 0){	//north azimuth 0°
	        		// Labels every 30 degrees. -180 is skipped because it coincides with 180. With
	        		// north-based azimuth, h = -90 shows 90 and h = 30 shows 210.
	        		if(w == 1 && h%30.0 == 0 && h != -180.0){
	        			double h_n;
	        			h_n = h + 180.0;
        				if(h_n > 360) h_n -= 360.0;
        				canvas.drawText(String.format("%.0f",h_n), (P0.x+xOffset) , (P0.y+yOffset) , paintHourText);
        			}
        		} else {
	        		if(w == 1 && h%30.0 == 0 && h != -180.0){
        				canvas.drawText(String.format("%.0f", h), (P0.x+xOffset) , (P0.y+yOffset) , paintHourText);
        			}
        		}
    			ww++;
       		}
       	}
 
        //le stagioni
        if(SolEtUmbraApplication.getInstance().SundialTime != 6) {
        	for(ww = 0; ww < 7; ww++){
        		oldP.set(declLines[ww].points[0]);
        		oldP.set(correctAngle(oldP, -angle, dx, dy));
        		az_oldy = declLines[ww].az_el[0].y;
        		az_oldz = declLines[ww].local_az_el[0].y;
        		for(	k = 0, w = 0;
					 	k<declLines[ww].nPoints;
					 	k++){
            		P.set(declLines[ww].points[k]);
            		P.set(correctAngle(P, -angle, dx, dy));
            		
	        		if(
            				(az_oldy >= -0.001 || !SolEtUmbraApplication.getInstance().horizon) && az_oldz >= 0 	//consider only the hour line if the sun (without receding error) is above the horizon 
            				&& declLines[ww].local_az_el[k].y >= 0		// consider only the hour line if the sun is above the horizon in local coordinates 
            				&& (declLines[ww].az_el[k].y >= -0.001 || !SolEtUmbraApplication.getInstance().horizon)	//consider only the hour line if the sun (without receding error) is above the horizon 	
   		 				) { 
	        				// Each season line is labelled once, at its first drawn point inside
	        				// the view.
	        				if(
	        						w == 0
	        						&& (P.x+xOffset) > 0.0 && (P.y+yOffset) > 0.0	// draw the label only inside the screen
	        						&& (P.x+xOffset) < dx && (P.y+yOffset) < dy
	        					){
		        				// Only indices 0, 3 and 6 (declination -23.44, 0 and 23.44) get
		        				// text, although w is set on every line.
		        				if(ww == 0) canvas.drawText(
		        						getResources().getString(R.string.ws), (P.x+xOffset) , (P.y+yOffset) , paintSeasonText);
								else if(ww==3) canvas.drawText(
			        						getResources().getString(R.string.eq), (P.x+xOffset) , (P.y+yOffset) , paintSeasonText);
								else if(ww==6) canvas.drawText(
			        						getResources().getString(R.string.ss), (P.x+xOffset) , (P.y+yOffset) , paintSeasonText);
								w = 1;
							}
	        				
	        				canvas.drawLine(
	                				oldP.x+xOffset,
	                				oldP.y+yOffset,
	                				P.x+xOffset,
	                				P.y+yOffset,
	                				paintSeasons);
	       		 		}
	       		 		
            		oldP.set(P);
            		az_oldy = declLines[ww].az_el[k].y;
            		az_oldz = declLines[ww].local_az_el[k].y;
        		} // for k
        	}
        } else {
    		// 19 declination lines from -90 to 90 every 10 degrees. k follows h from -180 to 180
    		// in steps of 4.
    		for(ww = 0, sun_decl = -90.0; sun_decl <= 90.0; sun_decl += 10.0, ww++){
        		oldP.set(declLines[ww].points[0]);
        		oldP.set(correctAngle(oldP, -angle, dx, dy));
        		az_oldy = declLines[ww].az_el[0].y;
        		az_oldz = declLines[ww].local_az_el[0].y;
    			for(h=-180.0, k = 0, w=0; h<181.0; h+=4.0, k++){
    	    		P.set(declLines[ww].points[k]);
    	    		P.set(correctAngle(P, -angle, dx, dy));

    	    		if(
            				(az_oldy >= -0.001 || !SolEtUmbraApplication.getInstance().horizon) && az_oldz >= 0 	//consider only the hour line if the sun (without receding error) is above the horizon 
							&& declLines[ww].local_az_el[k].y >= 0		// consider only the hour line if the sun is above the horizon in local coordinates 
            				&& (declLines[ww].az_el[k].y >= -0.001 || !SolEtUmbraApplication.getInstance().horizon)	//consider only the hour line if the sun (without receding error) is above the horizon 	
   		 				) { 
		        		// draw a label if necessary
		        		if(w == 0 && (P.x+xOffset) > 0.0 && (P.y+yOffset) > 0.0 && (P.x+xOffset) < dx && (P.y+yOffset) < dy){
	        				if(SolEtUmbraApplication.getInstance().SundialTime != 6) {
		        				if(ww == 0) canvas.drawText(
		        						getResources().getString(R.string.ws), (P.x+xOffset) , (P.y+yOffset) , paintSeasonText);
								else if(ww == 3) canvas.drawText(
			        						getResources().getString(R.string.eq), (P.x+xOffset) , (P.y+yOffset) , paintSeasonText);
								else if(ww == 6) canvas.drawText(
			        						getResources().getString(R.string.ss), (P.x+xOffset) , (P.y+yOffset) , paintSeasonText);
		        				
		        				w = 1;
	        				} else {
	        					// Declination lines are labelled only every 30 degrees.
	        					if(sun_decl % 30 == 0)	canvas.drawText(String.format("%.0f",sun_decl), (P.x+xOffset) , (P.y+yOffset) , paintSeasonText);
	        					w = 1;
	        				}
	        			}
	    				canvas.drawLine(
                				oldP.x+xOffset,
                				oldP.y+yOffset,
                				P.x+xOffset,
                				P.y+yOffset,
                				paintSeasons);
    	    		}
            		oldP.set(P); 
        			az_oldy = declLines[ww].az_el[k].y;
        			az_oldz = declLines[ww].local_az_el[k].y;
    			} //for h
    		}
        }

        // draw the stile
		P.set(Ortho);
		P.set(correctAngle(P, -angle, dx, dy));
        canvas.drawCircle(P.x+xOffset, P.y+yOffset, dx/100, paintStyle);
        
        // The stile and shadow points are copied before rotation because correctAngle overwrites
        // its argument. Rotating Style1 or Shadow1 directly would destroy the values computeValues
        // produced.
        S1.set(Style1);
        S2.set(Style2);
        Sh1.set(Shadow1);
        Sh2.set(Shadow2);
        Sh3.set(Shadow3);
		S1.set(correctAngle(S1, -angle, dx, dy));
		S2.set(correctAngle(S2, -angle, dx, dy));
        canvas.drawLine(
                        S1.x+xOffset,
                        S1.y+yOffset,
                        S2.x+xOffset,
                        S2.y+yOffset,
                        paintStyle	);
        // draw the shadow
		if( Shadow && SolEtUmbraApplication.getInstance().ShowTime ) { 
			Sh1.set(correctAngle(Sh1, -angle, dx, dy));
			Sh2.set(correctAngle(Sh2, -angle, dx, dy));
			canvas.drawLine(
				Sh1.x+xOffset,
	           	Sh1.y+yOffset,
                Sh2.x+xOffset,
                Sh2.y+yOffset,
                paintShadow
        	);
			Sh3.set(correctAngle(Sh3, -angle, dx, dy));
			canvas.drawCircle(Sh3.x + xOffset, Sh3.y + yOffset, dx/100, paintShadow); //draw the tip of the shadow
		}

		canvas.save();

    }
    
	//compute a set of orthogonal axes and their dial projection
    void computeValues(double latitude0, double longitude0, float inclination0, float declination0, Time t0) {
    	// The whole recompute holds this view's monitor. Any code synchronizing on the view sees
    	// the line arrays and points either before or after a full pass.
    	synchronized(this) {
    		double l;
    		float r_inclination, r_declination;
    		double s_inclination, c_inclination;
    		double s_declination, c_declination;
    		double h, sun_decl, az, el, H, hourStart;
    		int j, k;
    		float eot; //equation of time
    		
    		// Stile length in pixels follows the larger view side and the pinch zoom. A 1080x1920
    		// view gives 320, and zoom 2 gives 640. Zoom therefore rescales the dial through this
    		// length, not through the canvas.
    		OrthoStileLength = Math.max(dx,dy) / 6;
    		OrthoStileLength = OrthoStileLength * mScaleFactor; // scaling factor
    		
    		r_declination = (float) Math.toRadians(declination0);
    		r_inclination = (float) Math.toRadians(inclination0);
    		c_declination = Math.cos(r_declination);
    		s_declination = Math.sin(r_declination);
    		c_inclination = Math.cos(r_inclination);
    		s_inclination = Math.sin(r_inclination);
    		
    		//Place the origin in the center of the screen 
    		Ortho.set(dx/2, dy/2);
    		
    		//compute the subtile height:
    		SubstileHeight = (float) Math.toDegrees( Math.asin(
					Math.sin(Math.toRadians(latitude0)) 
					* Math.sin(Math.PI / 2 - r_inclination)
					- Math.cos(Math.toRadians(latitude0)) 
					* Math.cos(Math.PI / 2 - r_inclination) 
					* c_declination
			));
    		
    		//compute the subtile distance
    		SubstileDistance = (float) Math.asin(
    				Math.abs(s_declination) 
    				* Math.cos(Math.toRadians(latitude0))
    				/ Math.cos(Math.toRadians(SubstileHeight))
    		);

    		//now find the corresponding angle by comparing the latitude with the latitude of the shadow
    		double shadowLatitude = Math.toDegrees(
    						Math.atan( 
    								- Math.tan(Math.PI / 2 - r_inclination) 
    								* 
    								c_declination
    									));
    		if(!(shadowLatitude <= latitude0 && SubstileHeight >= 0.0f))
    		{
    			if(shadowLatitude <= latitude0 && SubstileHeight < 0.0f) SubstileDistance = (float) (SubstileDistance + Math.PI);
    			else if(shadowLatitude > latitude0 && SubstileHeight >= 0.0f) SubstileDistance = (float) (Math.PI - SubstileDistance); 
    			else SubstileDistance = (float) ( (2 * Math.PI) - SubstileDistance);
    		}
    		// The sign follows the dial declination. The angle is then shifted by -pi and folded
    		// back into [-pi, pi].
    		if(r_declination < 0.0f) SubstileDistance = -SubstileDistance;
			SubstileDistance = (float) (SubstileDistance - Math.PI);
			if(SubstileDistance > Math.PI) SubstileDistance = (float) (SubstileDistance - (2 * Math.PI));
			if(SubstileDistance < -Math.PI) SubstileDistance = (float) (SubstileDistance + (2 * Math.PI));

			//look at the height of the substile and thus compute the other stile to indicate where the sun really is (no assonometric effect)
			//compute the projection of the stile to assonometric axes
			AssoStileLength = (float) Math.abs(OrthoStileLength / Math.sin(Math.toRadians(SubstileHeight)));
			// l is Style2's distance from Ortho for steep substiles. At SubstileHeight 45 it
			// equals L; at 28 it is L/0.532 = 1.88 L; towards 0 it grows without bound.
			l = Math.abs(OrthoStileLength / Math.tan(Math.toRadians(SubstileHeight)));
			
    		//compute the extreme points of the stile
    		if(Math.abs(SubstileHeight) >= 28.0f) {
    			Style1.set(0,0);
    			Style2.set((float)( l * (-1.0) * Math.sin(SubstileDistance)),  (float) (l * (-1.0) * Math.cos(SubstileDistance)));
    		} else {
    			Style1.set((float)(OrthoStileLength * (-1.0f) * Math.sin(SubstileDistance)), (float)(OrthoStileLength * (-1.0f) * Math.cos(SubstileDistance)) );
    			Style2.set((float)(OrthoStileLength * (+1.0f) * Math.sin(SubstileDistance)), (float)(OrthoStileLength * (+1.0f) * Math.cos(SubstileDistance)) );
    		}
			//add the offsets
			Style1.offset(Ortho.x, Ortho.y);
			Style2.offset(Ortho.x, Ortho.y);
			
			float eot_offset = 0.0f;
			if(SolEtUmbraApplication.getInstance().SundialTime == 0)
				{
				// Applied only for type 0; every other type keeps 0. Example: gmtoff 3600, isDst
				// 0, longitude 12 gives 1 - 0 - 0.8 = 0.2 h, so clock 12:00 is sampled at 11.8.
				eot_offset = (float) (t0.gmtoff/3600.0f - t0.isDst - longitude0/15.0); //nota: eot_offset è il differenza (in ore) tra l'ora solare e l'ora ufficiale.
				}
			if(SolEtUmbraApplication.getInstance().SundialTime != 6) { // if not the sphere case
				az = 0.0;
				el = 0.0;
				for(h=0.0, j=0;h<24.0;h+=1.0, j++){
				k=0;
				// The step is 46.88/99, so k runs 0..99 and gives exactly 100 samples from -23.44
				// to 23.44. That fills the 100 PointF slots made for each line in
				// initSolEtUmbraDialDrawingView; one sample more would reach a null slot.
				for(sun_decl = -23.44;
						sun_decl < 23.5;
						sun_decl += 0.4735353535353536){
					switch(SolEtUmbraApplication.getInstance().SundialTime)
					{
					case 0: 	//normal sundial
						az = ComputeSunAzimuth(h - eot_offset, sun_decl, latitude0, longitude0);
						el = ComputeSunHeight(h - eot_offset, sun_decl, latitude0, longitude0);
						break;
					case 1: //non-central sundial
						az = ComputeSunAzimuth(h - eot_offset, sun_decl, latitude0, longitude0);
						el = ComputeSunHeight(h - eot_offset, sun_decl, latitude0, longitude0);
						break;
					case 2: //rectangular sundial
						// first compute the sunrise hour
						H = Math.acos( - Math.tan(Math.toRadians(latitude0)) * Math.tan(Math.toRadians(sun_decl)) ) * (180.0 / Math.PI) / 15.0;
						// ComputeSunAzimuth and ComputeSunHeight subtract 12 first. So h = 0 gives
						// hour angle (H - 24)*15, which equals +H*15, and line h lies h hours
						// after that point.
						az = ComputeSunAzimuth(H - 12.0 + h, sun_decl, latitude0, longitude0);
						el = ComputeSunHeight(H - 12.0 + h, sun_decl, latitude0, longitude0);
						break;
					case 3: //triangular sundial
						// first compute the sunrise hour
						H = Math.acos( - Math.tan(Math.toRadians(latitude0)) * Math.tan(Math.toRadians(sun_decl)) ) * (180.0 / Math.PI) / 15.0;
						// Same count as the previous case, shifted by half an hour.
						az = ComputeSunAzimuth(H - 12.0 + h + 0.5, sun_decl, latitude0, longitude0);
						el = ComputeSunHeight(H - 12.0 + h + 0.5, sun_decl, latitude0, longitude0);
						break;
					case 4: //rectangular sundial reflected
						// first compute the sunrise hour
						H = Math.acos( - Math.tan(Math.toRadians(latitude0)) * Math.tan(Math.toRadians(sun_decl)) ) * (180.0 / Math.PI) / 15.0;
						// Here h = 0 gives hour angle (-H - 24)*15, which equals -H*15, the mirror
						// image of the previous cases.
						az = ComputeSunAzimuth(-12.0 - H + h, sun_decl, latitude0, longitude0);
						el = ComputeSunHeight(-12.0 - H + h, sun_decl, latitude0, longitude0);
						break;
					case 5: //triangular sundial reflected
						// first compute the sunrise hour
						H = Math.acos( - Math.tan(Math.toRadians(latitude0)) * Math.tan(Math.toRadians(sun_decl)) ) * (180.0 / Math.PI) / 15.0;
						// spread the hours between -12.0 - H and H - 12.0
						hourStart = -12.0 - H;
						// Linear steps from -12 - H to H - 12 in twelve equal parts. With H = 7.71
						// each step is 15.42/12 = 1.285 h. onDraw draws only h = 0..12 for this
						// type.
						hourStart = hourStart + (H - 12.0 - hourStart) / 12.0 * h;
						az = ComputeSunAzimuth(hourStart, sun_decl, latitude0, longitude0);
						el = ComputeSunHeight(hourStart, sun_decl, latitude0, longitude0);
						break;
					}

					hourLines[j].az_el[k].x = (float)az;
    				hourLines[j].az_el[k].y =(float) el;
 
    				// calcola la posizione sulla superficie del quadrante
					az = Math.toRadians(az);
					el = Math.toRadians(el);
					
					//conversion of a direction vector from Horizontal to Equatorial 
					double x_Eq, y_Eq, z_Eq;
					// Unit vector of the horizontal direction (az, el). It is then rotated by the
					// dial declination and by the dial inclination.
					x_Eq = -Math.cos(el) * Math.sin(az);
					y_Eq = Math.cos(el) * Math.cos(az);
					z_Eq = Math.sin(el);
					//conversion of a vector from Equatorial to dial plane coordinates
					double x_dial, y_dial, z_dial;
					x_dial = c_declination * x_Eq + s_declination * y_Eq;
					y_dial = -s_declination * x_Eq + c_declination * y_Eq;
					z_dial = - s_inclination * z_Eq + c_inclination * y_dial; //the plane is viewed from above, so we set the plane/dial normal to (0, 0, 1) and not (0, 0, -1)
					//project the point on the plane
					//plane Xdial, Ydial, z = 0. So the projection is simply the coordinates
					//Angles in the dial coordinate system
					double azimuth, elevation;
					// elevation is the angle above the dial plane, and azimuth is the direction
					// within the plane.
					elevation = Math.toDegrees(Math.atan( (c_inclination * z_Eq + s_inclination * y_dial) /
										Math.sqrt(x_dial * x_dial + z_dial * z_dial) 
										));
					azimuth = Math.toDegrees(Math.atan2(-x_dial, z_dial));
					//find the 2D coordinates on a local system where the stile is pointing toward elevation = 90 deg (no inclination applied)
					hourLines[j].local_az_el[k].x = (float) azimuth;
					hourLines[j].local_az_el[k].y = (float) elevation;
					azimuth = Math.toRadians(azimuth);
					elevation = Math.toRadians(elevation);
					//Finally compute on the local 2D coordinate system. The 2D axes X', Y' have X' horizontal, Y' vertical and X', Y' and Style versor aligned and pointing to the same direction
					hourLines[j].points[k].x = Ortho.x + (float) (OrthoStileLength * Math.sin(azimuth) / Math.tan(elevation));
					hourLines[j].points[k].y = Ortho.y + (float) (-OrthoStileLength * Math.cos(azimuth) / Math.tan(elevation));
					k++;
				}
				hourLines[j].nPoints = k;
			} 
			} else {	// (SolEtUmbraApplication.getInstance().SundialTime == 6) region map
    		// Region map: 37 azimuth lines from 180 down to -180 every 10 degrees. Each has 91
    		// elevation samples from -90 to 90 every 2 degrees.
    		for(	h = 180.0, j = 0;
    				h > -181.0f;
    				h -= 10.0f, j++){
				for(az = h, el = -90.0, k = 0;
						el <= 90.0;
						el += 2.0, k++){

					hourLines[j].az_el[k].x = (float) h;
					hourLines[j].az_el[k].y = (float) el;
					az = Math.toRadians(h);
					el = Math.toRadians(el);
					
					//conversion of a direction vector from Horizontal to Equatorial 
					double x_Eq, y_Eq, z_Eq;
					x_Eq = -Math.cos(el) * Math.sin(az);
					y_Eq = Math.cos(el) * Math.cos(az);
					z_Eq = Math.sin(el);
					//conversion of a vector from Equatorial to dial plane coordinates
					double x_dial, y_dial, z_dial;
					x_dial = c_declination * x_Eq + s_declination * y_Eq;
					y_dial = -s_declination * x_Eq + c_declination * y_Eq;
					z_dial = - s_inclination * z_Eq + c_inclination * y_dial; //the plane is viewed from above, so we set the plane/dial normal to (0, 0, 1) and not (0, 0, -1)
					//project the point on the plane
					//plane Xdial, Ydial, z = 0. So the projection is simply the coordinates
					//Angles in the dial coordinate system
					double azimuth, elevation;
					elevation = Math.toDegrees(Math.atan( (c_inclination * z_Eq + s_inclination * y_dial) /
											Math.sqrt(x_dial * x_dial + z_dial * z_dial) 
											));
					azimuth = Math.toDegrees(Math.atan2(- x_dial, z_dial));
					
					//find the 2D coordinates on a local system where the stile is pointing toward elevation = 90 deg (no inclination applied)
					hourLines[j].local_az_el[k].x = (float) azimuth;
					hourLines[j].local_az_el[k].y = (float) elevation;
					azimuth = Math.toRadians(azimuth);
					elevation = Math.toRadians(elevation);
					//Finally compute on the local 2D coordinate system. The 2D axes X', Y' have X' horizontal, Y' vertical and X', Y' and Style versor aligned and pointing to the same direction
					hourLines[j].points[k].x = Ortho.x + (float) (OrthoStileLength * Math.sin(azimuth) / Math.tan(elevation));
					hourLines[j].points[k].y = Ortho.y + (float) (-OrthoStileLength * Math.cos(azimuth) / Math.tan(elevation));
					
					// back to degrees for the loop variables
					h = Math.toDegrees(az);
					el = Math.toDegrees(el);
				}
				hourLines[j].nPoints = k;
    		}
    	}
			
    		// the equinoxes and solstices
			if(SolEtUmbraApplication.getInstance().SundialTime != 6) { // if not the sphere case
			// Seven fixed declinations; onDraw labels indices 0, 3 and 6.
			for(j=0; j<7; j++){
			k=0;
			sun_decl = 0.0;
			switch(j) {
			case 0:
				sun_decl = -23.44;
				break;
			case 1:
				sun_decl = -20.0;
				break;
			case 2:
				sun_decl = -11.5;
				break;
			case 3:
				sun_decl = 0.0;
				break;
			case 4:
				sun_decl = 11.5;
				break;
			case 5:
				sun_decl = 20.0;
				break;
			case 6:
				sun_decl = 23.44;
				break;
			}
				// Samples every 15 minutes from 0 to 24 inclusive, giving 97 points per line.
				for(h=0.0;
						h<24.1; h+=0.25f){
						az = ComputeSunAzimuth(h - eot_offset, sun_decl, latitude0, longitude0);
						el = ComputeSunHeight(h - eot_offset, sun_decl, latitude0, longitude0);
						//find the 2D coordinates on the dial plane
						declLines[j].az_el[k].x = (float)az;
						declLines[j].az_el[k].y =(float) el;
 
						// azimuth & elevation coordinates computation
						az = Math.toRadians(az);
						el = Math.toRadians(el);
						
						//conversion of a direction vector from Horizontal to Equatorial 
						double x_Eq, y_Eq, z_Eq;
						x_Eq = -Math.cos(el) * Math.sin(az);
						y_Eq = Math.cos(el) * Math.cos(az);
						z_Eq = Math.sin(el);
						//conversion of a vector from Equatorial to dial plane coordinates
						double x_dial, y_dial, z_dial;
						x_dial = c_declination * x_Eq + s_declination * y_Eq;
						y_dial = -s_declination * x_Eq + c_declination * y_Eq;
						z_dial = - s_inclination * z_Eq + c_inclination * y_dial; //the plane is viewed from above, so we set the plane/dial normal to (0, 0, 1) and not (0, 0, -1)
						//project the point on the plane
						//plane Xdial, Ydial, z = 0. So the projection is simply the coordinates
						//Angles in the dial coordinate system
						double azimuth, elevation;
						// toRadians(toDegrees(x)) leaves x in radians. declLines.local_az_el
						// therefore holds radians, while hourLines holds degrees. onDraw tests
						// only the sign of .y, which is the same in either unit.
						elevation = Math.toRadians(Math.toDegrees(Math.atan( (c_inclination * z_Eq + s_inclination * y_dial) /
												Math.sqrt(x_dial * x_dial + z_dial * z_dial) 
												)));
						azimuth = Math.toRadians(Math.toDegrees(Math.atan2(-x_dial, z_dial)));
						//find the 2D coordinates on a local system where the stile is pointing toward elevation = 90 deg (no inclination applied)
						declLines[j].local_az_el[k].x = (float) azimuth;
						declLines[j].local_az_el[k].y = (float) elevation;
						//Finally compute on the local 2D coordinate system. The 2D axes X', Y' have X' horizontal, Y' vertical and X', Y' and Style versor aligned and pointing to the same direction
						declLines[j].points[k].x = Ortho.x + (float) (OrthoStileLength * Math.sin(azimuth) / Math.tan(elevation));
						declLines[j].points[k].y = Ortho.y + (float) (-OrthoStileLength * Math.cos(azimuth) / Math.tan(elevation));
						
						k++;
				}
				declLines[j].nPoints = k;	
			} 
			} else {	//if(SolEtUmbraApplication.getInstance().SundialTime == 6) region map
				// 19 declination lines from -90 to 90 every 10 degrees. Each has 91 samples from
				// -180 to 180 every 4 degrees.
				for(sun_decl = -90.0, j = 0;
						sun_decl <= 90.0;
						sun_decl += 10.0, j++){
					for(k = 0, h=-180.0;
							h < 181.0;
							h+=4.0, k++){
						declLines[j].az_el[k].x = (float) h;
						declLines[j].az_el[k].y = (float) sun_decl;

						h = Math.toRadians(h);
						sun_decl = Math.toRadians(sun_decl);
						
						//conversion of a direction vector from Horizontal to Equatorial 
						double x_Eq, y_Eq, z_Eq;
						x_Eq = -Math.cos(sun_decl) * Math.sin(h);
						y_Eq = Math.cos(sun_decl) * Math.cos(h);
						z_Eq = Math.sin(sun_decl);
						//conversion of a vector from Equatorial to dial plane coordinates
						double x_dial, y_dial, z_dial;
						x_dial = c_declination * x_Eq + s_declination * y_Eq;
						y_dial = -s_declination * x_Eq + c_declination * y_Eq;
						z_dial = - s_inclination * z_Eq + c_inclination * y_dial; //the plane is viewed from above, so we set the plane/dial normal to (0, 0, 1) and not (0, 0, -1)
						//project the point on the plane
						//plane Xdial, Ydial, z = 0. So the projection is simply the coordinates
						//Angles in the dial coordinate system
						double azimuth, elevation;
						azimuth = Math.toRadians(Math.toDegrees(Math.atan2(-x_dial, z_dial)));
						elevation = Math.toRadians(Math.toDegrees(Math.atan( (c_inclination * z_Eq + s_inclination * y_dial) /
											Math.sqrt(x_dial * x_dial + z_dial * z_dial) 
											)));
						//find the 2D coordinates on a local system where the stile is pointing toward elevation = 90 deg (no inclination applied)
						declLines[j].local_az_el[k].x = (float) azimuth;
						declLines[j].local_az_el[k].y = (float) elevation;
						
						//Finally compute on the local 2D coordinate system. The 2D axes X', Y' have X' horizontal, Y' vertical and X', Y' and Style versor aligned and pointing to the same direction
						declLines[j].points[k].x = Ortho.x + (float) (OrthoStileLength * Math.sin(azimuth) / Math.tan(elevation));
						declLines[j].points[k].y = Ortho.y + (float) (-OrthoStileLength * Math.cos(azimuth) / Math.tan(elevation));

						// Back to degrees so the loop steps of 4 and 10 stay in degrees.
						h = Math.toDegrees(h);
						sun_decl = Math.toDegrees(sun_decl);	 
					}
					declLines[j].nPoints = k;	
				}
				
			}
			
			//now compute the equation of time and the sun position to draw the sun on the dial
				int dayOfYear = DateTime.DayMonthToDayOfYear(t0.monthDay, t0.month + 1) - 1;
				eot = (float) DateTime.ComputeEoT(dayOfYear);
				sun_decl = DateTime.ComputeSunDeclination(dayOfYear);
				float localHour = t0.hour + t0.minute/60.0f + t0.second/3600.0f;
				localHour = localHour - (float) (t0.gmtoff/3600.0f - longitude0/15.0); 
				// eot is divided by 3600 before it is subtracted from an hour value, so it is
				// taken in seconds.
				h = localHour - eot/3600.0f;

				az = ComputeSunAzimuth(h, sun_decl, latitude0, longitude0);
				el = ComputeSunHeight(h, sun_decl, latitude0, longitude0);

				az = Math.toRadians(az);
				el = Math.toRadians(el);

				//conversion of a direction vector from Horizontal to Equatorial 
				double x_Eq, y_Eq, z_Eq;
				x_Eq = - Math.cos(el) * Math.sin(az);
				y_Eq = Math.cos(el) * Math.cos(az);
				z_Eq = Math.sin(el);
				//conversion of a vector from Equatorial to dial plane coordinates
				double x_dial, y_dial, z_dial;
				x_dial = c_declination * x_Eq + s_declination * y_Eq;
				y_dial = -s_declination * x_Eq + c_declination * y_Eq;
				z_dial = - s_inclination * z_Eq + c_inclination * y_dial; //the plane is viewed from above, so we set the plane/dial normal to (0, 0, 1) and not (0, 0, -1)
				//project the point on the plane
				//plane Xdial, Ydial, z = 0. So the projection is simply the coordinates
				//Angles in the dial coordinate system
				double azimuth, elevation;
				elevation = Math.atan( (c_inclination * z_Eq + s_inclination * y_dial) /
									Math.sqrt(x_dial * x_dial + z_dial * z_dial) 
									);
				azimuth = Math.atan2(- x_dial, z_dial);
				
				//find the 2D coordinates on a local system where the stile is pointing toward elevation = 90 deg (no inclination applied)
				azimuth = Math.toRadians(Math.toDegrees(azimuth));
				elevation = Math.toRadians(Math.toDegrees(elevation));
				
				//compute the shadow
				if(Math.abs(SubstileHeight) >= 28.0f) {
					Shadow1.set(Style2.x, Style2.y);
					Shadow2.set(Style1.x+(float)(OrthoStileLength * Math.sin(azimuth) / Math.tan(elevation)),  Style1.y+(float)(OrthoStileLength * Math.cos(azimuth) / Math.tan(elevation) * (-1.0f)));
					Shadow3.set(Shadow2.x, Shadow2.y);
				} else {
					// Each stile end casts its own shadow, from heights L(1 - tan|h|) and L(1 +
					// tan|h|). At 20 degrees these are 0.636 L and 1.364 L. Shadow3 is the tip of
					// the orthogonal stile's shadow.
					double length1 = (1.0 - Math.tan(Math.abs(Math.toRadians(SubstileHeight))) )
							* Math.abs(OrthoStileLength);
					double length2 = (1.0 + Math.tan(Math.abs(Math.toRadians(SubstileHeight))) )
							* Math.abs(OrthoStileLength);
					
					Shadow1.x = Style1.x+(float)(Math.sin(azimuth)*length1/Math.tan(elevation));
					Shadow1.y = Style1.y+(float)(-length1*Math.cos(azimuth)/Math.tan(elevation));
					Shadow2.x = Style2.x+(float)(Math.sin(azimuth)*length2/Math.tan(elevation));
					Shadow2.y = Style2.y+(float)(-length2*Math.cos(azimuth)/Math.tan(elevation));
					Shadow3.x = Ortho.x + (float) (OrthoStileLength * Math.sin(azimuth) / Math.tan(elevation));
					Shadow3.y = Ortho.y + (float) (OrthoStileLength * Math.cos(azimuth) * (-1.0f) / Math.tan(elevation));
				} //if
				
				// the shadow exists only if the sun is above the dial plane and above the horizon
				Shadow = elevation > 0.0 && el > 0.0;
    	}
    }
	
    // compute the sun azimuth from the hour, the sun declination and the latitude
    double ComputeSunAzimuth(double h, double sun_decl, double latitude, double longitude) {
        double sun_azimuth;
 
        // Hour to hour angle: 12 gives 0, and 15 gives 45 degrees.
        h = (h - 12.0) * 15.0; //convert the HH to angles
        h = Math.toRadians(h);
 
        latitude = Math.toRadians(latitude);
        sun_decl = Math.toRadians(sun_decl);
 
        // Azimuth measured from south, positive towards west. At h = 12, lat 45 and decl 0 the
        // atan2 arguments are (0, 0.707), giving 0.
        sun_azimuth = Math.atan2(Math.sin(h), Math.sin(latitude) *
        								Math.cos(h) - Math.cos(latitude)
        								* Math.tan(sun_decl));
        sun_azimuth = Math.toDegrees(sun_azimuth);
        
        //handle invalid values
        if(sun_azimuth > 1.0e40) sun_azimuth = 180.0;
        if(sun_azimuth < -1.0e40) sun_azimuth = 180.0;
 
        //make the angle in the range [-180, 180]
        if(sun_azimuth > 180.0) sun_azimuth -= 360.0;
        if(sun_azimuth < -180.0) sun_azimuth += 360.0;

        return sun_azimuth;
    }
	
	// compute the sun height from the hour, the sun declination and the latitude
    double ComputeSunHeight(double h, double sun_decl, double latitude, 
                                double longitude) {
        double sun_height_value;
 
        h = (h - 12.0) * 15; //convert the HH to angles
        h = Math.toRadians(h);
 
        latitude = Math.toRadians(latitude);
        sun_decl = Math.toRadians(sun_decl);
 
        sun_height_value = Math.toDegrees(
                    Math.asin(Math.sin(latitude)
                    * Math.sin(sun_decl) +
                    Math.cos(latitude)
                    * Math.cos(sun_decl) * Math.cos(h)));
        
        //handle invalid values
        if(sun_height_value > 1.0e40) sun_height_value = 0.0;
        if(sun_height_value < -1.0e40) sun_height_value = 0.0;
 
        //make the angle in the range [-180, 180]
        if(sun_height_value > 180.0) sun_height_value -= 360.0;
        if(sun_height_value < -180.0) sun_height_value += 360.0;

        return sun_height_value;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float xc, yc;
        int i, hS;
        
        // ScaleGestureDetector
        mScaleDetector.onTouchEvent(event);
        final int action = event.getAction();
        
        switch (action){
	        case MotionEvent.ACTION_DOWN: {
	        	// A new touch clears the flag set by onScale, so a later one-finger drag pans
	        	// again.
	        	scaleInProgress = false;
	        	// a double tap resets the position and the zoom
		        if(event.getEventTime()- actionDownTime < 500){
		        	xOffset = 0.0f;
		        	yOffset = 0.0f;
		        	mScaleFactor = 1.0f;
		        	actionDownTime = event.getEventTime();
		        	break;
		        } 
		        actionDownTime = event.getEventTime();
		        
				xc = event.getX();
				yc = event.getY();
		        
		        StartPosX = xc;
		        StartPosY = yc;
		        
	        	break;
	        } // MotionEvent.ACTION_DOWN:
	        
	        case MotionEvent.ACTION_UP:{
				if(scaleInProgress) break;
	        	
	            event.getX();
	            event.getY();
	            
	            break;
	        } //case MotionEvent.ACTION_UP:
	        
	        case MotionEvent.ACTION_MOVE:{
	        	hS =  event.getHistorySize();
	        	// Once a pinch has started in this gesture, its remaining moves do not pan.
	        	if(scaleInProgress) break;
        		// Historical samples are applied in order, then the current one, so the pan
        		// accumulates every delta since the previous event. No pan is applied while the
        		// detector reports scaling.
        		for(i=0; i<hS; i++){
	        		xc = event.getHistoricalX(i);
	        		yc = event.getHistoricalY(i);
			        if(!mScaleDetector.isInProgress()){
			        	
			        	xOffset  = xOffset  + (xc-StartPosX);
			        	yOffset  = yOffset  + (yc-StartPosY);	
			        }
			        
		        	StartPosX = xc;
		        	StartPosY = yc;
			        
			        //notify the GUI to invalidate and repaint on the next pass
			        invalidate();
		        }
	        	
		        xc = event.getX();
		        yc = event.getY();
	        	
		        if(!mScaleDetector.isInProgress()){
		        	
		        	xOffset  = xOffset  + (xc-StartPosX);
		        	yOffset  = yOffset  + (yc-StartPosY);	
		        }
		        
	        	StartPosX = xc;
	        	StartPosY = yc;
		        
		        //notify the GUI to invalidate and repaint on the next pass
		        invalidate();

		        break;
	        } //case MotionEvent.ACTION_MOVE:{
	        
	        default: {
	        	// Other actions, such as secondary pointer down or up, go to View.
	        	return super.onTouchEvent(event);
	        }
	         
        }
        
        return true;
    }
    
    // rotate the point around the center of the screen; the passed point is overwritten with the screen center
    PointF correctAngle(PointF P, float angle, float dx, float dy){
    	float a;
    	PointF myp;
    	a = (float) Math.toRadians(angle);
    	
    	myp = new PointF();
    	myp.set(
    			(float)(P.x * Math.cos(a) + P.y * Math.sin(a)), 
    			(float)((dx - P.x) * Math.sin(a) + P.y * Math.cos(a))
    	);
    	
    	PointF Ps = new PointF();
    	//center of the screen
    	P.set(dx/2, dy/2);
    	Ps.set(
    			(float)(P.x * Math.cos(a) + P.y * Math.sin(a)),
    			(float)((dx - P.x) * Math.sin(a) + P.y * Math.cos(a))
    	);
    	// Moves the rotated screen centre back to where it was, which makes the rotation turn
    	// about the centre.
    	myp.offset(dx/2 - Ps.x, dy/2 - Ps.y);
    	
    	return myp;
    }
    
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
        	scaleInProgress = true;
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));

            // The new zoom takes effect in computeValues during the next onDraw.
            invalidate();
            return true;
        }
    }
}
