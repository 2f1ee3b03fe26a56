/*
 * Checks ScannerUtils and ImageUtils helpers against fixed numbers. It covers how overlay
 * percentages map into a partly visible image, which preview size is chosen for a ratio, the
 * licence-code messages, and how a sensor frame is turned upright for each display rotation. mat
 * and rect turn OpenCV matrices and ScanRects into values that assertEquals can compare.
 */
package com.rendadex.mrzscannerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Point;
import android.view.Surface;

import java.util.Arrays;

import org.junit.Test;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class ScannerUtilsTest extends ScannerTestBase {

    @Test
    public void cropRegionMapsTheFrameIntoTheVisiblePartOfTheImage() {
        // With the last argument true the crop is the whole image, 0 0 100 100, whatever the
        // overlay values are.
        ScanRect whole = ScannerUtils.getCropRegion(10, 20, 50, 60, 0.8f, 0.5f, true);
        assertEquals("0 0 100 100", rect(whole));
        // x: (0.1 + 0.1 * 0.8) * 100 = 18; y: (0.25 + 0.2 * 0.5) * 100 = 35; truncated sizes
        assertEquals("18 35 40 30", rect(ScannerUtils.getCropRegion(10, 20, 50, 60, 0.8f, 0.5f, false)));
        // With both visible shares at 1, the overlay's percentages come back unchanged; these are
        // the default overlay values that ScannerTestBase restores.
        assertEquals("1 30 98 40", rect(ScannerUtils.getCropRegion(1, 30, 98, 40, 1, 1, false)));
    }

    @Test
    public void previewSizeIsTheOneNearest1280WithinTheRatio() {
        // 1920x1080 is nearer 1280 than 640x480 but outside the 4:3 ratio
        assertEquals(new Point(1280, 960), ScannerUtils.findBestPreviewSize(Arrays.asList(
                new FloatSize(640, 480), new FloatSize(1920, 1080), new FloatSize(1280, 960)), 4 / 3f));
        // a tie on distance goes to the closer ratio
        assertEquals(new Point(1280, 720), ScannerUtils.findBestPreviewSize(Arrays.asList(
                new FloatSize(1280, 960), new FloatSize(1280, 720)), 16 / 9f));
        // nothing within the ratio: the size nearest 1280 regardless
        assertEquals(new Point(1200, 1200), ScannerUtils.findBestPreviewSize(Arrays.asList(
                new FloatSize(640, 640), new FloatSize(1200, 1200)), 16 / 9f));
    }

    @Test
    public void licenceCodesHaveTheirMessages() {
        // Code 0 has no message, and an unknown code such as -99 falls back to the parse-error
        // text.
        assertNull(ScannerUtils.getLicenceErrorMessage(0));
        assertEquals("Licence expired.", ScannerUtils.getLicenceErrorMessage(-5));
        assertEquals("Error while parsing the licence.", ScannerUtils.getLicenceErrorMessage(-99));
    }

    @Test
    public void framesTurnUprightForTheDisplay() {
        // initDebug loads OpenCV's native code, which must be loaded before any Mat is built.
        OpenCVLoader.initDebug();
        // Mats are compared through dump(), their text form, because Mat equality is object
        // identity.
        Mat sensor = mat(2, 3, 1, 2, 3, 4, 5, 6);
        // a sensor at 90 degrees on a portrait display: a quarter turn clockwise
        assertEquals(mat(3, 2, 4, 1, 5, 2, 6, 3).dump(), ImageUtils.rotateFrame(sensor, Surface.ROTATION_0, 90).dump());
        // the same sensor in landscape is upright already
        assertEquals(sensor.dump(), ImageUtils.rotateFrame(sensor, Surface.ROTATION_90, 90).dump());
        // Rotation 270 gives a half turn, so the six values come back in reverse order.
        assertEquals(mat(2, 3, 6, 5, 4, 3, 2, 1).dump(), ImageUtils.rotateFrame(sensor, Surface.ROTATION_270, 90).dump());
    }

    /**
     * Fills a one-channel 8-bit matrix row by row: value i goes to row i / cols and column i %
     * cols, so mat(2, 3, 1, 2, 3, 4, 5, 6) has rows 1 2 3 and 4 5 6.
     */
    static Mat mat(int rows, int cols, int... values) {
        Mat mat = new Mat(rows, cols, CvType.CV_8UC1);
        for (int i = 0; i < values.length; i++) {
            mat.put(i / cols, i % cols, values[i]);
        }
        return mat;
    }

    static String rect(ScanRect r) {
        return r.x + " " + r.y + " " + r.width + " " + r.height;
    }
}
