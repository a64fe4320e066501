/*
 * Fetches the certificate list from the server as background work and stores it, recording when a
 * store last succeeded. doWork joins two string resources into the URL, sends one Volley request
 * whose future serves as both success and error listener, and blocks on that future.
 * saveCertificates then hands the array to the shared CertificateManager and, only when that
 * reports success, writes the current time to preferences. The queue made for each run is stopped
 * in the finally block, whatever the outcome.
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

import app.sync.CertificateManager;

import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.reader.entity.Certificate;

import java.util.concurrent.TimeUnit;

public final class CertificateDownloadWorker extends Worker {

    public CertificateDownloadWorker(@NonNull @NotNull Context context, @NonNull @NotNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @NotNull
    @Override
    public final Result doWork() {
        Log.i("CertificateWorker", "Atualizando certificados");
        Context context = getApplicationContext();
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = context.getString(R.string.lince_server_base) + context.getString(R.string.lince_server_certificates);
        RequestFuture<Certificate[]> future = RequestFuture.newFuture();
        CertificateManager.CertificateRequest request = new CertificateManager.CertificateRequest(url, future, future);
        queue.add(request);
        try {
            // Blocks this worker thread for at most 10 seconds; a timeout, an interrupt or a
            // Volley error surfaces as an exception and ends in the catch below with
            // Result.failure, not a retry.
            Certificate[] certificates = future.get(10, TimeUnit.SECONDS);
            if (saveCertificates(certificates)) {
                Log.i("CertificateWorker", "Atualização de certificados concluída");
                return Result.success();
            }
            Log.w("CertificateWorker", "Falha ao atualizar certificados");
            return Result.failure();
        } catch (Exception e) {
            Log.w("CertificateWorker", "Falha ao atualizar certificados", e);
        } finally {
            // The queue's dispatcher threads end with this run.
            queue.stop();
        }
        return Result.failure();
    }

    /**
     * Returns the manager's result; on false the stored update time keeps its previous value.
     */
    public final boolean saveCertificates(Certificate[] certificates) {
        if (CertificateManager.Companion.getInstance().saveCertificates(getApplicationContext(), certificates)) {
            // Salva a data de atualização
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("lince-preferences", Context.MODE_PRIVATE);
            long currentTime = System.currentTimeMillis();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("preference_time_last_update_certificate", currentTime);
            // apply writes asynchronously, so true is returned before the time is surely on disk.
            editor.apply();
            return true;
        }
        return false;
    }
}
