/*
 * Lists the open-source licenses bundled as a JSON asset in an expandable list. onCreate attaches
 * an empty LicenseListAdapter, parses the asset with Gson into License objects, replaces the
 * adapter's list with them in their natural order and tells the list to redraw.
 */
package br.gov.tordetra.lince.viewcontroller;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.scan.BaseActivity;
import app.ui.LicenseListAdapter;
import licenses.License;

import br.gov.tordetra.lince.R;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;

public class LicenseListActivity extends BaseActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Gson gson = new Gson();
        LicenseListAdapter adapter = new LicenseListAdapter();
        ExpandableListView licenseList = findViewById(R.id.license_list);
        licenseList.setAdapter(adapter);

        // If opening or reading the asset throws IOException, the list stays empty;
        // try-with-resources closes the stream either way.
        try (InputStream inputStream = getAssets().open(getString(R.string.licenses_path),
                AssetManager.ACCESS_STREAMING)) {
            // LicenseListType carries the List<License> type that erasure would otherwise hide
            // from Gson; the buffer batches the small reads from the asset.
            List<License> licenses = gson.fromJson(new InputStreamReader(new BufferedInputStream(inputStream)), new LicenseListType().getType());
            // Clearing before addAll keeps only the asset's entries; notifyDataSetChanged is
            // needed because the list is filled after setAdapter.
            adapter.licenses.clear();
            adapter.licenses.addAll(licenses);
            // Orders the entries by License's own compareTo.
            Collections.sort(adapter.licenses);
            adapter.notifyDataSetChanged();
        } catch (IOException e) {
            // Nothing to do
        }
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
}
