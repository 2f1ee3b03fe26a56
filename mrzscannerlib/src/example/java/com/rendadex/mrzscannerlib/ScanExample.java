/*
 * Runs MRZScanner under Robolectric inside ExampleActivity, whose listener methods print each
 * report and store it in the volatile answer field that the test's loops poll. For the gallery
 * source, pick simulates the image request and its result for each picture. For the camera
 * sources, startPreview replays the surface callbacks, and showUntilAnswered feeds frames built by
 * scene to VirtualCamera until something changes. Every wait advances the main looper and also
 * sleeps in real time, so both posted UI work and background frame work can progress.
 */
package com.rendadex.mrzscannerlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import device.VirtualCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * An app that hosts MRZScanner and prints what it reports. It also plays the user and the device:
 * -Dpicture=file[,file] is what the user shows, -Dtype a ScannerType constant, and
 * -Dsource=gallery picks the picture from the gallery, camera1 or camera2 shows it to that camera.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

    /**
     * Stored in answer so a failed scan also ends the waits, which only test answer for non-null.
     */
    static final String FAILED = "scan failed";

    public static class ExampleActivity extends Activity implements MRZScannerListener {
        /** The last answer: a result, a document image, or FAILED. */
        volatile Object answer;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            // host adds the scanner fragment into this id, so commitNow needs the container to
            // exist already.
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
            // Set after printing, so a waiting loop moves on only once the whole result is out;
            // volatile makes the write visible to the polling thread.
            answer = result;
        }

        @Override
        public void successfulScanWithDocumentImage(Bitmap bitmap) {
            printSize("Document image", bitmap);
            answer = bitmap;
        }

        @Override
        public void scanImageFailed() {
            System.out.println("Scan failed: no MRZ found");
            answer = FAILED;
        }

        /**
         * Images the scan did not produce are null and print nothing.
         */
        static void printSize(String name, Bitmap bitmap) {
            if (bitmap != null) {
                System.out.println(name + ": " + bitmap.getWidth() + " x " + bitmap.getHeight());
            }
        }
    }

    @Test
    public void scan() throws Exception {
        // The picture property is required, and each comma-separated file is scanned in turn.
        String[] pictures = System.getProperty("picture").split(",");
        // The default is SCANNER_TYPE_MRZ, and valueOf throws on a name that is not a ScannerType
        // constant.
        ScannerType type = ScannerType.valueOf(System.getProperty("type", "SCANNER_TYPE_MRZ"));
        String source = System.getProperty("source", "gallery");
        Application application = RuntimeEnvironment.getApplication();
        // The virtual camera is installed before the activity and scanner are built. The gallery
        // source installs none.
        if (source.equals("camera1")) {
            VirtualCamera.installCamera1(true);
        } else if (source.equals("camera2")) {
            VirtualCamera.installCamera2(application, true);
        }

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        MRZScanner scanner = host(activity, type);

        if (source.equals("gallery")) {
            for (String picture : pictures) {
                pick(activity, scanner, new File(picture));
                // Allows up to 60 s per picture; on timeout the loop goes on to the next picture
                // without a message.
                waitFor(() -> activity.answer != null, 60000);
            }
        } else {
            startPreview(scanner);
            for (String picture : pictures) {
                // Cleared so that an answer left from the previous picture does not end this wait.
                activity.answer = null;
                // The shutter is needed for the document-image ID types, and for the front side of
                // an ID session.
                if (type == ScannerType.SCANNER_TYPE_DOC_IMAGE_ID || type == ScannerType.SCANNER_TYPE_DOC_IMAGE_ID_FRONT
                        || MRZCore.overlayState == MRZOverlayState.SCANNING_FRONT) {
                    System.out.println("Tapping the shutter");
                    tapShutter(scanner.getView());
                }
                System.out.println("Showing " + picture + " to the camera");
                if (!showUntilAnswered(activity, BitmapFactory.decodeFile(picture), 30000)) {
                    System.out.println("Nothing found within 30 s");
                } else if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                    System.out.println("Confirming the captured image with done");
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                } else if (activity.answer == null) {
                    System.out.println("ID back read: now the front");
                }
            }
        }
    }

    static MRZScanner host(Activity activity, ScannerType type) {
        MRZScanner scanner = new MRZScanner();
        scanner.setScannerType(type);
        // commitNow attaches the fragment synchronously, so scanner.getView() is usable as soon as
        // this returns.
        activity.getFragmentManager().beginTransaction().add(android.R.id.custom, scanner).commitNow();
        return scanner;
    }

    /**
     * Taps the gallery button and answers the image request with the picture.
     */
    static void pick(ExampleActivity activity, MRZScanner scanner, File picture) {
        activity.answer = null;
        tapGalleryButton(scanner.getView());
        // The gallery tap must have started an activity for result; its intent is only read here
        // to log the action.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("Picked " + picture + " for " + request.getAction());
        // Returns the picture as a file Uri with RESULT_OK, as the system would after the user
        // picks it.
        scanner.onActivityResult(MRZScanner.PICK_IMAGE_REQUEST, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /**
     * Plays the preview surface's lifecycle as Android does once the view is laid out.
     */
    static void startPreview(MRZScanner scanner) {
        shadowOf(Looper.getMainLooper()).idle(); // the window lays the preview out
        View preview = preview(scanner);
        if (preview instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) preview).getFakeSurfaceHolder();
            // A copy is iterated, so a callback that adds or removes callbacks does not disturb
            // the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                // The size passed is the laid-out view size, which the first idle makes non-zero.
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
            }
        } else {
            TextureView textureView = (TextureView) preview;
            // The texture is attached before the listener hears of it, as when a TextureView gets
            // its surface.
            SurfaceTexture texture = new SurfaceTexture(0);
            textureView.setSurfaceTexture(texture);
            textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, preview.getWidth(), preview.getHeight());
        }
        // Runs the work the surface callbacks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera preview: a SurfaceView for Camera1, a TextureView for Camera2. */
    static View preview(MRZScanner scanner) {
        // The preview is the first child of the preview frame.
        return ((ViewGroup) scanner.getView().findViewById(R.id.mrz_preview_frame)).getChildAt(0);
    }

    /**
     * The user holds the picture in the overlay's scan area while the camera sends frames.
     *
     * @return whether, within the bound, the listener answered, a dialog opened or the ID session
     * moved on to the front
     */
    static boolean showUntilAnswered(ExampleActivity activity, Bitmap picture, long bound) throws InterruptedException {
        long end = System.currentTimeMillis() + bound;
        // The state and dialog are captured at the start, so any change to either counts as a
        // response.
        MRZOverlayState state = MRZCore.overlayState;
        Dialog dialog = ShadowDialog.getLatestDialog();
        while (System.currentTimeMillis() < end) {
            VirtualCamera.show(scene(picture));
            // A capture frame is sent only when sendPreviewFrame reports false.
            if (!VirtualCamera.sendPreviewFrame()) {
                VirtualCamera.sendCaptureFrame();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Any one of three signals ends the wait: an answer, a new overlay state, or a new
            // dialog.
            if (activity.answer != null || MRZCore.overlayState != state || ShadowDialog.getLatestDialog() != dialog) {
                // the ID session reopens scanning 500 ms after the back is read
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return true;
            }
            // A real sleep lets frame work off the main thread catch up, since idleFor only
            // advances looper time.
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * An upright frame 1280 high, of the display's shape: the picture fitted into the scan area,
     * on a dark background.
     */
    static Mat scene(Bitmap picture) {
        Point display = ScannerUtils.getDisplaySize(RuntimeEnvironment.getApplication());
        // Keeps the display's shape. For example, a 1080 x 1920 display gives 1280 * 1080 / 1920 =
        // 720 wide.
        int height = 1280, width = height * display.x / display.y;
        Mat frame = new Mat(height, width, CvType.CV_8UC3, new Scalar(40, 40, 40));
        Mat image = new Mat();
        Utils.bitmapToMat(picture, image);
        // bitmapToMat yields four channels, so they are reduced to three to match the CV_8UC3
        // frame for copyTo.
        Imgproc.cvtColor(image, image, Imgproc.COLOR_RGBA2RGB);
        // The overlay fields are treated as percentages of the frame size.
        double areaWidth = MRZCore.overlayWidth / 100 * width, areaHeight = MRZCore.overlayHeight / 100 * height;
        // The smaller ratio fits the whole picture while keeping its aspect. For example, a 576 x
        // 400 area and a 1000 x 700 picture give min(0.576, 0.571) = 0.571.
        double scale = Math.min(areaWidth / image.cols(), areaHeight / image.rows());
        Imgproc.resize(image, image, new Size(image.cols() * scale, image.rows() * scale), 0, 0, Imgproc.INTER_AREA);
        // Centres the resized picture inside the scan area on both axes.
        int x = (int) (MRZCore.overlayX / 100 * width + (areaWidth - image.cols()) / 2);
        int y = (int) (MRZCore.overlayY / 100 * height + (areaHeight - image.rows()) / 2);
        // submat is a view onto frame, so copyTo writes the picture into the frame itself.
        image.copyTo(frame.submat(new Rect(x, y, image.cols(), image.rows())));
        return frame;
    }

    static void tapGalleryButton(View root) {
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Clicks every ImageButton child except the flash button.
            if (child instanceof ImageButton && child.getId() != R.id.mrz_flash_button) {
                child.performClick();
            }
        }
    }

    /**
     * Taps the shutter once the frames in work are done: a late read of the ID's back would
     * reopen scanning and undo the tap.
     */
    static void tapShutter(View root) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Waits at most 10 s; after that it taps even with frames still pending.
        while (MRZCore.pendingFrames.get() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            // Clicks every Button child directly under the root.
            if (group.getChildAt(i) instanceof Button) {
                group.getChildAt(i).performClick();
            }
        }
    }

    /**
     * Returns silently on timeout, so callers must check the condition themselves.
     */
    static void waitFor(BooleanSupplier condition, long bound) throws InterruptedException {
        long end = System.currentTimeMillis() + bound;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
