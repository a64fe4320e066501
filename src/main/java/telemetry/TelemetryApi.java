package telemetry;

import android.content.Context;
import android.os.Handler;

import b4.c0_2;
import b4.i0_2;
import b4.j_2;
import b4.k0_2;

import connection.q_2;
import connection.r_2;

import java.util.Objects;

import x4.e;
import x4.t_2;

/**
 * Api do serviço de telemetria necessária para conectar o cliente ao serviço.
 */
public final class TelemetryApi extends a4.c_2<r_2> {

    /**
     * Both are built in the static initializer. FACTORY is created first because API takes it
     * together with a new client key.
     */
    public static final TelemetryClientBuilder FACTORY;
    public static final a4.a_2<r_2> API;

    static {
        a4.a_2.g_2 clientKey = new a4.a_2.g_2<>();
        FACTORY = new TelemetryClientBuilder();
        API = new a4.a_2<>(FACTORY, clientKey);
    }

    /**
     * Constrói uma api para o serviço de telemetria.
     * @param context contexto da api
     * @param options opções com o nome da api
     */
    public TelemetryApi(Context context, r_2 options) {
        super(context, API, options, a4.c_2.a_2.b);
    }

    /**
     * Envia uma telemetria para o serviço.
     * @param request payload da telemetria
     * @return a tarefa da chamada
     */
    public t_2 sendTelemetry(q_2 request) {
        j_2.a_2 builder = new j_2.a_2<>();
        z3.d_2[] array = new z3.d_2[]{l4.d_2.a};
        builder.c = array;
        builder.b = false;
        builder.a = new w.d_2(request);
        i0_2 dispatch = new i0_2(builder, array, false);
        e taskSource = new e<>();
        b4.d_2 hub = super.h;
        t0.d_2 executor = super.g;
        // Throws NullPointerException right away if the hub is missing.
        Objects.requireNonNull(hub);
        k0_2 task = new k0_2<>(dispatch, taskSource, executor);
        Handler handler = hub.n;
        // The call is posted to the hub's handler instead of running here, so this method returns
        // without waiting. The caller gets the task from taskSource.
        handler.sendMessage(handler.obtainMessage(4,
                new c0_2(task, hub.i.get(), this)));
        return taskSource.a;
    }
}
