/*
 * Shows a web page in a WebView under a toolbar with an up arrow. The URL comes from the launching
 * intent's data, and an optional title comes from the WEBVIEW_ACTIVITY_TITLE extra. Loading and
 * titling happen in onResume, not in onCreate.
 */
package br.gov.tordetra.lince.viewcontroller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.scan.BaseActivity;

import br.gov.tordetra.lince.R;

public class WebviewActivity extends BaseActivity {
    public static final String WEBVIEW_ACTIVITY_TITLE = "br.gov.tordetra.lince.viewcontroller.WebviewActivity_webview_title";

    public WebView webView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        this.webView = findViewById(R.id.lince_webview);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow behaves like the back button.
            this.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {
        super.onResume();

        Intent intent = getIntent();

        // With no data URI, nothing is loaded and the WebView stays empty.
        Uri uri = intent.getData();

        String title = intent.getStringExtra(WEBVIEW_ACTIVITY_TITLE);

        if (uri != null) {
            // Loaded once: coming back keeps the page the user navigated to.
            if (intent.getData() != null && webView.getUrl() == null) {
                webView.loadUrl(intent.getData().toString());
            }
        }

        // Without the title extra, the action bar keeps its default title.
        if (title != null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }
}
