/*
 * Shows a preference screen listing stored document templates and lets the user download new ones.
 * onCreatePreferences binds the screen to a named preference file and sets up a contact e-mail
 * entry and an update entry. It then fills the template category from a SQLite query through
 * loadTemplates. Tapping update starts the downloader service, and its result comes back as a
 * local broadcast. LoadResultReceiver handles that broadcast only while the fragment is resumed,
 * reloading the list on success and refreshing the last-update summary. Messages reach the hosting
 * activity only when it implements ResultCallback.
 */
package app.scan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.sync.AppPreferences;

import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.reader.entity.Owner;
import br.gov.tordetra.lince.reader.entity.Template;
import br.gov.tordetra.lince.reader.entity.Valid;
import br.gov.tordetra.lince.service.DownloaderManagerService;
import br.gov.tordetra.lince.viewcontroller.TemplateDetailActivity;

import database.TemplateDatabaseHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

import kotlin.io.CloseableKt;

public final class DocumentPreferencesFragment extends PreferenceFragmentCompat {
    public static final int DEFAULT_INDEX = 0;
    /**
     * Created in onCreatePreferences; updateLastUpdatedSummary reads from it, so that method must
     * not run earlier.
     */
    public AppPreferences preferenceStore;
    /**
     * Created in onCreatePreferences, registered in onResume and unregistered in onPause.
     */
    public LoadResultReceiver loadReceiver;

    /** Reacts to the result broadcast of the template download. */
    public final class LoadResultReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            ResultCallback host;
            String loadResult = intent.getStringExtra("br.gov.tordetra.lince.service.DownloaderManagerService.LOAD_RESULT");
            // A broadcast without the result extra throws NullPointerException here.
            Objects.requireNonNull(loadResult);
            // Only "success" and "error" produce a message; any other value just refreshes the
            // summary below.
            if (!loadResult.equals("success")) {
                if (loadResult.equals("error") && (host = DocumentPreferencesFragment.this.findHost()) != null) {
                    host.onError(DocumentPreferencesFragment.this.getString(R.string.downloading_templates_error));
                }
            } else {
                DocumentPreferencesFragment.this.loadTemplates(DocumentPreferencesFragment.this.getPreferenceManager());
                host = DocumentPreferencesFragment.this.findHost();
                if (host != null) {
                    // The finished message goes through onError as well, the same channel as the
                    // failure message.
                    host.onError(DocumentPreferencesFragment.this.getString(R.string.downloading_templates_finished));
                }
            }
            // The summary is refreshed whatever the result, rereading the stored last update time.
            Preference updatePreference = DocumentPreferencesFragment.this.getPreferenceManager().findPreference("preference_update_templates_now");
            if (updatePreference != null) {
                DocumentPreferencesFragment.this.updateLastUpdatedSummary(updatePreference);
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        ResultCallback host = findHost();
        if (host != null) {
            // Sends the compatible formats text to the host once at creation; nothing is sent if
            // the host lacks ResultCallback.
            host.onSuccess(getString(R.string.compatible_formats));
        }
    }

    @Override
    public final void onPause() {
        // Undoes the registration made in onResume, so the receiver only gets results between onResume and onPause.
        super.onPause();
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this.loadReceiver);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Only the load-complete action reaches the receiver. LocalBroadcastManager limits it to
        // broadcasts sent within this app's process.
        IntentFilter intentFilter = new IntentFilter("br.gov.tordetra.lince.service.DownloaderManagerService.LOAD_COMPLETE");
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(this.loadReceiver, intentFilter);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the up button is handled, by finishing the hosting activity; other items return
        // false so others can handle them.
        if (menuItem.getItemId() != android.R.id.home) {
            return false;
        }
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
        return true;
    }

    public final ResultCallback findHost() {
        FragmentActivity activity = getActivity();
        // Returns null instead of failing when the activity does not implement ResultCallback, so
        // every caller checks for null.
        if (activity instanceof ResultCallback) {
            return (ResultCallback) activity;
        }
        return null;
    }

    /** Lists the stored templates, one preference per template name and owner. */
    public final void loadTemplates(PreferenceManager preferenceManager) {
        Cursor query;
        Context context = preferenceManager.getContext();
        boolean isSandbox = false;
        try {
            // If the flag resource is missing, isSandbox stays false and the stricter filter below
            // applies.
            isSandbox = getResources().getBoolean(R.bool.lince_is_sandbox);
        } catch (Resources.NotFoundException unused) {
        }
        TemplateDatabaseHelper templateDatabaseHelper = new TemplateDatabaseHelper(context);
        SQLiteDatabase readableDatabase = templateDatabaseHelper.getReadableDatabase();
        // The read runs inside a transaction that is marked successful only when every row was
        // read.
        readableDatabase.beginTransaction();
        ArrayList<Template> arrayList = new ArrayList<>();
        // Rows are grouped by name and owner, and the MAX column keeps the newest valid-from date
        // in each group. In SQLite, the bare id column then comes from that same newest row.
        String[] columns = {"template_online_id", "template_name", "template_owner_name", "template_sandbox", "MAX(template_valid_from) AS template_valid_from"};
        if (isSandbox) {
            query = readableDatabase.query(true, "template", columns, null, null, "template_name, template_owner_name", null, "template_owner_name, template_name", null);
        } else {
            // Non-sandbox builds leave out rows flagged as sandbox. The explicit IS NULL keeps
            // unflagged rows, because NULL <> '1' is not true in SQL.
            query = readableDatabase.query(true, "template", columns, "template_sandbox <> ? OR template_sandbox IS NULL ", new String[]{"1"}, "template_name, template_owner_name", null, "template_owner_name, template_name", null);
        }
        if (query != null) {
            try {
                try {
                    while (query.moveToNext()) {
                        long validFrom = 0;
                        // A NULL date leaves validFrom at 0, and a stored 0 is read as 0 too; both
                        // become a null Date below.
                        int columnIndex = query.getColumnIndex("template_valid_from");
                        if (!query.isNull(columnIndex)) {
                            validFrom = query.getLong(columnIndex);
                        }
                        arrayList.add(new Template(Long.valueOf(query.getLong(query.getColumnIndex("template_online_id"))), query.getString(query.getColumnIndex("template_name")), new Owner(query.getString(query.getColumnIndex("template_owner_name"))), null, null, null, new Valid(validFrom == 0 ? null : new Date(validFrom), null), null, null, null, null, null));
                    }
                    readableDatabase.setTransactionSuccessful();
                } catch (SQLException e) {
                    Log.w("TemplateManager", "Erro ao ler template da base", e);
                    // On a read error the partial list is dropped, so the category ends up empty
                    // instead of half filled.
                    arrayList.clear();
                }
            } catch (Throwable th) {
                // Any other failure closes the cursor, attaching any close error to the original,
                // and is then rethrown.
                try {
                    throw th;
                } finally {
                    CloseableKt.closeFinally(query, th);
                }
            }
            // On the normal path the cursor is closed once reading is done.
            CloseableKt.closeFinally(query, null);
        }
        // Ending without setTransactionSuccessful rolls the transaction back, which changes
        // nothing here since only reads were made.
        readableDatabase.endTransaction();
        templateDatabaseHelper.close();
        PreferenceCategory preferenceCategory = preferenceManager.findPreference("category_documents");
        // Without the category preference, the loaded list is discarded.
        if (preferenceCategory != null) {
            // Remove the previously listed templates
            preferenceCategory.removeAll();
            Iterator<Template> it = arrayList.iterator();
            while (it.hasNext()) {
                Template template = it.next();
                Preference preference = new Preference(context);
                String name = template.getName();
                preference.setTitle(name);
                // The key includes the template id so each entry is distinct.
                preference.setKey("preference_template_item_" + template.getId());
                // Entries are not persistent, so they never write values to the preference file.
                preference.setPersistent(false);
                preference.setSummary(template.getOwner() != null ? template.getOwner().getName() : "");
                Intent intent = new Intent(getActivity(), TemplateDetailActivity.class);
                Long id = template.getId();
                if (id != null) {
                    // Tapping the entry opens TemplateDetailActivity with this id as an extra.
                    intent.putExtra("br.gov.tordetra.lince.viewcontroller.TemplateDetailActivity_TEMPLATE_ID", id.longValue());
                }
                preference.setIntent(intent);
                preferenceCategory.addPreference(preference);
            }
        }
    }

    /** Shows in the summary how long ago the templates were last updated. */
    public final void updateLastUpdatedSummary(Preference preference) {
        // 0 is the default when no update time has been stored.
        long lastUpdate = this.preferenceStore.preferences.getLong("preference_time_last_update_template", 0);
        // A nonzero time is shown as a relative span at minute resolution, for example "5 minutes
        // ago"; 0 uses the never-updated text.
        String lastUpdated = lastUpdate != 0 ? DateUtils.getRelativeTimeSpanString(lastUpdate, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, 0).toString() : getString(R.string.never_updated);
        Locale locale = Locale.getDefault();
        // The text is lowercased in the default locale before being placed inside the
        // updated_since string.
        preference.setSummary(getResources().getString(R.string.updated_since, lastUpdated.toLowerCase(locale)));
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Context context = getContext();
        // The fragment must be attached here, or this throws NullPointerException.
        Objects.requireNonNull(context);
        Context applicationContext = context.getApplicationContext();
        this.preferenceStore = new AppPreferences(applicationContext);
        this.loadReceiver = new LoadResultReceiver();
        PreferenceManager preferenceManager = getPreferenceManager();
        // The file name is set before addPreferencesFromResource so the inflated preferences use
        // that file.
        preferenceManager.setSharedPreferencesName("lince-preferences");
        Context preferenceContext = preferenceManager.getContext();
        addPreferencesFromResource(R.xml.document_preferences);
        Preference hirePreference = preferenceManager.findPreference("preference_screen_hire");
        if (hirePreference != null) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            String address = getString(R.string.email_address_sac);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject_hire));
            // The mail composer opens as its own document task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            hirePreference.setIntent(intent);
        }
        Preference updatePreference = preferenceManager.findPreference("preference_update_templates_now");
        if (updatePreference != null) {
            updatePreference.setOnPreferenceClickListener(preference -> {
                // Downloads the templates now; the receiver refreshes the list when it is done.
                preferenceContext.startService(new Intent(preferenceContext, DownloaderManagerService.class)
                        .setAction("br.gov.tordetra.lince.service.DownloaderManagerService.DOWNLOAD"));
                // Returning true marks the click as handled.
                return true;
            });
            // Sets the summary now; the receiver refreshes it after each download result.
            updateLastUpdatedSummary(updatePreference);
        }
        // Fills the template list at creation; the receiver reloads it after a successful
        // download.
        loadTemplates(preferenceManager);
    }
}
