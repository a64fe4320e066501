/*
 * Turns scanned QR bytes into a ScannerActivity.ScanResult. QrReader parses them, TemplateManager
 * supplies the template named by the parsed version, CertificateManager supplies the certificates
 * of that template's group, and the parser verifies the data against both. Success carries the
 * decoded data and the parse result. A missing lookup or a QRCodeException yields a title and
 * message from string resources instead.
 */
package app.scan;

import android.content.Context;

import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.reader.decoder.QRCodeData;
import br.gov.tordetra.lince.reader.entity.Certificate;
import br.gov.tordetra.lince.reader.entity.CertificateGroup;
import br.gov.tordetra.lince.reader.entity.Template;
import br.gov.tordetra.lince.reader.exception.QRCodeCorruptionException;
import br.gov.tordetra.lince.reader.exception.QRCodeException;
import br.gov.tordetra.lince.reader.exception.QRCodeMetadataException;
import br.gov.tordetra.lince.reader.exception.QRCodeOutdatedCertificateException;
import br.gov.tordetra.lince.reader.exception.QRCodeOutdatedTemplateException;
import br.gov.tordetra.lince.reader.exception.QRCodeParseException;
import br.gov.tordetra.lince.reader.exception.QRCodeSignatureException;
import br.gov.tordetra.lince.viewcontroller.ScannerActivity;

import java.util.List;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.jvm.internal.Intrinsics;

import qrreader.QrReader;

import app.sync.CertificateManager;
import app.sync.TemplateManager;

@DebugMetadata(c = "br.gov.tordetra.lince.viewcontroller.ScannerActivity$startDecoding$2", f = "ScannerActivity.kt", l = {}, m = "invokeSuspend")
public final class QrDecodeTask {
    public final Context appContext;
    public final byte[] data;

    public QrDecodeTask(Context context, byte[] bytes, Continuation<? super QrDecodeTask> continuation) {
        this.appContext = context;
        this.data = bytes;
    }

    // ResultKt.throwOnFailure rethrows a failed previous Result before any decoding starts. A code
    // that did not parse escapes as IllegalStateException, which the catch below does not handle.
    public final Object invokeSuspend(Object obj) {
        String message = null;
        ScannerActivity.ScanResult result;
        QRCodeData qrCodeData;
        ResultKt.throwOnFailure(obj);
        // String resources and both manager lookups use the application context of the stored
        // context.
        Context applicationContext = this.appContext.getApplicationContext();
        byte[] bytes = this.data;
        try {
            QrReader.ParseResult parseResult = QrReader.decode(bytes);
            TemplateManager templateManager = TemplateManager.instance;
            Intrinsics.checkNotNullExpressionValue(applicationContext, "appContext");
            // Without a valid parser there is no template version to look up, so decoding stops
            // here.
            if (!parseResult.valid || parseResult.parser == null) {
                throw new IllegalStateException("QRCode não processado");
            }
            Number templateId = parseResult.parser.getVersion();
            Template template = templateManager.findTemplate(applicationContext, templateId.longValue());
            // qrCodeData stays null unless the template, its group id and a non-null certificate
            // list are all found; a null result from verify lands in the same case.
            qrCodeData = null;
            if (template != null) {
                CertificateGroup certificateGroup = template.getCertificateGroup();
                String groupId = certificateGroup != null ? certificateGroup.getId() : null;
                if (groupId != null) {
                    List<Certificate> certificates = CertificateManager.instance.getCertificatesByGroup(applicationContext, groupId);
                    if (certificates != null) {
                        if (!parseResult.valid || parseResult.parser == null) {
                            throw new IllegalStateException("QRCode não processado");
                        }
                        qrCodeData = parseResult.parser.verify(template, certificates);
                    }
                }
            }
            if (qrCodeData == null) {
                // Any missing lookup is reported as an outdated app under the read-problem title,
                // with no data or parse result.
                result = new ScannerActivity.ScanResult(null, null, applicationContext.getString(R.string.qrcode_read_problem_title), applicationContext.getString(R.string.qrcode_outdated_app));
            } else {
                result = new ScannerActivity.ScanResult(qrCodeData, parseResult, null, null);
            }
        } catch (QRCodeException e) {
            String title = applicationContext.getString(R.string.qrcode_read_problem_title);
            Intrinsics.checkNotNullExpressionValue(title, "appContext.getString(R.s…rcode_read_problem_title)");
            if (QRCodeMetadataException.class.isInstance(e)) {
                message = applicationContext.getString(R.string.qrcode_invalid_format);
            } else if (QRCodeParseException.class.isInstance(e)) {
                message = applicationContext.getString(R.string.qrcode_template_doesnt_match_data);
            } else if (QRCodeSignatureException.class.isInstance(e)) {
                message = applicationContext.getString(R.string.qrcode_outdated_certificate);
            } else if (QRCodeCorruptionException.class.isInstance(e)) {
                message = applicationContext.getString(R.string.qrcode_corrupt_data);
            } else if (QRCodeOutdatedCertificateException.class.isInstance(e)) {
                message = applicationContext.getString(R.string.qrcode_outdated_certificate);
            } else if (QRCodeOutdatedTemplateException.class.isInstance(e)) {
                message = applicationContext.getString(R.string.qrcode_outdated_app);
            }
            // Any other QRCodeException subtype leaves message null, so the result carries only
            // the title.
            return new ScannerActivity.ScanResult(null, null, title, message);
        }
        return result;
    }
}
