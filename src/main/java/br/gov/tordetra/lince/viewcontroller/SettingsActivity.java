/*
 * Hosts one settings fragment chosen by an intent extra and keeps background downloads in line
 * with the template-update preference. It also reports results from its fragments: success
 * messages become the action bar title, and errors appear in a long Snackbar. The preference
 * listener is active only between onResume and onPause.
 */
package br.gov.tordetra.lince.viewcontroller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.scan.BaseActivity;
import app.scan.DocumentPreferencesFragment;
import app.scan.ResultCallback;
import app.scan.SettingsFragment;
import app.scan.ToolbarActivity;
import app.sync.AppPreferences;
import app.sync.CertificateManager;
import app.sync.TemplateManager;

import androidx.appcompat.app.ActionBar;

import br.gov.tordetra.lince.R;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import androidx.core.content.res.ResourcesCompat;

/**
 * Settings screen of the app.
 * Manages the {@link SettingsFragment} fragments.
 */
public class SettingsActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ResultCallback, ToolbarActivity {
    
    public AppPreferences settingsStore;
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        settingsStore = new AppPreferences(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            super.setSupportActionBar(toolbar);
            ActionBar toolbarActionBar = getSupportActionBar();
            if (toolbarActionBar != null) {
                toolbarActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // Runs only on first creation, because after recreation the fragment manager restores the
        // fragment itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            // Use the preference screen requested by the intent, or the main one
            Intent intent = getIntent();
            // The extra "documents" selects DocumentPreferencesFragment, while "main" or no extra
            // selects SettingsFragment. Any other value adds no fragment at all.
            String fragmentTag = "main";
            if (intent != null && intent.getStringExtra("br.gov.tordetra.lince.viewcontroller.SettingsActivity_preferenceScreen") != null) {
                fragmentTag = intent.getStringExtra("br.gov.tordetra.lince.viewcontroller.SettingsActivity_preferenceScreen");
            }

            Fragment settingsFragment;
            FragmentManager fragmentManager = getSupportFragmentManager();
            switch (fragmentTag) {
                case "documents":
                    settingsFragment = fragmentManager.findFragmentByTag("DocumentSettingsFragmentTag");
                    if (settingsFragment == null) {
                        settingsFragment = new DocumentPreferencesFragment();
                    }
                    break;
                case "main":
                    settingsFragment = fragmentManager.findFragmentByTag("MainSettingsFragmentTag");
                    if (settingsFragment == null) {
                        settingsFragment = new SettingsFragment();
                    }
                    break;
                default:
                    settingsFragment = null;
                    break;
            }
            if (settingsFragment != null) {
                fragmentManager.beginTransaction().add(R.id.settings_content, settingsFragment, "MainSettingsFragmentTag").commit();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so preference changes are handled only while
        // this screen is in the foreground.
        settingsStore.preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onPause() {
        super.onPause();
        settingsStore.preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the template-update key is handled. Turning it off cancels both certificate and
        // template download work; turning it on schedules a certificate download and periodic
        // template downloads.
        if ("preference_update_template".equals(key)) {
            final boolean isChecked = settingsStore.isTemplateUpdateEnabled();
            
            if (!isChecked) {
                Log.i("Settings", "Atualizações desativadas, cancelando job de atualização de modelos");
                CertificateManager.instance.cancelDownloadWork(this);
                TemplateManager.instance.cancelDownloadWork(this);
            } else {
                Log.i("Settings", "Atualizações ativadas, agendando próxima atualização de modelos");
                CertificateManager.instance.scheduleDownload(this);
                TemplateManager.instance.schedulePeriodicDownload(this);
            }
        }
    }

    @Override
    public final void onSuccess(String message) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(message);

        }
    }

    @Override
    public final void setToolbarTitle(String title) {
        onSuccess(title);
    }

    @Override
    public final void onError(String message) {
        // The Snackbar is built with empty text, and the message is then set on its inner message
        // view. The action text uses the primary color and the background the accent color.
        // Without the root view nothing is shown.
        View rootView = findViewById(R.id.settings_activity_screen);
        Snackbar snackbar = null;
        if (rootView != null) {
            snackbar = Snackbar.make(rootView, "", Snackbar.LENGTH_LONG);
            ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getActionView().setTextColor(ResourcesCompat.getColor(getResources(), R.color.primary, null));
            snackbar.getView().setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.accent, null));
        }
        if (snackbar != null) {
            TextView snackbarTextView = ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getMessageView();
            snackbarTextView.setText(message);
            snackbar.show();
        }
    }

}
