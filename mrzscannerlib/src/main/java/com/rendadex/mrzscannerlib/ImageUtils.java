package com.rendadex.mrzscannerlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.util.SparseIntArray;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Frame and bitmap conversions shared by both camera paths.
 */
class ImageUtils {

    /**
     * Display rotation to degrees, as Camera2 orients its output.
     */
    static final SparseIntArray rotationTable = new SparseIntArray();

    static {
        rotationTable.append(Surface.ROTATION_0, 90);
        rotationTable.append(Surface.ROTATION_90, 0);
        rotationTable.append(Surface.ROTATION_180, 270);
        rotationTable.append(Surface.ROTATION_270, 180);
    }

    /**
     * Turns a sensor frame upright for the display: clockwise by the sensor orientation less the
     * display rotation.
     */
    static Mat rotateFrame(Mat frame, int displayRotation, int sensorOrientation) {
        int degrees = (rotationTable.get(displayRotation) + sensorOrientation + 270) % 360;
        if (degrees == 0) {
            return frame;
        }
        Mat rotated = new Mat();
        Core.rotate(frame, rotated, degrees == 90 ? Core.ROTATE_90_CLOCKWISE
                : degrees == 180 ? Core.ROTATE_180 : Core.ROTATE_90_COUNTERCLOCKWISE);
        return rotated;
    }

    /**
     * A YUV_420_888 image, read with its row and pixel strides, as a 3-channel RGB Mat.
     */
    static Mat toMat(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] i420 = new byte[width * height * 3 / 2];
        int offset = 0;
        for (int p = 0; p < 3; p++) {
            Image.Plane plane = image.getPlanes()[p];
            ByteBuffer buffer = plane.getBuffer();
            int planeWidth = p == 0 ? width : width / 2;
            int planeHeight = p == 0 ? height : height / 2;
            for (int row = 0; row < planeHeight; row++) {
                for (int col = 0; col < planeWidth; col++) {
                    i420[offset++] = buffer.get(row * plane.getRowStride() + col * plane.getPixelStride());
                }
            }
        }
        Mat yuv = new Mat(height * 3 / 2, width, CvType.CV_8UC1);
        yuv.put(0, 0, i420);
        Mat rgb = new Mat();
        Imgproc.cvtColor(yuv, rgb, Imgproc.COLOR_YUV2RGB_I420);
        yuv.release();
        return rgb;
    }

    /**
     * @return the Mat as a Bitmap, or null for an empty Mat
     */
    static Bitmap matToBitmap(Mat mat) {
        if (mat.empty()) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap);
        return bitmap;
    }

    static Bitmap loadBitmap(Context context, int resourceId) {
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }
}
