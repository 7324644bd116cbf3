package gian.gnomonica.SolEtUmbra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.format.Time;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The sundial and the astrolabe's sun, drawn by the views as the activities feed them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SundialDrawingTest {

	// A vertical wall facing south at 45 N, 15 E, on 12 February 2023 (Rome time) at the given
	// clock time, fed the way SolEtUmbraDialActivity feeds the view.
	static SolEtUmbraDialDrawingView drawDial(Bitmap bitmap, int hour, int minute, int second) {
		SolEtUmbraApplication app = SolEtUmbraApplication.getInstance();
		SolEtUmbraDialDrawingView view = new SolEtUmbraDialDrawingView(RuntimeEnvironment.getApplication());
		app.frozen = true;
		view.latitude = 45.0;
		view.longitude = 15.0;
		view.d2 = 0;
		view.i2 = 90;
		view.angle2 = 0;
		Time t = new Time("Europe/Rome");
		t.set(second, minute, hour, 12, 1, 2023);
		t.normalize(true);
		view.currentTime.set(t);
		view.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.EXACTLY));
		view.layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
		view.draw(new Canvas(bitmap));
		return view;
	}

	@Test
	public void shadowLiesOnTheVerticalNoonLineAtApparentNoon() {
		// Local mean noon at 15 E is 12:00 Rome time; apparent noon comes about 14 min 11 s later.
		SolEtUmbraDialDrawingView view = drawDial(Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888), 12, 14, 11);
		line noon = view.hourLines[12];
		for (int k = 0; k < noon.nPoints; k++) {
			assertEquals(view.Ortho.x, noon.points[k].x, 0.5);
			assertTrue(noon.points[k].y > view.Ortho.y);
		}
		assertTrue(view.Shadow);
		assertEquals(view.Ortho.x, view.Shadow3.x, 1.0);
		assertTrue(view.Shadow3.y > view.Ortho.y);
	}

	@Test
	public void everyDialTypeDrawsItsHourLinesInBothAngleFormats() {
		SolEtUmbraApplication app = SolEtUmbraApplication.getInstance();
		for (int type = 0; type <= 6; type++) {
			for (int format = 0; format <= 1; format++) {
				app.SundialTime = type;
				app.AngleFormat10_60 = format;
				Bitmap bitmap = Bitmap.createBitmap(300, 450, Bitmap.Config.ARGB_8888);
				drawDial(bitmap, 10, 0, 0);
				int yellow = 0;
				for (int x = 0; x < bitmap.getWidth(); x++) {
					for (int y = 0; y < bitmap.getHeight(); y++) {
						int pixel = bitmap.getPixel(x, y);
						if (Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) < 100) yellow++;
					}
				}
				assertTrue("type " + type + " format " + format, yellow > 100);
			}
		}
	}

	@Test
	public void sunParametersAtApparentNoonOnMeeussDate() {
		// 1992 October 13, 0h TD, that is Delta T before 0h UT: the equation of time (+13.71 min)
		// puts the sun on the meridian of 176.5725 E plus the Earth's turn in Delta T.
		SolEtUmbraAstrolabDrawingView view = new SolEtUmbraAstrolabDrawingView(RuntimeEnvironment.getApplication());
		double deltaT = AADynamicalTime.DeltaT(2448908.5);
		SunParameters sun = view.ComputeSunParameters(2448908.5 - deltaT / 86400, 45.0, -(176.5725 + deltaT / 240));
		assertEquals(13.22521, sun.AR, 0.00002);
		assertEquals(-7.7839, sun.Declination, 0.0002);
		assertEquals(13.71 * 60, sun.EoT, 1.0);
		assertEquals(0.0, sun.Azimuth, 0.02);
		assertEquals(90 - 45 - 7.7839, sun.Elevation, 0.01);
	}
}
