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

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {
    @Test
    public void loadsTheIntentsUriUnderItsTitle() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class)
                .setData(Uri.parse("https://example.org/termos"))
                .putExtra(WebviewActivity.WEBVIEW_ACTIVITY_TITLE, "Termos de uso");
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        assertEquals("https://example.org/termos", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("Termos de uso", activity.getSupportActionBar().getTitle());
    }
}
