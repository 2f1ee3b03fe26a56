package com.rendadex.mrzscannerlib;

import android.graphics.Bitmap;

/**
 * @hide
 * Holds the portrait, signature and full document bitmaps.
 */
class ImageBuffers {
  /**
   * These fields start null. Nothing here allocates or recycles the bitmaps.
   */
  Bitmap portrait;
  Bitmap signature;
  Bitmap fullImage;
}
