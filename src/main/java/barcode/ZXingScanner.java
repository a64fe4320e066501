/*
 * Runs a camera preview through the ZXing embedded view and turns each decoded code into one byte
 * array for the listener. prepareScanner binds the preview and viewfinder views from the inflated
 * root, installs the decoder factory and builds the callback. start resumes the camera and begins
 * continuous decoding, and pause stops both. Each decode arrives at ResultCallback, which joins
 * the bytes, beeps, freezes the frame with its points drawn, stops decoding and hands the bytes to
 * the listener. prepareScanner must come before start, and decoding stays stopped after a result
 * until start runs again.
 */
package barcode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;

import br.gov.tordetra.lince.R;

import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;

import decoder.ScannerDecoderFactory;

import app.sync.BeepManager;

import qrcode.reader.QrCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Implementação de BarcodeScanner usando a biblioteca zxing.
 */
public final class ZXingScanner implements BarcodeScanner {
    public BarcodeView barcodeView;
    public ViewfinderView viewfinder;
    public ResultCallback callback;
    public BeepManager beepManager;
    public boolean flashAvailable;
    /**
     * Records only what toggleTorch last asked for; the camera's real torch state is never read
     * back.
     */
    public boolean torchOn;
    public boolean initialized;
    public ScanListener listener;

    @Override
    public void prepareScanner(Context context, ViewGroup root) {
        // Once initialized, later calls are ignored, so a different root passed afterwards keeps
        // the first views and callback.
        if (initialized) return;

        barcodeView = root.findViewById(R.id.preview_view);
        viewfinder = root.findViewById(R.id.viewfinder_view);

        // Beeping needs an Activity; with any other context beepManager stays null, and every use
        // below checks for that.
        if (context instanceof Activity) {
            beepManager = new BeepManager((Activity) context);
        }

        ScannerDecoderFactory decoderFactory = new ScannerDecoderFactory();
        barcodeView.setDecoderFactory(decoderFactory);

        // A margin fraction of 0 makes the framing rectangle span the whole preview instead of a
        // centred inset.
        barcodeView.setMarginFraction(0D);
        viewfinder.setCameraPreview(barcodeView);

        callback = new ResultCallback();

        // Checked once here; hasFlash and toggleTorch rely on this cached value.
        flashAvailable = context
                .getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        initialized = true;
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean start() {
        //Safety check - prepareScanner deve ser chamado primeiro
        if (!initialized) {
            throw new IllegalStateException("prepareScanner não foi chamado ou não concluiu com sucesso");
        }

        barcodeView.resume();

        // Descarta o bitmap do último resultado exibido
        viewfinder.drawViewfinder();

        // The manager is released and refreshed under a lock on itself before a new decoding round
        // begins.
        if (beepManager != null) {
            synchronized (beepManager) {
                beepManager.release();
                beepManager.updateEnabled();
            }
        }

        // Keeps delivering frames to the callback until stopDecoding, which the callback itself
        // calls after the first accepted result.
        barcodeView.decodeContinuous(callback);
        return true;
    }

    @Override
    public void pause() {
        // Decoding is stopped before the camera is paused, so no callback runs on a paused
        // preview.
        barcodeView.stopDecoding();
        barcodeView.pause();
        if (beepManager != null) {
            beepManager.release();
        }
    }

    @Override
    public void release(Context context) {
        //Não há nada a fazer aqui
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_zxing_scanner;
    }

    @Override
    public boolean hasFlash() {
        return flashAvailable;
    }

    @Override
    public boolean isTorchOn() {
        return torchOn;
    }

    @Override
    public void toggleTorch() {
        // Without a flash this is a no-op and torchOn stays false; otherwise it sets the torch and
        // flips the flag.
        if (flashAvailable) {
            if (!torchOn) {
                barcodeView.setTorch(true);
                torchOn = true;
                return;
            }
            barcodeView.setTorch(false);
            torchOn = false;
        }
    }

    @Override
    public boolean isDefaultScanner(Context context) {
        SharedPreferences sharedPref = context
                .getApplicationContext()
                .getSharedPreferences("lince-preferences", Context.MODE_PRIVATE);
        // A missing key reads as false, so this scanner counts as the default unless the
        // advanced-scanner preference is set to true.
        boolean advancedScanner = sharedPref.getBoolean("preference_advanced_scanner", false);
        return !advancedScanner;
    }

    @Override
    public String getReaderName() {
        return "ZXingReader";
    }

    @Override
    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    public final class ResultCallback implements BarcodeCallback {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Segments in the OTHER metadata take priority; the standard BYTE_SEGMENTS list is
            // read only when OTHER holds no DecodedSegments.
            Object other = result.getResultMetadata().get(ResultMetadataType.OTHER);
            byte[] decodedData = null;

            if (other instanceof QrCodeReader.DecodedSegments) {
                QrCodeReader.DecodedSegments decodedSegments = (QrCodeReader.DecodedSegments) other;
                ByteArrayOutputStream decodedDataStream = new ByteArrayOutputStream();
                // Segments are joined in order, so segments of 3 and 5 bytes give one 8-byte
                // array.
                for (QrCodeReader.Segment segment : decodedSegments.segments) {
                    try {
                        decodedDataStream.write(segment.bytes);
                    } catch (IOException ignored) {
                        //Nunca acontece
                    }
                }
                decodedData = decodedDataStream.toByteArray();
            } else {
                @SuppressWarnings("unchecked")
                List<byte[]> decodedSegments = (List<byte[]>) result.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS);
                // With no byte segments decodedData stays null, the frame is ignored and
                // continuous decoding goes on.
                if (decodedSegments != null) {
                    ByteArrayOutputStream decodedDataStream = new ByteArrayOutputStream();
                    for (byte[] segment : decodedSegments) {
                        try {
                            decodedDataStream.write(segment);
                        } catch (IOException ignored) {
                            // A write failure drops the whole result rather than passing on a
                            // partial array.
                            decodedDataStream = null;
                            break;
                        }
                    }
                    if (decodedDataStream != null) {
                        decodedData = decodedDataStream.toByteArray();
                    }
                }
            }

            // An empty array, from zero segments, is still non-null and counts as a result.
            if (decodedData != null) {
                if (beepManager != null) beepManager.play();

                // Desenha os pontos do resultado sobre uma cópia do bitmap. Without points or a
                // frame, the frame is shown unmarked, or null is shown.
                Bitmap bitmap = result.getBitmapWithResultPoints(Color.GREEN);
                viewfinder.drawResultBitmap(bitmap);
                // Stopping here yields one result per start call; start must run again to scan
                // another code.
                barcodeView.stopDecoding();

                // The Job returned by onResult is not used here.
                if (listener != null) listener.onResult(decodedData);
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
            // The listener is told once per non-empty batch, then every point in it is drawn on
            // the viewfinder.
            if (resultPoints != null && !resultPoints.isEmpty()) {
                if (listener != null) {
                    listener.onPossibleResults();
                }
                for (ResultPoint point : resultPoints) {
                    viewfinder.addPossibleResultPoint(point);
                }
            }
        }
    }
}
