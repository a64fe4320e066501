package br.gov.tordetra.lince.scanner;

import a0.SignatureVerifier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.media.Image;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;

import androidx.camera.core.Preview;
import androidx.camera.core.h_2;
import androidx.camera.lifecycle.c_2;
import androidx.camera.lifecycle.e;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import br.gov.tordetra.lince.R;

import futures.FutureChain;
import futures.Futures;

import connection.LibraryVersion;
import connection.Preconditions;

import com.google.mlkit.vision.barcode.internal.BarcodeScannerImpl;

import app.codec.PolynomialOrBlock;

import d6.ListenableFuture;

import barcode.BarcodeScanner;

import app.sync.BeepManager;

import g7.ExecutorSelector;
import g7.MlKitContext;
import g7.TaskExecutorLock;
import g7.WorkerExecutor;

import i7.BarcodeDetector;
import i7.BarcodeScannerOptions;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import m7.BarcodeDecoder;
import m7.BarcodeScannerFactory;
import m7.ModuleAvailability;

import n0.ResolvableFuture;

import n7.InputImage;

import app.wire.BarcodeLogger;
import app.wire.CollectionHashing;

import r4.ImageFormatType;
import r4.ImageInfoBuilder;
import r4.ImageSourceType;
import r4.InputImageInfo;
import r4.LogEventBuilder;
import r4.LogEventType;
import r4.LogTask;
import r4.LoggerCache;
import r4.LoggingOptions;
import r4.VisionLogger;
import r4.VisionLoggers;

import s.ActionWrapper;
import s.FailureLambda;
import s.MergedLambda;

import t.MergedRunnable;

import x4.CompletionListenerEntry;
import x4.MainThreadExecutor;
import x4.TaskExecutors;
import x4.TaskImpl;

import y.AnalyzerWrapper;
import y.Camera;
import y.CameraControl;
import y.CameraInfo;
import y.CameraSelector;
import y.CameraX;
import y.SettableImageProxy;

import y0.ContextCompat;

import z.AnalysisConfigKeys;
import z.CaptureConfigKeys;
import z.ConfigOption;
import z.MutableOptions;
import z.Options;
import z.OutputConfigKeys;

/**
 * Scanner backend that binds CameraX preview, capture and analysis use cases and feeds analysis
 * frames to ML Kit barcode detection. It observes the host lifecycle so the orientation listener
 * is cancelled on pause.
 */
public final class MLKitScannerManager implements BarcodeScanner, LifecycleEventObserver {
    public BarcodeScanner.ScanListener resultListener;
    /**
     * Weak so the manager never keeps the Activity alive; every reader must handle a cleared
     * reference.
     */
    public WeakReference<Context> contextRef;
    /**
     * Frames are dropped while this is true. startScanning clears it and stopScanning sets it
     * again, so nothing is analysed until startScanning runs.
     */
    public boolean scanEnabled = true;
    public Camera camera;
    public e cameraProvider;
    public androidx.camera.core.e imageAnalysis;
    public h_2 captureUseCase;
    public PreviewView previewView;
    public BarcodeAnalyzer analyzer;
    public BeepManager orientationListener;

    // ---------------------------------------------------------------------------------------------
    // Binds preview, capture and analysis use cases once the camera provider is available
    public static void bindCameraUseCases(ListenableFuture cameraProviderFuture, MLKitScannerManager manager,
                                          Activity context) {
        try {
            // Any failure here, including checked exceptions from get(), leaves through
            // sneakyThrow at the end.
            e cameraProvider = (e) cameraProviderFuture.get();
            manager.cameraProvider = cameraProvider;
            Preview preview = new Preview.Builder().build();
            preview.setSurfaceProvider(manager.previewView.getSurfaceProvider());

            // Usable height without system bars on API 30+, full display metrics height before
            // that. 0 when the Activity is gone, which selects the 4:3 fallback below.
            int screenHeight;
            Context heightContext = manager.contextRef != null ? manager.contextRef.get() : null;
            Activity heightActivity = heightContext instanceof Activity ? (Activity) heightContext : null;
            if (heightActivity != null) {
                if (Build.VERSION.SDK_INT >= 30) {
                    WindowMetrics windowMetrics = heightActivity.getWindowManager().getCurrentWindowMetrics();
                    Insets insets = windowMetrics.getWindowInsets()
                            .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                    screenHeight = windowMetrics.getBounds().height() - insets.top - insets.bottom;
                } else {
                    DisplayMetrics metrics = new DisplayMetrics();
                    heightActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    screenHeight = metrics.heightPixels;
                }
            } else {
                screenHeight = 0;
            }

            // Same rules as the height: insets removed on API 30+, 0 without an Activity.
            int screenWidth;
            Context widthContext = manager.contextRef != null ? manager.contextRef.get() : null;
            Activity widthActivity = widthContext instanceof Activity ? (Activity) widthContext : null;
            if (widthActivity != null) {
                if (Build.VERSION.SDK_INT >= 30) {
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
            if (screenWidth > 0 && screenHeight > 0) {
                double width = screenWidth;
                double height = screenHeight;
                // Long side over short side, so orientation does not matter. Example: 1080 x 2340
                // gives 2340 / 1080 ≈ 2.167.
                aspectRatio = Math.max(width, height) / Math.min(width, height);
            } else {
                // 4:3 fallback when either dimension is unknown.
                aspectRatio = 1.3333333333333333;
            }
            // Width is fixed at 720 and height follows the screen shape: 720 * 2.167 truncates to
            // 1560, and the 4:3 fallback gives 960.
            int targetHeight = (int) (720 * aspectRatio);

            h_2.e captureBuilder = new h_2.e();
            captureBuilder.a.insertOption(CaptureConfigKeys.FLASH_MODE, 2);
            Size size = new Size(720, targetHeight);
            captureBuilder.a.insertOption(OutputConfigKeys.TARGET_RESOLUTION, size);
            captureBuilder.a.insertOption(CaptureConfigKeys.CAPTURE_MODE, 0);
            manager.captureUseCase = captureBuilder.c();

            // A new cached pool on every bind; analysis callbacks run on it, not on the main
            // thread.
            ExecutorService service = Executors.newCachedThreadPool();
            BarcodeAnalyzer analyzer = manager.analyzer;
            // Reuse the existing analyzer on rebind so its detector instance is kept.
            if (analyzer == null) {
                analyzer = new BarcodeAnalyzer(manager, manager.orientationListener);
            }

            MutableOptions analysisOptions;
            androidx.camera.core.e.c_2 analysisBuilder =
                    new androidx.camera.core.e.c_2(analysisOptions = MutableOptions.create());
            analysisOptions.insertOption(AnalysisConfigKeys.BACKPRESSURE_STRATEGY, 0);

            // A target resolution cannot be combined with a target aspect ratio
            ConfigOption aspectRatioOption = OutputConfigKeys.TARGET_ASPECT_RATIO;
            // retrieveOption throws IllegalArgumentException for an option that was never set;
            // that is treated as absent.
            Object aspectRatioValue = null;
            try {
                aspectRatioValue = analysisOptions.retrieveOption(aspectRatioOption);
            } catch (IllegalArgumentException ignored) {
            }
            if (aspectRatioValue != null) {
                Options builderOptions = analysisBuilder.a;
                ConfigOption resolutionOption = OutputConfigKeys.TARGET_RESOLUTION;
                Object resolutionValue = null;
                try {
                    resolutionValue = builderOptions.retrieveOption(resolutionOption);
                } catch (IllegalArgumentException ignored) {
                }
                if (resolutionValue != null) {
                    throw new IllegalArgumentException("Cannot use both setTargetResolution and setTargetAspectRatio on the same config.");
                }
            }

            androidx.camera.core.e imageAnalysis = new androidx.camera.core.e(analysisBuilder.b());
            synchronized (imageAnalysis.m) {
                androidx.camera.core.f_2 analysisHandler = imageAnalysis.l;
                AnalyzerWrapper wrapper = new AnalyzerWrapper(analyzer);
                synchronized (analysisHandler.r) {
                    analysisHandler.a = wrapper;
                    analysisHandler.g = service;
                }
                if (imageAnalysis.n == null) {
                    imageAnalysis.k();
                }
                imageAnalysis.n = analyzer;
            }
            manager.imageAnalysis = imageAnalysis;
            manager.analyzer = analyzer;

            CameraSelector selector = CameraSelector.DEFAULT_BACK_CAMERA;
            // A binding failure is only logged and leaves manager.camera as it was, so hasFlash
            // and the torch methods then see no camera.
            try {
                cameraProvider.b();
                manager.camera = cameraProvider.a((LifecycleOwner) context, selector, preview,
                        manager.captureUseCase, manager.imageAnalysis);
            } catch (Exception exception) {
                Log.e("MLKitScanner", "Use case binding failed", exception);
            }
        } catch (Throwable thrown) {
            // Rethrows anything, checked or not, without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public boolean isAdvancedScanner(Context context) {
        // App-wide private preferences; false when the key was never written.
        return context.getApplicationContext().getSharedPreferences("lince-preferences",
                Context.MODE_PRIVATE).getBoolean("preference_advanced_scanner", false);
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setScanListener(BarcodeScanner.ScanListener listener) {
        this.resultListener = listener;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void stopScanning() {
        // Only makes the analyzer drop frames; the camera stays bound.
        this.scanEnabled = true;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public boolean isTorchOn() {
        // A null at any level (no camera, info, LiveData or posted value) reads as off.
        Integer torchState = null;
        if (this.camera != null) {
            CameraInfo cameraInfo = this.camera.getCameraInfo();
            if (cameraInfo != null) {
                LiveData<Integer> torchStateLiveData = cameraInfo.getTorchState();
                if (torchStateLiveData != null)
                    torchState = torchStateLiveData.getValue();
            }
        }
        return torchState != null && torchState == 1; // Torch on
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void toggleTorch() {
        // No-op unless a bound camera reports a flash unit.
        if (!hasFlash())
            return;

        if (this.camera != null) {
            CameraControl cameraControl = this.camera.getCameraControl();
            if (cameraControl != null) {
                cameraControl.enableTorch(!this.isTorchOn());
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    @SuppressLint("MissingPermission")
    public boolean startScanning() {
        // Frames are accepted from here on, even before the camera has finished binding.
        this.scanEnabled = false;

        BeepManager orientationListener = this.orientationListener;
        if (orientationListener != null) {
            // Cancel before start so a running listener is restarted, not started twice; the
            // monitor keeps the pair together.
            synchronized (orientationListener) {
                orientationListener.cancel();
                orientationListener.start();
            }
        }

        // Binding happens once; later calls only re-enable scanning and return true.
        if (this.cameraProvider == null) {
            Context context = contextRef != null ? contextRef.get() : null;
            Activity activity = context instanceof Activity ? (Activity) context : null;
            if (activity != null) {
                // Binding needs a LifecycleOwner. scanEnabled is already cleared when this returns
                // false.
                if (!(activity instanceof LifecycleOwner))
                    return false;

                e providerInstance = e.g;
                ListenableFuture cameraXFuture;
                // The future is created at most once under this lock and reused by every later
                // call.
                synchronized (providerInstance.a) {
                    cameraXFuture = providerInstance.b;
                    if (cameraXFuture == null) {
                        CameraX cameraX = new CameraX(activity);
                        cameraXFuture = ResolvableFuture.getFuture(new c_2(providerInstance, cameraX));
                        providerInstance.b = (ResolvableFuture.SafeFuture) cameraXFuture;
                    }
                }
                // The transform runs inline on whichever thread completes the future.
                ListenableFuture cameraProviderFuture = Futures.transform(cameraXFuture,
                        new MergedLambda(activity, 7), SignatureVerifier.directExecutor());
                Runnable listener = new MergedRunnable(cameraProviderFuture, this, activity, 3);

                // The bind listener runs on the Activity's main executor.
                Executor executor = ContextCompat.getMainExecutor(activity);
                ((FutureChain) cameraProviderFuture).addListener(listener, executor);
            } else
                return false;
        }

        // True also while binding is still pending; a later binding failure only reaches the log.
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public boolean hasFlash() {
        if (this.camera == null)
            return false;

        CameraInfo info = this.camera.getCameraInfo();
        return info != null && info.hasFlashUnit();
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getName() {
        return "MLKitReader";
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setup(Context context, ViewGroup rootView) {
        try {
            // A context that is not a LifecycleOwner fails setup with a bare Exception, rethrown
            // unchecked.
            if (!(context instanceof LifecycleOwner))
                throw new Exception();

            contextRef = new WeakReference<>(context);

            // For a non-Activity context no orientation listener or lifecycle observer is set up;
            // the null checks elsewhere then skip it.
            if (context instanceof Activity) {
                orientationListener = new BeepManager((Activity) context);
                ((LifecycleOwner) context).getLifecycle().addObserver(this);
            }

            // The layout from getLayoutId must already be inflated into rootView, since the
            // preview view is looked up by id.
            PreviewView previewView = rootView.findViewById(R.id.viewfinder_view);

            this.previewView = previewView;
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
        // Only pause is handled; the observer stays registered.
        if (event == Lifecycle.Event.ON_PAUSE) {
            BeepManager orientationListener = this.orientationListener;
            if (orientationListener != null)
                orientationListener.cancel();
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
        // The cast is unchecked and erased, so the original throwable propagates unchanged; the
        // return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    // ---------------------------------------------------------------------------------------------
    public static final class BarcodeAnalyzer implements androidx.camera.core.e.a_2 {
        // -----------------------------------------------------------------------------------------
        public final MLKitScannerManager manager;
        public final BeepManager orientationTracker;
        public final BarcodeScannerOptions scannerOptions;
        /**
         * Built on the first analysed frame and reused for later ones.
         */
        public BarcodeDetector scanner;

        // -----------------------------------------------------------------------------------------
        public BarcodeAnalyzer(MLKitScannerManager manager,
                               BeepManager orientationTracker) {
            this.manager = manager;
            this.orientationTracker = orientationTracker;

            this.scannerOptions = new BarcodeScannerOptions(256);
        }

        // -----------------------------------------------------------------------------------------
        @Override
        public void a() {
        }

        // -----------------------------------------------------------------------------------------
        @Override
        public void b(androidx.camera.core.l_2 image) {
            androidx.camera.core.d_2 imageProxy = (androidx.camera.core.d_2) image;
            Image imageBuffer = imageProxy.o();
            // Every early return must close the proxy, or CameraX stops delivering further frames.
            if (this.manager.scanEnabled || imageBuffer == null) {
                imageProxy.close();
                return;
            }

            InputImage scannerImage = null;

            MergedLambda onSuccess = new MergedLambda(this, 8);
            FailureLambda onError = FailureLambda.INSTANCE;
            // The image goes into the completion callback; this method does not close it after
            // handing the frame to the detector.
            ActionWrapper onComplete = new ActionWrapper(image, 6);

            BarcodeDetector scanner = this.scanner;
            // Options must be non-null; the decoder comes from the factory pool keyed by the
            // options, and the executor is the options' own or the factory default.
            if (scanner == null) {
                BarcodeScannerOptions options = this.scannerOptions;
                Preconditions.checkNotNull(options, "You must provide a valid BarcodeScannerOptions.");
                BarcodeScannerFactory factory = MlKitContext.getInstance().get(BarcodeScannerFactory.class);
                BarcodeDecoder decoder = (BarcodeDecoder) factory.decoderPool.get(options);
                ExecutorSelector executorSelector = factory.executorSelector;
                Executor optionsExecutor = options.executor;
                Executor executor = optionsExecutor == null
                        ? (Executor) executorSelector.defaultExecutor.get() : optionsExecutor;
                BarcodeLogger barcodeLogger = CollectionHashing.forLibrary(
                        ModuleAvailability.isBundled() ? "barcode-scanning" : "play-services-mlkit-barcode-scanning");
                scanner = new BarcodeScannerImpl(options, decoder, executor, barcodeLogger);
            }

            // Convert the image so the analyzer can use it
            int rotation = ((SettableImageProxy) image).imageInfo.getRotationDegrees();
            Bitmap bitmap = null;
            long start = SystemClock.elapsedRealtime();

            Preconditions.checkArgument(rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270,
                    "Invalid rotation. Only 0, 90, 180, 270 are supported currently.");
            Preconditions.checkArgument(
                    imageBuffer.getFormat() == ImageFormat.JPEG || imageBuffer.getFormat() == ImageFormat.YUV_420_888,
                    "Only JPEG and YUV_420_888 are supported now");

            int size = 0;

            Image.Plane[] planes = imageBuffer.getPlanes();

            if (imageBuffer.getFormat() == ImageFormat.JPEG) {
                // For JPEG the logged size is the compressed byte count.
                size = imageBuffer.getPlanes()[0].getBuffer().limit();

                Preconditions.checkArgument(imageBuffer.getFormat() == ImageFormat.JPEG, "Only JPEG is supported now");

                Image.Plane[] planes2 = imageBuffer.getPlanes();
                if (planes2 != null && planes2.length == 1) {
                    ByteBuffer byteBuffer = planes2[0].getBuffer();
                    // Rewind so the whole buffer is copied regardless of earlier reads.
                    byteBuffer.rewind();
                    int length = byteBuffer.remaining();
                    byte[] byteArray = new byte[length];
                    byteBuffer.get(byteArray);
                    bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    if (rotation == 0) {
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                    } else {
                        Matrix matrix = new Matrix();
                        matrix.postRotate((float) rotation);
                        // Rotation is baked into the pixels, so the detector gets an upright
                        // bitmap.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                    }
                    scannerImage = new InputImage(bitmap);

                } else {
                    throw new IllegalArgumentException("Unexpected image format, JPEG should have exactly 1 image plane");
                }

            } else {
                // Rewind every plane so the detector reads each from the start.
                for (Image.Plane plane : planes) {
                    if (plane.getBuffer() != null)
                        plane.getBuffer().rewind();
                }

                int width = imageBuffer.getWidth();
                int height = imageBuffer.getHeight();

                // YUV frames keep their rotation as metadata instead of being rotated.
                scannerImage = new InputImage(imageBuffer, width, height, rotation);

                // Logged size assumes a 4:2:0 layout, luma plus half again for chroma: a plane
                // limit of 307200 gives 460800.
                size = imageBuffer.getPlanes()[0].getBuffer().limit() * 3 / 2;
            }

            int format = imageBuffer.getFormat();
            int height = imageBuffer.getHeight(), width = imageBuffer.getWidth();
            VisionLogger logger;
            // One logger per options value, from a cache created lazily under the class lock.
            synchronized (VisionLoggers.class) {
                byte setFlags = (byte) ((byte) 1 | 2);
                if (setFlags != 3) {
                    StringBuilder missing = new StringBuilder();
                    if ((setFlags & 1) == 0) {
                        missing.append(" enableFirelog");
                    }
                    if ((setFlags & 2) == 0) {
                        missing.append(" firelogEventType");
                    }
                    throw new IllegalStateException("Missing required properties:".concat(missing.toString()));
                }
                LoggingOptions loggingOptions = new LoggingOptions("vision-common", true, 1);
                synchronized (VisionLoggers.class) {
                    if (VisionLoggers.cache == null) {
                        VisionLoggers.cache = new LoggerCache();
                    }
                    logger = (VisionLogger) VisionLoggers.cache.get(loggingOptions);
                }
            }
            // Duration covers validation, conversion and logger lookup.
            long duration = SystemClock.elapsedRealtime() - start;

            ImageFormatType imageFormat;
            switch (format) {
                case -1:
                    imageFormat = ImageFormatType.BITMAP;
                    break;
                case ImageFormat.YUV_420_888:
                    imageFormat = ImageFormatType.YUV_420_888;
                    break;
                case ImageFormat.YV12:
                    imageFormat = ImageFormatType.YV12;
                    break;
                case ImageFormat.NV16:
                    imageFormat = ImageFormatType.NV16;
                    break;
                case ImageFormat.NV21:
                    imageFormat = ImageFormatType.NV21;
                    break;
                // JPEG, the other accepted format, ends up here.
                default:
                    imageFormat = ImageFormatType.UNKNOWN_FORMAT;
            }
            LogEventType eventType = LogEventType.INPUT_IMAGE_CONSTRUCTION;
            long now = SystemClock.elapsedRealtime();
            // Log the input image construction at most once every 30 seconds
            if (logger.lastLogTimes.get(eventType) == null
                    || (now - (Long) logger.lastLogTimes.get(eventType)) > TimeUnit.SECONDS.toMillis(30)) {
                // Stamped before the event is built, so the 30 s (30000 ms) window starts now even
                // if sending later fails.
                logger.lastLogTimes.put(eventType, now);
                ImageInfoBuilder infoBuilder = new ImageInfoBuilder();
                infoBuilder.imageFormat = imageFormat;
                infoBuilder.imageSource = ImageSourceType.ANDROID_MEDIA_IMAGE;
                // Masks clear the sign bit so no field is logged negative, e.g. -1 becomes
                // 2147483647.
                infoBuilder.byteSize = size & 0x7fffffff;
                infoBuilder.height = height & 0x7fffffff;
                infoBuilder.width = width & 0x7fffffff;
                infoBuilder.durationMs = duration & 0x7fffffffffffffffL;
                infoBuilder.rotation = rotation & 0x7fffffff;
                InputImageInfo imageInfo = new InputImageInfo(infoBuilder);
                LogEventBuilder eventBuilder = new LogEventBuilder();
                eventBuilder.inputImageInfo = imageInfo;
                PolynomialOrBlock event = new PolynomialOrBlock(eventBuilder);
                // Falls back to the library version lookup until the version task has succeeded.
                String version = logger.versionTask.isSuccessful()
                        ? (String) logger.versionTask.getResult()
                        : LibraryVersion.INSTANCE.getVersion(logger.libraryName);
                Object executorLock = TaskExecutorLock.LOCK;
                // Sent on a worker executor so logging does not hold up the analyzer thread.
                WorkerExecutor.INSTANCE.execute(new LogTask(logger, event, version));
            }

            InputImage finalScannerImage = scannerImage;

            // Detection is asynchronous; success and completion callbacks run on the main thread.
            TaskImpl task = scanner.process(finalScannerImage);
            MainThreadExecutor executor = TaskExecutors.MAIN_THREAD;
            task.addOnSuccessListener(executor, onSuccess);
            task.addOnFailureListener(onError);
            task.listenerQueue.add(new CompletionListenerEntry<>(executor, onComplete));
            // The completion entry is queued directly, so flush in case the task has already
            // finished.
            task.flushIfCompleted();

            // Stored only at the end, so an exception above leaves the field null and the next
            // frame builds a new detector.
            this.scanner = scanner;
        }
    }
}
