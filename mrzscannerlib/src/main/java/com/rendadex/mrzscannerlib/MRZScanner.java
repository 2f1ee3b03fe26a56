/*
 * A fragment that puts the camera preview, the scan overlay and the buttons on screen, and routes
 * scans to the host activity's listener. onCreateView builds one of two controllers: the Camera2
 * one when the device supports it, otherwise the older SurfaceView one. The lifecycle methods then
 * open, pause and close whichever controller exists. A picked gallery image goes to that
 * controller's core on a new thread. setScannerType may run before the view exists, when it only
 * stores the type, and onCreateView applies it again.
 */
package com.rendadex.mrzscannerlib;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import org.opencv.android.OpenCVLoader;

/**
 * The scanner screen: shows the camera preview with the overlay and buttons, and reports to the
 * MRZScannerListener of the activity that hosts it.
 */
public class MRZScanner extends Fragment implements CameraController2.IncompatibleCameraListener {

    /**
     * Request code for the gallery picker; onActivityResult acts only on results that carry it.
     */
    static final int PICK_IMAGE_REQUEST = 4212;

    /**
     * Set by casting the host context in onAttach, so a host that does not implement
     * MRZScannerListener fails there with a ClassCastException.
     */
    private MRZScannerListener listener;
    private ScannerType scannerType = ScannerType.SCANNER_TYPE_MRZ;
    private Bitmap customImageOverlay;
    private MRZOverlay overlay;
    private TextureView textureView;
    /**
     * onCreateView sets exactly one of the two controllers; the other methods choose between them
     * by null checks.
     */
    private CameraController cameraController;
    private CameraController2 cameraController2;
    /**
     * Used only with the older controller: the first onResume installs the surface callback, and
     * later ones resume the paused camera.
     */
    private boolean cameraStarted = false;

    /**
     * Registers the licence key.
     *
     * @return null when the licence is valid, otherwise the reason it is not
     */
    public static String registerWithLicenseKey(Context context, String licenseKey) {
        // The app's visible label and its package name go to the core, along with the app's
        // private files directory.
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        int result = MRZCore.registerWithLicenseKey(context, licenseKey, appName, context.getPackageName(),
                context.getFilesDir().getAbsolutePath());
        return ScannerUtils.getLicenceErrorMessage(result);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (MRZScannerListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // CameraController2 builds a Mat while it is constructed, so OpenCV comes first.
        OpenCVLoader.initDebug();
        Activity activity = getActivity();
        View view = inflater.inflate(R.layout.mrz_scanner, container, false);
        ScrollView scrollView = ViewCreator.lockScrollView(view);
        overlay = view.findViewById(R.id.mrz_overlay);
        ImageButton flashButton = view.findViewById(R.id.mrz_flash_button);
        ImageView imageOverlay = ViewCreator.addImageOverlay(activity.getWindow().getDecorView(), overlay, customImageOverlay, -1);

        View preview;
        if (MRZCore.supportsCamera2(activity)) {
            MRZCore.setCamera2Allowed(true);
            textureView = new TextureView(activity);
            flashButton.setVisibility(View.INVISIBLE);
            cameraController2 = new CameraController2(activity, listener, textureView, flashButton, this, overlay, imageOverlay, scannerType);
            // onResume opens the camera only when the texture is already available, so a texture
            // that becomes ready later reaches the controller through this listener.
            textureView.setSurfaceTextureListener(cameraController2.surfaceTextureListener);
            preview = textureView;
        } else {
            preview = new SurfaceView(activity);
            cameraController = new CameraController(activity, (SurfaceView) preview, flashButton, overlay, imageOverlay, listener, this, scannerType);
        }
        // The preview covers the screen; the locked scroll view crops what is left over. The scroll
        // view leaves its child's height unbounded, so the frame in it hands the preview its size.
        Point display = ScannerUtils.getDisplaySize(activity);
        // The display size is fitted to the screen aspect and truncated to whole pixels. The frame
        // hands these to the preview as exact layout params, and the live tests check them against
        // the laid-out height.
        FloatSize size = ScannerUtils.fitToScreenAspect(activity, new FloatSize(display.x, display.y));
        ViewGroup previewFrame = scrollView.findViewById(R.id.mrz_preview_frame);
        previewFrame.addView(preview, new ViewGroup.LayoutParams((int) size.width, (int) size.height));

        ViewCreator.addGalleryButton(view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE_REQUEST);
            }
        });
        // Only the document image types and the ID session get a shutter button for a manual
        // capture.
        if (scannerType == ScannerType.SCANNER_TYPE_DOC_IMAGE_ID || scannerType == ScannerType.SCANNER_TYPE_DOC_IMAGE_ID_FRONT
                || scannerType == ScannerType.SCANNER_TYPE_ID_SESSION) {
            ViewCreator.addShutterButton(view, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MRZCore.scanState = 2; //capture the next frame with a whole document
                }
            });
        }
        // Pushes the stored type into MRZCore, the overlay rect and the controller now that they
        // exist; an earlier call could only store it.
        setScannerType(scannerType);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Camera2 opens here only if the texture is ready. The older path resumes a started camera
        // or, on the first resume, installs its surface callback.
        if (cameraController2 != null) {
            if (textureView.isAvailable()) {
                cameraController2.openCamera(textureView.getWidth(), textureView.getHeight());
            }
        } else if (cameraStarted) {
            cameraController.resumeCamera();
        } else {
            cameraStarted = true;
            cameraController.updateSurfaceCallback(false);
        }
    }

    @Override
    public void onPause() {
        // The camera is released before super.onPause. Camera2 closes fully, while the older
        // controller only pauses, so onResume can resume it.
        if (cameraController2 != null) {
            cameraController2.closeCamera();
        } else {
            cameraController.pauseCamera();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Only the older controller is stopped here; the Camera2 camera was already closed in
        // onPause.
        if (cameraController != null) {
            cameraController.stopCamera();
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            final MRZCore core = cameraController2 != null ? cameraController2.core : cameraController.mrzCore;
            try {
                InputStream stream = getActivity().getContentResolver().openInputStream(data.getData());
                final Bitmap bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
                // Recognition runs on a new thread so that the main thread is not held while the
                // bitmap is scanned.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        core.scanImage(bitmap);
                    }
                }).start();
            } catch (IOException e) {
                // A stream that cannot be opened or closed is reported to the listener as a failed
                // scan.
                MRZCore.notifyScanFailed(listener);
            }
        }
    }

    /**
     * Sets the scanner type; an ID session starts by reading the ID's back.
     */
    public void setScannerType(ScannerType type) {
        scannerType = type;
        MRZCore.overlayState = type == ScannerType.SCANNER_TYPE_ID_SESSION ? MRZOverlayState.SCANNING_BACK : MRZOverlayState.NORMAL;
        if (overlay != null) {
            MRZCore.updateOverlayRect(getResources().getConfiguration().orientation);
            overlay.updateRect(MRZCore.overlayX, MRZCore.overlayY, MRZCore.overlayWidth, MRZCore.overlayHeight, MRZCore.scaleX, MRZCore.scaleY);
            if (cameraController2 != null) {
                cameraController2.setScannerType(type);
            } else {
                cameraController.setScannerType(type);
            }
        }
    }

    /**
     * An image shown over the preview; none by default. Takes effect when the view is created.
     */
    public void setCustomImageOverlay(Bitmap bitmap) {
        customImageOverlay = bitmap;
    }

    @Override
    public void warnIncompatibleCamera() {
        Toast.makeText(getActivity(), "This camera may not read documents well.", Toast.LENGTH_LONG).show();
    }
}
