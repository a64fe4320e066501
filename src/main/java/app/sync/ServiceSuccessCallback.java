/*
 * Volley success listener shared by the certificate and template downloads; type 0 expects a
 * Certificate array and any other type a Template array. Each branch passes the array to its
 * manager's background save with mode 2, which marks server data. It then stores the current time
 * under a last-update key for that kind in the app's private preferences. The time is written as
 * soon as the save starts, whatever the save's later result.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;

import br.gov.tordetra.lince.reader.entity.Certificate;
import br.gov.tordetra.lince.reader.entity.Template;

import kotlin.jvm.internal.Intrinsics;

import com.android.volley.Response;

public final class ServiceSuccessCallback implements Response.Listener {
    public final int type;
    /**
     * The CertificateManager or TemplateManager that saves the data. It must match type, or the
     * cast in onResponse fails.
     */
    public final Object owner;
    public final Context context;
    /**
     * The save callback passed on to the manager; it may be null, and the save then reports to no
     * one.
     */
    public final Object callback;

    @Override
    public final void onResponse(final Object response) {
        switch (this.type) {
            default: {
                final TemplateManager templateManager = (TemplateManager) this.owner;
                final Context context = this.context;
                final TemplateManager.TemplateCallback templateCallback = (TemplateManager.TemplateCallback) this.callback;
                final Template[] templates = (Template[]) response;
                Intrinsics.checkNotNullParameter(templateManager, "this$0");
                Intrinsics.checkNotNullExpressionValue(context, "appContext");
                Intrinsics.checkNotNullExpressionValue(templates, "templates");
                // The save runs asynchronously, so the preference below is written before the save
                // finishes.
                templateManager.runSaveTask(context, templates, templateCallback, 2);
                final SharedPreferences sharedPreferences = context.getApplicationContext()
                        .getSharedPreferences("lince-preferences", Context.MODE_PRIVATE);
                final long currentTimeMillis = System.currentTimeMillis();
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                // Epoch milliseconds, stored in the same preferences file that AppPreferences
                // opens.
                editor.putLong("preference_time_last_update_template", currentTimeMillis);
                editor.apply();
                return;
            }
            case 0: {
                final CertificateManager certificateManager = (CertificateManager) this.owner;
                final Context context = this.context;
                final CertificateManager.SaveCallback saveCallback = (CertificateManager.SaveCallback) this.callback;
                final Certificate[] certificates = (Certificate[]) response;
                Intrinsics.checkNotNullParameter(certificateManager, "this$0");
                Intrinsics.checkNotNullExpressionValue(context, "appContext");
                Intrinsics.checkNotNullExpressionValue(certificates, "certificates");
                // Mode 2 makes a successful save go on to request the templates from the server.
                certificateManager.executeSave(context, certificates, saveCallback, 2);
                final SharedPreferences sharedPreferences = context.getApplicationContext()
                        .getSharedPreferences("lince-preferences", Context.MODE_PRIVATE);
                final long currentTimeMillis = System.currentTimeMillis();
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                // Recorded separately from the template time, so each kind keeps its own
                // last-update time.
                editor.putLong("preference_time_last_update_certificate", currentTimeMillis);
                editor.apply();
            }
        }
    }

    public ServiceSuccessCallback(final Object owner, final Context context, final Object callback, final int type) {
        this.type = type;
        this.owner = owner;
        this.context = context;
        this.callback = callback;
    }
}
