/*
 * Stand-in for the phone's camera hardware, on top of Robolectric's camera shadows: a back camera
 * whose sensor is mounted at 90 degrees and sees the scene that show() sets. Camera1 frames arrive
 * as NV21 preview callbacks; Camera2 capture sessions work with a null handler, complete their
 * captures, and their ImageReader images carry YUV_420_888 planes of the scene.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@SuppressWarnings("deprecation")
public class VirtualCamera {

    static final int SENSOR_ORIENTATION = 90;

    private static volatile Mat scene;
    private static volatile List<Surface> sessionSurfaces = new ArrayList<>();
    /** The capture session's last repeating request and its single captures. */
    public static volatile CaptureRequest repeatingRequest;
    public static final List<CaptureRequest> captures = new ArrayList<>();

    /**
     * Sets what the camera sees: an RGB Mat, upright for a portrait display.
     */
    public static void show(Mat uprightScene) {
        scene = uprightScene;
    }

    /** The scene as the sensor sees it, in I420 at the given sensor size. */
    static byte[] i420(int width, int height) {
        Mat frame = new Mat();
        Core.rotate(scene, frame, Core.ROTATE_90_COUNTERCLOCKWISE);
        Imgproc.resize(frame, frame, new org.opencv.core.Size(width, height));
        Imgproc.cvtColor(frame, frame, Imgproc.COLOR_RGB2YUV_I420);
        byte[] data = new byte[width * height * 3 / 2];
        frame.get(0, 0, data);
        return data;
    }

    /** Interleaves I420's U and V planes as V, U pairs after the Y plane. */
    static byte[] nv21(byte[] i420, int width, int height) {
        int ySize = width * height, quarter = ySize / 4;
        byte[] nv21 = new byte[i420.length];
        System.arraycopy(i420, 0, nv21, 0, ySize);
        for (int i = 0; i < quarter; i++) {
            nv21[ySize + i * 2] = i420[ySize + quarter + i];
            nv21[ySize + i * 2 + 1] = i420[ySize + i];
        }
        return nv21;
    }

    /**
     * Registers the Camera1 back camera with its preview sizes, focus and flash modes.
     */
    public static void installCamera1(boolean canFocus) {
        sessionSurfaces = new ArrayList<>();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = SENSOR_ORIENTATION;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        ShadowCamera.ShadowParameters shadow = Shadow.extract(parameters);
        shadow.addSupportedPreviewSize(640, 480);
        shadow.addSupportedPreviewSize(1280, 720);
        shadow.addSupportedPreviewSize(1280, 960);
        shadow.setSupportedFocusModes(canFocus ? new String[]{Camera.Parameters.FOCUS_MODE_AUTO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE} : new String[]{Camera.Parameters.FOCUS_MODE_FIXED});
        shadow.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        camera.release();
    }

    /** The Camera1 camera's parameters, shared by every open of it. */
    public static Camera.Parameters camera1Parameters() {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        return parameters;
    }

    /**
     * Hands one NV21 preview frame of the preview size to the previewing Camera1 camera.
     *
     * @return false when no camera is previewing
     */
    public static boolean sendPreviewFrame() {
        Camera1 previewing = Camera1.previewing;
        if (previewing == null) {
            return false;
        }
        Camera.Size size = previewing.camera.getParameters().getPreviewSize();
        previewing.invokePreviewCallback(nv21(i420(size.width, size.height), size.width, size.height));
        return true;
    }

    /**
     * Registers the Camera2 back camera; an incapable one has one AF mode and no size over 4.5 MP.
     */
    public static void installCamera2(Context context, boolean capable) {
        installCamera2(context, "0", capable, capable);
    }

    /** Registers a Camera2 back camera with or without a size over 4.5 MP and several AF modes. */
    public static void installCamera2(Context context, String id, boolean highResolution, boolean autofocus) {
        Camera1.previewing = null;
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 960))
                .addOutputSize(ImageFormat.YUV_420_888, highResolution ? new Size(2592, 1944) : new Size(1600, 1200)).build());
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, autofocus ? new int[]{0, 1, 3, 4} : new int[]{0});
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, SENSOR_ORIENTATION);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 2592, 1944));
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    /**
     * Shows one frame on each surface of the capture session; its image readers get an image.
     */
    public static void sendCaptureFrame() {
        for (Surface surface : sessionSurfaces) {
            Canvas canvas = surface.lockCanvas(null);
            surface.unlockCanvasAndPost(canvas);
        }
    }

    @Implements(Camera.class)
    public static class Camera1 extends ShadowCamera {
        static volatile Camera1 previewing;
        @RealObject
        Camera camera;

        @Implementation
        protected void startPreview() {
            super.startPreview();
            previewing = this;
        }

        @Implementation
        protected void stopPreview() {
            super.stopPreview();
            previewing = null;
        }
    }

    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        /** A null handler means the calling thread's looper, as on Android. */
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws android.hardware.camera2.CameraAccessException {
            sessionSurfaces = new ArrayList<>(outputs);
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject
        CameraCaptureSession session;

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws android.hardware.camera2.CameraAccessException {
            repeatingRequest = request;
            return super.setRepeatingRequest(request, callback, handler);
        }

        /** Each capture completes on the main looper. */
        @Implementation
        protected int capture(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback, Handler handler) {
            synchronized (captures) {
                captures.add(request);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onCaptureCompleted(session, request, null);
                }
            });
            return captures.size();
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class CameraImage extends ShadowImageReader.ShadowSurfaceImage {
        /** A Y plane, and V, U interleaved with a pixel stride of 2, as many devices give them. */
        @Implementation
        public Image.Plane[] getPlanes() {
            int width = getWidth(), height = getHeight();
            byte[] nv21 = nv21(i420(width, height), width, height);
            ByteBuffer all = ByteBuffer.wrap(nv21);
            int ySize = width * height;
            return new Image.Plane[]{new Plane(width, 1, slice(all, 0, ySize)),
                    new Plane(width, 2, slice(all, ySize + 1, ySize / 2 - 1)),
                    new Plane(width, 2, slice(all, ySize, ySize / 2 - 1))};
        }

        static ByteBuffer slice(ByteBuffer buffer, int offset, int length) {
            ByteBuffer copy = buffer.duplicate();
            copy.position(offset);
            copy.limit(offset + length);
            return copy.slice();
        }
    }

    static class Plane extends Image.Plane {
        final int rowStride;
        final int pixelStride;
        final ByteBuffer buffer;

        Plane(int rowStride, int pixelStride, ByteBuffer buffer) {
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
            this.buffer = buffer;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
