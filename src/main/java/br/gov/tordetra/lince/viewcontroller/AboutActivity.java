/*
 * Shows the about screen, with version text, a terms link, a close button and an up arrow, and
 * keeps a Chrome custom tabs connection so the about page can open quickly. onCreate builds the
 * views and the connection object; onStart binds that connection and onStop unbinds it, so the
 * binding lasts only while the screen is visible. Once connected, the nested connection class
 * warms up the browser and opens a session that hints the about page URL; the session field is
 * cleared when the service disconnects.
 */
package br.gov.tordetra.lince.viewcontroller;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import app.scan.BaseActivity;
import app.scan.CloseClickListener;
import app.scan.LinkClickListener;

import br.gov.tordetra.lince.R;

public class AboutActivity extends BaseActivity {

    public static final int DEFAULT_FLAGS = 0;

    /**
     * Set from the connection callbacks; null until connected, after a disconnect, or when
     * newSession returns null.
     */
    public CustomTabsSession session;
    // Connection to the browser's service
    public CustomTabsConnection connection;
    /**
     * Result of the last bind attempt; false when the Chrome package is absent or the bind fails.
     */
    public boolean bound = false;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView txtTermsOfService = findViewById(R.id.txt_about_terms_policy);
        txtTermsOfService.setOnClickListener(new LinkClickListener(this, 0));

        Button btClose = findViewById(R.id.bt_close_about);
        btClose.setOnClickListener(new CloseClickListener(this, 0));


        try {
            PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // Inserts versionName into the about_page_version format string; if the package lookup
            // fails, the layout's own text stays.
            String version = getResources().getString(R.string.about_page_version, info.versionName);
            TextView txtVersion = findViewById(R.id.txt_about_version);
            txtVersion.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            // Nothing to do
        }
        // Connection used in onStart to bind to the browser's service
        connection = new CustomTabsConnection();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        bound = CustomTabsClient.bindCustomTabsService(this, "com.android.chrome", connection);
    }

    @Override
    public final void onStop() {
        // unbindService throws IllegalArgumentException when the connection was never bound, as
        // after a failed bind, so every Throwable is swallowed here.
        if (connection != null) {
            try {
                unbindService(connection);
            } catch (Throwable e) {
                //Nothing to do
            }
        }
        super.onStop();
    }

    public final class CustomTabsConnection extends CustomTabsServiceConnection {
        @Override
        public final void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            // Warm-up and mayLaunchUrl are hints that let the browser prepare the about page URL
            // for a later launch; nothing is shown here.
            client.warmup(0L);
            Uri urlToPrerender = Uri.parse(getResources().getString(R.string.about_page_url));

            session = client.newSession(null);
            if (session != null) {
                session.mayLaunchUrl(urlToPrerender, null, null);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            session = null;
        }
    }
}
