/*
 * Stand-in for OpenCV's Android loader, whose package runs on no desktop JVM: initDebug loads the
 * native libraries that org.openpnp:opencv ships for this machine.
 */
package org.opencv.android;

public class OpenCVLoader {

    private static boolean loaded;

    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return loaded;
    }
}
