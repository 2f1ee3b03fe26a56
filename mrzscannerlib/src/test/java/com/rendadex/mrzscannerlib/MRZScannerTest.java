/*
 * Drives MRZScanner in MRZ mode through the example activity that ScannerTestBase sets up.
 * Registering any licence key is expected to return the message for code -2. Gallery pictures of a
 * passport and of an ID card's back are expected to give their fields and cropped images. A
 * picture with a wrong check digit, or with no MRZ at all, is expected to give ScanExample.FAILED.
 */
package com.rendadex.mrzscannerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MRZScannerTest extends ScannerTestBase {

    @Test
    public void licenceKeyIsRefused() {
        assertEquals(ScannerUtils.getLicenceErrorMessage(-2),
                MRZScanner.registerWithLicenseKey(RuntimeEnvironment.getApplication(), "ANY-KEY"));
    }

    @Test
    public void galleryPicturesOfPassportAndIdCardAreRead() throws InterruptedException {
        start(ScannerType.SCANNER_TYPE_MRZ);
        MRZResultModel passport = (MRZResultModel) pick("passport.png");
        assertEquals("P|UTO|ERIKSSON|ANNA MARIA|L898902C3|UTO|740812|F|120415", fields(passport));
        assertNotNull(passport.portrait);
        assertNotNull(passport.signature);
        assertNotNull(passport.fullImage);

        MRZResultModel id = (MRZResultModel) pick("id_back.png");
        assertEquals("I|UTO|ERIKSSON|ANNA MARIA|D23145890|UTO|740812|F|120415", fields(id));
        assertNotNull(id.idBack);
    }

    @Test
    public void galleryPictureWithWrongCheckDigitOrNoMrzFails() throws InterruptedException {
        start(ScannerType.SCANNER_TYPE_MRZ);
        assertEquals(ScanExample.FAILED, pick("passport_bad_digit.png"));
        assertEquals(ScanExample.FAILED, pick("blank.png"));
    }

    /**
     * Joins nine fields in MRZ order with '|' so one assertion compares them all; a null field
     * appears as the word null instead of throwing.
     */
    static String fields(MRZResultModel r) {
        return String.join("|", r.documentType, r.issuingCountry, r.surname, r.givenNames, r.documentNumber,
                r.nationality, r.dateOfBirth, r.sex, r.expirationDate);
    }
}
