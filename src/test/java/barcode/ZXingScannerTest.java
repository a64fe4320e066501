/*
 * Tests ZXingScanner and ScannerDecoderFactory under Robolectric. One test renders a QR code to a
 * PNG, hands it to CameraStandIn, and expects the listener to get its bytes exactly once. Another
 * checks the torch against the flash feature, and a third decodes a luminance buffer directly to
 * check numeric segments. start builds a scanner in a fresh activity and records every delivered
 * result in the shared results list. await advances the main looper while the camera and decoder
 * threads run in real time.
 */
package barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import br.gov.tordetra.lince.R;

import camera.CameraStandIn;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import decoder.ScannerDecoderFactory;

import kotlinx.coroutines.Job;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import qrcode.reader.QrCodeReader;

@RunWith(RobolectricTestRunner.class)
public class ZXingScannerTest {
    /**
     * Holds the PNG shown to the camera; JUnit deletes the folder after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A concurrent list, so the test thread can read it while results are added from whatever
     * thread calls the listener.
     */
    private final List<byte[]> results = new CopyOnWriteArrayList<>();

    @Test
    public void scanHandsTheQrBytesToTheListenerOnce() throws Exception {
        // The accented letters and ÿ, which is 0xFF in ISO-8859-1, make the expected bytes differ
        // from UTF-8, so the listener must get the code's raw bytes.
        String text = "CNH 0070123 São João ÿ";
        BitMatrix qr = qr(text);
        BufferedImage png = new BufferedImage(qr.getWidth(), qr.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        // Dark modules become 0 and light ones 255, one byte per pixel, which matches the
        // TYPE_BYTE_GRAY raster.
        png.getRaster().setDataElements(0, 0, qr.getWidth(), qr.getHeight(), luminance(qr));
        File file = folder.newFile("qr.png");
        ImageIO.write(png, "png", file);
        CameraStandIn.showImage(file);

        start(false);
        // Waits up to 200 rounds of 50 ms, which is 10 s, for a first result.
        await(() -> !results.isEmpty(), 200);
        // Then waits 10 more rounds, 500 ms, so that a second delivery of the same code would show
        // up in the count.
        await(() -> false, 10);

        assertEquals(1, results.size());
        assertArrayEquals(text.getBytes(StandardCharsets.ISO_8859_1), results.get(0));
    }

    @Test
    public void torchTogglesOnlyWithAFlash() throws Exception {
        // With FEATURE_CAMERA_FLASH off, toggleTorch is expected to leave the torch off.
        ZXingScanner scanner = start(false);
        assertFalse(scanner.hasFlash());
        scanner.toggleTorch();
        assertFalse(scanner.isTorchOn());

        scanner = start(true);
        assertTrue(scanner.hasFlash());
        scanner.toggleTorch();
        assertTrue(scanner.isTorchOn());
        AtomicReference<String> flashMode = new AtomicReference<>();
        // The lambda may run later, when the camera applies the parameters. The mode is therefore
        // kept in an AtomicReference and polled for.
        scanner.barcodeView.changeCameraParameters(parameters -> {
            flashMode.set(parameters.getFlashMode());
            return parameters;
        });
        await(() -> flashMode.get() != null, 200);
        // "torch" is the value of Camera.Parameters.FLASH_MODE_TORCH.
        assertEquals("torch", flashMode.get());
    }

    @Test
    public void numericSegmentsKeepLeadingZeros() throws Exception {
        BitMatrix qr = qr("00701205");
        // Decodes without a camera. The crop is the whole frame, from left 0 and top 0 at full
        // width and height, and it is not mirrored.
        Result result = new ScannerDecoderFactory().createDecoder(Collections.emptyMap()).decode(
                new PlanarYUVLuminanceSource(luminance(qr), qr.getWidth(), qr.getHeight(), 0, 0,
                        qr.getWidth(), qr.getHeight(), false));
        // The cast expects QrCodeReader to attach its DecodedSegments under
        // ResultMetadataType.OTHER.
        QrCodeReader.DecodedSegments segments =
                (QrCodeReader.DecodedSegments) result.getResultMetadata().get(ResultMetadataType.OTHER);
        // The first segment's bytes must read back as the same 8 digits, its leading zeros
        // included.
        assertEquals("00701205", new String(segments.segments[0].bytes, StandardCharsets.ISO_8859_1));
    }

    private ZXingScanner start(boolean flash) {
        // The shutter sound: Robolectric's MediaPlayer plays only media that it is told about.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(80, 0));
        // The flash feature is set before the scanner is built, since hasFlash is expected to
        // follow it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setContentView(R.layout.layout_zxing_scanner);
        ZXingScanner scanner = new ZXingScanner();
        // The layout is set first, so the views under the content view exist when prepareScanner
        // is given that view.
        scanner.prepareScanner(activity, activity.findViewById(android.R.id.content));
        scanner.setListener(new BarcodeScanner.ScanListener() {
            @Override
            public Job onResult(byte[]... decodedData) {
                results.addAll(List.of(decodedData));
                // Returns no Job, since the test has no work to wait for after a result.
                return null;
            }

            @Override
            public void onPossibleResults() {
            }
        });
        scanner.start();
        return scanner;
    }

    /** Lets the camera and decoder threads run, and the main looper with them, for 50 ms a round. */
    private static void await(BooleanSupplier done, int rounds) throws InterruptedException {
        // Stops as soon as done holds. Each round sleeps in real time for the other threads, then
        // advances the paused main looper by the same 50 ms.
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static BitMatrix qr(String text) throws Exception {
        // The code is 200 by 200 pixels. ISO-8859-1 makes each char of the text a single byte in
        // the code.
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200,
                Map.of(EncodeHintType.CHARACTER_SET, "ISO-8859-1"));
    }

    private static byte[] luminance(BitMatrix qr) {
        byte[] grey = new byte[qr.getWidth() * qr.getHeight()];
        for (int y = 0; y < qr.getHeight(); y++) {
            // Row-major index y * width + x; BitMatrix.get takes x first.
            for (int x = 0; x < qr.getWidth(); x++) grey[y * qr.getWidth() + x] = (byte) (qr.get(x, y) ? 0 : 255);
        }
        return grey;
    }
}
