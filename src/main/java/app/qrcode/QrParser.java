package app.qrcode;

import br.gov.tordetra.lince.reader.decoder.QRCodeData;
import br.gov.tordetra.lince.reader.entity.Certificate;
import br.gov.tordetra.lince.reader.entity.Template;
import br.gov.tordetra.lince.reader.exception.QRCodeCorruptionException;
import br.gov.tordetra.lince.reader.exception.QRCodeOutdatedCertificateException;
import br.gov.tordetra.lince.reader.exception.QRCodeParseException;
import br.gov.tordetra.lince.reader.exception.QRCodeSignatureException;

import java.util.List;

/**
 * Each implementation reads one layout of the QR code payload. Call parse first: getVersion and
 * verify throw IllegalStateException until a parse succeeds, and parse clears earlier state, so a
 * failed parse leaves nothing to verify. parse returns this for chaining.
 */
public interface QrParser {

    /**
     * Faz o parse do conteúdo do QRCode.
     * @param type O tipo de QRCode codificado.
     * @param timestamp O timestamp do QRCode.
     * @param imported Os bytes importados do QRCode.
     * @return A mesma instância de QrParser para parse encadeado.
     * @throws QRCodeCorruptionException
     * @throws QRCodeParseException
     */
    QrParser parse(int type, long timestamp, byte[] imported) throws QRCodeCorruptionException, QRCodeParseException;

    /**
     * Obtém a versão do formato do QRCode.
     * @return A versão do formato do QRCode.
     */
    Long getVersion();

    /**
     * Verifica o conteúdo do QRCode e retorna os dados extraídos.
     * @param template O template do QRCode.
     * @param certificates A lista de certificados disponíveis.
     * @return Os dados do QRCode.
     * @throws QRCodeCorruptionException
     * @throws QRCodeOutdatedCertificateException
     * @throws QRCodeSignatureException
     */
    QRCodeData verify(Template template, List<Certificate> certificates) throws QRCodeCorruptionException, QRCodeOutdatedCertificateException, QRCodeSignatureException;
}
