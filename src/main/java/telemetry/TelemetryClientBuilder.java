/*
 * Creates the telemetry service client, passing the looper, settings and callbacks through
 * unchanged.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import b4.i_2;

import connection.r_2;

/**
 * Fábrica para criação do cliente de serviço de telemetria.
 */
public final class TelemetryClientBuilder extends a4.a_2.a_3 {
    @Override
    public final a4.a_2.f_2 b(Context context, Looper looper, c4.c_2 clientSettings,
                              Object options, b4.c_2 connectionCallbacks, i_2 connectionFailedListener) {
        // Options of any type other than r_2 make this cast throw ClassCastException.
        return new TelemetryServiceClient(context, looper, clientSettings, (r_2) options, connectionCallbacks, connectionFailedListener);
    }
}
