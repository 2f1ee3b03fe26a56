package com.rendadex.mrzscannerlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An app that hosts MRZScanner and prints what it reports. It also plays the user and the device:
 * -Dpicture=file[,file] is what the user shows, -Dtype a ScannerType constant, and
 * -Dsource=gallery picks the picture from the gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

    public static class ExampleActivity extends Activity implements MRZScannerListener {
        volatile boolean answered;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            content.setId(android.R.id.custom);
            setContentView(content);
        }

        @Override
        public void successfulScanWithResult(MRZResultModel result) {
            System.out.println("Document type: " + result.documentType + "\nIssuing country: " + result.issuingCountry
                    + "\nSurname: " + result.surname + "\nGiven names: " + result.givenNames
                    + "\nDocument number: " + result.documentNumber + "\nNationality: " + result.nationality
                    + "\nDate of birth: " + result.dateOfBirth + "\nSex: " + result.sex
                    + "\nExpiration date: " + result.expirationDate + "\nScan time: " + result.scanTime);
            printSize("Portrait", result.portrait);
            printSize("Signature", result.signature);
            printSize("Full image", result.fullImage);
            printSize("ID back", result.idBack);
            printSize("ID front", result.idFront);
            answered = true;
        }

        @Override
        public void successfulScanWithDocumentImage(Bitmap bitmap) {
            printSize("Document image", bitmap);
            answered = true;
        }

        @Override
        public void scanImageFailed() {
            System.out.println("Scan failed: no MRZ found");
            answered = true;
        }

        static void printSize(String name, Bitmap bitmap) {
            if (bitmap != null) {
                System.out.println(name + ": " + bitmap.getWidth() + " x " + bitmap.getHeight());
            }
        }
    }

    @Test
    public void scan() throws Exception {
        String[] pictures = System.getProperty("picture").split(",");
        ScannerType type = ScannerType.valueOf(System.getProperty("type", "SCANNER_TYPE_MRZ"));
        String source = System.getProperty("source", "gallery");

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        MRZScanner scanner = new MRZScanner();
        scanner.setScannerType(type);
        activity.getFragmentManager().beginTransaction().add(android.R.id.custom, scanner).commitNow();

        if (source.equals("gallery")) {
            for (String picture : pictures) {
                activity.answered = false;
                tapGalleryButton(scanner.getView());
                Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
                System.out.println("Picked " + picture + " for " + request.getAction());
                scanner.onActivityResult(MRZScanner.PICK_IMAGE_REQUEST, Activity.RESULT_OK,
                        new Intent().setData(Uri.fromFile(new File(picture))));
                waitForAnswer(activity, 60000);
            }
        }
    }

    static void tapGalleryButton(View root) {
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ImageButton && child.getId() != R.id.mrz_flash_button) {
                child.performClick();
            }
        }
    }

    static void waitForAnswer(ExampleActivity activity, long bound) throws InterruptedException {
        long end = System.currentTimeMillis() + bound;
        while (!activity.answered && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
