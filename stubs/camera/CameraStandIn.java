/*
 * Stand-in for the device's camera (no camera runs on the JVM): a Robolectric shadow of
 * android.hardware.Camera with one back camera that has a torch. Its preview frames show a QR
 * image file in place of what a lens would see, so that journeyapps' camera and decoder threads
 * run the app's decoder on it; without an image the frames are blank. It also plays the display's
 * part of giving the preview's TextureView a surface, which Robolectric never does.
 *
 * Use: src/test/resources/robolectric.properties names it for every test and the start command;
 * CameraStandIn.showImage(png), or the system property lince.camera.image, names the image.
 */
package camera;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    /** About 30 frames a second, on a thread of their own as a camera delivers them. */
    private static final ScheduledExecutorService FRAMES = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "camera-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile File image;

    @RealObject private Camera camera;
    private int frames;
    /** The application of the test that opened it: a screen that an earlier test left open sees no more frames. */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The QR image (any format javax.imageio reads) that the preview shows; null: the property. */
    public static void showImage(File png) {
        image = png;
    }

    @Resetter
    public static void reset() {
        image = null;
        clearCameraInfo();
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 0;
    }

    /** Set while the camera is configured, once the preview's views are on screen. */
    @Implementation
    @Override
    protected void setDisplayOrientation(int degrees) {
        super.setDisplayOrientation(degrees);
        new Handler(Looper.getMainLooper()).post(() -> WindowManagerGlobal.getInstance().getWindowViews()
                .forEach(CameraStandIn::attachSurfaces));
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (!"off,torch".equals(parameters.get("flash-mode-values"))) {
            parameters.set("flash-mode-values", "off,torch");
            parameters.set("flash-mode", "off");
            parameters.set("preview-size-values", "1280x960");
            parameters.setPreviewSize(1280, 960);
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        if (callback != null) deliver(callback);
    }

    /** The next frame, once the preview runs (as a camera gives it), unless the camera is released first or its test ended. */
    private void deliver(Camera.PreviewCallback callback) {
        FRAMES.schedule(() -> {
            if (isReleased() || app != RuntimeEnvironment.getApplication()) return;
            if (isPreviewing()) callback.onPreviewFrame(frame(), camera); else deliver(callback);
        }, 33, TimeUnit.MILLISECONDS);
    }

    private byte[] frame() {
        Camera.Size size = getParameters().getPreviewSize();
        return frame(size.width, size.height, frames++);
    }

    /**
     * NV21: the image's luminance, scaled into the middle half of a white frame; grey chroma. As a hand may hold it,
     * the image is upside down in every other frame: a few codes in a hundred that ZXing can't read one way round, as
     * this sampling draws them, it reads the other way.
     */
    static byte[] frame(int w, int h, int number) {
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, 0, w * h, (byte) 255);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        File file = image != null ? image
                : System.getProperty("lince.camera.image") != null ? new File(System.getProperty("lince.camera.image")) : null;
        if (file == null) return nv21;
        BufferedImage picture;
        try {
            picture = ImageIO.read(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        double scale = Math.min(w, h) / 2.0 / Math.max(picture.getWidth(), picture.getHeight());
        int pw = (int) (picture.getWidth() * scale), ph = (int) (picture.getHeight() * scale);
        int left = (w - pw) / 2, top = (h - ph) / 2;
        boolean upsideDown = number % 2 == 1;
        for (int y = 0; y < ph; y++) {
            for (int x = 0; x < pw; x++) {
                int px = (int) (x / scale), py = (int) (y / scale);
                int argb = upsideDown ? picture.getRGB(picture.getWidth() - 1 - px, picture.getHeight() - 1 - py)
                        : picture.getRGB(px, py);
                int luma = ((argb >> 16 & 255) * 299 + (argb >> 8 & 255) * 587 + (argb & 255) * 114) / 1000;
                nv21[(top + y) * w + left + x] = (byte) ((argb >>> 24) == 0 ? 255 : luma);
            }
        }
        return nv21;
    }

    /** Each TextureView on screen gets a surface of its size, as the display would give it. */
    private static void attachSurfaces(View view) {
        if (view instanceof TextureView) {
            TextureView texture = (TextureView) view;
            if (!texture.isAvailable() && texture.getSurfaceTextureListener() != null) {
                texture.setSurfaceTexture(new SurfaceTexture(false));
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(
                        texture.getSurfaceTexture(), texture.getWidth(), texture.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) attachSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }
}
