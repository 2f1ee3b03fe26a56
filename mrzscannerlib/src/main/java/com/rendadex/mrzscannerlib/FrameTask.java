/*
 * Processes one preview image on a worker thread: it converts the image to a Mat, closes the image
 * at once to hand its buffer back to the reader, rotates the Mat by display and sensor
 * orientation, and passes it to MRZCore.onFrame. In ID-session mode, motion found against
 * previousFrame inside the overlay triggers a refocus on the overlay. The final decrement of
 * pendingFrames lets FrameListener start another task.
 */
package com.rendadex.mrzscannerlib;

import android.media.Image;

import org.opencv.core.Mat;

class FrameTask implements Runnable {

    final FrameListener listener;
    final Image image;

    FrameTask(FrameListener listener, Image image) {
        this.listener = listener;
        this.image = image;
    }

    @Override
    public void run() {
        final Mat frame = ImageUtils.toMat(image);
        image.close();
        final Mat scanFrame = ImageUtils.rotateFrame(frame, listener.controller.displayRotation, listener.controller.sensorOrientation);
        if (listener.controller.core.getScannerType() == ScannerType.SCANNER_TYPE_ID_SESSION
            && MRZCore.checkForMotion(scanFrame.getNativeObjAddr(), listener.controller.previousFrame.getNativeObjAddr(), MRZCore.overlayX, MRZCore.overlayY, MRZCore.overlayWidth, MRZCore.overlayHeight)) {
            listener.controller.triggerFocus(null);
        }

        listener.controller.core.onFrame(scanFrame);
        // onFrame keeps no Mat, so the frame's native memory is freed now, not at GC.
        frame.release();
        scanFrame.release();
        MRZCore.pendingFrames.decrementAndGet();
    }
}
