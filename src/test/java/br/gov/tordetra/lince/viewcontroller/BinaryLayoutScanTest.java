/*
 * Tests that QR codes of the binary layouts, types 3 to 6, built by DocumentIssuer, go through the
 * scanner screen to either the person screen or an error dialog. The shared helpers come from
 * ScanTest. person scans a code and opens the person screen that the scanner starts. problem feeds
 * codes one after another, dismissing the previous dialog so that the scanner reads again. texts
 * collects the visible texts in order, so a whole screen is compared as one list. Bundled data
 * supplies the templates whose names and labels are checked.
 */
package br.gov.tordetra.lince.viewcontroller;

import static br.gov.tordetra.lince.viewcontroller.ScanTest.person;
import static br.gov.tordetra.lince.viewcontroller.ScanTest.problem;
import static br.gov.tordetra.lince.viewcontroller.ScanTest.string;
import static br.gov.tordetra.lince.viewcontroller.ScanTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.TestDevice;
import br.gov.tordetra.lince.reader.decoder.QRCodeData;

import issuer.DocumentIssuer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** QR codes of the binary layouts (types 3 to 6) read by the scanner screen. */
@RunWith(RobolectricTestRunner.class)
public class BinaryLayoutScanTest {
    /**
     * Issue time in seconds since the epoch, taken once for the class, so every code is issued as
     * current.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;

    @Before
    public void device() {
        TestDevice.setUpWithBundledData();
    }

    @Test
    public void validCodesShowTheirTemplatesFieldsAndPhotoAndKeepTheExtra() throws Exception {
        byte[] photo = TestDevice.photo();
        // The extra holds a zero and 0xFF, and it must come back byte for byte from the parcelled
        // QRCodeData.
        byte[] extra = {7, 0, (byte) 0xFF};
        // Template 4 gets three values but only two label and value pairs are expected: its third
        // field ("ctl") is not shown.
        Object[][] cases = { // type, template, values, the texts shown
            {3, 2, List.of("JOSÉ DA CONCEIÇÃO", "123.456.789-00", "01/02/1990", "MARIA"), List.of("DNI",
                    "Governo Federal", "Nome", "JOSÉ DA CONCEIÇÃO", "CPF", "123.456.789-00", "Data de nascimento",
                    "01/02/1990", "Filiação", "MARIA")},
            {4, 1, List.of("ANA", "987", "00701", "B", "2031"), List.of("CNH", "Senatran", "Nome", "ANA", "CPF", "987",
                    "Nº de registro", "00701", "Categoria", "B", "Validade", "2031")},
            {5, 3, List.of("ABC1D23", "0123", "9BW", "ANA", "2024"), List.of("CRLV Digital", "Senatran", "Placa",
                    "ABC1D23", "Renavam", "0123", "Chassi", "9BW", "Proprietário", "ANA", "Exercício", "2024")},
            {6, 4, List.of("S-1", "ABC1D23", "ctl"), List.of("Placa Veicular", "Senatran", "Série", "S-1", "Placa",
                    "ABC1D23")},
        };
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked")
            PersonDetailActivity person = person(DocumentIssuer.issue((int) c[0], (int) c[1], NOW,
                    (List<String>) c[2], photo, extra));
            // The list runs template name, issuer, then each label followed by its value, for
            // example "Nome", "ANA" for the type 4 code.
            assertEquals("type " + c[0], c[3], texts(ScanTest.content(person)));
            ImageView picture = person.findViewById(R.id.person_picture);
            // TestDevice.photo decodes to a bitmap 3 pixels wide, so a width of 3 shows the code's
            // photo was the one displayed.
            assertEquals(3, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
            assertArrayEquals(extra, person.getIntent().<QRCodeData>getParcelableExtra("data").getExtra());
        }
    }

    @Test
    public void aBadSymbolShowsCorruptDataAndATruncatedPayloadOrALengthPastItTheTemplateMismatch() throws Exception {
        // Kept across both loops, so each call to problem dismisses the dialog left by the
        // previous one and scans again.
        Dialog dialog = null;
        for (int type = 3; type <= 6; type++) {
            // 0xFE starts with the 7-bit code 127, past the alphabet; the cut falls inside the signature.
            byte[] badSymbol = DocumentIssuer.issueFields(type, 4, NOW, new byte[]{(byte) 0xFE}, null, null);
            byte[] truncated = Arrays.copyOf(DocumentIssuer.issue(type, 4, NOW, List.of("A", "B", "C"), null, null), 110);
            // Each pair is a code and the message the dialog must show: a bad symbol reports
            // corrupt data, a cut payload a template mismatch.
            for (Object[] c : new Object[][]{{badSymbol, R.string.qrcode_corrupt_data},
                    {truncated, R.string.qrcode_template_doesnt_match_data}}) {
                dialog = problem(dialog, (byte[]) c[0]);
                assertEquals("type " + type, List.of(string(R.string.qrcode_read_problem_title), string((int) c[1]), "OK"),
                        texts(dialog.getWindow().getDecorView()));
            }
        }
        for (int type = 4; type <= 6; type++) { // a signature length of 0x8000 or more runs past the payload's end
            byte[] longLength = DocumentIssuer.issue(type, 4, NOW, List.of("A", "B", "C"), null, null);
            // Byte 12 is where these layouts keep the signature length's high byte; setting its
            // top bit gives that length.
            longLength[12] |= (byte) 0x80;
            dialog = problem(dialog, longLength);
            // Only the message, the second text after the title, is checked for these codes.
            assertEquals("type " + type, string(R.string.qrcode_template_doesnt_match_data),
                    texts(dialog.getWindow().getDecorView()).get(1));
        }
    }

    @Test
    public void aTemplateIdOf0x8000OrMoreFindsThatTemplate() throws Exception {
        for (int type = 3; type <= 6; type++) {
            // 32769 is 0x8001, above the 0x8000 line; the third value "c" is a hidden field, so
            // only two pairs are shown.
            PersonDetailActivity person = person(DocumentIssuer.issue(type, 32769, NOW, List.of("JOSÉ", "RG 12.345", "c"),
                    null, null));
            assertEquals("type " + type, List.of("Documento de teste (teste)", "Senatran", "Nome (teste)", "JOSÉ",
                    "Documento (teste)", "RG 12.345"), texts(ScanTest.content(person)));
        }
    }
}
