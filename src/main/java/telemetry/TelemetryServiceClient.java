package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import b4.i_2;

import connection.f_2;
import connection.r_2;

import java.util.Objects;

/**
 * Cliente de serviço de telemetria
 */
public final class TelemetryServiceClient extends f_2 {
    /**
     * Read by t(), which throws if this is null.
     */
    public final r_2 options;

    /**
     * Constrói um cliente para o serviço de telemetria.
     * @param context          contexto onde a instância é criada
     * @param looper           looper para invocar callbacks e listeners
     * @param clientSettings   configurações de cliente para o serviço
     * @param options          opções de telemetria do cliente
     * @param connectionCallbacks Callbacks para eventos de conexão ou interrupção da conexão
     * @param connectionFailedListener Listener para eventos de falha de conexão
     */
    public TelemetryServiceClient(Context context, Looper looper, c4.c_2 clientSettings,
                                  r_2 options, b4.c_2 connectionCallbacks, i_2 connectionFailedListener) {
        super(context, looper, 270,
                clientSettings, connectionCallbacks, connectionFailedListener);
        this.options = options;
    }

    @Override
    public final int h() {
        return 203400000;
    }

    @Override
    public final IInterface o(IBinder service) {
        // A null binder yields no interface.
        if (service == null) {
            return null;
        }
        // When the service is in the same process, its local interface is reused; otherwise the
        // binder is wrapped in a new proxy.
        IInterface localInterface = service.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        return localInterface instanceof TelemetryServiceProxy
                ? (TelemetryServiceProxy) localInterface
                : new TelemetryServiceProxy(service);
    }

    @Override
    public final z3.d_2[] r() {
        return l4.d_2.b;
    }

    @Override
    public final Bundle t() {
        r_2 options = this.options;
        Objects.requireNonNull(options);
        // The bundle holds the API name under "api" only when one is set. Otherwise it is sent
        // empty.
        Bundle bundle = new Bundle();
        String apiName = options.a;
        if (apiName != null) {
            bundle.putString("api", apiName);
        }
        return bundle;
    }

    @Override
    public final String w() {
        // Must match the descriptor used in o() and by TelemetryServiceProxy.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    public final String x() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final boolean y() {
        return true;
    }
}
