/*
 * Tests the scanner screen reading codes built by TestDevice.qr or DocumentIssuer. A good code
 * opens the person screen and updates the read counters in "lince-preferences". A bad code shows
 * an error dialog, and a revoked certificate shows a dialog on the person screen. Its static
 * helpers serve the other scan tests as well. person runs a scan through to the person screen,
 * problem chains scans through dialogs, and texts flattens the visible texts in order so a screen
 * is compared as one list.
 */
package br.gov.tordetra.lince.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.TestDevice;

import database.TemplateDatabaseHelper;

import issuer.DocumentIssuer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A QR code before the camera, read by the scanner screen: the person screen, or the error that it shows. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Before
    public void device() {
        TestDevice.setUpWithBundledData();
    }

    @Test
    public void validCodesOfBothTypesShowThePersonAndCountTheRead() throws Exception {
        // Type 1, template 1, with a photo and the five CNH values.
        PersonDetailActivity person = person(TestDevice.qr(1, 1, TestDevice.photo(),
                "MARIA DA SILVA", "123.456.789-00", "00701", "AB", "2030-01-01"));
        assertEquals(List.of("CNH", "Senatran", "Nome", "MARIA DA SILVA", "CPF", "123.456.789-00",
                "Nº de registro", "00701", "Categoria", "AB", "Validade", "2030-01-01"), texts(content(person)));
        ImageView picture = person.findViewById(R.id.person_picture);
        assertEquals(3, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        SharedPreferences prefs = TestDevice.context.getSharedPreferences("lince-preferences", 0);
        // After the first read, LastReadTime is positive and TotalReadTime equals it: the total is
        // the sum of read times.
        long first = prefs.getLong("LastReadTime", 0);
        assertTrue(first > 0 && prefs.getLong("TotalReadTime", 0) == first);

        // Type 2, a sandbox template whose third field is hidden, no photo
        person = person(TestDevice.qr(2, 32769, null, "JOSÉ", "RG 12.345", "ctl-9"));
        assertEquals(List.of("Documento de teste (teste)", "Senatran", "Nome (teste)", "JOSÉ",
                "Documento (teste)", "RG 12.345"), texts(content(person)));
        assertEquals(View.GONE, person.findViewById(R.id.person_picture).getVisibility());
        // Both reads count as successes.
        assertEquals(2, prefs.getInt("SuccessCount", 0));
        // The second read adds its time to the first: total = first + last.
        assertEquals(first + prefs.getLong("LastReadTime", 0), prefs.getLong("TotalReadTime", 0));
    }

    @Test
    public void eachBadCodeShowsItsErrorAndDismissingItReadsAgain() throws Exception {
        byte[] badSignature = TestDevice.qr(2, 1, null, "A", "B", "C", "D", "E");
        // Flipping the last bit makes the signature check fail, which shows the
        // outdated-certificate message.
        badSignature[badSignature.length - 1] ^= 1;
        // A template id of 999 is not in the bundled data, so the app is outdated; the code issued
        // at 1 550 000 000 seconds has an expired certificate; plain text is not a code format.
        Object[][] cases = {
            {badSignature, R.string.qrcode_outdated_certificate},
            {TestDevice.qr(2, 999, null, "A"), R.string.qrcode_outdated_app},
            {DocumentIssuer.issue(2, 1, 1_550_000_000L, List.of("A", "B", "C", "D", "E"), null, null), // 2019
                    R.string.qrcode_outdated_certificate},
            {"Olá, mundo".getBytes(StandardCharsets.ISO_8859_1), R.string.qrcode_invalid_format},
        };
        Dialog dialog = null;
        for (Object[] c : cases) {
            dialog = problem(dialog, (byte[]) c[0]);
            assertEquals(List.of(string(R.string.qrcode_read_problem_title), string((int) c[1]), "OK"),
                    texts(dialog.getWindow().getDecorView()));
        }
    }

    @Test
    public void aRevokedCertificateShowsTheRevokedDialogOnThePersonScreen() throws Exception {
        // Marks every certificate row as revoked.
        new TemplateDatabaseHelper(TestDevice.context).getWritableDatabase()
                .execSQL("UPDATE certificate SET certificate_revoked_at = 1700000000000");
        // The read still opens the person screen; the revoked dialog is shown there.
        person(TestDevice.qr(1, 1, null, "A", "B", "C", "D", "E"));
        assertEquals(List.of(string(R.string.qrcode_revoked_title), string(R.string.qrcode_revoked), "OK"),
                texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    /** Scans the code and opens the person screen that the scanner starts. */
    static PersonDetailActivity person(byte[] qr) throws Exception {
        ActivityController<ScannerActivity> scanner = TestDevice.scan(qr, new Intent());
        // Waits until the scanner's threads have started the next screen.
        Intent next = PersonDetailActivityTest.next();
        assertEquals(PersonDetailActivity.class.getName(), next.getComponent().getClassName());
        // Stopping the scanner before building the person screen matches the order on a device,
        // where the new screen covers it.
        scanner.pause().stop(); // the person screen covers the scanner
        PersonDetailActivity person = Robolectric.buildActivity(PersonDetailActivity.class, next).setup().get();
        // Runs the work the person screen posted on start, such as its dialogs, before it is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return person;
    }

    /**
     * Puts the code before the camera, by starting the scanner or, when a dialog is shown, by dismissing it so that the
     * scanner reads again, and returns the next dialog that the scanner shows.
     */
    static Dialog problem(Dialog shown, byte[] qr) throws Exception {
        if (shown == null) {
            // The first call builds a scanner, which reads the code straight away.
            TestDevice.scan(qr, new Intent());
        } else {
            // The new code is placed before the camera before the dismissal, so the restarted
            // scanner reads it and not the old one.
            TestDevice.show(qr);
            shown.dismiss(); // the scanner starts again and reads the code now before the camera
        }
        // Waits for a showing dialog other than the one passed in. With shown null and no dialog
        // yet, the first test is false and isShowing is never called.
        TestDevice.await(() -> ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static View content(PersonDetailActivity person) {
        // The parent of the template name holds the name, issuer and the field rows.
        return (View) person.findViewById(R.id.template_name).getParent();
    }

    static String string(int id) {
        return TestDevice.context.getString(id);
    }

    /** The texts that the user sees under the view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden or gone view adds nothing, and neither do its children, since the walk stops
        // here.
        if (view.getVisibility() != View.VISIBLE) return texts;
        // Empty texts are skipped, so unused views do not add blank entries.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        // Depth-first: a group's own text comes before its children's, each in child order; views
        // that are not groups end the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
