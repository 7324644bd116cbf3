package gian.gnomonica.SolEtUmbra;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Camera picture behind the sundial, calibration and qibla views. The back camera is opened when
 * the surface is ready; the hosting activity releases it in onPause.
 */
class PreviewDummy extends SurfaceView implements SurfaceHolder.Callback {
    Camera mCamera;

    PreviewDummy(Activity activity) {
        super(activity);
        getHolder().addCallback(this);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (mCamera == null) mCamera = Camera.open();
            mCamera.setPreviewDisplay(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (mCamera == null) return;
        mCamera.stopPreview();
        mCamera.startPreview();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // The hosting activity stops the preview and releases the camera in onPause.
    }
}
