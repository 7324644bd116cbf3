package gian.gnomonica.SolEtUmbra;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Camera picture behind the sundial, calibration and qibla views. The back camera is opened when
 * the surface is ready and turned to the screen's rotation; the hosting activity releases it in
 * onPause.
 */
class PreviewDummy extends SurfaceView implements SurfaceHolder.Callback {
    Camera mCamera;
    private final Activity activity;

    PreviewDummy(Activity activity) {
        super(activity);
        this.activity = activity;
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
        try {
            // Degrees the picture must turn to stand upright on the screen.
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            int[] degrees = {0, 90, 180, 270};
            mCamera.setDisplayOrientation((info.orientation - degrees[activity.getWindowManager().getDefaultDisplay().getRotation()] + 360) % 360);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mCamera.startPreview();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // The hosting activity stops the preview and releases the camera in onPause.
    }
}
