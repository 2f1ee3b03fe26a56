/*
 * Drives a Camera1 device behind a small set of synchronized methods that share the camera and
 * previewing fields, so calls from different threads run one at a time. The calls go in order:
 * openDriver, then startPreview, then requestPreviewFrame. Until the camera is open, the other
 * methods do nothing and isCameraCompatible returns false. stopPreview detaches the frame callback
 * and clears its handler, so frames stop before the preview does. getCameraResolution returns null
 * until openDriver has configured the camera.
 */
package com.rendadex.mrzscannerlib;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Camera1 driver for CameraController: opens the back camera, runs its preview and hands the
 * preview frames to PreviewFrameCallback.
 */
@SuppressWarnings("deprecation")
class CameraManager2 {

    private final Context context;
    private final PreviewFrameCallback previewCallback;
    private Camera camera;
    private Point cameraResolution;
    private boolean previewing;

    CameraManager2(Context context) {
        this.context = context;
        // One callback serves the whole life of this manager; only its handler and message change.
        previewCallback = new PreviewFrameCallback(this);
    }

    /**
     * Opens the camera once, sets the preview size that ScannerUtils.findBestPreviewSize picks for
     * the display, and shows the preview on the holder.
     */
    synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            // Camera.open returns null when the device has no back-facing camera.
            if (camera == null) {
                throw new IOException("No back camera");
            }
            Camera.Parameters parameters = camera.getParameters();
            Point display = ScannerUtils.getDisplaySize(context);
            // The target ratio is long side over short, whatever the orientation. For example,
            // 1080 x 1920 gives 1920 / 1080 ≈ 1.78.
            cameraResolution = ScannerUtils.findBestPreviewSize(ScannerUtils.toSizeList(parameters.getSupportedPreviewSizes()),
                    (float) Math.max(display.x, display.y) / Math.min(display.x, display.y));
            parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
            if (contains(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
        }
        // The holder is set on every call, so a new surface can be attached to an already open
        // camera.
        camera.setPreviewDisplay(holder);
    }

    synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            // Cleared so a later openDriver opens and configures a fresh camera.
            camera = null;
        }
    }

    synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    synchronized void stopPreview() {
        if (camera != null && previewing) {
            // The callback is detached before stopping, so no further frame reaches the handler.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewCallback.setHandler(null, 0);
            previewing = false;
        }
    }

    /**
     * Turns the preview upright for the display rotation (Surface.ROTATION_*).
     */
    synchronized void setRotation(int displayRotation) {
        if (camera != null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            // Adding 360 keeps the sum non-negative before the modulo. For example, sensor 90 at
            // ROTATION_0 gives 90, and at ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
            camera.setDisplayOrientation((info.orientation - displayRotation * 90 + 360) % 360);
        }
    }

    synchronized void setTorch(boolean on) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // Devices without torch support are left unchanged for both on and off.
            if (contains(parameters.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            }
        }
    }

    /**
     * A camera that can focus on its own reads an MRZ.
     */
    synchronized boolean isCameraCompatible() {
        if (camera == null) {
            return false;
        }
        List<String> focusModes = camera.getParameters().getSupportedFocusModes();
        // Either auto or continuous-picture focus qualifies.
        return contains(focusModes, Camera.Parameters.FOCUS_MODE_AUTO)
                || contains(focusModes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    /**
     * Every preview frame goes to the handler as the given message until the preview stops.
     */
    synchronized void requestPreviewFrame(Handler handler, int message) {
        if (camera != null && previewing) {
            previewCallback.setHandler(handler, message);
            // setPreviewCallback delivers every frame, not just one, until it is replaced or
            // cleared.
            camera.setPreviewCallback(previewCallback);
        }
    }

    Point getCameraResolution() {
        return cameraResolution;
    }

    private static boolean contains(List<String> modes, String mode) {
        // A null list, which Camera1 can return when the feature is absent, counts as unsupported.
        return modes != null && modes.contains(mode);
    }
}
