package com.rendadex.mrzscannerlib;

import android.graphics.Point;

/**
 * A rectangle given in percent of the preview or frame: x, y, width and height.
 */
class ScanRect {
    int x;
    int y;
    int width;
    int height;

    ScanRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * @return the rect's top centre, in percent; labels are written above it
     */
    Point getLabelPoint() {
        return new Point(x + width / 2, y);
    }
}
