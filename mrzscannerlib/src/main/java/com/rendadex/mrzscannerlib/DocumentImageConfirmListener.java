package com.rendadex.mrzscannerlib;

import android.content.DialogInterface;

/**
 * Executed once the user confirms the captured front image of the ID
 */
class DocumentImageConfirmListener implements DialogInterface.OnClickListener {

    final DocumentImageTask task;

    DocumentImageConfirmListener(DocumentImageTask task) {
        this.task = task;
    }

    /**
     * Needs pendingResult and listener set. The result is delivered before pendingResult is
     * cleared, and NORMAL state makes onFrame ignore further frames.
     */
    public void onClick(DialogInterface dialog, int which) {
        task.core.pendingResult.idFront = task.bitmap;
        task.core.listener.successfulScanWithResult(task.core.pendingResult);
        task.core.overlayState = MRZOverlayState.NORMAL;
        task.core.pendingResult = null;
    }
}
