package br.gov.tordetra.lince;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import br.gov.tordetra.lince.service.DownloaderManagerService;
import br.gov.tordetra.lince.viewcontroller.ScannerActivity;

import browser.TabServiceStandIn;

import camera.CameraStandIn;

import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;

import issuer.DocumentIssuer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * What a phone gives the app around it, for the tests: a validated network, WorkManager (the manifest's startup
 * provider sets it up on a phone; Robolectric runs no provider), media playback for the scanner's beep, a browser with
 * a custom tabs service (stubs/browser), the bundled data loaded as on the first run, and a camera (stubs/camera) that shows a QR code made by the issuer stand-in.
 */
public final class TestDevice {
    /** The running test's application (each test has its own): set by setUp. */
    public static Application context;

    private TestDevice() {
    }

    /** The device: network, WorkManager for this test's application, media playback. */
    public static void setUp() {
        context = RuntimeEnvironment.getApplication();
        network(context);
        // Fresh constraint trackers (a static) and a WorkManager of this test's application. The workers block on
        // their request, so they get their own thread, apart from WorkManager's tasks.
        Trackers.setInstance(null);
        Executor tasks = Executors.newSingleThreadExecutor();
        Configuration config = new Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(tasks).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(tasks), true));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        TabServiceStandIn.install(context, true);
        mlKit(context);
        CameraStandIn.reset(); // no QR code before the camera from an earlier test (Robolectric runs no resetter of a shadow of ours)
        snackbars();
    }

    /**
     * A fresh snackbar queue (a static of Material's, one a process on a phone): a snackbar that an earlier test left
     * on screen would hold back every later one until its dismissal, whose animation went with that test.
     */
    private static void snackbars() {
        try {
            Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
            manager.setAccessible(true);
            manager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A validated network, which the app's background downloads wait for. */
    public static void network(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** ML Kit, which the manifest's MlKitInitProvider sets up on a phone (once a process). */
    public static void mlKit(Context context) {
        try {
            MlKitContext.getInstance();
        } catch (IllegalStateException notYet) {
            Robolectric.setupContentProvider(MlKitInitProvider.class, context.getPackageName() + ".mlkitinitprovider");
        }
    }

    /** The device with the bundled templates and certificates stored, as after the app's first run. */
    public static void setUpWithBundledData() {
        setUp();
        List<Intent> done = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                done.add(intent);
            }
        }, new IntentFilter(DownloaderManagerService.LOAD_COMPLETE));
        Robolectric.buildService(DownloaderManagerService.class, new Intent(DownloaderManagerService.LOAD_LOCAL))
                .create().startCommand(0, 1);
        await(() -> !done.isEmpty());
    }

    /** Runs the main looper, with the app's own threads going on, until done holds (at most 15 s). */
    public static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A QR code of the issuer stand-in: the given type and template, signed now, with these values. */
    public static byte[] qr(int type, int templateId, byte[] photo, String... values) throws Exception {
        return DocumentIssuer.issue(type, templateId, System.currentTimeMillis() / 1000, List.of(values), photo, null);
    }

    /** Puts the QR code before the camera. */
    public static void show(byte[] qr) throws Exception {
        File png = File.createTempFile("qrcode", ".png");
        png.deleteOnExit();
        DocumentIssuer.writePng(qr, png.toPath());
        CameraStandIn.showImage(png);
    }

    /** Puts the QR code before the camera and starts the scanner screen, with the camera allowed. */
    public static ActivityController<ScannerActivity> scan(byte[] qr, Intent intent) throws Exception {
        return scanFor(null, qr, intent);
    }

    /** As scan, with the scanner started for a result by an activity of the caller's package (null: not for a result). */
    public static ActivityController<ScannerActivity> scanFor(String caller, byte[] qr, Intent intent) throws Exception {
        show(qr);
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ScannerActivity> screen = Robolectric.buildActivity(ScannerActivity.class, intent);
        if (caller != null) shadowOf(screen.get()).setCallingActivity(new ComponentName(caller, caller + ".Main"));
        return screen.setup();
    }

    /** A PNG photo, 3 by 4 pixels. */
    public static byte[] photo() throws IOException {
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 4, BufferedImage.TYPE_INT_RGB), "png", photo);
        return photo.toByteArray();
    }
}
