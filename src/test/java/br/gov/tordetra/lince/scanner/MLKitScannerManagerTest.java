package br.gov.tordetra.lince.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;

import barcode.BarcodeScanner;

import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.TestDevice;
import br.gov.tordetra.lince.reader.decoder.QRCodeData;
import br.gov.tordetra.lince.viewcontroller.PersonDetailActivity;
import br.gov.tordetra.lince.viewcontroller.ScannerActivity;

import camera.CameraXStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The advanced scanner (setting preference_advanced_scanner) on the CameraX and ML Kit stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MLKitScannerManagerTest {
    private byte[] qr;

    @Before
    public void device() throws Exception {
        TestDevice.setUpWithBundledData();
        // Type 2, template 4, no photo and three values, signed now; the first test expects these
        // same three values back from the parsed data.
        qr = TestDevice.qr(2, 4, null, "ABC", "1234", "X");
    }

    @Test
    public void readsTheQrIntoThePersonScreenThatTheDefaultScannerOpens() throws Exception {
        // The default scanner runs first; its intent is consumed by personScreen, so the second
        // call waits for an activity of its own.
        Intent byDefault = personScreen(false);
        Intent advanced = personScreen(true);
        assertEquals(PersonDetailActivity.class.getName(), advanced.getComponent().getClassName());
        QRCodeData data = advanced.getParcelableExtra("data");
        // Equal QRCodeData from both runs shows that the ML Kit reader decodes the QR just as the
        // default reader does.
        assertEquals(byDefault.<QRCodeData>getParcelableExtra("data"), data);
        assertEquals(List.of("ABC", "1234", "X"), data.getValues());
    }

    @Test
    public void pauseStopsTheAnalysisResumeStartsItAndTheFlashItemTogglesTheTorch() throws Exception {
        advancedScanner(true);
        shadowOf(TestDevice.context).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ScannerActivity> screen = Robolectric.buildActivity(ScannerActivity.class).setup();
        BarcodeScanner scanner = screen.get().scannerManager;
        TestDevice.await(scanner::hasFlash); // the camera is bound

        screen.pause();
        TestDevice.show(qr);
        // Frames are counted only after the QR is shown while paused. Waiting for more than ten
        // further frames gives analysis every chance to act, so finding no started activity shows
        // that the paused scanner ignored the frames.
        int frames = CameraXStandIn.frames();
        TestDevice.await(() -> CameraXStandIn.frames() > frames + 10);
        assertNull(shadowOf(TestDevice.context).getNextStartedActivity());

        // Resuming restarts analysis while the QR is still shown, which is what the final await
        // counts on.
        screen.resume();
        Toolbar toolbar = screen.get().findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_flash).isVisible());
        // Two clicks first turn the torch on and then off, so the toggle is checked in both
        // directions.
        shadowOf(screen.get()).clickMenuItem(R.id.menu_flash);
        assertTrue(scanner.isTorchOn());
        shadowOf(screen.get()).clickMenuItem(R.id.menu_flash);
        assertFalse(scanner.isTorchOn());
        // peek leaves the activity queued; the test needs only that one was started after resume.
        TestDevice.await(() -> shadowOf(TestDevice.context).peekNextStartedActivity() != null);
    }

    /** The person screen that the scanner screen opens for the QR, with the default or the advanced scanner. */
    private Intent personScreen(boolean advanced) throws Exception {
        advancedScanner(advanced);
        ScannerActivity screen = TestDevice.scan(qr, new Intent()).get();
        // the reader that the scan's analytics name
        assertEquals(advanced ? "MLKitReader" : "ZXingReader", screen.scannerManager.getReaderName());
        // peek waits without consuming the activity, and the get on the next line then removes it
        // from the queue.
        TestDevice.await(() -> shadowOf(TestDevice.context).peekNextStartedActivity() != null);
        return shadowOf(TestDevice.context).getNextStartedActivity();
    }

    private static void advancedScanner(boolean on) {
        // commit writes synchronously, so the scanner built right after reads the new value.
        TestDevice.context.getSharedPreferences("lince-preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("preference_advanced_scanner", on).commit();
    }
}
