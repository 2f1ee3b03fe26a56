/*
 * Gates preview frames: each newest image gets its own FrameTask thread while fewer than
 * threadCount are pending and scanning is active; otherwise it is closed at once to free reader
 * buffers.
 */
package com.rendadex.mrzscannerlib;

import android.media.Image;
import android.media.ImageReader;

class FrameListener implements ImageReader.OnImageAvailableListener {

    final CameraController2 controller;

    FrameListener(CameraController2 controller) {
        this.controller = controller;
    }

    @Override
    public void onImageAvailable(final ImageReader reader) {
        final Image image = reader.acquireLatestImage();
        if (MRZCore.pendingFrames.get() < MRZCore.threadCount && MRZCore.scanState != 1 && image != null) {
            MRZCore.pendingFrames.incrementAndGet();
            new Thread(new FrameTask(this, image)).start();
        } else {
            if (image != null) {
                image.close();
            }
        }
    }
}
