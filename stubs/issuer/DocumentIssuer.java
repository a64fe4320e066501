/*
 * Stand-in for the document issuer: it makes the signed QR code of a document, in the layouts that
 * the app's parsers (app.qrcode, through qrreader.QrReader) read, signed with the test key beside
 * this file (issuer-test-key.pem, whose public key is the one in the app's certificate data), and
 * writes it as a PNG. A photo is a PNG; the app's image codec stand-in (stubs/imgdecoder) hands it
 * back as it is.
 *   java issuer.DocumentIssuer TYPE TEMPLATE_ID OUT.png [--photo PHOTO.png] VALUE...
 */
package issuer;

import app.codec.StringDecoder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public final class DocumentIssuer {

    public static final Path KEY = Paths.get("stubs/issuer/issuer-test-key.pem");

    private static final String BASE91 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!#$%&()*+,./:;<=>?@[]^_`{|}~\"";

    private DocumentIssuer() {
    }

    /** The QR's bytes for a document of type 1..6: header, then the payload of that type. */
    public static byte[] issue(int type, int templateId, long timestamp, List<String> values, byte[] photo, byte[] extra) throws Exception {
        return issueFields(type, templateId, timestamp, fields(type, values), photo, extra);
    }

    /** The field bytes as the type carries them: text for types 1 and 2, symbols for 3 to 6. */
    public static byte[] fields(int type, List<String> values) {
        if (type <= 2) {
            return String.join(type == 1 ? "\u00ac" : "^", values).getBytes(ISO_8859_1);
        }
        String text = String.join(String.valueOf(StringDecoder.SEPARATOR), values);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0;
        int count = 0;
        for (char c : text.toCharArray()) {
            int code = StringDecoder.ALPHABET.indexOf(c) + 1;
            if (code == 0) {
                throw new IllegalArgumentException("Not in the alphabet: " + c);
            }
            bits = bits << StringDecoder.WIDTH | code;
            count += StringDecoder.WIDTH;
            for (; count >= 8; count -= 8) {
                out.write(bits >> (count - 8));
            }
        }
        if (count > 0) {
            out.write(bits << (8 - count));
        }
        return out.toByteArray();
    }

    /** As issue, with the field bytes given as they go into the payload. */
    public static byte[] issueFields(int type, int templateId, long timestamp, byte[] fields, byte[] photo, byte[] extra) throws Exception {
        byte[] header = String.format("%08x%02x", timestamp, type).getBytes(ISO_8859_1);
        byte[] image = photo == null ? new byte[0] : photo;
        byte[] id = u16(templateId);
        ByteArrayOutputStream qr = new ByteArrayOutputStream();
        qr.write(header);
        if (type == 1) {
            // The image field goes to the codec whole: any 3 bytes stand for its header.
            byte[] image1 = photo == null ? new byte[0] : cat(new byte[3], photo);
            String version = Long.toHexString(templateId);
            byte[] signature = sign(cat(header, (version + "-").getBytes(ISO_8859_1), fields, "-".getBytes(ISO_8859_1), image1));
            qr.write((version + "-" + base91(fields) + "-" + base91(image1) + "\\" + base91(signature)).getBytes(ISO_8859_1));
        } else if (type == 2) {
            byte[] head = cat(id, u16(fields.length), fields);
            qr.write(cat(head, sign(cat(header, head, image)), image));
        } else if (type == 3) {
            byte[] body = cat(u16(image.length), image, u16(fields.length), fields);
            qr.write(cat(id, sign(cat(header, id, body)), body, extra == null ? new byte[0] : extra));
        } else {
            byte[] images = cat(u16(image.length), image);
            byte[] strings = cat(u16(fields.length), fields);
            byte[] time = Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(timestamp).array(), 4, 8);
            byte[] signature = sign(cat(time, new byte[]{(byte) type}, id, images, strings));
            qr.write(cat(id, u16(signature.length), signature, images, strings, extra == null ? new byte[0] : extra));
        }
        return qr.toByteArray();
    }

    /** The public half of the test key, as a certificate's public_key (Base64 of the X.509 DER). */
    public static String publicKey() throws Exception {
        RSAPrivateCrtKey key = privateKey();
        return Base64.getEncoder().encodeToString(KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())).getEncoded());
    }

    /** Writes the QR's bytes as a QR code PNG, in byte mode (ISO-8859-1, so every byte stays). */
    public static void writePng(byte[] qr, Path out) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(new String(qr, ISO_8859_1), BarcodeFormat.QR_CODE, 600, 600,
                Map.of(EncodeHintType.CHARACTER_SET, "ISO-8859-1"));
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        ImageIO.write(image, "png", out.toFile());
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: DocumentIssuer TYPE TEMPLATE_ID OUT.png [--photo PHOTO.png] VALUE...");
            System.exit(2);
        }
        List<String> rest = Arrays.asList(args).subList(3, args.length);
        byte[] photo = null;
        if (!rest.isEmpty() && rest.get(0).equals("--photo")) {
            photo = Files.readAllBytes(Paths.get(rest.get(1)));
            rest = rest.subList(2, rest.size());
        }
        byte[] qr = issue(Integer.parseInt(args[0]), Integer.parseInt(args[1]), System.currentTimeMillis() / 1000, rest, photo, null);
        writePng(qr, Paths.get(args[2]));
    }

    private static RSAPrivateCrtKey privateKey() throws Exception {
        String pem = Files.readAllLines(KEY).stream().filter(l -> !l.startsWith("-----")).skip(2).collect(Collectors.joining());
        return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }

    private static byte[] sign(byte[] message) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey());
        signature.update(message);
        return signature.sign();
    }

    private static byte[] u16(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** basE91, the inverse of app.codec.Base91Codec: 13 or 14 bits per pair of chars, low bits first. */
    private static String base91(byte[] data) {
        StringBuilder out = new StringBuilder();
        int queue = 0;
        int bits = 0;
        for (byte b : data) {
            queue |= (b & 0xFF) << bits;
            bits += 8;
            if (bits > 13) {
                int value = queue & 8191;
                if (value > 88) {
                    queue >>= 13;
                    bits -= 13;
                } else {
                    value = queue & 16383;
                    queue >>= 14;
                    bits -= 14;
                }
                out.append(BASE91.charAt(value % 91)).append(BASE91.charAt(value / 91));
            }
        }
        if (bits > 0) {
            out.append(BASE91.charAt(queue % 91));
            if (bits > 7 || queue > 90) {
                out.append(BASE91.charAt(queue / 91));
            }
        }
        return out.toString();
    }
}
