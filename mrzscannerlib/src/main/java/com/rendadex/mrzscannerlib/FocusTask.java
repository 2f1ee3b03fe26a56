package com.rendadex.mrzscannerlib;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;

/**
 * Runs on the main looper. It sends one capture that cancels AF, then one that starts AUTO AF and
 * AE precapture on the region, and FocusCaptureCallback later resumes the repeating request.
 */
class FocusTask implements Runnable {
    final CameraController2 controller;
    final MeteringRectangle region;

    FocusTask(CameraController2 controller, MeteringRectangle region) {
        this.controller = controller;
        this.region = region;
    }

    @Override
    public void run() {
        if (controller.captureSession != null) {

            try {
                // A focus cycle is still pending, so this request is dropped.
                if (controller.focusInProgress) {
                    return;
                }

                CaptureCallback captureCallback = new FocusCaptureCallback(this);
                // The last cycle's tag is cleared, so only the trigger capture below carries it.
                controller.requestBuilder.setTag(null);
                //1st step
                //Cancel the current autofocus trigger with autofocus turned off
                controller.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                controller.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                controller.captureSession.capture(controller.requestBuilder.build(), captureCallback, null);

                //2nd step
                //Set the focus and metering regions to the touched area or the overlay area
                MeteringRectangle overlayArea = controller.getFocusRegion();

                CameraManager manager = (CameraManager)controller.context.getSystemService(Context.CAMERA_SERVICE);
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(controller.cameraId);

                if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) >= 1) {
                    // Uses the tap region if given, else the overlay; regions are set only when
                    // the device supports at least one.
                    controller.requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{region != null ? region : overlayArea});
                }
                if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) >= 1) {
                    controller.requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{region != null ? region : overlayArea});
                }

                controller.requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                controller.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                controller.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                controller.requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                controller.requestBuilder.setTag("FOCUS_TAG"); //we'll capture this later for resuming the preview

                //3rd step
                //Start autofocus and exposure precapture on the new region
                controller.captureSession.capture(controller.requestBuilder.build(), captureCallback, null);
                // Set only once both captures are queued; the callback clears it when the tagged
                // capture completes. Changes to requestBuilder carry into the repeating request
                // resumed later.
                controller.focusInProgress = true;


            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

}
