/*
 * Passes each camera preview frame to a Handler as a message whose arg1 and arg2 are the width and
 * height from CameraManager2 and whose obj is the raw bytes. Until setHandler runs, or while the
 * resolution is null, frames are only logged and dropped.
 */
package com.rendadex.mrzscannerlib;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class PreviewFrameCallback implements Camera.PreviewCallback {

  private static final String TAG = PreviewFrameCallback.class.getSimpleName();

  private final CameraManager2 previewSizeSource;
  private Handler handler;
  private int messageId;

  PreviewFrameCallback(CameraManager2 previewSizeSource) {
    this.previewSizeSource = previewSizeSource;
  }

  void setHandler(Handler previewHandler, int previewMessage) {
    this.handler = previewHandler;
    this.messageId = previewMessage;
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    Point cameraResolution = previewSizeSource.getCameraResolution();
    // Read once so the null check and the send use the same handler if setHandler replaces it
    // meanwhile.
    Handler thePreviewHandler = this.handler;
    if (cameraResolution != null && thePreviewHandler != null) {
      Message message = thePreviewHandler.obtainMessage(this.messageId, cameraResolution.x,
              cameraResolution.y, data);
      message.sendToTarget();
    } else {
      Log.d(TAG, "Got preview callback, but no handler or resolution available");
    }
  }
}
