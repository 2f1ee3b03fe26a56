package com.rendadex.mrzscannerlib;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MRZOverlayTest extends ScannerTestBase {

    @Test
    public void idSessionGuideLeavesTheScannedCardUndimmed() {
        for (String orientation : new String[]{"port", "land"}) {
            RuntimeEnvironment.setQualifiers(orientation);
            int configuration = orientation.equals("port") ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
            for (MRZOverlayState state : new MRZOverlayState[]{MRZOverlayState.SCANNING_BACK, MRZOverlayState.SCANNING_FRONT}) {
                MRZCore.overlayState = state;
                MRZCore.updateOverlayRect(configuration);
                MRZOverlay overlay = new MRZOverlay(RuntimeEnvironment.getApplication(), null);
                overlay.layout(0, 0, 1000, 2000);
                final List<Path> paths = new ArrayList<>();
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
                assertEquals(step, MRZCore.overlayX * 10, lit.left, 1);
                assertEquals(step, MRZCore.overlayY * 20, lit.top, 1);
                assertEquals(step, MRZCore.overlayWidth * 10, lit.width(), 1);
                assertEquals(step, MRZCore.overlayHeight * 20, lit.height(), 1);
            }
        }
    }
}
