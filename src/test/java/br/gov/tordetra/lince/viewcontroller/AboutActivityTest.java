package br.gov.tordetra.lince.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.TestDevice;

import browser.TabServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Before
    public void device() {
        TestDevice.setUp();
    }

    /** Taps the terms link of a new about screen and returns what it started. */
    private Intent openTerms() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Runs the work the screen posted on start before the click, so the link acts on a screen
        // that has finished starting.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.txt_about_terms_policy).performClick();
        // Returns null when the click started nothing, and the tests then fail on their first read
        // of the intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsTheVersionAndCloses() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Versão 2.3.6", ((TextView) activity.findViewById(R.id.txt_about_version)).getText().toString());
        activity.findViewById(R.id.bt_close_about).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void termsOpenInACustomTabWithTheBrowsersTabServiceElseInAPlainView() {
        String page = TestDevice.context.getString(R.string.about_page_url);
        Intent tab = openTerms();
        assertEquals(page, tab.getDataString());
        // The custom tabs session extra is what tells the tab intent apart from the plain one
        // checked below.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        // String.valueOf turns a null prefetch into "null", so a missing prefetch fails the
        // comparison instead of throwing.
        assertEquals(page, String.valueOf(TabServiceStandIn.prefetched));

        // From here a new screen takes the plain path: the same page is opened through ACTION_VIEW
        // with no session extra.
        TabServiceStandIn.install(TestDevice.context, false);
        Intent view = openTerms();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(page, view.getDataString());
        assertFalse(view.hasExtra("android.support.customtabs.extra.SESSION"));
    }
}
