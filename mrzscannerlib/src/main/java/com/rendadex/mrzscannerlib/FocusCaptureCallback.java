package com.rendadex.mrzscannerlib;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;

/**
 * Clears focusInProgress when the tagged focus capture completes, or when any capture fails.
 */
class FocusCaptureCallback extends CaptureCallback {

    final FocusTask focusTask;

    FocusCaptureCallback(FocusTask focusTask) {
        this.focusTask = focusTask;
    }

    @Override
    public void onCaptureCompleted(final CameraCaptureSession session, final CaptureRequest request, final TotalCaptureResult result) {
        super.onCaptureCompleted(session, request, result);
        // The tag is compared by reference and matches because identical string literals are
        // interned, so both sides must stay the literal "FOCUS_TAG".
        if (request.getTag() == "FOCUS_TAG") {
            // The untagged cancel capture completes first, while AF still runs.
            focusTask.controller.focusInProgress = false;
        }
        if (focusTask.controller.captureSession != null && request.getTag() == "FOCUS_TAG") {
            //the focus and precapture triggers are only sent once,
            //afterwards the repeating preview is required to keep focusing
            focusTask.controller.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
            focusTask.controller.requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, null);
            try {
                // Resumes the preview with AUTO AF and the new regions still in requestBuilder.
                focusTask.controller.captureSession.setRepeatingRequest(focusTask.controller.requestBuilder.build(), null, null);

            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        super.onCaptureFailed(session, request, failure);
        Log.e(CameraController2.TAG, "Manual AF failure: " + failure);
        // Cleared on failure too, so later focus requests aren't blocked.
        focusTask.controller.focusInProgress = false;
    }

}
