/*
 * A started service that loads the certificate list either from a bundled asset or from the
 * server, and reports errors to the app through local broadcasts. onStartCommand picks the path
 * from the intent action: LOAD_LOCAL reads the asset into a string and passes it to
 * CertificateManager, while DOWNLOAD, any other action or no intent at all sends a Volley request
 * whose callbacks are given this service. Errors go out as LOAD_COMPLETE broadcasts with LOAD_TYPE
 * and LOAD_RESULT extras, after which the service stops itself.
 */
package br.gov.tordetra.lince.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import app.sync.CertificateManager;
import app.sync.ServiceErrorCallback;
import app.sync.ServiceSuccessCallback;
import app.sync.TemplateManager;

import br.gov.tordetra.lince.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DownloaderManagerService extends Service implements CertificateManager.SaveCallback, TemplateManager.TemplateCallback{

    /**
     * Action strings for starting the service, and the action and extra keys of the broadcast it
     * sends; receivers must match these exact values.
     */
    public static final String DOWNLOAD = "br.gov.tordetra.lince.service.DownloaderManagerService.DOWNLOAD";
    public static final String LOAD_LOCAL = "br.gov.tordetra.lince.service.DownloaderManagerService.LOAD_LOCAL";
    public static final String LOAD_TYPE = "br.gov.tordetra.lince.service.DownloaderManagerService.LOAD_TYPE";
    public static final String LOAD_RESULT = "br.gov.tordetra.lince.service.DownloaderManagerService.LOAD_RESULT";
    public static final String LOAD_COMPLETE = "br.gov.tordetra.lince.service.DownloaderManagerService.LOAD_COMPLETE";

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId ){

            // A null intent or action maps to the empty string, which falls to the default branch;
            // so when the system recreates this sticky service with a null intent, a download
            // starts.
            switch (intent == null || intent.getAction() == null ? "" : intent.getAction()) {
                case LOAD_LOCAL:
                    // Falhas ao abrir ou fechar o asset são propagadas; falhas de leitura geram broadcast de erro
                    try (InputStream inputStream = getAssets().open(getString(R.string.certificates_path),
                            AssetManager.ACCESS_STREAMING)) {
                        try {
                            InputStreamReader inReader = new InputStreamReader(inputStream);
                            StringBuilder sb = new StringBuilder();
                            char[] chunk = new char[1024];
                            int count = 0;
                            // Reads up to 1024 chars per call until read returns -1; a call may
                            // return fewer, so only count chars are appended. The reader uses the
                            // default charset.
                            while ((count = inReader.read(chunk, 0, 1024)) != -1) {
                                sb.append(chunk, 0, count);
                            }
                            // This service itself is passed as the SaveCallback for the result.
                            CertificateManager.Companion.getInstance().saveFromJson(this, sb.toString(), this);
                        } catch (IOException e) {
                            Log.w("CertificateManager", "Erro lendo certificados locais", e);
                            sendLoadErrorBroadcast(1);
                        }
                    } catch (IOException e) {
                        // rethrowUnchecked lets the IOException leave onStartCommand unwrapped
                        // even though the method declares no checked exceptions.
                        throw rethrowUnchecked(e);
                    }
                    break;
                case DOWNLOAD:
                default:
                    CertificateManager cm = CertificateManager.Companion.getInstance();
                    Context context = getApplicationContext();
                    String url = context.getString(R.string.lince_server_base) + context.getString(R.string.lince_server_certificates);
                    RequestQueue queue = Volley.newRequestQueue(context);
                    CertificateManager.CertificateRequest request = new CertificateManager.CertificateRequest(url,
                            new ServiceSuccessCallback(cm, context, DownloaderManagerService.this, 0),
                            new ServiceErrorCallback(DownloaderManagerService.this, 0));
                    queue.add(request);
                    queue.start();
            }

        // START_STICKY asks the system to recreate the service after it is killed and call this
        // method again with a null intent.
        return START_STICKY;
    }

    /**
     * Type 1 reports a local-load error and type 2 a download error; any other value sends
     * nothing, yet the service is still stopped.
     */
    public final void sendLoadErrorBroadcast(int type) {
        Intent loadCompleteBroadcast;
        switch (type) {
            case 1:
                loadCompleteBroadcast = new Intent(LOAD_COMPLETE);
                loadCompleteBroadcast.putExtra(LOAD_TYPE, "local");
                loadCompleteBroadcast.putExtra(LOAD_RESULT, "error");
                LocalBroadcastManager.getInstance(this).sendBroadcast(loadCompleteBroadcast);
                break;
            case 2:
                loadCompleteBroadcast = new Intent(LOAD_COMPLETE);
                loadCompleteBroadcast.putExtra(LOAD_TYPE, "download");
                loadCompleteBroadcast.putExtra(LOAD_RESULT, "error");
                LocalBroadcastManager.getInstance(this).sendBroadcast(loadCompleteBroadcast);
                break;
        }
        stopSelf();
    }


    /**
     * Same mapping as sendLoadErrorBroadcast: 1 gives LOAD_TYPE local, 2 gives download, both with
     * LOAD_RESULT error, and stopSelf runs for every value.
     */
    public final void sendErrorBroadcast(int type) {
        Intent loadCompleteBroadcast;
        switch (type) {
            case 1:
                loadCompleteBroadcast = new Intent(LOAD_COMPLETE);
                loadCompleteBroadcast.putExtra(LOAD_TYPE, "local");
                loadCompleteBroadcast.putExtra(LOAD_RESULT, "error");
                LocalBroadcastManager.getInstance(this).sendBroadcast(loadCompleteBroadcast);
                break;
            case 2:
                loadCompleteBroadcast = new Intent(LOAD_COMPLETE);
                loadCompleteBroadcast.putExtra(LOAD_TYPE, "download");
                loadCompleteBroadcast.putExtra(LOAD_RESULT, "error");
                LocalBroadcastManager.getInstance(this).sendBroadcast(loadCompleteBroadcast);
                break;
        }
        stopSelf();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    // Relança uma exceção verificada sem encapsulá-la
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original checked exception is thrown as is; the declared return type only lets callers
        // write throw.
        throw (T) thrown;
    }
}
