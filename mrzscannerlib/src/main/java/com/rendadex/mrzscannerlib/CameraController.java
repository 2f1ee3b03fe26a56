/*
 * Runs the camera preview for MRZ scanning and hands preview frames to MRZCore on worker threads.
 * The constructor builds the MRZCore, a CameraManager2 and a Handler whose message 16161 feeds
 * processFrame. Opening the camera runs through initCamera, either directly or from surfaceChanged
 * once the surface exists, and that call also re-arms frame delivery. The static MRZCore.scanState
 * is shared with the lifecycle calls: stop and pause set it to 1, while initCamera and
 * resumeCamera set it back to 0 and request frames. Torch state lives in mrzCore.torchOn and is
 * re-applied after every start.
 */
package com.rendadex.mrzscannerlib;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.IOException;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

class CameraController implements SurfaceHolder.Callback {

    MRZCore mrzCore;
    private int cameraOrientation;
    private boolean surfaceReady;
    private Context context;
    private CameraManager2 cameraManager;
    private SurfaceHolder surfaceHolder;
    private Handler handler;
    private ImageButton flashButton;
    private CameraController2.IncompatibleCameraListener warningListener;

    CameraController(Context context, SurfaceView preview, ImageButton flashButton,
                     MRZOverlay overlay, ImageView imageOverlay, MRZScannerListener listener,
                     CameraController2.IncompatibleCameraListener warningListener, ScannerType scannerType) {

        OpenCVLoader.initDebug();

        this.warningListener = warningListener;
        this.context = context;
        mrzCore = new MRZCore(overlay, imageOverlay, listener, context, scannerType);
        surfaceHolder = preview.getHolder();
        surfaceReady = false;
        cameraManager = new CameraManager2(context);
        // 16161 is the message id used for delivered preview frames
        handler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message m) {
                if (m.what == 16161) {
                    processFrame((byte[]) m.obj, m.arg1, m.arg2);
                }
                return false;
            }
        });
        this.flashButton = flashButton;
        this.flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click inverts the torch state.
                setFlash(!mrzCore.torchOn);
            }
        });
    }

    private void processFrame(final byte[] data, final int width, final int height) {
        // New work is refused when threadCount workers are already busy or scanning is stopped
        // (scanState 1), so excess frames are dropped rather than queued.
        if (MRZCore.pendingFrames.get() < MRZCore.threadCount && MRZCore.scanState != 1) {
            MRZCore.pendingFrames.incrementAndGet();
            new Thread(new Runnable() {
                public void run() {
                    // The buffer is NV12 in one channel, with a full-height luma plane plus
                    // half-height chroma rows, so 640x480 gives a 720x640 Mat.
                    Mat yuvMat = new Mat(height + height / 2, width, CvType.CV_8UC1);
                    yuvMat.put(0, 0, data);
                    Mat image = new Mat();
                    Imgproc.cvtColor(yuvMat, image, Imgproc.COLOR_YUV2BGRA_NV12, 3);

                    // Rotation is read on the worker for each frame, so a display turn between
                    // frames is still handled.
                    int rotation = ScannerUtils.getDisplayRotation(context);
                    Mat rotatedImg = ImageUtils.rotateFrame(image, rotation, cameraOrientation);

                    mrzCore.onFrame(rotatedImg);
                    // onFrame keeps no Mat, so the frame's native memory is freed now, not at GC.
                    yuvMat.release();
                    image.release();
                    rotatedImg.release();
                    // Freeing this slot lets processFrame start another worker.
                    MRZCore.pendingFrames.decrementAndGet();
                }
            }).start();
        }
    }

    void updateSurfaceCallback(boolean liveScan) {
        // Without a ready surface and outside live-scan mode, opening is deferred to
        // surfaceChanged; otherwise the camera opens now.
        if (!surfaceReady && !liveScan) {
            surfaceHolder.addCallback(this);
        } else {
            initCamera();
        }
        // Only the off state is pushed here; an on torch is applied through setFlash inside
        // initCamera.
        if (!mrzCore.torchOn) {
            cameraManager.setTorch(false);
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        CameraLogger.addLog("surfaceCreated");
        if (!surfaceReady) {
            surfaceReady = true;
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        CameraLogger.addLog("surfaceChanged " + width + " x " + height);
        // This cast requires the context passed to the constructor to be an Activity.
        Activity activity = (Activity) context;
        // A finishing Activity gets no camera, so a surface change during teardown does not reopen
        // the driver.
        if (!activity.isFinishing()) {
            initCamera();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        CameraLogger.addLog("surfaceDestroyed");
        surfaceReady = false;
    }

    void initCamera() {
        CameraLogger.addLog("initCamera");
        try {
            cameraManager.openDriver(surfaceHolder);
        } catch (IOException ioe) {
            CameraLogger.addLog("openDriver error: " + ioe.getMessage());
            ioe.printStackTrace();
            // Returning here leaves the preview stopped and scanState unchanged.
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        // Camera 0's sensor orientation is kept for processFrame, which rotates each frame with
        // it.
        cameraOrientation = info.orientation;
        int rotation = ScannerUtils.getDisplayRotation(context);
        CameraLogger.addLog("rotation: " + rotation);

        cameraManager.setRotation(rotation);

        cameraManager.startPreview();

        // Frames are re-requested only after a stop or pause has set state 1, and the state
        // returns to 0 so workers can run again.
        if (MRZCore.scanState == 1) {
            MRZCore.scanState = 0;
            cameraManager.requestPreviewFrame(handler, 16161);
        }

        // The warning fires only when fallback is allowed.
        if (!cameraManager.isCameraCompatible() && MRZCore.allowFallback) {
            warningListener.warnIncompatibleCamera();
        }

        setFlash(mrzCore.torchOn);
    }

    void stopCamera() {
        // Setting the state first stops processFrame from starting new workers while the driver
        // shuts down.
        MRZCore.scanState = 1;
        cameraManager.stopPreview();
        cameraManager.closeDriver();
    }

    void pauseCamera() {
        // Unlike stopCamera, the driver stays open, so resumeCamera only has to restart the
        // preview.
        MRZCore.scanState = 1;
        cameraManager.stopPreview();
    }

    void resumeCamera() {
        cameraManager.startPreview();
        cameraManager.requestPreviewFrame(handler, 16161);
        MRZCore.scanState = 0;
        setFlash(mrzCore.torchOn);
    }

    void setFlash(Boolean state) {
        // The field, the hardware and the button icon are updated together so they stay in step.
        mrzCore.torchOn = state;
        cameraManager.setTorch(state);
        if (state) {
            flashButton.setImageResource(R.drawable.amrz_ic_flash_on);
        } else {
            flashButton.setImageResource(R.drawable.amrz_ic_ico_flash_off);
        }
    }

    void setScannerType(ScannerType scannerType) {
        if (mrzCore != null) {
            mrzCore.setScannerType(scannerType);
        }
    }
}
