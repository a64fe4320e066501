/*
 * Stand-in for CameraX's camera feed (no camera HAL runs on the JVM): a Robolectric shadow of ProcessCameraProvider.
 * getInstance hands the provider over at once; bindToLifecycle gives a back camera with a flash unit and, while its
 * owner is started, feeds the ImageAnalysis's analyzer YUV_420_888 frames that show the QR image of CameraStandIn
 * (CameraStandIn.showImage, or the property lince.camera.image), one at a time as KEEP_ONLY_LATEST does: the next
 * frame comes once the analyzer has closed the last one. The preview shows nothing.
 *
 * Use: src/test/resources/robolectric.properties names it for every test and the start command.
 */
package camera;

import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.TorchState;
import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@Implements(ProcessCameraProvider.class)
public class CameraXStandIn {
    private static final int WIDTH = 1280, HEIGHT = 960;
    private static final ScheduledExecutorService FRAMES = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "camerax-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile ImageAnalysis analysis;
    private static volatile int frames;

    /** How many frames the analyzer has been given so far. */
    public static int frames() {
        return frames;
    }

    @Implementation
    protected static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return done(ReflectionHelpers.getStaticField(ProcessCameraProvider.class, "sAppInstance"));
    }

    @Implementation
    protected void unbindAll() {
        analysis = null;
    }

    @Implementation
    protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) {
                analysis = (ImageAnalysis) useCase;
                feed(analysis, owner.getLifecycle(), RuntimeEnvironment.getApplication());
            }
        }
        MutableLiveData<Integer> torch = new MutableLiveData<>(TorchState.OFF);
        return (Camera) Proxy.newProxyInstance(Camera.class.getClassLoader(),
                new Class<?>[] {Camera.class, CameraInfo.class, CameraControl.class}, (camera, method, args) -> {
                    switch (method.getName()) {
                        case "getCameraInfo": case "getCameraControl": return camera;
                        case "hasFlashUnit": return true;
                        case "getTorchState": return torch;
                        case "enableTorch":
                            torch.setValue((Boolean) args[0] ? TorchState.ON : TorchState.OFF);
                            return done(null);
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /** The next frame, in a camera frame's time, to the analyzer that the use case holds then. */
    private static void feed(ImageAnalysis bound, Lifecycle lifecycle, Application app) {
        FRAMES.schedule(() -> {
            // unbound, or its owner gone (a test's end leaves it to the next test's application)
            if (analysis != bound || lifecycle.getCurrentState() == Lifecycle.State.DESTROYED
                    || app != RuntimeEnvironment.getApplication()) return;
            ImageAnalysis.Analyzer analyzer = ReflectionHelpers.getField(bound, "mSubscribedAnalyzer");
            Executor executor = ReflectionHelpers.getField(bound, "mSubscribedAnalyzerExecutor");
            if (analyzer == null || !lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                feed(bound, lifecycle, app);
                return;
            }
            frames++;
            AtomicBoolean closed = new AtomicBoolean();
            executor.execute(() -> analyzer.analyze(frame(() -> {
                if (!closed.getAndSet(true)) feed(bound, lifecycle, app);
            })));
        }, 33, TimeUnit.MILLISECONDS);
    }

    /**
     * A frame of the QR image as CameraX hands it over: an ImageProxy around a media Image, rotation 0 (the image upside
     * down in every other frame, as CameraStandIn's).
     */
    private static ImageProxy frame(Runnable onClose) {
        byte[] nv21 = CameraStandIn.frame(WIDTH, HEIGHT, frames);
        Image.Plane[] planes = {plane(nv21, 0, WIDTH * HEIGHT, 1), plane(nv21, WIDTH * HEIGHT + 1, WIDTH * HEIGHT / 2 - 1, 2),
                plane(nv21, WIDTH * HEIGHT, WIDTH * HEIGHT / 2, 2)};
        Image image = new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return WIDTH; }
            @Override public int getHeight() { return HEIGHT; }
            @Override public long getTimestamp() { return System.nanoTime(); }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Image.Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
        return (ImageProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(),
                new Class<?>[] {ImageProxy.class, ImageInfo.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getImage": return image;
                        case "getImageInfo": return proxy;
                        case "getRotationDegrees": return 0;
                        case "close": onClose.run(); return null;
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /** A plane over part of the NV21 bytes: Y, then U and V interleaved (pixel stride 2). */
    private static Image.Plane plane(byte[] nv21, int offset, int length, int pixelStride) {
        ByteBuffer buffer = ByteBuffer.wrap(nv21, offset, length).slice();
        return new Image.Plane() {
            @Override public int getRowStride() { return WIDTH; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    private static <T> ListenableFuture<T> done(T value) {
        ResolvableFuture<T> future = ResolvableFuture.create();
        future.set(value);
        return future;
    }
}
