/*
 * Draws a sensor calibration screen: a message chosen by the accuracy level, a disc shaded from
 * white at its centre to a colour for that level, and a needle across the disc with a dot and an
 * "N" at one end. Measurement takes whatever size the parent offers, or 200 pixels when it is
 * unspecified, and onDraw lays everything out from that measured size. This view reads accuracy,
 * azimuth and angle but never assigns them, so the needle turns only as other code changes those
 * fields and redraws.
 */
package gian.gnomonica.SolEtUmbra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.hardware.SensorManager;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.view.View;

public class SolEtUmbraCalView extends View {
    float StartPosX;
    float StartPosY;
    float dx, dy;
    int accuracy;
    double currentAzimuth, currentHeight;
    /**
     * These points are overwritten on every draw and hold no state between frames.
     */
    PointF p1=new PointF(),p2=new PointF(),pTopLeft=new PointF(),pBottomRight=new PointF();
    float angle,elevation,azimuth,angle2;
    float xOffset=0, yOffset=0;
    private Paint paintLine,paintText, paintCircle, paintTip;
    private ScaleGestureDetector mScaleDetector;
    private float mScaleFactor = 1.f;
    float gestureScale,gestureAngle;
    long actionDownTime=0;
    Angle sunAngle=new Angle(0);
    Time currentTime = new Time(), oldTime = new Time();

    public SolEtUmbraCalView(Context context) {
        super(context);
        initSolEtUmbraCalView();
    }

    public SolEtUmbraCalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSolEtUmbraCalView();
    }

    public SolEtUmbraCalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSolEtUmbraCalView();
    }


    protected void initSolEtUmbraCalView() {
        // Each time a view is built, the dataValid flag on the shared application instance is
        // cleared.
        SolEtUmbraApplication.getInstance().dataValid = false;
        paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintLine.setColor(Color.BLACK);
        paintLine.setStrokeWidth(2);
        paintLine.setStyle(Paint.Style.FILL_AND_STROKE);
        paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintText.setColor(Color.LTGRAY);
        paintText.setStrokeWidth(1);
        paintText.setStyle(Paint.Style.STROKE);
        paintText.setTextAlign(Paint.Align.CENTER);
        paintCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintCircle.setColor(Color.GREEN);
        paintCircle.setStrokeWidth(1);
        paintCircle.setStyle(Paint.Style.FILL_AND_STROKE);
        paintTip = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintTip.setColor(Color.BLACK);
        paintTip.setStrokeWidth(1);
        paintTip.setStyle(Paint.Style.FILL_AND_STROKE);
        this.setFocusable(true);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize =  MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize =  MeasureSpec.getSize(heightMeasureSpec);

        int chosenWidth = chooseDimension(widthMode, widthSize);
        int chosenHeight = chooseDimension(heightMode, heightSize);
       setMeasuredDimension(chosenWidth, chosenHeight);
    }

    private int chooseDimension(int mode, int size) {
        // AT_MOST and EXACTLY both take the full offered size, so the view fills whatever space
        // its parent allows.
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            return size;
        } else { // (mode == MeasureSpec.UNSPECIFIED)
            return 200;
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        int[] clrs= new int[2];
        // The layout uses the measured size rather than the canvas size.
        dx=getMeasuredWidth();
        dy=getMeasuredHeight();
        pTopLeft.set(0, 0);
        pBottomRight.set(dx, dy);
        paintText.setTextSize(Math.min(dx,dy)*.04f);
        // accuracy indexes the calMessage array directly, so it must lie inside that array's
        // bounds or this throws.
        canvas.drawText(getResources().getStringArray(R.array.calMessage)[accuracy],
                (pTopLeft.x+pBottomRight.x)/2,pTopLeft.y+dy*.08f, paintText);
        // With no default branch, a value outside the four statuses leaves clrs[1] at 0, which is
        // transparent, and paintCircle keeps its previous colour.
        switch (accuracy) {
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                paintCircle.setColor(Color.GREEN);
                clrs[1]=Color.GREEN;
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                paintCircle.setColor(Color.YELLOW);
                clrs[1]=Color.YELLOW;
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                paintCircle.setColor(Color.rgb(255,127,0));
                clrs[1]=Color.rgb(255,127,0);
                break;
            case SensorManager.SENSOR_STATUS_UNRELIABLE:
                paintCircle.setColor(Color.RED);
                clrs[1]=Color.RED;
                break;
        }
        clrs[0] = Color.WHITE;
        // The gradient radius matches the disc radius of 0.3 of the shorter side, so a 1080x1920
        // view gives 324 pixels, and CLAMP keeps the outer colour beyond that edge.
        RadialGradient gradient = new RadialGradient((pTopLeft.x+pBottomRight.x)/2, (pTopLeft.y+pBottomRight.y)/2,
                Math.min(dx,dy)*0.3f, clrs, null, Shader.TileMode.CLAMP);
        paintCircle.setShader(gradient);

        canvas.drawCircle((pTopLeft.x+pBottomRight.x)/2, (pTopLeft.y+pBottomRight.y)/2,
                Math.min(dx,dy)*0.3f, paintCircle);
         // p1 and p2 are opposite ends of one diameter. With azimuth-angle at 0, p1 sits straight
         // above the centre. At 90, sin is 1, so p1 moves to the left edge (cx-r, cy).
         p1.x=(float)((pTopLeft.x+pBottomRight.x)/2-Math.min(dx,dy)*0.3*Math.sin(Math.toRadians(azimuth-angle)));
        p1.y=(float)((pTopLeft.y+pBottomRight.y)/2-Math.min(dx,dy)*0.3*Math.cos(Math.toRadians(azimuth-angle)));
        p2.x=(float)((pTopLeft.x+pBottomRight.x)/2+Math.min(dx,dy)*0.3*Math.sin(Math.toRadians(azimuth-angle)));
        p2.y=(float)((pTopLeft.y+pBottomRight.y)/2+Math.min(dx,dy)*0.3*Math.cos(Math.toRadians(azimuth-angle)));
        canvas.drawLine(p1.x, p1.y,p2.x, p2.y, paintLine);
        // The dot marks p1, the same end that carries the "N".
        canvas.drawCircle(p1.x, p1.y, Math.min(dx,dy)*0.03f, paintTip);
        // save and restore limit the rotation to the label. Turning by angle-azimuth around p1
        // points the top of the letter outward along the needle, for example to the left when
        // azimuth-angle is 90.
        canvas.save();
        canvas.rotate(angle-azimuth, p1.x, p1.y);
        canvas.drawText("N", p1.x, p1.y, paintText);
        canvas.restore();
    }
}
