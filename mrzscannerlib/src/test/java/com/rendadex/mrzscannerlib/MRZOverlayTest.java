/*
 * Tests what the scanner overlay draws. One test draws the whole window into a recording canvas.
 * The other draws a bare overlay in each orientation and for each ID session side, and checks that
 * the undimmed card matches MRZCore's overlay rect.
 */
package com.rendadex.mrzscannerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import device.VirtualCamera;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;

public class MRZOverlayTest extends ScannerTestBase {

    @Test
    public void windowDrawsTheScanFrameTheIdSessionGuideAndTheWholeGalleryWord() {
        VirtualCamera.installCamera1(true);
        start(ScannerType.SCANNER_TYPE_MRZ);
        String frame = drawWindow().getDescription();
        // the four corners of the white frame
        assertEquals(frame, 4, frame.split("amrz_ic_scan_border", -1).length - 1);
        ViewGroup root = (ViewGroup) scanner.getView();
        // The gallery button is taken as the root's last child; its icon must fit within the
        // button's width.
        ImageButton gallery = (ImageButton) root.getChildAt(root.getChildCount() - 1);
        assertTrue(gallery.getDrawable().getIntrinsicWidth() <= gallery.getWidth());

        start(ScannerType.SCANNER_TYPE_ID_SESSION);
        ShadowLegacyCanvas guide = drawWindow();
        assertTrue(guide.getPathPaintHistoryCount() > 0);
        // The first path drawn in the ID session is painted in the guide's dim colour.
        assertEquals(Color.parseColor("#66000000"), guide.getDrawnPathPaint(0).getColor());
    }

    /** Draws the activity's window as Android does once it is laid out. */
    private ShadowLegacyCanvas drawWindow() {
        // Layout is posted to the main looper. Idling it first gives the window a real size, since
        // createBitmap throws on a zero width or height.
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        window.draw(canvas);
        return (ShadowLegacyCanvas) shadowOf(canvas);
    }

    @Test
    public void idSessionGuideLeavesTheScannedCardUndimmed() {
        for (String orientation : new String[]{"port", "land"}) {
            RuntimeEnvironment.setQualifiers(orientation);
            int configuration = orientation.equals("port") ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
            // The statics are set before the overlay is built and drawn, and the overlay is laid
            // out at 1000 by 2000 pixels.
            for (MRZOverlayState state : new MRZOverlayState[]{MRZOverlayState.SCANNING_BACK, MRZOverlayState.SCANNING_FRONT}) {
                MRZCore.overlayState = state;
                MRZCore.updateOverlayRect(configuration);
                MRZOverlay overlay = new MRZOverlay(RuntimeEnvironment.getApplication(), null);
                overlay.layout(0, 0, 1000, 2000);
                final List<Path> paths = new ArrayList<>();
                // The canvas only collects the paths drawn, so the first one can be taken as the
                // dimmed area.
                overlay.onDraw(new Canvas() {
                    @Override
                    public void drawPath(Path path, Paint paint) {
                        paths.add(path);
                    }
                });

                // the dimmed background is the view less the lit card
                Path view = new Path();
                view.addRect(0, 0, 1000, 2000, Path.Direction.CW);
                view.op(paths.get(0), Path.Op.DIFFERENCE);
                RectF lit = new RectF();
                view.computeBounds(lit, true);
                String step = orientation + " " + state;
                // The rect is in percent, so each value times 10 horizontally or 20 vertically
                // gives pixels. For example, an overlayX of 5 means a left edge at 50, checked to
                // within one pixel.
                assertEquals(step, MRZCore.overlayX * 10, lit.left, 1);
                assertEquals(step, MRZCore.overlayY * 20, lit.top, 1);
                assertEquals(step, MRZCore.overlayWidth * 10, lit.width(), 1);
                assertEquals(step, MRZCore.overlayHeight * 20, lit.height(), 1);
            }
        }
    }
}
