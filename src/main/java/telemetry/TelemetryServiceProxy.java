package telemetry;

import android.os.IBinder;

/**
 * Proxy para o serviço de telemetria.
 */
public final class TelemetryServiceProxy extends l4.a_2 {
    /**
     * Constrói um proxy para o serviço de telemetria
     * @param binder IBinder usada para criar o proxy
     */
    public TelemetryServiceProxy(IBinder binder) {
        // The descriptor must match the one TelemetryServiceClient queries and returns from w().
        super(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }
}
