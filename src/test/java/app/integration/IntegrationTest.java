/*
 * Runs ScannerActivity under Robolectric on the bundled data and feeds it a document issued by
 * DocumentIssuer. Each test then checks what the activity returns or opens, depending on who
 * started it and with which intent. device() runs before each test and turns off template updates,
 * so every test scans against the same stored templates and certificates. The tests poll with
 * TestDevice.await, then read the result code, the result extras, the latest dialog or the next
 * started activity from Robolectric's shadows.
 */
package app.integration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

import app.sync.AppPreferences;
import app.sync.CertificateManager;

import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.TestDevice;
import br.gov.tordetra.lince.reader.entity.Certificate;
import br.gov.tordetra.lince.viewcontroller.PersonDetailActivity;
import br.gov.tordetra.lince.viewcontroller.ScannerActivity;

import issuer.DocumentIssuer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Another app starts the scanner for a result (the integration action) and scans a document of the issuer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IntegrationTest {
    /**
     * The validator compares the intent's action with this exact string, so any other action, or
     * none, is refused.
     */
    private static final String SCAN = "br.gov.tordetra.lince.SCAN_QRCODE";
    /**
     * Any package other than the app's own counts as another app to IntegrationValidator.
     */
    private static final String CALLER = "com.example.caller";
    /**
     * Whole seconds, the unit of the QR header's timestamp. The returned created_at is therefore
     * expected to be now * 1000 milliseconds.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void device() {
        TestDevice.setUpWithBundledData();
        // the stored data stays as it is: no download from a server while the scanner is open
        new AppPreferences(TestDevice.context).preferences.edit().putBoolean("preference_update_template", false).commit();
    }

    /** A sandbox document (template 32769, its 3rd field hidden) with a photo and extra bytes. */
    private byte[] qr() throws Exception {
        // Type 4 makes QrReader choose QrCode4Decoder. The three values line up with the
        // template's three fields, and the third must not come back, since that field is hidden.
        return DocumentIssuer.issue(4, 32769, now, List.of("MARIA", "Nº 123", "oculto"), TestDevice.photo(), new byte[]{7, 8});
    }

    /**
     * Returns null when no dialog has been shown yet or the latest one was dismissed, so a test
     * can poll until a message appears.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aCallerGetsTheDocumentsDataAndTheScannerCloses() throws Exception {
        ScannerActivity scanner = TestDevice.scanFor(CALLER, qr(), new Intent(SCAN)).get();
        // The scanner sets its result before finishing, so once isFinishing holds, the result code
        // and intent can be read.
        TestDevice.await(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Bundle result = shadowOf(scanner).getResultIntent().getExtras();
        // Only the two visible fields come back, in template order, and data and labels stay
        // aligned index by index.
        assertArrayEquals(new String[]{"MARIA", "Nº 123"}, result.getStringArray("data"));
        assertArrayEquals(new String[]{"Nome", "Documento"}, result.getStringArray("labels"));
        // The photo is checked only by its height, which must be 4.
        assertEquals(4, ((Bitmap) result.getParcelable("image")).getHeight());
        assertArrayEquals(new byte[]{7, 8}, result.getByteArray("extra"));
        assertEquals("1.0-beta3", result.getString("version"));
        assertEquals("Documento de teste", result.getString("template_name"));
        assertEquals("Senatran", result.getString("template_owner"));
        // created_at is a Date, built as the header's seconds times 1000.
        assertEquals(new Date(now * 1000), result.getSerializable("created_at"));
        assertTrue(result.getBoolean("sandbox"));
        // An unrevoked certificate adds no revoked_at key at all.
        assertFalse(result.containsKey("revoked_at"));
    }

    @Test
    public void aRevokedCertificateReturnsItsDateAfterTheWarning() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        List<Certificate> certificates = CertificateManager.instance.getCertificatesByGroup(TestDevice.context, "emissor-teste");
        // Revoking the group's first certificate and saving it makes the next scan's verification
        // see a revocation date.
        certificates.get(0).setRevokedAt(format.parse("2025-03-04T05:06:07Z"));
        CertificateManager.instance.saveCertificates(TestDevice.context, certificates.toArray(new Certificate[0]));

        ScannerActivity scanner = TestDevice.scanFor(CALLER, qr(), new Intent(SCAN)).get();
        TestDevice.await(() -> dialogMessage() != null);
        assertEquals(scanner.getString(R.string.qrcode_revoked), dialogMessage());
        // While the revocation warning is showing, the scanner holds its result back and is not
        // finishing; dismissing the dialog lets it finish.
        assertFalse(scanner.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();
        TestDevice.await(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The revocation date comes back as text in the same UTC pattern that set it.
        assertEquals("2025-03-04T05:06:07Z", shadowOf(scanner).getResultIntent().getStringExtra("revoked_at"));
    }

    /** Another app without the integration action: the validator refuses it, and the scan opens the person screen. */
    @Test
    public void aRefusedCallerSeesTheProblemAndTheScanOpensThePersonScreen() throws Exception {
        ScannerActivity scanner = TestDevice.scanFor(CALLER, qr(), new Intent()).get();
        // No await precedes this check, so the refusal dialog is expected to be up as soon as the
        // activity is returned.
        assertEquals(scanner.getString(R.string.integration_problem_detail), dialogMessage());
        assertPersonScreenAndNoResult(scanner);
    }

    /** Not started for a result: the action alone is refused when the scan ends. */
    @Test
    public void aPlainStartNeverReturnsAResult() throws Exception {
        ScannerActivity scanner = TestDevice.scan(qr(), new Intent(SCAN)).get();
        assertPersonScreenAndNoResult(scanner);
        assertEquals(scanner.getString(R.string.integration_problem_detail), dialogMessage());
    }

    private static void assertPersonScreenAndNoResult(ScannerActivity scanner) {
        // peekNextStartedActivity polls without consuming the intent, so getNextStartedActivity
        // can still read it on the next line.
        TestDevice.await(() -> shadowOf(TestDevice.context).peekNextStartedActivity() != null);
        assertEquals(PersonDetailActivity.class.getName(), shadowOf(TestDevice.context).getNextStartedActivity().getComponent().getClassName());
        // RESULT_CANCELED with a null result intent is what an activity reports when no result was
        // ever set.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertNull(shadowOf(scanner).getResultIntent());
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void theAppItselfIsNoIntegrationCaller() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The intent is the same as in the accepted case, but the caller package is the app's own,
        // which the validator refuses.
        assertFalse(IntegrationValidator.INSTANCE.isIntegrationInformedByActivityPackage(activity, new Intent(SCAN), activity.getPackageName()));
    }
}
