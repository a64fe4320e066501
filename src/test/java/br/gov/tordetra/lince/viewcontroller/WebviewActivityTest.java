/*
 * Opens WebviewActivity with a data URI and a title extra, then checks that the web view loaded
 * that URI and that the action bar shows the title. It then loads another page and takes the
 * activity through a full leave-and-return cycle to check that the first URI is not loaded again.
 */
package br.gov.tordetra.lince.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {
    @Test
    public void loadsTheIntentsUriUnderItsTitleOnceAndKeepsTheUsersPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class)
                .setData(Uri.parse("https://example.org/termos"))
                .putExtra(WebviewActivity.WEBVIEW_ACTIVITY_TITLE, "Termos de uso");
        ActivityController<WebviewActivity> screen = Robolectric.buildActivity(WebviewActivity.class, intent).setup();
        WebviewActivity activity = screen.get();
        // The shadow's last loaded URL shows which address reached the web view.
        assertEquals("https://example.org/termos", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("Termos de uso", activity.getSupportActionBar().getTitle());

        // The user follows a link, leaves the screen and comes back: the page stays
        activity.webView.loadUrl("https://example.org/termos/privacidade");
        // If start or resume loaded the intent's URI again, the last loaded URL would go back to
        // the first page.
        screen.pause().stop().restart().start().resume();
        assertEquals("https://example.org/termos/privacidade", shadowOf(activity.webView).getLastLoadedUrl());
    }
}
