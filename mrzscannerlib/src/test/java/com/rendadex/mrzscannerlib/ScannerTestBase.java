package com.rendadex.mrzscannerlib;

import android.graphics.BitmapFactory;

import java.io.File;
import java.util.function.BooleanSupplier;

import device.VirtualCamera;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Hosts MRZScanner as an app does, through the example's activity, user and device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScannerTestBase {

    ActivityController<ScanExample.ExampleActivity> controller;
    ScanExample.ExampleActivity activity;
    MRZScanner scanner;

    /**
     * MRZCore's static state outlives a test in the shared sandbox, and so may the last test's
     * frame workers.
     */
    @Before
    public void resetCore() throws InterruptedException {
        waitFor(() -> MRZCore.pendingFrames.get() == 0, 20000);
        MRZCore.pendingFrames.set(0);
        MRZCore.scanState = 1;
        MRZCore.overlayState = MRZOverlayState.NORMAL;
        MRZCore.pendingResult = null;
        MRZCore.lastDocumentNumber = "";
        MRZCore.keepTrying = false;
        MRZCore.validateCheckDigits = true;
        MRZCore.overlayX = 1;
        MRZCore.overlayY = 30;
        MRZCore.overlayWidth = 98;
        MRZCore.overlayHeight = 40;
        VirtualCamera.captures.clear();
    }

    MRZScanner start(ScannerType type) {
        controller = Robolectric.buildActivity(ScanExample.ExampleActivity.class).setup();
        activity = controller.get();
        scanner = ScanExample.host(activity, type);
        return scanner;
    }

    /** Picks a test picture with the gallery button and waits for the answer. */
    Object pick(String name) throws InterruptedException {
        ScanExample.pick(activity, scanner, picture(name));
        waitFor(() -> activity.answer != null, 60000);
        return activity.answer;
    }

    /** Shows a test picture to the camera until something happens or the bound passes. */
    Object show(String name, long bound) throws InterruptedException {
        activity.answer = null;
        ScanExample.showUntilAnswered(activity, BitmapFactory.decodeFile(picture(name).getPath()), bound);
        return activity.answer;
    }

    static File picture(String name) {
        return new File(ScannerTestBase.class.getResource("/pictures/" + name).getFile());
    }

    static void waitFor(BooleanSupplier condition, long bound) throws InterruptedException {
        ScanExample.waitFor(condition, bound);
    }
}
