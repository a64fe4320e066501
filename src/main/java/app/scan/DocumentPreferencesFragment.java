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

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import app.broadcast.LocalBroadcastHub;
import app.database.TemplateDatabaseHelper;
import app.io.Closeables;
import app.sync.AppPreferences;
import app.sync.TemplateManager;

import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.reader.entity.Owner;
import br.gov.tordetra.lince.reader.entity.Template;
import br.gov.tordetra.lince.reader.entity.Valid;
import br.gov.tordetra.lince.viewcontroller.TemplateDetailActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

/**
 * Preference screen listing stored templates. The list and the last-update summary refresh
 * whenever the template download broadcasts its result.
 */
public final class DocumentPreferencesFragment extends androidx.preference.b_2 {
    public static final int DEFAULT_INDEX = 0;
    public AppPreferences preferenceStore;
    public LoadResultReceiver loadReceiver;

    /** Reacts to the result broadcast of the template download. */
    public final class LoadResultReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            ResultCallback findHost;
            String stringExtra = intent.getStringExtra("br.gov.tordetra.lince.service.DownloaderManagerService.LOAD_RESULT");
            // Throws NullPointerException if the broadcast carries no result extra.
            Objects.requireNonNull(stringExtra);
            // "success" reloads the list, and "error" reports the error if a host is found. Any
            // other value does neither, but the last-update summary below is refreshed in every
            // case.
            if (!stringExtra.equals("success")) {
                if (stringExtra.equals("error") && (findHost = DocumentPreferencesFragment.this.findHost()) != null) {
                    findHost.onError(DocumentPreferencesFragment.this.t(R.string.downloading_templates_error));
                }
            } else {
                DocumentPreferencesFragment.this.loadTemplates(DocumentPreferencesFragment.this.h0);
                ResultCallback findHost2 = DocumentPreferencesFragment.this.findHost();
                if (findHost2 != null) {
                    findHost2.onError(DocumentPreferencesFragment.this.t(R.string.downloading_templates_finished));
                }
            }
            Preference updatePreference = DocumentPreferencesFragment.this.h0.a("preference_update_templates_now");
            if (updatePreference != null) {
                DocumentPreferencesFragment.this.updateLastUpdatedSummary(updatePreference);
            }
        }
    }

    @Override
    public final void C(Bundle bundle) {
        super.C(bundle);
        f0();
        ResultCallback findHost = findHost();
        if (findHost != null) {
            findHost.onSuccess(t(R.string.compatible_formats));
        }
    }

    @Override
    public final void K() {
        // Undoes the registration made in L, so the receiver only gets results between L and K.
        P = true;
        Context context = k();
        if (context != null) {
            LocalBroadcastHub.getInstance(context).unregisterReceiver(this.loadReceiver);
        }
    }

    @Override
    public final void L() {
        P = true;
        IntentFilter intentFilter = new IntentFilter("br.gov.tordetra.lince.service.DownloaderManagerService.LOAD_COMPLETE");
        Context context = k();
        if (context != null) {
            LocalBroadcastHub.getInstance(context).registerReceiver(this.loadReceiver, intentFilter);
        }
    }

    @Override
    public final boolean J(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return false;
        }
        Activity activity = i();
        if (activity != null) {
            activity.finish();
        }
        return true;
    }

    /**
     * Null when the host activity does not implement ResultCallback; callers then skip their
     * messages.
     */
    public final ResultCallback findHost() {
        androidx.fragment.app.q_2 activity = i();
        if (activity instanceof ResultCallback) {
            return (ResultCallback) activity;
        }
        return null;
    }

    /** Lists the stored templates, one preference per template name and owner. */
    public final void loadTemplates(androidx.preference.e preferenceManager) {
        Cursor query;
        Context context = preferenceManager.a;
        // A missing sandbox flag resource counts as not sandbox.
        boolean isSandbox = false;
        try {
            isSandbox = s().getBoolean(R.bool.lince_is_sandbox);
        } catch (Resources.NotFoundException unused) {
        }
        TemplateManager.Companion companion = TemplateManager.Companion;
        TemplateManager instance = TemplateManager.instance;
        TemplateDatabaseHelper templateDatabaseHelper = new TemplateDatabaseHelper(context);
        SQLiteDatabase readableDatabase = templateDatabaseHelper.getReadableDatabase();
        readableDatabase.beginTransaction();
        ArrayList<Template> arrayList = new ArrayList<>();
        // Grouping by name and owner gives one row per pair. In SQLite, bare columns next to a
        // single MAX come from the row holding that maximum, so the id belongs to the latest
        // valid-from row.
        String[] columns = {"template_online_id", "template_name", "template_owner_name", "template_sandbox", "MAX(template_valid_from) AS template_valid_from"};
        if (isSandbox) {
            query = readableDatabase.query(true, "template", columns, null, null, "template_name, template_owner_name", null, "template_owner_name, template_name", null);
        } else {
            // Keeps rows with a NULL sandbox flag explicitly, since "<> ?" is not true for NULL.
            query = readableDatabase.query(true, "template", columns, "template_sandbox <> ? OR template_sandbox IS NULL ", new String[]{"1"}, "template_name, template_owner_name", null, "template_owner_name, template_name", null);
        }
        if (query != null) {
            try {
                try {
                    while (query.moveToNext()) {
                        // Both NULL and 0 valid-from end up as a null date.
                        long validFrom = 0;
                        int columnIndex = query.getColumnIndex("template_valid_from");
                        if (!query.isNull(columnIndex)) {
                            validFrom = query.getLong(columnIndex);
                        }
                        arrayList.add(new Template(Long.valueOf(query.getLong(query.getColumnIndex("template_online_id"))), query.getString(query.getColumnIndex("template_name")), new Owner(query.getString(query.getColumnIndex("template_owner_name"))), null, null, null, new Valid(validFrom == 0 ? null : new Date(validFrom), null), null, null, null, null, null, null, 7168, null));
                    }
                    // Marked successful only after every row is read. On SQLException the list is
                    // emptied, so no partial list is shown.
                    readableDatabase.setTransactionSuccessful();
                } catch (SQLException e) {
                    Log.w("TemplateManager", "Erro ao ler template da base", e);
                    arrayList.clear();
                }
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    Closeables.closeFinally(query, th);
                }
            }
            Closeables.closeFinally(query, null);
        }
        // Runs even when the query returned no cursor.
        readableDatabase.endTransaction();
        templateDatabaseHelper.close();
        PreferenceCategory preferenceCategory = (PreferenceCategory) preferenceManager.a("category_documents");
        if (preferenceCategory != null) {
            // Remove the previously listed templates
            synchronized (preferenceCategory) {
                ArrayList preferences = preferenceCategory.a0;
                int size = preferences.size();
                // The count is fixed before the loop and element 0 is taken on each pass, so the
                // loop runs once for each entry present at the start.
                while (--size >= 0) {
                    preferenceCategory.Q((Preference) preferences.get(0));
                }
            }
            preferenceCategory.u();
            Iterator<Template> it = arrayList.iterator();
            while (it.hasNext()) {
                Template template = it.next();
                Preference preference = new Preference(context);
                String name = template.getName();
                if (!TextUtils.equals(name, preference.g_3)) {
                    preference.g_3 = name;
                    preference.s();
                }
                // Key built from the template id; a template without an id gets a key ending in
                // "null".
                preference.l = "preference_template_item_" + template.getId();
                if (preference.w && !preference.q()) {
                    if (TextUtils.isEmpty(preference.l)) {
                        throw new IllegalStateException("Preference does not have a key assigned.");
                    }
                    preference.w = true;
                }
                preference.x = false;
                // A template without an owner gets an empty summary.
                preference.H(template.getOwner() != null ? template.getOwner().getName() : "");
                Intent intent = new Intent(i(), TemplateDetailActivity.class);
                Long id = template.getId();
                // Without an id the detail intent carries no template id extra.
                if (id != null) {
                    intent.putExtra("br.gov.tordetra.lince.viewcontroller.TemplateDetailActivity_TEMPLATE_ID", id.longValue());
                }
                preference.m = intent;
                preferenceCategory.M(preference);
            }
        }
    }

    /** Shows in the summary how long ago the templates were last updated. */
    public final void updateLastUpdatedSummary(Preference preference) {
        long lastUpdate = this.preferenceStore.preferences.getLong("preference_time_last_update_template", 0);
        // 0 means never updated. Otherwise the time is shown relative to now at one-minute
        // resolution, for example "5 minutes ago".
        String n = lastUpdate != 0 ? DateUtils.getRelativeTimeSpanString(lastUpdate, System.currentTimeMillis(), 60000, 0).toString() : t(R.string.never_updated);
        Locale locale = Locale.getDefault();
        // Lowercased with the default locale so the phrase reads inside the sentence.
        preference.H(s().getString(R.string.updated_since, n.toLowerCase(locale)));
    }

    @Override
    public final void l0() {
        Context context = k();
        // Requires the fragment to be attached to a context.
        Objects.requireNonNull(context);
        Context applicationContext = context.getApplicationContext();
        this.preferenceStore = new AppPreferences(applicationContext);
        this.loadReceiver = new LoadResultReceiver();
        androidx.preference.e preferenceManager = this.h0;
        preferenceManager.d("lince-preferences");
        Context context2 = preferenceManager.a;
        k0(R.xml.document_preferences);
        Preference hirePreference = preferenceManager.a("preference_screen_hire");
        if (hirePreference != null) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            String string = t(R.string.email_address_sac);
            // ACTION_SENDTO with a bare mailto: address limits the choice to email apps; the
            // recipient goes in EXTRA_EMAIL.
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{string});
            intent.putExtra(Intent.EXTRA_SUBJECT, t(R.string.email_subject_hire));
            intent.addFlags(524288);
            hirePreference.m = intent;
        }
        Preference updatePreference = preferenceManager.a("preference_update_templates_now");
        if (updatePreference != null) {
            updatePreference.e = new androidx.camera.lifecycle.c_2(this, context2);
            updateLastUpdatedSummary(updatePreference);
        }
        // Filled once on creation and again after each successful download.
        loadTemplates(preferenceManager);
    }
}
