package com.rendadex.mrzscannerlib;

import android.graphics.Bitmap;

/**
 * The app's callback for scan results; the activity that hosts MRZScanner implements it.
 */
public interface MRZScannerListener {

    void successfulScanWithResult(MRZResultModel result);

    void successfulScanWithDocumentImage(Bitmap bitmap);

    void scanImageFailed();
}
