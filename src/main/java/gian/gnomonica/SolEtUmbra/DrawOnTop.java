package gian.gnomonica.SolEtUmbra;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.View;

/**
 * Transparent view over the camera preview. It has the lighting activity's Draw paint the sun
 * lines on it, the same drawing that goes onto a saved picture. calibrating and calPhase hold the
 * state of the two-tap field-of-view calibration.
 */
class DrawOnTop extends View {
    boolean calibrating = false;
    int calPhase = 0;
    private final SolEtUmbraCameraActivity activity;

    DrawOnTop(Activity activity) {
        super(activity);
        this.activity = (SolEtUmbraCameraActivity) activity;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        activity.Draw(canvas);
        super.onDraw(canvas);
    }
}
