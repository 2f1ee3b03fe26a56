package com.rendadex.mrzscannerlib;

import android.util.Log;

/**
 * Writes the camera's progress to the log.
 */
class CameraLogger {
    static void addLog(String message) {
        Log.d("CameraLogger", message);
    }
}
