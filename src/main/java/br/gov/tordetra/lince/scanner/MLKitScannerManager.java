/*
 * Sets up a CameraX back camera with preview, still capture and frame analysis, and runs each
 * analysis frame through ML Kit to detect QR codes. prepareScanner must run first: it stores the
 * context, the preview view and, for an Activity, a beep manager and lifecycle observer. start
 * then clears the pause flag and, the first time, waits for the camera provider before
 * bindCameraUseCases binds all three use cases. The inner analyzer reads the shared scanPaused
 * flag on every frame, beeps, and passes the raw bytes of found QR codes to the listener. Torch
 * and flash queries go through the bound Camera and report off or false until binding has
 * succeeded.
 */
package br.gov.tordetra.lince.scanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.media.Image;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.TorchState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import br.gov.tordetra.lince.R;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import barcode.BarcodeScanner;

import app.sync.BeepManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Scanner backend that binds CameraX preview, capture and analysis use cases and feeds analysis
 * frames to ML Kit barcode detection. It observes the host lifecycle so the beep manager is
 * released on pause.
 */
public final class MLKitScannerManager implements BarcodeScanner, LifecycleEventObserver {
    /**
     * Receives decoded QR bytes from the analyzer on the main thread. It may be null, in which
     * case results are still beeped but dropped.
     */
    public BarcodeScanner.ScanListener resultListener;
    /**
     * Held weakly. get() can return null once the context is collected, and start and
     * bindCameraUseCases then treat it as having no Activity.
     */
    public WeakReference<Context> contextRef;
    /**
     * Frames are dropped while this is true. start clears it and pause sets it again, so nothing
     * is analysed until start runs.
     */
    public volatile boolean scanPaused = true;
    /**
     * Null until bindToLifecycle succeeds, so the torch and flash methods report off or false
     * until then.
     */
    public Camera camera;
    /**
     * Set on the first successful bind. start checks it to skip binding on later calls.
     */
    public ProcessCameraProvider cameraProvider;
    public ImageAnalysis imageAnalysis;
    public ImageCapture captureUseCase;
    /**
     * Looked up by prepareScanner and required by bindCameraUseCases for its surface provider.
     */
    public PreviewView previewView;
    public BarcodeAnalyzer analyzer;
    /**
     * Created only for an Activity context. Every use checks it for null.
     */
    public BeepManager beepManager;

    // ---------------------------------------------------------------------------------------------
    // Binds preview, capture and analysis use cases once the camera provider is available
    public static void bindCameraUseCases(ListenableFuture cameraProviderFuture, MLKitScannerManager manager,
                                          Activity context) {
        try {
            // get() does not wait here because this runs from the future's completion listener.
            ProcessCameraProvider cameraProvider = (ProcessCameraProvider) cameraProviderFuture.get();
            manager.cameraProvider = cameraProvider;
            Preview preview = new Preview.Builder().build();
            preview.setSurfaceProvider(manager.previewView.getSurfaceProvider());

            // Usable screen height. It excludes system bars on API 30 and up, and is 0 when no
            // Activity is reachable.
            int screenHeight;
            Context heightContext = manager.contextRef != null ? manager.contextRef.get() : null;
            Activity heightActivity = heightContext instanceof Activity ? (Activity) heightContext : null;
            if (heightActivity != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowMetrics windowMetrics = heightActivity.getWindowManager().getCurrentWindowMetrics();
                    Insets insets = windowMetrics.getWindowInsets()
                            .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                    // Bars are subtracted even while hidden, because insets are taken ignoring
                    // visibility.
                    screenHeight = windowMetrics.getBounds().height() - insets.top - insets.bottom;
                } else {
                    DisplayMetrics metrics = new DisplayMetrics();
                    heightActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // Before API 30 the display metrics are used as they are, with no inset
                    // adjustment.
                    screenHeight = metrics.heightPixels;
                }
            } else {
                screenHeight = 0;
            }

            // Computed the same way as the height, using the left and right insets.
            int screenWidth;
            Context widthContext = manager.contextRef != null ? manager.contextRef.get() : null;
            Activity widthActivity = widthContext instanceof Activity ? (Activity) widthContext : null;
            if (widthActivity != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowMetrics windowMetrics = widthActivity.getWindowManager().getCurrentWindowMetrics();
                    Insets insets = windowMetrics.getWindowInsets()
                            .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                    screenWidth = windowMetrics.getBounds().width() - insets.left - insets.right;
                } else {
                    DisplayMetrics metrics = new DisplayMetrics();
                    widthActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    screenWidth = metrics.widthPixels;
                }
            } else {
                screenWidth = 0;
            }

            double aspectRatio;
            // Both sides must be positive, otherwise the 4:3 fallback is used.
            if (screenWidth > 0 && screenHeight > 0) {
                double width = screenWidth;
                double height = screenHeight;
                // Long side over short side, so the ratio is at least 1 in either orientation. For
                // example, 1080 by 2280 gives about 2.111.
                aspectRatio = Math.max(width, height) / Math.min(width, height);
            } else {
                aspectRatio = 1.3333333333333333;
            }
            // 720 is the short side and the long side is scaled by the ratio. A ratio of 2.111
            // gives 1520, and the 4:3 fallback gives 960.
            int targetHeight = (int) (720 * aspectRatio);

            ImageCapture.Builder captureBuilder = new ImageCapture.Builder();
            captureBuilder.setFlashMode(ImageCapture.FLASH_MODE_OFF);
            Size size = new Size(720, targetHeight);
            captureBuilder.setTargetResolution(size);
            captureBuilder.setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY);
            manager.captureUseCase = captureBuilder.build();

            // The analyzer runs on this pool rather than on the main thread. ML Kit callbacks are
            // posted back to the main thread.
            ExecutorService service = Executors.newCachedThreadPool();
            // An existing analyzer, with its cached ML Kit client, is reused if this runs again.
            BarcodeAnalyzer analyzer = manager.analyzer;
            if (analyzer == null) {
                analyzer = new BarcodeAnalyzer(manager, manager.beepManager);
            }

            // Only the newest frame is kept while an earlier one is still open, so slow detection
            // skips frames instead of queueing them.
            ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
            imageAnalysis.setAnalyzer(service, analyzer);
            manager.imageAnalysis = imageAnalysis;
            manager.analyzer = analyzer;

            CameraSelector selector = CameraSelector.DEFAULT_BACK_CAMERA;
            try {
                // Clears any earlier bindings on this provider before the three use cases are
                // bound together.
                cameraProvider.unbindAll();
                // The cast holds when called from start, which returns early unless the activity
                // is a LifecycleOwner.
                manager.camera = cameraProvider.bindToLifecycle((LifecycleOwner) context, selector, preview,
                        manager.captureUseCase, manager.imageAnalysis);
            } catch (Exception exception) {
                // A binding failure is logged, not thrown. camera keeps its earlier value, which
                // is null on the first attempt.
                Log.e("MLKitScanner", "Use case binding failed", exception);
            }
        } catch (Throwable thrown) {
            // Errors such as a failed provider future reach the caller unchecked.
            throw sneakyThrow(thrown);
        }
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public boolean isDefaultScanner(Context context) {
        // Reads the app-wide preference, which is false when it was never set.
        return context.getApplicationContext().getSharedPreferences("lince-preferences",
                Context.MODE_PRIVATE).getBoolean("preference_advanced_scanner", false);
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setListener(BarcodeScanner.ScanListener listener) {
        this.resultListener = listener;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void pause() {
        this.scanPaused = true;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public boolean isTorchOn() {
        // Stays null when there is no camera, no info, or the LiveData holds no value yet. All of
        // these count as off.
        Integer torchState = null;
        if (this.camera != null) {
            CameraInfo cameraInfo = this.camera.getCameraInfo();
            if (cameraInfo != null) {
                LiveData<Integer> torchStateLiveData = cameraInfo.getTorchState();
                if (torchStateLiveData != null)
                    torchState = torchStateLiveData.getValue();
            }
        }
        return torchState != null && torchState == TorchState.ON;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void toggleTorch() {
        // Does nothing on devices without a flash unit or before binding.
        if (!hasFlash())
            return;

        if (this.camera != null) {
            CameraControl cameraControl = this.camera.getCameraControl();
            if (cameraControl != null) {
                // Requests the opposite of the current torch state, so it turns on when the state
                // is unknown.
                cameraControl.enableTorch(!this.isTorchOn());
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    @SuppressLint("MissingPermission")
    public boolean start() {
        this.scanPaused = false;

        BeepManager beepManager = this.beepManager;
        if (beepManager != null) {
            // Release before updateEnabled so the player is built again, not kept twice; the
            // monitor keeps the pair together.
            synchronized (beepManager) {
                beepManager.release();
                beepManager.updateEnabled();
            }
        }

        // Binding happens only once. Later calls just resume analysis and rebuild the beep player.
        if (this.cameraProvider == null) {
            Context context = contextRef != null ? contextRef.get() : null;
            Activity activity = context instanceof Activity ? (Activity) context : null;
            if (activity != null) {
                // Binding needs a LifecycleOwner. scanPaused is already cleared when this returns
                // false.
                if (!(activity instanceof LifecycleOwner))
                    return false;

                ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                        ProcessCameraProvider.getInstance(activity);
                // Runs on the main executor after the provider future completes, so binding
                // happens asynchronously after start returns true.
                Runnable listener = () -> bindCameraUseCases(cameraProviderFuture, this, activity);

                Executor executor = ContextCompat.getMainExecutor(activity);
                cameraProviderFuture.addListener(listener, executor);
            } else
                return false;
        }

        return true;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public boolean hasFlash() {
        // False before binding succeeds, even on hardware with a flash.
        if (this.camera == null)
            return false;

        CameraInfo info = this.camera.getCameraInfo();
        return info != null && info.hasFlashUnit();
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getReaderName() {
        return "MLKitReader";
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void prepareScanner(Context context, ViewGroup rootView) {
        try {
            // Any failure here, including this plain Exception for a context that is not a
            // LifecycleOwner, is rethrown unchecked to the caller.
            if (!(context instanceof LifecycleOwner))
                throw new Exception();

            contextRef = new WeakReference<>(context);

            // For a non-Activity context no beep manager or lifecycle observer is set up;
            // the null checks elsewhere then skip it.
            if (context instanceof Activity) {
                beepManager = new BeepManager((Activity) context);
                ((LifecycleOwner) context).getLifecycle().addObserver(this);
            }

            // Must be found before start, because binding reads its surface provider.
            this.previewView = rootView.findViewById(R.id.viewfinder_view);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public int getLayoutId() {
        return R.layout.layout_mlkit_scanner;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // Only ON_PAUSE is handled. The next start releases and rebuilds the player through
        // updateEnabled.
        if (event == Lifecycle.Event.ON_PAUSE) {
            BeepManager beepManager = this.beepManager;
            if (beepManager != null)
                beepManager.release();
        }
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void release(Context context) {
    }

    // ---------------------------------------------------------------------------------------------
    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so any Throwable, checked or not, is thrown as is. The
        // RuntimeException return type lets callers write "throw sneakyThrow(...)" to satisfy flow
        // analysis.
        throw (T) thrown;
    }

    // ---------------------------------------------------------------------------------------------
    public static final class BarcodeAnalyzer implements ImageAnalysis.Analyzer {
        // -----------------------------------------------------------------------------------------
        public final MLKitScannerManager manager;
        /**
         * Null when the manager had no beep manager at construction. Detection then runs silently.
         */
        public final BeepManager beepManager;
        /**
         * Limits detection to QR codes, which the success handler also filters for again.
         */
        public final BarcodeScannerOptions scannerOptions;
        /**
         * ML Kit client created on the first analysed frame and reused for later frames.
         */
        public com.google.mlkit.vision.barcode.BarcodeScanner scanner;

        // -----------------------------------------------------------------------------------------
        public BarcodeAnalyzer(MLKitScannerManager manager,
                               BeepManager beepManager) {
            this.manager = manager;
            this.beepManager = beepManager;

            this.scannerOptions = new BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build();
        }

        // -----------------------------------------------------------------------------------------
        @Override
        @androidx.camera.core.ExperimentalGetImage
        public void analyze(ImageProxy image) {
            // Every path must close the ImageProxy. Otherwise CameraX delivers no further frames.
            Image imageBuffer = image.getImage();
            // A paused scanner or a proxy without a media image is closed right away and skipped.
            if (this.manager.scanPaused || imageBuffer == null) {
                image.close();
                return;
            }

            InputImage scannerImage = null;

            // Every QR code's raw bytes go to the listener in one call, after the beep.
            OnSuccessListener<List<Barcode>> onSuccess = barcodes -> {
                // Codes without raw bytes are left out, so a frame whose codes all lack bytes
                // triggers neither beep nor callback.
                List<byte[]> results = new ArrayList<>();
                for (Barcode barcode : barcodes) {
                    if (barcode.getFormat() == Barcode.FORMAT_QR_CODE && barcode.getRawBytes() != null) {
                        results.add(barcode.getRawBytes());
                    }
                }
                if (!results.isEmpty()) {
                    if (beepManager != null) beepManager.play();
                    if (manager.resultListener != null) {
                        manager.resultListener.onResult(results.toArray(new byte[0][]));
                    }
                }
            };
            // Detection failures are only logged, and the frame is still closed by the completion
            // listener.
            OnFailureListener onError = exception -> Log.w("MLKitScanner", exception);
            // Closing waits until ML Kit is done, because the InputImage wraps this proxy's
            // buffer. It runs after both success and failure.
            OnCompleteListener<List<Barcode>> onComplete = task -> image.close();

            com.google.mlkit.vision.barcode.BarcodeScanner scanner = this.scanner;
            if (scanner == null) {
                scanner = BarcodeScanning.getClient(this.scannerOptions);
            }

            // Convert the image so the analyzer can use it
            int rotation = image.getImageInfo().getRotationDegrees();
            // Passing the rotation lets ML Kit read codes in any device orientation without
            // rotating pixels here.
            scannerImage = InputImage.fromMediaImage(imageBuffer, rotation);

            Task<List<Barcode>> task = scanner.process(scannerImage);
            // Success and completion run on the main thread, so the listener is called there.
            Executor executor = TaskExecutors.MAIN_THREAD;
            task.addOnSuccessListener(executor, onSuccess);
            task.addOnFailureListener(onError);
            task.addOnCompleteListener(executor, onComplete);

            // Stores the client on the first frame so later frames reuse it.
            this.scanner = scanner;
        }
    }
}
