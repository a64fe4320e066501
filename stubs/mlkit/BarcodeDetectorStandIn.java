/*
 * Stand-in for ML Kit's barcode detector, whose native library doesn't run on the JVM: a Robolectric shadow of
 * BarcodeScanning. getClient hands back a detector that finds the QR code in the frame (the luminance plane of the
 * InputImage's media image) with ZXing core, on a thread of its own, and gives it back as a Barcode whose raw bytes are
 * the code's bytes (its byte segments, or its text when it has none) and whose format is QR_CODE; no code, no Barcode.
 *
 * Use: src/test/resources/robolectric.properties names it for every test and the start command.
 */
package mlkit;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.internal.zzj;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@Implements(BarcodeScanning.class)
public class BarcodeDetectorStandIn {
    private static final Executor DETECTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "mlkit-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    @Implementation
    protected static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner() {
            @Override
            public Task<List<Barcode>> process(InputImage image) {
                return Tasks.call(DETECTOR, () -> detect(image.getMediaImage()));
            }

            @Override
            public void close() {
            }
        };
    }

    private static List<Barcode> detect(Image frame) {
        Image.Plane luminance = frame.getPlanes()[0];
        ByteBuffer buffer = luminance.getBuffer();
        byte[] pixels = new byte[buffer.rewind().remaining()];
        buffer.get(pixels);
        Result result;
        try {
            result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(pixels,
                    luminance.getRowStride(), frame.getHeight(), 0, 0, frame.getWidth(), frame.getHeight(), false))));
        } catch (ReaderException none) {
            return List.of();
        }
        @SuppressWarnings("unchecked")
        List<byte[]> segments = (List<byte[]>) result.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        if (segments == null) raw.writeBytes(result.getText().getBytes(ISO_8859_1));
        else segments.forEach(raw::writeBytes);
        return List.of(barcode(raw.toByteArray()));
    }

    /** ML Kit 16 builds a Barcode on its result source, zzj: zzd the raw bytes, zzc the raw value, zzf the format. */
    private static Barcode barcode(byte[] raw) {
        return new Barcode((zzj) Proxy.newProxyInstance(zzj.class.getClassLoader(), new Class<?>[] {zzj.class},
                (source, method, args) -> {
                    switch (method.getName()) {
                        case "zzd": return raw;
                        case "zzc": return new String(raw, ISO_8859_1);
                        case "zzf": return Barcode.FORMAT_QR_CODE;
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                }));
    }
}
