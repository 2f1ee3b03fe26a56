package com.rendadex.mrzscannerlib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class containing static functions for the MRZ Scanner library.
 *
 * @hide
 */
class ScannerUtils {
  /**
   * Returns the size of the default display.
   *
   * @param context The activity context.
   * @return The size of the display (in pixels).
   */
  static Point getDisplaySize(Context context) {
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    Point screenSize = new Point();
    display.getSize(screenSize);
    return screenSize;
  }

  /**
   * Returns the rotation of the default display.
   *
   * @param context The activity context.
   * @return The display rotation as returned by {@link Display#getRotation()}.
   */
  static int getDisplayRotation(Context context) {
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    return display.getRotation();
  }

  /**
   * Returns a size with the aspect ratio of the screen that covers the given input size.
   *
   * @param context The activity context.
   * @param in      The input size.
   * @return The input enlarged in one dimension to the screen's aspect ratio.
   */
  static FloatSize fitToScreenAspect(Context context, FloatSize in) {
    Point displaySize = getDisplaySize(context);

    // Aspect ratio from screen
    float screenAspectRatio = (float) displaySize.y / (float) displaySize.x;
    float w = in.width;
    float h = in.height;

    // Height that keeps the width and matches the screen's aspect ratio
    float scaledHeight = w * screenAspectRatio;

    // If that height would be smaller than the input height, keep the height and widen instead
    if (!(scaledHeight >= h)) {
      // Keeps the height and widens to the screen ratio. Example: a 1080x1920 screen gives a ratio
      // of about 1.778. An input of 1000x2000 gets a scaledHeight of 1778, which is less than
      // 2000, so the result is 1125x2000. The negated test also sends a NaN height through this
      // branch.
      w = h / screenAspectRatio;
      scaledHeight = h;
    }
    return new FloatSize(w, scaledHeight);
  }

  static int dpToPx(float dp, Context context) {
    Resources resources = context.getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    // Android treats 160 dpi as the baseline where 1 dp equals 1 px. Example: densityDpi 480 turns
    // 10 dp into 30 px.
    return Math.round(dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
  }

  // Returns a ScanRect containing the appropriate crop rectangle in the image
  // (as percentage of width and height). All values  are given in percentage from the preview size.
  static ScanRect getCropRegion(float viewFrameXPercent, float viewFrameYPercent,
                                float viewFrameWidthPercent, float viewFrameHeightPercent,
                                float xProportion, float yProportion, boolean alignToTop) {


    // With alignToTop set, the frame and proportion arguments are ignored.
    if (alignToTop) {
      // the whole image
      return new ScanRect(0, 0, 100, 100);
    } else {
      // The proportion is treated as the centred share of the image that the view covers, so half
      // of the rest is offset. Example: xProportion 0.8 gives an offset of 0.1. A frame x of 10%
      // then maps to (0.1 + 0.1 * 0.8) * 100 = 18. The int casts truncate rather than round.
      float imageOffsetPercent = (1.0f - xProportion) / 2.0f;
      int xPercent = (int) ((imageOffsetPercent + (viewFrameXPercent / 100.0f) * xProportion) * 100.0f);

      imageOffsetPercent = (1.0f - yProportion) / 2.0f;
      int yPercent = (int) ((imageOffsetPercent + (viewFrameYPercent / 100.0f) * yProportion) * 100.0f);

      // Example: a 50% frame width with xProportion 0.8 gives 40% of the image width.
      int widthPercent = (int) (viewFrameWidthPercent * xProportion);
      int heightPercent = (int) (viewFrameHeightPercent * yProportion);

      return new ScanRect(xPercent, yPercent, widthPercent, heightPercent);
    }
  }

  // Converts a {@link android.util.Size} array to a List of {@link com.rendadex.mrzscannerlib.FloatSize}
  static List<FloatSize> toSizeList(Size[] array) {
    List<FloatSize> list = new ArrayList<>(array.length);
    for (Size size : array) {
      list.add(new FloatSize(size.getWidth(), size.getHeight()));
    }
    return list;
  }

  // Converts a {@link android.hardware.Camera.Size} list to a List of {@link com.rendadex.mrzscannerlib.FloatSize}
  static List<FloatSize> toSizeList(List<Camera.Size> list) {
    List<FloatSize> outList = new ArrayList<>(list.size());
    for (Camera.Size size : list) {
      outList.add(new FloatSize(size.width, size.height));
    }
    return outList;
  }

  // Finds the size whose longer side is closest to 1280 pixels while its aspect ratio is within
  // the threshold of the given image view ratio. Ties are resolved by the closer aspect ratio.
  static Point findBestPreviewSize(List<FloatSize> outputSizes, float imageViewRatio) {
    FloatSize bestFit = null;
    final float RATIO_THRESHOLD = 0.2f; // maximal difference between the size's aspect ratio and the view ratio
    int minDistanceFrom1280 = Integer.MAX_VALUE;

    CameraLogger.addLog("Preview sizes: ");
    for (FloatSize size : outputSizes) {
      CameraLogger.addLog(size.width + " x " + size.height);
    }

    // First try to find a candidate which is in our ratio range and whose longer side is near 1280 pixels
    for (FloatSize potBest : outputSizes) {
      // This ratio is always long side over short side, so it is at least 1. imageViewRatio must
      // be given the same way.
      float currentRatio = Math.max(potBest.width, potBest.height) / Math.min(potBest.width, potBest.height);

      // Check if the amount the current screen ratio differs from the image's aspect ratio
      float ratioDifference = Math.abs(currentRatio - imageViewRatio);

      // If the difference is in a certain range we choose it as a candidate
      if (ratioDifference <= RATIO_THRESHOLD) {
        // The int cast drops the fraction before the distance is taken.
        int distance = Math.abs((int) Math.max(potBest.width, potBest.height) - 1280); //choose size closest to 1280

        if (distance < minDistanceFrom1280) {
          bestFit = potBest;
          minDistanceFrom1280 = distance;
        } else if (distance == minDistanceFrom1280) {
          // If we have already chosen a candidate we pick the one with the best ratio
          if (bestFit != null) {
            float currentComparisonRatio = Math.max(bestFit.width, bestFit.height) / Math.min(bestFit.width, bestFit.height);
            if (Math.abs(ratioDifference) < Math.abs(currentComparisonRatio - imageViewRatio)) {
              bestFit = potBest;
            }
          }
        }
      }
    }

    // If nothing is within the ratio range we take the size whose longer side is closest to 1280 pixels,
    // regardless of its aspect ratio
    if (bestFit == null) {
      // Reaching here means the first loop picked nothing, so minDistanceFrom1280 is still
      // Integer.MAX_VALUE.
      for (FloatSize potBest : outputSizes) {
        int currentDistance = Math.abs((int) Math.max(potBest.width, potBest.height) - 1280);
        if (currentDistance < minDistanceFrom1280) {
          bestFit = potBest;
          minDistanceFrom1280 = currentDistance;
        } else if (currentDistance == minDistanceFrom1280) {
          // If we have already chosen a candidate we pick the one with the best ratio
          if (bestFit != null) {
            float currentRatio = Math.max(potBest.width, potBest.height) / Math.min(potBest.width, potBest.height);
            float currentComparisonRatio = Math.max(bestFit.width, bestFit.height) / Math.min(bestFit.width, bestFit.height);
            if (Math.abs(currentRatio - imageViewRatio) < Math.abs(currentComparisonRatio - imageViewRatio)) {
              bestFit = potBest;
            }
          }
        }
      }
    }

    // With an empty outputSizes, bestFit is still null and this line throws NullPointerException.
    CameraLogger.addLog("Best fit: " + bestFit.width + " x " + (int) bestFit.height);

    return new Point((int) bestFit.width, (int) bestFit.height);
  }

  static boolean isDocumentType(ScannerType type) {
    return type == ScannerType.SCANNER_TYPE_DOC_IMAGE_ID
            || type == ScannerType.SCANNER_TYPE_DOC_IMAGE_PASSPORT
            || type == ScannerType.SCANNER_TYPE_DOC_IMAGE_ID_FRONT;
  }

  /**
   * Code 0 means success and yields null. Any code not listed falls through to the generic parse
   * error.
   */
  static String getLicenceErrorMessage(int errorCode) {
    String msg;
    switch (errorCode) {
      case 0:
        msg = null;
        break;
      case -2:
        msg = "Invalid licence. Please make sure the provided licence is copied correctly without any " +
                "additional spaces or characters.";
        break;
      case -3:
        msg = "Invalid bundle ID. Please make sure that your bundle ID matches the bundle ID " +
                "provided for creating this licence.";
        break;
      case -4:
        msg = "Invalid device model. This licence only works with a predefined device model.";
        break;
      case -5:
        msg = "Licence expired.";
        break;
      case -6:
        msg = "Invalid platform. This licence does not work on iOS.";
        break;
      default:
        msg = "Error while parsing the licence.";
    }
    return msg;
  }

  /**
   * A linear scan that returns false for an empty array.
   */
  static boolean containsValue(int[] values, int current) {
    for (int v : values) {
      if (v == current) {
        return true;
      }
    }
    return false;
  }
}
