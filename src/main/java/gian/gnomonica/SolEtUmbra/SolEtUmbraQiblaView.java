/*
 * Draws a compass dial marking the qibla bearing and the sun's position, with a caption above it.
 * onMeasure accepts whatever size the parent offers. onDraw rebuilds the whole picture each time
 * from the fields qibla, sunAzimuth, d and angle and from the application's AzimuthNorthSouth
 * setting. The dial's scale, the sun icon and the qibla marker share one outer canvas rotation by
 * angle minus d, so they turn together, and each marker adds its own rotation inside a
 * save/restore pair.
 */
package gian.gnomonica.SolEtUmbra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

public class SolEtUmbraQiblaView extends View {
	
	
	PointF p1 = new PointF();
	PointF p2 = new PointF();
	PointF center = new PointF();
	PointF pTopLeft = new PointF();
	PointF pBottomRight = new PointF();
	
	float xOffset = 0;
	float yOffset = 0;
	
	long  actionDownTime = 0;
	
	Angle a = new Angle(0.0);
	
    Time currentTime = new Time();
    Time oldTime = new Time();

    float sunAzimuth;
    
    double currentAzimuth;
	double currentHeight;
	/**
	 * Qibla bearing in degrees. Its sign picks the East or West word in the caption, and the
	 * marker rotation uses it unchanged.
	 */
	float qibla;
	int accuracy;
	float i, i2, angle, angle2;
	float d, d2;
	float StartPosX, StartPosY, dx, dy;
	Bitmap icon;
	Bitmap sunIcon;
	
	private Paint paintLine;
	private Paint paintText;
	private Paint paintTip;
	private Paint paintCircle;
	private Paint paintQ;
	private Paint paintNWES;

	public SolEtUmbraQiblaView(Context context) {
		super(context);
		
		initSolEtUmbraQiblaView();
	}

	public SolEtUmbraQiblaView(Context context, AttributeSet attr) {
		super(context, attr);
		
		initSolEtUmbraQiblaView();
	}

	public SolEtUmbraQiblaView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		
		initSolEtUmbraQiblaView();
	}

	/**
	 * Shared by all three constructors: clears the application's dataValid flag, builds the six
	 * paints once so onDraw reuses them, and decodes the two bitmaps.
	 */
	protected void initSolEtUmbraQiblaView() {
		
    	SolEtUmbraApplication.getInstance().dataValid = false;
		paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintLine.setColor(Color.BLACK);
		paintLine.setStrokeWidth(2);
		paintLine.setStyle(Paint.Style.FILL_AND_STROKE);

		paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setColor(Color.rgb(61, 89, 171));
		paintText.setStrokeWidth(1);
		paintText.setStyle(Paint.Style.FILL_AND_STROKE);
		paintText.setTextAlign(Paint.Align.CENTER);
		
		paintCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintCircle.setColor(Color.GREEN);
		paintCircle.setStrokeWidth(1);
		paintCircle.setStyle(Paint.Style.FILL_AND_STROKE);
		
		paintTip = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintTip.setColor(Color.rgb(220, 20, 60));
		paintTip.setStrokeWidth(4);
		paintTip.setStyle(Paint.Style.FILL_AND_STROKE);
		
		paintQ = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintQ.setColor(Color.rgb(255, 248, 220));
		paintQ.setStrokeWidth(1);
		paintQ.setStyle(Paint.Style.STROKE);
		paintQ.setTextAlign(Paint.Align.CENTER);

		paintNWES = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintNWES.setColor(Color.RED);
		paintNWES.setStrokeWidth(1);
		paintNWES.setStyle(Paint.Style.FILL_AND_STROKE);
		paintNWES.setTextAlign(Paint.Align.CENTER);
		
		icon = BitmapFactory.decodeResource(getResources(), R.drawable.qibla2);
		sunIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

	    setFocusable(true);
	}
	
	@Override     
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
		int w = measure(widthMeasureSpec); 
		int h = measure(heightMeasureSpec); 
		setMeasuredDimension(w, h); 
	} 

	/**
	 * Returns 200 only for UNSPECIFIED. For EXACTLY and AT_MOST it returns the full spec size, so
	 * even under wrap_content the view fills the space offered.
	 */
	private int measure(int measureSpec) { 
		int result = 0; 

		// Decode the measurement specifications. 
		int specMode = MeasureSpec.getMode(measureSpec); 
		int specSize = MeasureSpec.getSize(measureSpec); 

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
    	String s;
    	float x, y, z;

    	canvas.drawColor(Color.rgb(255, 248, 220));

		dx = getMeasuredWidth();
		dy = getMeasuredHeight();
		
		// r is the shorter side, so every size below is scaled from it and the dial stays round in
		// any aspect ratio.
		float r = Math.min(dx, dy);

		pTopLeft.set(0, 0);
		pBottomRight.set(dx, dy);
		
		center.set((pTopLeft.x + pBottomRight.x)/2, (pTopLeft.y + pBottomRight.y)/2);
		
		paintText.setTextSize(0.08f*r);
		s = getResources().getString(R.string.qiblaLabel);
		
		float qibla;
		
		qibla = this.qibla;
		
		// When AzimuthNorthSouth is 0, the caption shows 180 minus the bearing, wrapped above 360:
		// qibla -200 gives 380, then 20.
		if (SolEtUmbraApplication.getInstance().AzimuthNorthSouth == 0) {
			qibla = 180 - qibla;
			if (qibla > 360) qibla = qibla - 360;
		}

		// East or West follows the sign of the raw field, while the number shown is the absolute
		// value of the possibly converted local.
		String sAzEast = (this.qibla >= 0) ? getResources().getText(R.string.east).toString() : getResources().getText(R.string.west).toString();
		s = String.format("%s %.0f %s %s", s, Math.abs(qibla), getResources().getText(R.string.degrees), sAzEast);
		x = center.x;
		y = pTopLeft.y + dy*0.07f;
		canvas.drawText(s, x, y, paintText);
	    
		paintCircle.setColor(Color.GREEN);

		int[] colors = new int[2];
		colors[0] = Color.WHITE;
		colors[1] = Color.rgb(0xff, 0xd7, 0x00);
		
		// The gradient ends at 0.3r but the disc has radius 0.4r, so CLAMP fills the outer band
		// with the solid second colour.
		RadialGradient gradient = new RadialGradient(center.x, center.y, r*0.3f, colors, null, Shader.TileMode.CLAMP);
	    paintCircle.setShader(gradient);
		
        x = center.x;
        y = center.y;
        z = r*0.4f;
        canvas.drawCircle(x, y, z, paintCircle);
        
        p1.set(center);
        
        // This rotation comes after the outer save() and before the inner one, so it stays after
        // each inner restore() and also turns the sun and qibla markers; the last restore() ends it.
        canvas.save();
        canvas.rotate(-(d - this.angle), p1.x, p1.y);
        canvas.save();

		paintText.setTextSize(r*0.04f);
        
        paintNWES.setTextSize(0.06f*r);
        
        // Each of the 24 steps draws one tick at the top, then turns the canvas 15 degrees
        // counter-clockwise. Every sixth step gets a long tick and a letter, other even steps a
        // long tick and a number, and odd steps a short one (z/15 against z/8; with r=1000 about
        // 27 against 50 px).
        for (int i=0; i<24; i++) {
        	if (i%6 == 0) {
        		p1.x = center.x;
        		p1.y = center.y - z;
        		p2.x = center.x;
        		p2.y = center.y - z + z/(8);
        		
        		canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paintLine);
        		if (i == 0) 
        			s = getResources().getString(R.string.N);
        		else if (i == 6) 
        			s = getResources().getString(R.string.W);
        		else if (i == 12) 
        			s = getResources().getString(R.string.S);
        		else if (i == 18) 
        			s = getResources().getString(R.string.E);
        		
        		canvas.drawText(s, center.x, center.y - z + z*0.3f, paintNWES);
        		
        	} else if (i%2 == 0) {
        		p1.x = center.x;
        		p1.y = center.y - z;
        		p2.x = center.x;
        		p2.y = center.y - z + z/(8);
        		
        		canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paintLine);

        		// This int is a local that hides the field angle. Folding past 180 and then
        		// subtracting from 180 labels each mark by its distance from S: i=2 gives 30 then
        		// 150, and i=20 gives 300, then 60, then 120.
        		int angle = i * 15;
        		
        		if (angle > 180) {
        			angle = 360 - angle;
        		} 
       			angle = 180 - angle;
        		
        		s = String.valueOf(angle);
        		canvas.drawText(s, center.x, center.y - z + z*0.25f, paintText);

        	} else {
        		p1.x = center.x;
        		p1.y = center.y - z;
        		p2.x = center.x;
        		p2.y = center.y - z + z/(15);
        		
        		canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paintLine);
        	}
        	
            canvas.rotate(-15, center.x, center.y);
        }
        // Undoes only the 24 loop rotations, returning to the dial rotation set before the inner
        // save.
        canvas.restore();
        
        canvas.save();
        // The added 180 puts azimuth 0 at the dial's S mark. The icon is centred on the rim in a
        // square of side r/10.
        canvas.rotate(sunAzimuth + 180, center.x, center.y);

        p1.x = center.x;
    	p1.y = center.y - z;

    	RectF r1 = new RectF();
        r1.set(p1.x-r/20, p1.y-r/20, p1.x+r/20, p1.y+r/20);
        canvas.drawBitmap(sunIcon, null, r1, paintTip);
        canvas.restore();
        canvas.save();
        
        // Same convention as the sun, but using the raw field rather than the caption's converted
        // value. A larger bearing turns the marker counter-clockwise.
        canvas.rotate(180 - this.qibla, center.x, center.y);

        p1.x = center.x;
    	p1.y = center.y - z;

    	canvas.drawCircle(p1.x, p1.y, Math.min(dx,  dy)*0.03f, paintTip);
    	paintQ.setTextSize(Math.min(dx,  dy)*0.05f);
		canvas.drawText("Q", p1.x, p1.y + z*0.04f, paintQ);
        
        // The large icon is centred on the dial, but because it is drawn under the qibla rotation
        // it turns with the marker.
        r1.set(center.x-r/5, center.y-r/5, center.x+r/5, center.y+r/5);
        canvas.drawBitmap(icon, null, r1, paintTip);

        canvas.restore();
        canvas.restore();
    }
}
