/*
 * Volley error listener for two kinds of request, chosen by type: 0 for certificates, any other
 * value for templates. It logs the error's cause and, when a target is set, broadcasts an error
 * with mode 2 through DownloaderManagerService.
 */
package app.sync;

import android.util.Log;

import br.gov.tordetra.lince.service.DownloaderManagerService;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class ServiceErrorCallback implements Response.ErrorListener {
    public final int type;
    /**
     * The SaveCallback or TemplateCallback to notify. It may be null, and then only the log line
     * is written.
     */
    public final Object target;

    @Override
    public final void onErrorResponse(final VolleyError error) {
        switch (this.type) {
            default: {
                final TemplateManager.TemplateCallback templateCallback = (TemplateManager.TemplateCallback) this.target;
                Log.d("TemplateManager", "Erro ao acessar serviço", error.getCause());
                if (templateCallback != null) {
                    ((DownloaderManagerService) templateCallback).sendLoadErrorBroadcast(2);
                    return;
                }
                return;
            }
            case 0: {
                // A certificate failure uses sendErrorBroadcast, while a template failure uses
                // sendLoadErrorBroadcast.
                final CertificateManager.SaveCallback saveCallback = (CertificateManager.SaveCallback) this.target;
                Log.d("CertificateManager", "Erro ao acessar serviço", error.getCause());
                if (saveCallback != null) {
                    ((DownloaderManagerService) saveCallback).sendErrorBroadcast(2);
                }
            }
        }
    }

    public ServiceErrorCallback(final Object target, final int type) {
        this.type = type;
        this.target = target;
    }
}
