/*
 * Holds one scan's text fields, read by key from the engine's JSON, plus the scan time and image
 * fields that the constructor leaves null. A missing key becomes an empty string through
 * optString, so the document-type checks return false instead of throwing. The first letter of
 * documentType decides between passport and ID.
 */
package com.rendadex.mrzscannerlib;

import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * A scanned MRZ, made from the recognition engine's JSON.
 */
public class MRZResultModel {
    public String documentType;
    public String issuingCountry;
    public String surname;
    public String givenNames;
    public String documentNumber;
    public String nationality;
    public String dateOfBirth;
    public String sex;
    public String expirationDate;
    /**
     * Time of the scan, in seconds
     */
    public long scanTime;

    public Bitmap portrait;
    public Bitmap signature;
    public Bitmap fullImage;
    public Bitmap idBack;
    public Bitmap idFront;

    MRZResultModel(JSONObject json, long scanTime) {
        documentType = json.optString("document_type");
        issuingCountry = json.optString("issuing_country");
        surname = json.optString("surname");
        givenNames = json.optString("given_names");
        documentNumber = json.optString("document_number");
        nationality = json.optString("nationality");
        dateOfBirth = json.optString("date_of_birth");
        sex = json.optString("sex");
        expirationDate = json.optString("expiration_date");
        this.scanTime = scanTime;
    }

    public boolean isPassport() {
        return documentType.startsWith("P");
    }

    public boolean isId() {
        // Types starting with I, A or C count as IDs; any other letter, such as V, is neither a
        // passport nor an ID.
        return documentType.startsWith("I") || documentType.startsWith("A") || documentType.startsWith("C");
    }
}
