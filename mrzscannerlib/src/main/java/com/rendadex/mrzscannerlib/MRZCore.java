package com.rendadex.mrzscannerlib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Class which manages core results iteration and result parsing. All interaction between java and c++ is located here.
 */
class MRZCore {

    static {
        // Loaded when the class initializes, so every native method below is bound before first
        // use. A missing library makes class initialization fail with UnsatisfiedLinkError.
        System.loadLibrary("mrz-native-lib");
    }

    MRZOverlay overlay;
    MRZScannerListener listener;
    Vibrator vibrator;
    /**
     * Torch state, which the camera controllers apply again whenever the camera restarts
     */
    boolean torchOn = false;
    /**
     * Type of the scanner
     */
    ScannerType scannerType = ScannerType.SCANNER_TYPE_MRZ;
    /**
     * Check digits validation. Default value is true
     */
    static boolean validateCheckDigits = true;
    /**
     * Document Number filter. Default value is true
     */
    static boolean useDocumentNumberFilter = true;
    /**
     * Caching flag. Default value is true
     */
    static boolean useCache = true;
    /**
     * Effort level default value is "try harder"
     */
    static MRZEffortLevel effortLevel = MRZEffortLevel.EFFORT_LEVEL_TRY_HARDER;

    /**
     * Flag indicating front/back scan state
     */
    static MRZOverlayState overlayState = MRZOverlayState.NORMAL;
    /**
     * In an ID session the MRZ result is stored here until the front side image is also captured
     */
    static MRZResultModel pendingResult;

    /**
     * Flag indicating if multiple frames verification is allowed
     */
    static boolean allowMultiFrame = false;

    /**
     * Flag indicating if device is allowed to vibrate after scan success
     */
    static boolean vibrateOnScan = true;

    /**
     * Flag indicating if scanner should not stop after first scan success
     */
    static boolean keepTrying = false;
    /**
     * Flag indicating if a result with the same document number as the last one should be skipped
     */
    static boolean matchDocumentNumber = true;
    /**
     * Flag indicating if face detection is allowed
     */
    static boolean requireFaceDetection = true;
    /**
     * Document number from last successful scan
     */
    static String lastDocumentNumber = "";

    /**
     * Flag passed to the native scanner telling if Camera2 is allowed
     */
    private static boolean camera2Allowed = false;
    static boolean allowFallback = true;

    /**
     * Overlay rectangle coordinates
     */
    static float overlayX = 1;
    /**
     * Together with overlayX these are percentages of the preview, not pixels. For example, x=1
     * and width=98 span 1% to 99% of the width.
     */
    static float overlayY = 30;
    static float overlayWidth = 98;
    static float overlayHeight = 40;

    /**
     * If image was resized we use this values to calculate overlay rectangle size
     */
    static float scaleX = 1;
    static float scaleY = 1;

    /**
     * Flag indicating if face should be detected in official document
     */
    static boolean detectPortrait = true;
    /**
     * Flag indicating if signature should be detected in official document
     */
    static boolean detectSignature = true;
    /**
     * Flag indicating if full document image should be detected in official document
     */
    static boolean detectFullImage = true;

    static boolean scanIdBack = true;

    /**
     * Only the value 1 blocks frames. processDocumentImage captures an image only when the value
     * is 2 or the type is passport.
     */
    static int scanState = 1; //0 - scan; 1 - scanning in progress, do not scan
    /** Counted up by the camera threads and down by the frame workers, so it is atomic. */
    static final AtomicInteger pendingFrames = new AtomicInteger();

    static final int cpuCount = Runtime.getRuntime().availableProcessors();

    /**
     * Caps the count at two: 8 cores give 2, and a single core gives 1.
     */
    static int threadCount = Math.min(2, cpuCount);

    /**
     * MRZ main constructor
     *
     * @param overlay  - Overlay object responsible for drawing UI elements on top of preview
     * @param listener - MRZ scanner event listener
     */
    MRZCore(MRZOverlay overlay, ImageView imageOverlay, MRZScannerListener listener, Context context, ScannerType type) {
        this.overlay = overlay;
        this.listener = listener;
        scannerType = type;

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Prepared here because every native scan call takes its data path from
        // TesseractFileHelper.getTessDataPath().
        TesseractFileHelper.initTessData(context);
    }

    static native int registerWithLicenseKey(Context context, String licenseKey, String appName, String appUID, String appFilesPath);

    static native long shouldCallBack(String appName);

    static native String getLid(String callback);

    static native String encryptCommunication(String value);

    static native String decryptCommunication(String value);

    static native String getAndroidID(Context context);

    static native String mrzString(long address, int[] detectedQuad, boolean compresionFlag,
                                   String tesseractPath, boolean validateCheckDigits, boolean useFilters, boolean cameraOld,
                                   float cropRectX, float cropRectY, float cropRectWidth, float cropRectHeight,
                                   int detectionMode, boolean passportCheckNumberChange, boolean isCamera2Allowed,
                                   int effortLevel, boolean requireFaceDetection
    );

    static native void setValidCountryCodes(String[] document);

    static native String sdkVersionNative();

    /**
     * Detects portrait, signature and full document image in the frame and writes them into the given Mats.
     */
    static native int faceDetection(long address, long portrait, long signature, long fullImage,
                                    String tesseractPath, String issuingCountry, int[] rectArray, boolean detectPortrait, boolean detectSignature, boolean detectFullImage);

    static native int scanForIDBack(long address, long idBack, int[] rectArray);

    /**
     * Generates the final cache key
     */
    static native String finalCacheKey(String mrzResult, String licenseKey, int detectionMode);

    static native int[] findDocumentImageNative(long address, String tesseractPath, boolean passport, boolean capture,
                                          float cropRectX, float cropRectY, float cropRectWidth, float cropRectHeight);

    static native boolean checkForMotion(long mat1Add, long mat2Add, float cropRectX, float cropRectY, float cropRectWidth, float cropRectHeight);

    /**
     * Document-image path. It finds the document outline inside the crop region and draws it. Once
     * a full quad is found, it hands the frame to DocumentImageTask on the main thread. It returns
     * at once while scanState is 1.
     */
    private void processDocumentImage(Mat mat) {
        int imageWidth = mat.cols();
        int imageHeight = mat.rows();

        if (scanState == 1) { //block scanning
            return;
        }

        //detect document image and show it in overlay
        ScanRect scanRect = ScannerUtils.getCropRegion(overlayX, overlayY, overlayWidth, overlayHeight, scaleX, scaleY, false);

        // This local shadows the static scanIdBack flag. Here it only tells the native side
        // whether to capture, which is true for ID-front scans and for the front step of an ID
        // session.
        boolean scanIdBack = (scannerType == ScannerType.SCANNER_TYPE_DOC_IMAGE_ID_FRONT || (scannerType == ScannerType.SCANNER_TYPE_ID_SESSION && overlayState == MRZOverlayState.SCANNING_FRONT));

        int[] frameContours = MRZCore.findDocumentImageNative(mat.getNativeObjAddr(), TesseractFileHelper.getTessDataPath(),
                (scannerType == ScannerType.SCANNER_TYPE_DOC_IMAGE_PASSPORT),
                scanIdBack,
                scanRect.x, scanRect.y, scanRect.width, scanRect.height);

        if (overlay != null) {
            overlay.showCorners(frameContours, imageWidth, imageHeight, MRZOverlay.OverlayColor.OVERLAY_COLOR_GREEN);
        }

        // Eight ints are four x,y corners. Anything shorter means no document was found.
        if (frameContours.length == 8 && (scanState == 2 || scannerType == ScannerType.SCANNER_TYPE_DOC_IMAGE_PASSPORT)) {
            // State 1 is set before posting, so later frames stop at the check at the top until
            // the dialog or listener reopens scanning.
            if (scanState != 1) {
                scanState = 1;

                // The bitmap is built here, before posting, so the posted task never touches the
                // Mat.
                Bitmap bitmap = ImageUtils.matToBitmap(mat);

                new Handler(Looper.getMainLooper()).post(new DocumentImageTask(this, bitmap));
            }
        }
    }

    /**
     * Vibrates for 220 ms after a success. API 26+ needs VibrationEffect, and older releases use
     * the millisecond overload. Does nothing when vibrateOnScan is false.
     */
    static void vibrate(Vibrator vibrator) {
        if (vibrateOnScan) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(220, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(220);
            }
        }
    }

    private boolean scanFrame(Mat mat, boolean compressionFlag, int detectionMode) {
        return scanFrameDetailed(mat, compressionFlag, detectionMode, false);
    }

    /**
     * This is main scanning method which processes results from native code
     *
     * @param mat - Mat frame in which MRZ string should be detected/decoded
     * @return returns true if succeed otherwise false
     */
    private boolean scanFrameDetailed(Mat mat, boolean compressionFlag, int detectionMode, boolean halfSize) {
        // halfSize is true only for still images coming from scanImage.
        ScanRect scanRect = ScannerUtils.getCropRegion(overlayX, overlayY, overlayWidth, overlayHeight, scaleX, scaleY, halfSize);

        // Native code fills this with four x,y corner pairs of the detected MRZ. showCorners
        // ignores it while any value is still zero.
        int[] roi = new int[8];
        String iVisionResult = MRZCore.mrzString(mat.getNativeObjAddr(), roi, compressionFlag,
                TesseractFileHelper.getTessDataPath(),
                validateCheckDigits,
                useDocumentNumberFilter,
                useCache,
                scanRect.x, scanRect.y, scanRect.width, scanRect.height,
                detectionMode,
                allowMultiFrame,
                camera2Allowed,
                effortLevel.getValue(),
                requireFaceDetection);

        try {
            // A null or empty string means the native scanner found no MRZ in this frame.
            if (iVisionResult != null && !iVisionResult.isEmpty()) {

                JSONObject filteredResult = new JSONObject(iVisionResult);
                // Corners are shown even for unsuccessful reads: yellow while check digits fail,
                // green once they pass.
                MRZOverlay.OverlayColor color = MRZOverlay.OverlayColor.OVERLAY_COLOR_YELLOW;
                if (filteredResult.getBoolean("are_check_digits_valid")) {
                    color = MRZOverlay.OverlayColor.OVERLAY_COLOR_GREEN;
                }
                if (overlay != null) {
                    overlay.showCorners(roi, mat.cols(), mat.rows(), color);
                }

                // Requiring scanState != 1 drops results that arrive after another frame already
                // claimed success.
                if (filteredResult.getBoolean("success") && scanState != 1) {
                    // With keepTrying the state stays open, so later frames keep producing
                    // results.
                    if (!keepTrying) {
                        scanState = 1; //block next scans
                    }

                    // Whole seconds, truncated: 12345678 ms becomes 12345.
                    final long frameTimestamp = System.currentTimeMillis() / 1000;

                    final MRZResultModel result = new MRZResultModel(filteredResult, frameTimestamp);
                    boolean shouldSkipResult = false;
                    // Drops a repeat read of the document just delivered, so holding one card in
                    // view yields one result.
                    if (matchDocumentNumber) {
                        shouldSkipResult = lastDocumentNumber.equals(result.documentNumber); //same document as last
                    }

                    if (scannerType == ScannerType.SCANNER_TYPE_ID_SESSION) { //ID session accepts only IDs
                        if (!result.isId()) { //passport won't be allowed, just any type of id
                            shouldSkipResult = true;
                        }
                    }

                    // Reopening matters even with keepTrying off, because scanState was set to 1
                    // above.
                    if (shouldSkipResult) {
                        scanState = 0; //allow next scans
                        return false;
                    }

                    // Recorded only for accepted results, so a skipped read never replaces the
                    // last document number.
                    lastDocumentNumber = result.documentNumber;

                    vibrate(vibrator);

                    boolean shouldScanDetail = detectPortrait || detectSignature || detectFullImage;

                    // Passports get portrait, signature and full-image crops, while IDs get the
                    // back image instead. The roi corners guide both native crops.
                    if (result.isPassport() && shouldScanDetail) {
                        //do detailed scan
                        ImageBuffers buffers = detectPortraitAndSignature(mat, result.issuingCountry, roi);

                        result.portrait = buffers.portrait;
                        result.signature = buffers.signature;
                        result.fullImage = buffers.fullImage;
                    } else if (result.isId() && scanIdBack) { //scan for id back image
                        Mat idBackMat = new Mat();
                        scanForIDBack(mat.getNativeObjAddr(), idBackMat.getNativeObjAddr(), roi);

                        result.idBack = ImageUtils.matToBitmap(idBackMat);
                    }

                    // Callbacks run on the main thread. An ID session holds the result back until
                    // the front image is confirmed.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (scannerType == ScannerType.SCANNER_TYPE_ID_SESSION) {
                                pendingResult = result; //store scanned ID data until the front side image is also captured
                                restartScanning();
                            } else {
                                if (listener != null) {
                                    listener.successfulScanWithResult(result);
                                }
                            }
                        }
                    });

                    return true;

                }
            }
        } catch (CvException e) {
            Log.d("Exception",   "Error message: " + e.getMessage());
            return false;
        } catch (JSONException e) {
            // A missing "success" or "are_check_digits_valid" key lands here, and the frame counts
            // as failed.
            Log.d("Exception",   "Error message: " + e.getMessage());
        }

        return false;
    }

    /**
     * Switches an ID session to the front-side step after the MRZ on the back was read. The
     * overlay must be the MRZOverlay view, whose context supplies the orientation.
     */
    private void restartScanning() {
        overlayState = MRZOverlayState.SCANNING_FRONT;
        Context context = overlay.getContext();
        updateOverlayRect(context.getResources().getConfiguration().orientation);
        // Scanning reopens 500 ms later. This Handler binds to the calling thread's looper, which
        // is the main one, since this runs from a posted runnable.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scanState = 0;
            }
        }, 500);
    }

    /**
     * Picks the crop rect for the current step. Portrait stacks passportRect (back) above
     * frontRect, and landscape puts backRect and idFrontRect side by side. NORMAL state leaves the
     * rect unchanged.
     */
    static void updateOverlayRect(int orientation) {
        ScanRect rect;
        if (overlayState == MRZOverlayState.SCANNING_FRONT) {
            rect = orientation == Configuration.ORIENTATION_PORTRAIT ? MRZOverlay.frontRect : MRZOverlay.idFrontRect;
        } else if (overlayState == MRZOverlayState.SCANNING_BACK) {
            rect = orientation == Configuration.ORIENTATION_PORTRAIT ? MRZOverlay.passportRect : MRZOverlay.backRect;
        } else {
            return;
        }

        overlayX = rect.x;
        overlayY = rect.y;
        overlayWidth = rect.width;
        overlayHeight = rect.height;
    }

    /**
     * Processes the document image using the native library to detect face, signature and full image.
     *
     * @param mat the input Mat object
     * @param issuingCountry the issuing country code
     * @param rectArray the array of rectangle coordinates
     * @return the ImageBuffers object containing the face, signature and full image bitmaps
     */
    private ImageBuffers detectPortraitAndSignature(Mat mat, String issuingCountry, int[] rectArray) {
        // Each output Mat starts empty, is filled by native code, and is then converted to a
        // Bitmap.
        ImageBuffers buffers = new ImageBuffers();

        Mat portrait = new Mat();
        Mat signature = new Mat();
        Mat fullImage = new Mat();

        MRZCore.faceDetection(mat.getNativeObjAddr(), portrait.getNativeObjAddr(), signature.getNativeObjAddr(),
                fullImage.getNativeObjAddr(), TesseractFileHelper.getTessDataPath(), issuingCountry, rectArray, detectPortrait, detectSignature, detectFullImage);

        buffers.portrait = ImageUtils.matToBitmap(portrait);
        buffers.signature = ImageUtils.matToBitmap(signature);
        buffers.fullImage = ImageUtils.matToBitmap(fullImage);

        return buffers;
    }

    /**
     * Posts scanImageFailed on the main thread and expects a non-null listener.
     */
    static void notifyScanFailed(final MRZScannerListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.scanImageFailed();
            }
        });
    }

    /**
     * @param context Context
     * @return returns true if you want to allow camera2 support, if running api level is above 20
     */
    static boolean supportsCamera2(Context context) {
        // Camera2 does not exist below API 21, so the answer there is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Android 5.0
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

            if (cameraManager != null) {
                try {
                    // Only the first listed camera is checked. An empty list throws here and is
                    // caught, giving false.
                    String cameraId = cameraManager.getCameraIdList()[0];
                    CameraCharacteristics camChar = cameraManager.getCameraCharacteristics(cameraId);
                    int deviceLevel = camChar.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                    CameraLogger.addLog("allowCamera2Support: " + deviceLevel);
                    // LEGACY hardware runs Camera2 on the old camera stack, so it counts as
                    // unsupported.
                    return deviceLevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;

                } catch (Exception e) {
                    CameraLogger.addLog("allowCamera2Support Errror: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    static void setCamera2Allowed(boolean value) {
        camera2Allowed = value;
    }


    /**
     * This method is invoked for each delivered camera frame
     *
     * @param value - contains new Mat frame on which we are performing MRZ detection
     */
    void onFrame(Mat value) {
        // Detection mode 0 is used for MRZ frames and 2 for Swiss driving licences, while
        // scanImage uses 1.
        if (scannerType == ScannerType.SCANNER_TYPE_MRZ) {
            scanFrame(value, true, 0);
        } else if (scannerType == ScannerType.SCANNER_TYPE_SWISS_DRIVING_LICENCE) {
            scanFrame(value, true, 2);
        } else if (ScannerUtils.isDocumentType(scannerType)) {
            processDocumentImage(value);
        } else if (scannerType == ScannerType.SCANNER_TYPE_ID_SESSION) {
            // In NORMAL state, for example after the front image is confirmed, frames are ignored.
            if (overlayState == MRZOverlayState.NORMAL) {
                return;
            } else if (overlayState == MRZOverlayState.SCANNING_FRONT) {
                processDocumentImage(value);
            } else if (overlayState == MRZOverlayState.SCANNING_BACK) {
                scanFrame(value, true, 0);
            }
        }
    }

    /**
     * Scans provided image and returns MRZ result inside listener
     * if no result is found the listener is notified with scanImageFailed
     *
     * @param bitmap - Bitmap to analyze
     */
    void scanImage(Bitmap bitmap) {
        Mat mat = new Mat(bitmap.getWidth(), bitmap.getHeight(), CvType.CV_8U);
        Utils.bitmapToMat(bitmap, mat);
        boolean success = false;
        // Still images ignore the camera blocking state. Without this reset, a blocked state left
        // by an earlier scan would fail every attempt.
        scanState = 0; //allow on frame analysis

        // Up to 16 tries with an alternating compression flag: even i passes false and odd i
        // passes true, so 8 of each. The loop stops at the first success.
        final int reduceRunCounter = 16;
        int i = 0;
        while (i < reduceRunCounter && !success) {
            success = scanFrameDetailed(mat, i % 2 != 0, 1, true);
            i++;
        }

        if (!success) {
            notifyScanFailed(listener);
        }
    }


    /**
     * Set's the scanner type being used
     *
     * @param value - the scanner type
     */
    void setScannerType(ScannerType value) {
        scannerType = value;
    }

    /**
     * Gets current scanner type
     *
     * @return the scanner type
     */
    ScannerType getScannerType() {
        return scannerType;
    }

}
