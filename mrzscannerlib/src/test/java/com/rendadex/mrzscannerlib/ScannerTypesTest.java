/*
 * Runs the scanner's other modes on VirtualCamera. It covers a Swiss driving licence read live
 * from Camera1 preview frames, and a passport document image cut from an outline. It also covers
 * an ID document image that Camera2 takes only after a shutter tap. The last test is an ID session
 * that reads the card's back, then keeps the front only after one rejected and one confirmed
 * capture dialog. Each test installs its camera before calling start, and ScannerTestBase resets
 * the static MRZCore and VirtualCamera state between tests.
 */
package com.rendadex.mrzscannerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Looper;

import device.VirtualCamera;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ScannerTypesTest extends ScannerTestBase {

    @Test
    public void swissDrivingLicenceIsReadLive() throws InterruptedException {
        VirtualCamera.installCamera1(true);
        ScanExample.startPreview(start(ScannerType.SCANNER_TYPE_SWISS_DRIVING_LICENCE));
        MRZResultModel result = (MRZResultModel) show("swiss.png", 60000);
        assertEquals("FA|CHE|MEIER|ANNA MARIA|AAA001D|740812", result.documentType + "|" + result.issuingCountry + "|"
                + result.surname + "|" + result.givenNames + "|" + result.documentNumber + "|" + result.dateOfBirth);
    }

    @Test
    public void passportDocumentImageIsTakenFromTheFirstWholeOutline() throws InterruptedException {
        VirtualCamera.installCamera1(true);
        ScanExample.startPreview(start(ScannerType.SCANNER_TYPE_DOC_IMAGE_PASSPORT));
        Bitmap image = (Bitmap) show("passport.png", 30000);
        // The expected 720 by 1280 is the 1280x720 Camera1 preview size turned a quarter for the
        // portrait display.
        assertEquals(720, image.getWidth());
        assertEquals(1280, image.getHeight());
    }

    @Test
    public void idDocumentImageWaitsForTheShutter() throws InterruptedException {
        VirtualCamera.installCamera2(RuntimeEnvironment.getApplication(), true);
        ScanExample.startPreview(start(ScannerType.SCANNER_TYPE_DOC_IMAGE_ID));
        // Shown for 3 seconds with no tap, this mode must give no answer, because document images
        // here wait for the shutter.
        assertNull(show("id_front.png", 3000));

        ScanExample.tapShutter(scanner.getView());
        assertTrue(show("id_front.png", 30000) instanceof Bitmap);
    }

    @Test
    public void idSessionReadsTheBackThenCapturesTheConfirmedFront() throws InterruptedException {
        VirtualCamera.installCamera2(RuntimeEnvironment.getApplication(), true);
        ScanExample.startPreview(start(ScannerType.SCANNER_TYPE_ID_SESSION));
        // Clearing here drops the requests made while the session started, so get(1) below counts
        // only requests sent while the back is shown.
        VirtualCamera.captures.clear();
        assertNull(show("id_back.png", 60000));
        // the card moving into view refocuses on the overlay region
        assertEquals(MeteringRectangle.METERING_WEIGHT_MAX,
                VirtualCamera.captures.get(1).get(CaptureRequest.CONTROL_AF_REGIONS)[0].getMeteringWeight());
        assertEquals(MRZOverlayState.SCANNING_FRONT, MRZCore.overlayState);
        // After the back is read, the overlay must have moved to SCANNING_FRONT and scanState must
        // be 0.
        assertEquals(0, MRZCore.scanState);

        ScanExample.tapShutter(scanner.getView());
        show("id_front.png", 30000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button rejects the capture; scanState must stay 0 so that the next tap
        // captures again.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle runs the work that the click posted to the main looper before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, MRZCore.scanState);

        ScanExample.tapShutter(scanner.getView());
        show("id_front.png", 30000);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.captured_image),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The confirmed result keeps the number read from the back and carries images of both
        // sides, and the overlay is back at NORMAL.
        MRZResultModel result = (MRZResultModel) activity.answer;
        assertEquals("D23145890", result.documentNumber);
        assertNotNull(result.idBack);
        assertNotNull(result.idFront);
        assertEquals(MRZOverlayState.NORMAL, MRZCore.overlayState);
    }
}
