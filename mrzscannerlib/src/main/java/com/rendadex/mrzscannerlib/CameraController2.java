/*
 * Drives a rear camera through the camera2 API for MRZ scanning. When the TextureView's surface is
 * ready it picks a camera, sizes a YUV ImageReader, opens the device and starts a repeating
 * preview request that feeds both the view and the reader. Reader frames go through FrameListener
 * and FrameTask, which hand rotated Mats to MRZCore. Focus runs are posted as FocusTask to the
 * main looper and finished by FocusCaptureCallback, and those helpers read and write
 * requestBuilder, captureSession and focusInProgress directly. A one-permit semaphore is taken
 * before opening and returned in the device callback, and openCamera will not open again until
 * closeCamera has run.
 */
package com.rendadex.mrzscannerlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Requires API 21 because it uses camera2 throughout; its package-private fields are read and
 * written by FocusTask, FocusCaptureCallback, FrameListener and FrameTask.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class CameraController2 {

    final static String TAG = CameraController2.class.getSimpleName();

    /**
     * Holds a Surface.ROTATION_* constant, refreshed in configureTransform; FrameTask uses it with
     * sensorOrientation to rotate frames, and getFocusRegion uses it to orient the overlay.
     */
    int displayRotation;
    String cameraId;
    private CameraDevice cameraDevice;
    /**
     * One permit: openCamera takes it before requesting the device, a state callback gives it
     * back, and closeCamera holds it while tearing down, so a close cannot run in the middle of an
     * open.
     */
    private Semaphore cameraLock = new Semaphore(1);

    /**
     * YUV size chosen in chooseCamera; the TextureView buffer and the ImageReader both use these
     * dimensions.
     */
    private Size previewSize;

    private TextureView textureView;
    CameraCaptureSession captureSession;

    private boolean flashAvailable;
    private IncompatibleCameraListener warningListener;

    /**
     * Sensor active-array rectangle in sensor pixels, the coordinate space for every
     * MeteringRectangle built here; null until chooseCamera reaches a camera with a stream map
     * that supports YUV.
     */
    private Rect activeArray;

    /**
     * Makes openCamera a no-op after the first call; only closeCamera resets it.
     */
    private boolean cameraStarted = false;
    /**
     * Mutated in place by this class, FocusTask and FocusCaptureCallback; a change reaches the
     * camera only when a request is built from it and submitted again.
     */
    CaptureRequest.Builder requestBuilder;
    int sensorOrientation;
    private ImageReader imageReader;
    private ImageButton flashButton;
    /**
     * True from when FocusTask queues its trigger capture until FocusCaptureCallback sees it
     * finish or fail; while it is set, new focus runs are dropped.
     */
    boolean focusInProgress = false;
    MRZCore core;

    Context context;
    /**
     * Small 3-channel Mat passed with every ID-session frame to MRZCore.checkForMotion.
     */
    Mat previousFrame = new Mat(10, 10, CvType.CV_8UC(3));


    /**
     * Entry point of the camera path: the first available surface opens the camera, and size
     * changes only redo the preview transform.
     */
    final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            CameraLogger.addLog("onSurfaceTextureAvailable: " + width + " x " + height);
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            CameraLogger.addLog("onSurfaceTextureSizeChanged: " + width + " x " + height);
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            CameraLogger.addLog("onSurfaceTextureDestroyed");
            // Returning true lets the TextureView release the SurfaceTexture itself; closing the
            // camera is left to closeCamera.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }

    };

    /**
     * Each outcome returns the permit openCamera took, so closeCamera and later opens do not
     * block.
     */
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(@NonNull CameraDevice cDevice) {
            CameraLogger.addLog("onOpened");
            cameraLock.release();
            // Stored before createCameraSession, which builds its request from this device.
            cameraDevice = cDevice;
            createCameraSession();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cDevice) {
            CameraLogger.addLog("onDisconnected");
            cameraLock.release();
            // The device is closed and dropped, so a session callback arriving later sees null and
            // does not start the preview.
            cDevice.close();
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice cDevice, int error) {
            CameraLogger.addLog("onError: " + error);
            cameraLock.release();
            cDevice.close();
            cameraDevice = null;
        }
    };
    /**
     * Registered on every ImageReader that chooseCamera creates, so frame handling continues when
     * the reader is replaced.
     */
    private final ImageReader.OnImageAvailableListener imageListener = new FrameListener(this);

    CameraController2(Context context, MRZScannerListener mrzScannerListener, TextureView textureView, ImageButton flashButton, IncompatibleCameraListener warningListener, MRZOverlay mrzOverlay, ImageView imageOverlay, ScannerType scannerType) {
        // Loads the OpenCV native libraries that the Mat-based frame path needs.
        OpenCVLoader.initDebug();
        this.context = context;
        core = new MRZCore(mrzOverlay, imageOverlay, mrzScannerListener, context, scannerType);
        this.textureView = textureView;
        this.flashButton = flashButton;
        this.warningListener = warningListener;
        this.textureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tap focus applies only in ID-session mode and only once a camera was chosen,
                // since activeArray stays null otherwise.
                if (core.getScannerType() == ScannerType.SCANNER_TYPE_ID_SESSION && activeArray != null) {
                    // Only the press focuses; moves and the release are reported as unhandled.
                    if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                        return false;
                    }

                    // The view is mapped as if turned 90 degrees against the sensor: the
                    // horizontal tap position scales by the array height and becomes the
                    // rectangle's top, and the vertical position scales by the width and becomes
                    // its left. E.g. a tap at (540, 1200) on a 1080x2400 view with a 4000x3000
                    // array gives x 1500 and y 2000, so xMin 1850 and yMin 1350.
                    int x = (int) (event.getX() / v.getWidth() * activeArray.height());
                    int y = (int) (event.getY() / v.getHeight() * activeArray.width());
                    // A 300-pixel square around the tap, clamped at zero on the low edges.
                    int touchSize = 300;
                    int xMin = Math.max(y - touchSize / 2, 0);
                    int yMin = Math.max(x - touchSize / 2, 0);

                    // Weight one below the maximum, whereas the overlay region from
                    // createMeteringRectangle uses the maximum.
                    MeteringRectangle focusArea = new MeteringRectangle(xMin, yMin, touchSize, touchSize, MeteringRectangle.METERING_WEIGHT_MAX - 1);
                    triggerFocus(focusArea);
                }
                return true;
            }
        });
    }

    /**
     * Posted to the main looper so FrameTask worker threads can call it too; a null region makes
     * FocusTask use getFocusRegion, and the task does nothing while a focus run is in progress.
     */
    void triggerFocus(MeteringRectangle focusRegion) {
        new Handler(Looper.getMainLooper()).post(new FocusTask(this, focusRegion));
    }

    /**
     * Maps the scan overlay, stored as percentages, into sensor coordinates by undoing the angle
     * between display and sensor: 90 and 270 swap the axes, and 180 and 270 measure from the far
     * edges. The angle sums the rotation-table value for displayRotation, sensorOrientation and
     * 270; e.g. with a table value of 0 and a sensor at 90, (0 + 90 + 270) % 360 = 0, so the
     * overlay is used unchanged.
     */
    final MeteringRectangle getFocusRegion() {
        final int degrees = (ImageUtils.rotationTable.get(displayRotation) + sensorOrientation + 270) % 360;
        switch (degrees) {
            case 0: {
                return createMeteringRectangle(MRZCore.overlayX, MRZCore.overlayY, MRZCore.overlayWidth, MRZCore.overlayHeight);
            }
            case 90: {
                return createMeteringRectangle(MRZCore.overlayY, MRZCore.overlayX, MRZCore.overlayHeight, MRZCore.overlayWidth);
            }
            case 180: {
                return createMeteringRectangle(100f - MRZCore.overlayX - MRZCore.overlayWidth, 100f - MRZCore.overlayY - MRZCore.overlayHeight, MRZCore.overlayWidth, MRZCore.overlayHeight);
            }
            case 270: {
                return createMeteringRectangle(100f - MRZCore.overlayY - MRZCore.overlayHeight, 100f - MRZCore.overlayX - MRZCore.overlayWidth, MRZCore.overlayHeight, MRZCore.overlayWidth);
            }
        }
        // Any angle that is not a multiple of 90 falls back to the unrotated overlay.
        return createMeteringRectangle(MRZCore.overlayX, MRZCore.overlayY, MRZCore.overlayWidth, MRZCore.overlayHeight);
    }

    private MeteringRectangle createMeteringRectangle(final float regX, final float regY, final float regWidth, final float regHeight) {
        // Overlay values are percentages; e.g. overlayX 10 on a 4000-wide array gives xMin 400.
        // Needs activeArray, which chooseCamera sets for the camera it opens.
        final int xMin = (int) (regX / 100f * activeArray.width());
        final int yMin = (int) (regY / 100f * activeArray.height());
        final int width = (int) (regWidth / 100f * activeArray.width());
        final int height = (int) (regHeight / 100f * activeArray.height());
        return new MeteringRectangle(xMin, yMin, width, height, MeteringRectangle.METERING_WEIGHT_MAX);
    }

    /**
     * Walks the non-front cameras that can output YUV_420_888 and configures each in turn: preview
     * size, ImageReader, orientation, flash and active array. It returns true at the first camera
     * with an output size above 4.5 megapixels and more than one AF mode. Otherwise the last such
     * camera stays configured and false is returned, which openCamera turns into a compatibility
     * warning.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private boolean chooseCamera(int width, int height) {
        boolean highlyCapable = false;
        boolean multipleAfModes = false;
        CameraManager cameraManager = (CameraManager) this.context.getSystemService(Context.CAMERA_SERVICE);
        try {

            CameraLogger.addLog("Available CameraIDs: ");
            // This first pass only logs each camera's stream map for diagnostics.
            for (String cameraID : cameraManager.getCameraIdList()) {
                CameraLogger.addLog(cameraID);
                StreamConfigurationMap map = cameraManager.getCameraCharacteristics(cameraID).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    CameraLogger.addLog("map == null");
                } else {
                    CameraLogger.addLog(map.toString());
                }
            }

            for (String cameraID : cameraManager.getCameraIdList()) {
                CameraLogger.addLog("Camera ID " + cameraID);
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraID);

                Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                // Front cameras are skipped; a camera that reports no LENS_FACING is still
                // considered.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    CameraLogger.addLog("CameraCharacteristics.LENS_FACING_FRONT");
                    continue;
                }

                StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // A camera with no stream map is not configured but is not skipped by continue
                // either; the loop simply moves on to the next one.
                if (map == null) {
                    CameraLogger.addLog("map == null");
                } else {
                    if (!ScannerUtils.containsValue(map.getOutputFormats(), ImageFormat.YUV_420_888)) {
                        CameraLogger.addLog("YUV_420_888 not supported");
                        continue;
                    }
                    final Point maxSize = ScannerUtils.getDisplaySize(this.context);
                    final int maxWidth = maxSize.x, maxHeight = maxSize.y;
                    CameraLogger.addLog("displaySize " + maxWidth + " x " + maxHeight);
                    final Size[] outputSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
                    // The ratio is long side over short, whatever the display orientation; e.g. a
                    // 1080x2340 display gives 2340 / 1080 ≈ 2.17.
                    Point previewSize = ScannerUtils.findBestPreviewSize(ScannerUtils.toSizeList(outputSizes), (float) Math.max(maxWidth, maxHeight) / Math.min(maxWidth, maxHeight));
                    // Both checks are this camera's own, not carried over from an earlier one.
                    highlyCapable = false;
                    multipleAfModes = false;
                    for (Size size : outputSizes) {
                        // Above 4.5 megapixels: 2592x1944 (about 5.04 M) passes, 1920x1080 (about
                        // 2.07 M) does not.
                        if (size.getWidth() * size.getHeight() > 4500000) {
                            highlyCapable = true;
                            break;
                        }
                    }
                    final int[] availableAfModeArray = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                    if (availableAfModeArray != null && availableAfModeArray.length > 1) {
                        multipleAfModes = true;
                    }
                    CameraLogger.addLog("AF Modes: ");
                    for (int mode : availableAfModeArray) {
                        CameraLogger.addLog(mode + "");
                    }

                    // Up to threadCount images may be held by FrameTasks; the 2 extra leave room
                    // for acquireLatestImage, which takes a newer image before closing older ones.
                    // An earlier camera's reader is closed first.
                    if (imageReader != null) {
                        imageReader.close();
                    }
                    imageReader = ImageReader.newInstance(previewSize.x, previewSize.y, ImageFormat.YUV_420_888, MRZCore.threadCount + 2);
                    // A null handler delivers frames on the calling thread's looper.
                    imageReader.setOnImageAvailableListener(imageListener, null);

                    sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    // Stored as a Size for createCameraSession and configureTransform; the local
                    // Point above shadows this field.
                    this.previewSize = new Size(previewSize.x, previewSize.y);

                    // Boolean.TRUE.equals treats a missing key as no flash.
                    flashAvailable = Boolean.TRUE.equals(cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));

                    cameraId = cameraID;
                    // Kept for each candidate, since the last one is opened even when none passes.
                    activeArray = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    CameraLogger.addLog("Flash supported: " + flashAvailable);
                    if (flashAvailable) {
                        flashButton.setVisibility(View.VISIBLE);
                        flashButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Each click toggles the torch.
                                setFlash(!core.torchOn);
                            }
                        });
                    }
                    // The first camera that passes both checks wins, and the loop stops with its
                    // settings in place.
                    if (multipleAfModes && highlyCapable) {
                        CameraLogger.addLog("Chosen camera id : " + cameraID);
                        return true;
                    }

                }

            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // Reached when no camera passed or the camera service threw; the flags then describe the
        // last camera whose checks ran.
        return multipleAfModes && highlyCapable;
    }

    /**
     * Runs from onOpened once the device exists; it needs both the TextureView surface and the
     * ImageReader and does nothing if either is missing.
     */
    private void createCameraSession() {
        try {
            final SurfaceTexture surfaceTexture = this.textureView.getSurfaceTexture();
            if (surfaceTexture == null)
                return;
            if (this.imageReader == null) {
                return;
            }

            // The TextureView buffer gets the reader's size, so the preview and the reader receive
            // frames of the same dimensions.
            surfaceTexture.setDefaultBufferSize(this.previewSize.getWidth(), this.previewSize.getHeight());
            final Surface surface = new Surface(surfaceTexture);

            requestBuilder = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(surface);
            // Both surfaces are targets of the repeating request, so each preview frame also lands
            // in the reader and reaches FrameListener.
            requestBuilder.addTarget(imageReader.getSurface());

            // The session must be created with every surface the request targets, or the capture
            // calls fail.
            final List<Surface> surfaceList = Arrays.asList(surface, imageReader.getSurface());

            cameraDevice.createCaptureSession(surfaceList, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull final CameraCaptureSession cSession) {
                    // The device may have been closed between creating the session and this
                    // callback.
                    if (cameraDevice == null)
                        return;
                    captureSession = cSession;
                    try {
                        if (core.getScannerType() == ScannerType.SCANNER_TYPE_ID_SESSION) {
                            // ID-session mode starts with a one-shot AF run on the overlay region
                            // instead of continuous focus.
                            triggerFocus(null);
                        } else {
                            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        }
                        // The torch choice survives a reopen because it lives in core.torchOn.
                        if (flashAvailable && core.torchOn) {
                            requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                            flashButton.setImageResource(R.drawable.amrz_ic_flash_on);
                        }
                        captureSession.setRepeatingRequest(requestBuilder.build(), null, null);
                        // Zero lets FrameListener accept frames again; closeCamera sets it to 1 to
                        // stop them.
                        MRZCore.scanState = 0;
                    } catch (CameraAccessException e) {
                        CameraLogger.addLog("onConfigured Error : " + e.getMessage());
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        CameraLogger.addLog("onConfigured Error : " + e.getMessage());
                        e.printStackTrace();
                    }

                }

                @Override
                public void onConfigureFailed(@NonNull final CameraCaptureSession cameraCaptureSession) {
                    CameraLogger.addLog("onConfigureFailed");
                    Log.i(TAG, "onConfigureFailed");
                }
            }, null);
        } catch (CameraAccessException e) {
            CameraLogger.addLog("CameraAccessException " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fits the preview buffer into the TextureView for the current display rotation and records
     * that rotation for frame processing; bufferRect takes the preview height as its width and the
     * preview width as its height.
     */
    private void configureTransform(final int width, final int height) {
        if (null == this.textureView || null == this.previewSize) {
            return;
        }

        this.displayRotation = ScannerUtils.getDisplayRotation(this.context);
        final Matrix matrix = new Matrix();
        final RectF viewRect = new RectF(0, 0, width, height);
        final RectF bufferRect = new RectF(0, 0, this.previewSize.getHeight(), this.previewSize.getWidth());
        final float centerX = viewRect.centerX();
        final float centerY = viewRect.centerY();
        // At 90 or 270 degrees the view is mapped onto the centred buffer, scaled to cover the
        // view, and rotated by 90 * (rotation - 2), which is -90 degrees for ROTATION_90 and +90
        // for ROTATION_270.
        if (Surface.ROTATION_90 == this.displayRotation || Surface.ROTATION_270 == this.displayRotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // Cover scale: e.g. a 2340x1080 view with a 1920x1080 preview gives max(1080 / 1080,
            // 2340 / 1920) = 1.21875.
            final float scale = Math.max((float) height / this.previewSize.getHeight(), (float) width / this.previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (this.displayRotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == this.displayRotation) {
            // An upside-down display only needs a half turn; ROTATION_0 keeps the identity matrix.
            matrix.postRotate(180, centerX, centerY);
        }
        this.textureView.setTransform(matrix);
    }

    /**
     * Picks and configures a camera, sets the view transform, then requests the device
     * asynchronously; cameraStateCallback continues with createCameraSession.
     */
    @SuppressLint("MissingPermission")
    void openCamera(final int width, final int height) {
        if (cameraStarted) {
            return;
        }
        cameraStarted = true;
        final boolean result = this.chooseCamera(width, height);
        this.configureTransform(width, height);
        final CameraManager manager = (CameraManager) this.context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Returns without opening after 2.5 s if an earlier open or close still holds the
            // permit; the permit taken here is released in cameraStateCallback.
            if (!this.cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                return;
            }
            manager.openCamera(cameraId, this.cameraStateCallback, null);
        } catch (CameraAccessException e) {
            CameraLogger.addLog("openCamera2 Error : " + e.getMessage());
            e.printStackTrace();
        } catch (InterruptedException e) {
            CameraLogger.addLog("openCamera2 Error : " + e.getMessage());
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }

        // Skipped when the lock times out; otherwise the warning depends only on whether
        // chooseCamera found a camera passing both checks, not on whether opening succeeds.
        if (!result && MRZCore.allowFallback) {
            this.warningListener.warnIncompatibleCamera();
        }
    }

    /**
     * Pauses the preview and frame stream without closing the session; exceptions from a closed
     * session are only printed.
     */
    void stopRepeating() {
        try {
            if (captureSession != null) {
                captureSession.stopRepeating();
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes with the current requestBuilder settings; the torch is set again only when it is on,
     * and otherwise the builder keeps its last flash mode.
     */
    void startRepeating() {
        if (captureSession != null) {
            try {
                if (core.torchOn) {
                    requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                }
                captureSession.setRepeatingRequest(requestBuilder.build(), null, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases the session, device and reader in that order under the camera lock, after which
     * openCamera may run again.
     */
    void closeCamera() {
        cameraStarted = false;
        // Closing discards pending captures without callbacks, so none is left to clear this.
        focusInProgress = false;
        // Stops FrameListener from starting new FrameTasks before the reader goes away.
        MRZCore.scanState = 1;
        try {
            // Blocks until the permit taken by openCamera has come back through
            // cameraStateCallback.
            this.cameraLock.acquire();
            if (null != this.captureSession) {
                this.captureSession.close();
                this.captureSession = null;
            }
            if (null != this.cameraDevice) {
                this.cameraDevice.close();
                this.cameraDevice = null;
            }
            if (null != this.imageReader) {
                this.imageReader.close();
                this.imageReader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            this.cameraLock.release();
        }
    }

    /**
     * The requested state is always stored in core.torchOn, so onConfigured or startRepeating
     * applies it later even when no session exists yet.
     */
    void setFlash(Boolean state) {
        core.torchOn = state;
        if (this.flashAvailable && captureSession != null) {
            try {
                if (state) {
                    requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                    flashButton.setImageResource(R.drawable.amrz_ic_flash_on);
                } else {
                    requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    flashButton.setImageResource(R.drawable.amrz_ic_ico_flash_off);
                }
                // Resubmitting the repeating request is what makes the new flash mode reach the
                // camera.
                captureSession.setRepeatingRequest(requestBuilder.build(), null, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Only forwards the mode to MRZCore; tap focus, session start and motion checks read it from
     * there.
     */
    void setScannerType(ScannerType scannerType) {
        if (null != core) {
            core.setScannerType(scannerType);
        }
    }

    /**
     * Implemented by the host to learn that no camera met the resolution and AF checks; openCamera
     * calls it when MRZCore.allowFallback is set.
     */
    interface IncompatibleCameraListener {

        void warnIncompatibleCamera();
    }

}
