/*
 * Fetches the template list from the server as background work and stores it, recording when a
 * store last succeeded. doWork joins two string resources into the URL, queues one Volley request
 * that uses a single future as both listener and error listener, and waits on it. saveTemplates
 * passes the array to the shared TemplateManager and writes the current time under its own
 * preference key only on success. The per-run queue is stopped in the finally block whatever the
 * outcome.
 */
package br.gov.tordetra.lince.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import org.jetbrains.annotations.NotNull;

import app.sync.TemplateManager;

import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.reader.entity.Template;

import java.util.concurrent.TimeUnit;

public final class TemplateDownloadWorker extends Worker {

    public TemplateDownloadWorker(@NonNull @NotNull Context context, @NonNull @NotNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @NotNull
    @Override
    public final Result doWork() {
        Log.i("TemplateWorker", "Atualizando modelos");
        Context context = getApplicationContext();
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = context.getString(R.string.lince_server_base) + context.getString(R.string.lince_server_templates);
        RequestFuture<Template[]> future = RequestFuture.newFuture();
        TemplateManager.TemplateRequest request = new TemplateManager.TemplateRequest(url, future, future);
        queue.add(request);
        try {
            // Waits up to 10 seconds; timeouts, interrupts and request errors are all caught below
            // and reported as Result.failure, not retry.
            Template[] templates = future.get(10, TimeUnit.SECONDS);
            if (saveTemplates(templates)) {
                Log.i("TemplateWorker", "Atualização de modelos concluída");
                return Result.success();
            }
            Log.w("TemplateWorker", "Falha ao atualizar modelos");
            return Result.failure();
        } catch (Exception e) {
            Log.w("TemplateWorker", "Falha ao atualizar modelos", e);
        } finally {
            // The queue's dispatcher threads end with this run.
            queue.stop();
        }
        return Result.failure();
    }


    /**
     * Returns the manager's result and writes preference_time_last_update_template only when it is
     * true; apply saves that value asynchronously.
     */
    public final boolean saveTemplates(Template[] templates) {
        if (TemplateManager.Companion.getInstance().saveTemplates(getApplicationContext(), templates)) {
            // Salva a data de atualização
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("lince-preferences", Context.MODE_PRIVATE);
            long currentTime = System.currentTimeMillis();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("preference_time_last_update_template", currentTime);
            editor.apply();
            return true;
        }
        return false;
    }
}
