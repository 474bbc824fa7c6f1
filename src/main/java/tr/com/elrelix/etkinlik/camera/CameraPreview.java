package tr.com.elrelix.etkinlik.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * Camera preview surface, moved out of VideoRecorderActivity so that VideoCapture and
 * VideoConferenceActivity can use it too. The preview starts on the first surfaceChanged.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder mHolder;
    private Camera mCamera;
    boolean isFirstTime = true;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.mCamera = camera;

        Camera.Parameters myParam = this.mCamera.getParameters();
        List<Camera.Size> sizes = myParam.getSupportedPictureSizes();
        myParam.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        int width = 0;
        int height = 0;

        for (Camera.Size size : sizes) {
            // Takes each size that is not smaller in both sides, until the chosen height
            // reaches 1000. The test is on the current pick, so the size that crosses 1000 is
            // kept. For 640x480, 1280x720, 1920x1080, 800x600 in that order, the result is
            // 1920x1080. The outcome depends on list order, and an empty list leaves 0 x 0.
            if (!(size.width <= width && size.height <= height) && height < 1000) {
                width = size.width;
                height = size.height;
            }
        }
        myParam.setPictureSize(width, height);
        myParam.setJpegQuality(100);
        this.mCamera.setParameters(myParam);
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            if (mCamera == null) {
                mCamera.setPreviewDisplay(surfaceHolder);
                mCamera.startPreview();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void refreshCamera(Camera cam) {
        if (mHolder.getSurface() == null) {
            return;
        }
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setCamera(cam);
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        // Only the first surfaceChanged after creation or resume restarts the preview. Later
        // size changes leave it running.
        if (isFirstTime) {
            mCamera.setDisplayOrientation(90);
            refreshCamera(mCamera);
            isFirstTime = false;
        }
    }


    public void setCamera(Camera camera) {
        //method to set a camera instance
        mCamera = camera;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The preview stops with the surface and restarts on the next surfaceChanged; the screen
        // that opened the camera releases it. isDone keeps the record button idle until onResume.
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
        isFirstTime = true;
        if (getContext() instanceof VideoRecorderActivity) {
            ((VideoRecorderActivity) getContext()).isDone = true;
        }
    }
}
