package com.rendadex.mrzscannerlib;

import android.graphics.Bitmap;

/**
 * @hide
 * Holds three bitmaps.
 */
class ImageBuffers {
  /**
   * These fields start null. Nothing here allocates or recycles the bitmaps.
   */
  Bitmap firstBitmap;
  Bitmap secondBitmap;
  Bitmap thirdBitmap;
}
