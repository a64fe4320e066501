package decoder;

import com.google.zxing.DecodeHintType;
import com.journeyapps.barcodescanner.Decoder;
import com.journeyapps.barcodescanner.DecoderFactory;

import java.util.Map;

import qrcode.reader.QrCodeReader;

/**
 * Gives BarcodeView a decoder that reads with QrCodeReader. The hints (among them BarcodeView's
 * NEED_RESULT_POINT_CALLBACK) reach the detector, which reports the possible points through them.
 */
public final class ScannerDecoderFactory implements DecoderFactory {
    @Override
    public Decoder createDecoder(Map<DecodeHintType, ?> hints) {
        return new Decoder(new QrCodeReader(hints));
    }
}
