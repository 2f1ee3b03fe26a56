/*
 * Robolectric tests that run the scanner fragment against a virtual camera, for each of the two
 * camera APIs. Each test installs a virtual Camera1 or Camera2 device, whose flags decide whether
 * it passes the controller's checks. It then starts the fragment and its preview with a scanner
 * type and feeds in a picture, clicks, a pause or a tap. The assertions read the scan result, the
 * flash parameters or repeating request, the flash icon, the focus captures and the latest toast.
 */
package com.rendadex.mrzscannerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import device.VirtualCamera;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LiveScanTest extends ScannerTestBase {

    /**
     * Must equal the toast text in MRZScanner.warnIncompatibleCamera.
     */
    static final String WARNING = "This camera may not read documents well.";

    @Test
    public void camera1ReadsPassportLive() throws InterruptedException {
        VirtualCamera.installCamera1(true);
        ScanExample.startPreview(start(ScannerType.SCANNER_TYPE_MRZ));
        View preview = ScanExample.preview(scanner);
        // The frame inside the locked scroll view must give the preview exactly the height it was
        // handed, not one changed by the scroll view.
        assertEquals(preview.getLayoutParams().height, preview.getHeight());
        MRZResultModel result = (MRZResultModel) show("passport.png", 60000);
        assertEquals("L898902C3", result.documentNumber);
        // A live passport read also carries a portrait image.
        assertNotNull(result.portrait);
    }

    @Test
    public void camera1FlashTurnsTorchOnAndOffAndSurvivesPause() {
        VirtualCamera.installCamera1(true);
        ScanExample.startPreview(start(ScannerType.SCANNER_TYPE_MRZ));
        ImageButton flash = scanner.getView().findViewById(R.id.mrz_flash_button);

        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, VirtualCamera.camera1Parameters().getFlashMode());
        assertEquals(R.drawable.amrz_ic_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
        // Pausing and resuming must not lose the torch state set before.
        controller.pause().resume();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, VirtualCamera.camera1Parameters().getFlashMode());

        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, VirtualCamera.camera1Parameters().getFlashMode());
        assertEquals(R.drawable.amrz_ic_ico_flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void camera1PauseDropsFramesAndResumeBringsThemBack() throws InterruptedException {
        VirtualCamera.installCamera1(true);
        ScanExample.startPreview(start(ScannerType.SCANNER_TYPE_MRZ));
        controller.pause();
        // While paused, the virtual camera delivers no frame and scanState stays at 1.
        assertFalse(VirtualCamera.sendPreviewFrame());
        assertEquals(1, MRZCore.scanState);

        // After resume the same passport is read, so pausing did not end scanning.
        controller.resume();
        assertEquals("L898902C3", ((MRZResultModel) show("passport.png", 60000)).documentNumber);
    }

    @Test
    public void camera1ThatCannotFocusIsReported() {
        VirtualCamera.installCamera1(false);
        ScanExample.startPreview(start(ScannerType.SCANNER_TYPE_MRZ));
        // A Camera1 device installed with the false flag raises the warning toast once the preview
        // starts.
        assertEquals(WARNING, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void camera2ReadsPassportLive() throws InterruptedException {
        VirtualCamera.installCamera2(RuntimeEnvironment.getApplication(), true);
        ScanExample.startPreview(start(ScannerType.SCANNER_TYPE_MRZ));
        MRZResultModel result = (MRZResultModel) show("passport.png", 60000);
        assertEquals("L898902C3", result.documentNumber);
        // A camera that passes the checks shows no warning.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void camera2FlashTurnsTorchOnAndOff() {
        VirtualCamera.installCamera2(RuntimeEnvironment.getApplication(), true);
        ScanExample.startPreview(start(ScannerType.SCANNER_TYPE_MRZ));
        ImageButton flash = scanner.getView().findViewById(R.id.mrz_flash_button);
        // onCreateView hides the flash button on the Camera2 path, yet it must be visible once the
        // preview has started.
        assertEquals(View.VISIBLE, flash.getVisibility());

        flash.performClick();
        // Camera2 flash is read from the repeating request, not from camera parameters.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) VirtualCamera.repeatingRequest.get(CaptureRequest.FLASH_MODE));
        assertEquals(R.drawable.amrz_ic_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) VirtualCamera.repeatingRequest.get(CaptureRequest.FLASH_MODE));
        assertEquals(R.drawable.amrz_ic_ico_flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void camera2TapFocusesOnTheTappedRegionInIdSession() {
        VirtualCamera.installCamera2(RuntimeEnvironment.getApplication(), true);
        ScanExample.startPreview(start(ScannerType.SCANNER_TYPE_ID_SESSION));
        View preview = ScanExample.preview(scanner);
        assertEquals(preview.getLayoutParams().height, preview.getHeight());
        // Clearing first lets the test index only the captures that the tap causes.
        VirtualCamera.captures.clear();

        // the user taps the middle of the 720 x 1280 preview that the window laid out
        int[] at = new int[2];
        // The tap is given in window coordinates, so the preview's offset in the window is added
        // to its centre.
        preview.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                at[0] + preview.getWidth() / 2, at[1] + preview.getHeight() / 2, 0));
        // Idles the main looper so that the touch handling and the posted camera work run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // the 2592 x 1944 array: x 972 and y 1296 swap into a 300 px square around them
        CaptureRequest focus = VirtualCamera.captures.get(1);
        assertEquals(new MeteringRectangle(1146, 822, 300, 300, MeteringRectangle.METERING_WEIGHT_MAX - 1),
                focus.get(CaptureRequest.CONTROL_AF_REGIONS)[0]);
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) focus.get(CaptureRequest.CONTROL_AF_TRIGGER));
        // after the focus capture the repeating request comes back, focusing on its own
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) VirtualCamera.repeatingRequest.get(CaptureRequest.CONTROL_AF_MODE));
        // Neither trigger may stay on the repeating request, or every repeated frame would carry
        // it again.
        assertNull(VirtualCamera.repeatingRequest.get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertNull(VirtualCamera.repeatingRequest.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
    }

    @Test
    public void camera2WithoutAutofocusOrResolutionIsReported() {
        VirtualCamera.installCamera2(RuntimeEnvironment.getApplication(), false);
        ScanExample.startPreview(start(ScannerType.SCANNER_TYPE_MRZ));
        assertEquals(WARNING, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void camera2EachPassingOnlyOneCheckIsReported() {
        // Two cameras each pass only one of the checks; with no single camera passing both, the
        // device still counts as incompatible.
        VirtualCamera.installCamera2(RuntimeEnvironment.getApplication(), "0", true, false);
        VirtualCamera.installCamera2(RuntimeEnvironment.getApplication(), "1", false, true);
        ScanExample.startPreview(start(ScannerType.SCANNER_TYPE_MRZ));
        assertEquals(WARNING, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void camera2IdSessionFocusesOnACameraThatFailsTheChecks() {
        VirtualCamera.installCamera2(RuntimeEnvironment.getApplication(), false);
        ScanExample.startPreview(start(ScannerType.SCANNER_TYPE_ID_SESSION));
        // Even when the warning is shown, an ID session still sends a capture that starts
        // autofocus.
        assertEquals(WARNING, ShadowToast.getTextOfLatestToast());
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) VirtualCamera.captures.get(1).get(CaptureRequest.CONTROL_AF_TRIGGER));
    }
}
