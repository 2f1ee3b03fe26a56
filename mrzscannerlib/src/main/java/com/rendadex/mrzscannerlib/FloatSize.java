/*
 * Holds a mutable width and height pair as floats.
 */
package com.rendadex.mrzscannerlib;

class FloatSize {
    float width;
    float height;

    FloatSize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
