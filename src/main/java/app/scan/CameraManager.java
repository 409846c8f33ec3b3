package app.scan;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera, previews into the capture surface in portrait, and hands single preview
 * frames to the decode handler on request.
 */
public final class CameraManager {

    private final Context context;
    private Camera camera;
    private Point cameraResolution;
    private boolean previewing;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /** Opens the camera and picks the preview size closest to the screen's. */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        Camera theCamera = camera;
        if (theCamera == null) {
            theCamera = Camera.open();
            if (theCamera == null) {
                throw new IOException("No camera");
            }
            camera = theCamera;
        }
        theCamera.setPreviewDisplay(holder);
        // The decoder rotates frames by 90 degrees, so the preview is shown in portrait.
        theCamera.setDisplayOrientation(90);

        Camera.Parameters parameters = theCamera.getParameters();
        Camera.Size size = choosePreviewSize(parameters);
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
            theCamera.setParameters(parameters);
        }
        Camera.Size previewSize = theCamera.getParameters().getPreviewSize();
        cameraResolution = new Point(previewSize.width, previewSize.height);
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Sends the next preview frame to handler as message what: obj is the frame, arg1 and arg2
     * the camera resolution.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null && previewing) {
            final Point resolution = cameraResolution;
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    if (handler != null && resolution != null) {
                        handler.obtainMessage(what, resolution.x, resolution.y, data).sendToTarget();
                    }
                }
            });
        }
    }

    /** The preview size in camera orientation (x is the long side); null before openDriver. */
    public synchronized Point getCameraResolution() {
        return cameraResolution;
    }

    /** A fresh Size each call, as callers may change it; null when the camera is closed. */
    public synchronized Camera.Size getPreviewSize() {
        return camera == null ? null : camera.getParameters().getPreviewSize();
    }

    // The supported size whose area is closest to the screen's, in landscape terms.
    private Camera.Size choosePreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        long screenArea = (long) metrics.widthPixels * metrics.heightPixels;
        Camera.Size best = null;
        long bestDiff = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            long diff = Math.abs((long) size.width * size.height - screenArea);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }
}
