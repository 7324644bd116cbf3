package gian.gnomonica.SolEtUmbra;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * Live camera picture of the lighting screen. The activity opens the camera into mCamera in
 * onResume and releases it in onPause; this view shows it once its surface is ready and sets the
 * frame size and focal length the sun lines are computed for.
 */
class Preview extends SurfaceView implements SurfaceHolder.Callback {
    Camera mCamera;
    boolean preview = false;
    Camera.Size cs;

    Preview(Activity activity) {
        super(activity);
        getHolder().addCallback(this);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera == null) return;
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.d("CAMERA", e.getMessage());
        }
    }

    /**
     * Chooses the preview size nearest in shape, then in width, to the view, starts the preview
     * and sets app.dx, app.dy, fwAngle and ortho. ortho is the focal length in preview pixels,
     * from calAngle while useCalibration is on.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (mCamera == null) return;
        if (preview) mCamera.stopPreview();
        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        cs = sizes.get(0);
        for (Camera.Size s : sizes)
            if (score(s, w, h) < score(cs, w, h)) cs = s;
        parameters.setPreviewSize(cs.width, cs.height);
        mCamera.setParameters(parameters);
        mCamera.startPreview();
        preview = true;
        SolEtUmbraApplication app = SolEtUmbraApplication.getInstance();
        app.dx = cs.width;
        app.dy = cs.height;
        app.fwAngle = parameters.getHorizontalViewAngle();
        float angle = app.useCalibration ? app.calAngle : app.fwAngle;
        app.ortho = (float)(cs.width/2 / Math.tan(Math.toRadians(angle/2.0f)));
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // The activity stops the preview and releases the camera in onPause.
    }

    private static double score(Camera.Size s, int w, int h) {
        return Math.abs((double) s.width / s.height - (double) w / h) * 10000 + Math.abs(s.width - w);
    }
}
