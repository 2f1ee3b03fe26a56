/*
 * Runs on the main thread after MRZCore.processDocumentImage has captured a document frame and
 * blocked scanning, vibrates, then hands the bitmap over. In an ID session the user must first
 * accept or reject the image in a dialog; other scanner types get it straight through
 * successfulScanWithDocumentImage.
 */
package com.rendadex.mrzscannerlib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Delivers the captured document image to the listener; in an ID session the user confirms the image first
 */
class DocumentImageTask implements Runnable {

    final Bitmap bitmap;
    final MRZCore core;

    DocumentImageTask(MRZCore core, Bitmap bitmap) {
        this.core = core;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        MRZCore.vibrate(core.vibrator);

        // With no listener nothing is shown, and scanning stays blocked.
        if (core.listener != null) {
            if (core.scannerType == ScannerType.SCANNER_TYPE_ID_SESSION) {
                final ImageView imageView = new ImageView(core.overlay.getContext());
                imageView.setImageBitmap(bitmap);

                new AlertDialog.Builder(core.overlay.getContext())
                        .setMessage(R.string.captured_image)
                        .setNegativeButton(R.string.try_again, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Reopens frame capture so that a new front image can be taken.
                                MRZCore.scanState = 0;
                            }
                        })
                        .setPositiveButton(R.string.done, new DocumentImageConfirmListener(this))
                        .setView(imageView)
                        .setCancelable(false)
                        .show();
            } else {
                core.listener.successfulScanWithDocumentImage(bitmap);
            }
        }
    }
}
