/*
 * Reaches TemplateDetailActivity the way a user does. `detail` scans a code built by
 * TestDevice.qr, opens the person screen from the intent the scan started, clicks its info menu
 * and opens the next started intent. The tests then check the screen's texts, the intent its
 * access button starts, and that the up button finishes the screen.
 */
package br.gov.tordetra.lince.viewcontroller;

import static br.gov.tordetra.lince.viewcontroller.PersonDetailActivityTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.TestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The screen of the scanned document's template, opened from the person screen's info menu. */
@RunWith(RobolectricTestRunner.class)
public class TemplateDetailActivityTest {
    @Before
    public void device() {
        TestDevice.setUpWithBundledData();
    }

    @Test
    public void aPlatesTemplateShowsItselfAndItsButtonOpensThePortalWithItsSerie() throws Exception {
        // The fourth argument to `qr` ends up as the serie query of the portal link checked below.
        TemplateDetailActivity detail = detail(TestDevice.qr(1, 4, null, "0412345", "BRA2E19", "X9"));
        // Collects the texts under the name view's parent in order, and index 2, the description,
        // is checked by its prefix only.
        List<String> texts = ScanTest.texts((View) detail.nameView.getParent());
        assertEquals(List.of("Placa Veicular", "Senatran", "Portal de Serviços Senatran"), List.of(texts.get(0), texts.get(1), texts.get(3)));
        assertTrue(texts.get(2).startsWith("Esta placa faz parte de um banco de dados conjunto"));
        detail.accessButton.performClick();
        Intent portal = next();
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        assertEquals("https://vehicle-portal.example/#/placaVeicular?serie=0412345", portal.getDataString());
    }

    @Test
    public void anotherTemplatesButtonOpensItsLinkAsItIsAndUpCloses() throws Exception {
        // This template uses the person values that PersonDetailActivityTest shares.
        TemplateDetailActivity detail = detail(TestDevice.qr(1, 1, null, PersonDetailActivityTest.VALUES));
        assertEquals("Conheça a Carteira Digital", detail.accessButton.getText().toString());
        detail.accessButton.performClick();
        // The template's own link is opened with no query added.
        assertEquals("https://services.example/carteira-digital/", next().getDataString());
        // Clicking home (up) in the action bar finishes the detail screen.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertTrue(detail.isFinishing());
    }

    /** Scans the code, opens the person screen and its info menu, and the screen that this starts. */
    private static TemplateDetailActivity detail(byte[] qr) throws Exception {
        // `next()` takes the activity intent that each step started, in turn.
        TestDevice.scan(qr, new Intent());
        PersonDetailActivity person = Robolectric.buildActivity(PersonDetailActivity.class, next()).setup().get();
        shadowOf(person).clickMenuItem(R.id.menu_info);
        return Robolectric.buildActivity(TemplateDetailActivity.class, next()).setup().get();
    }
}
