/*
 * Tests the scan rules applied to picked gallery images, and how the document type splits
 * passports from IDs. pick returns either the result model or ScanExample.FAILED.
 */
package com.rendadex.mrzscannerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class MRZCoreRulesTest extends ScannerTestBase {

    @Test
    public void resultWithTheLastDocumentNumberIsSkipped() throws InterruptedException {
        start(ScannerType.SCANNER_TYPE_MRZ);
        assertEquals("L898902C3", ((MRZResultModel) pick("passport.png")).documentNumber);
        // The second pick of the same passport fails because its document number matches the last
        // result.
        assertEquals(ScanExample.FAILED, pick("passport.png"));
    }

    @Test
    public void idSessionTakesIdsOnly() throws InterruptedException {
        start(ScannerType.SCANNER_TYPE_ID_SESSION);
        assertEquals(ScanExample.FAILED, pick("passport.png"));

        // The answer is cleared so that the last check can show the ID back was not delivered to
        // the activity.
        activity.answer = null;
        ScanExample.pick(activity, scanner, picture("id_back.png"));
        // The scan runs on a worker thread, so the test polls until the core holds the pending
        // back-side result.
        waitFor(() -> MRZCore.pendingResult != null, 60000);
        assertEquals("D23145890", MRZCore.pendingResult.documentNumber);
        assertEquals(MRZOverlayState.SCANNING_FRONT, MRZCore.overlayState);
        assertNull(activity.answer);
    }

    @Test
    public void keepTryingLeavesScanningOpen() throws InterruptedException {
        start(ScannerType.SCANNER_TYPE_MRZ);
        pick("id_back.png");
        assertEquals(1, MRZCore.scanState);

        MRZCore.keepTrying = true;
        // With keepTrying set, a read after a failed pick succeeds, and scanState then reads 0
        // instead of the 1 left by the failure.
        assertEquals("L898902C3", ((MRZResultModel) pick("passport.png")).documentNumber);
        assertEquals(0, MRZCore.scanState);
    }

    @Test
    public void wrongCheckDigitPassesWhenValidationIsOff() throws InterruptedException {
        start(ScannerType.SCANNER_TYPE_MRZ);
        MRZCore.validateCheckDigits = false;
        assertEquals("L898902C3", ((MRZResultModel) pick("passport_bad_digit.png")).documentNumber);
    }

    @Test
    public void documentTypeTellsPassportsFromIds() throws Exception {
        assertTrue(model("P").isPassport());
        assertFalse(model("P").isId());
        for (String id : new String[]{"I", "A", "C"}) {
            assertTrue(model(id).isId());
            assertFalse(model(id).isPassport());
        }
        assertFalse(model("V").isId());
        assertFalse(model("V").isPassport());
    }

    static MRZResultModel model(String documentType) throws Exception {
        // Only document_type is set; the other fields read back as empty strings through
        // optString.
        return new MRZResultModel(new JSONObject().put("document_type", documentType), 0);
    }
}
