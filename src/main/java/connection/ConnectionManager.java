/*
 * Shares one service binding per ConnectionKey among any number of ServiceConnection callbacks.
 * All access to the connection map is locked on the map, and ConnectionHandlerCallback, run by
 * this manager's handler, removes idle entries and handles bind timeouts under the same lock.
 */
package connection;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

public final class ConnectionManager extends AbstractConnectionManager {

    @GuardedBy("connectionStatus")
    public final HashMap<ConnectionKey, ConnectionStatus> connections = new HashMap<>();
    public final Context context;
    public volatile m4.d_2 handler;

    public final f4.a_2 statusMonitor;

    /**
     * Both delays are in milliseconds.
     */
    public final long bindTimeoutMs;
    public final long unbindDelayMs;

    public ConnectionManager(final Context context, final Looper looper) {

        this.handler = new m4.d_2(looper, new ConnectionHandlerCallback(this));

        // Keeps the application context so the long-lived manager holds no shorter-lived context.
        this.context = context.getApplicationContext();

        this.statusMonitor = f4.a_2.b();

        // 5 seconds
        this.bindTimeoutMs = 5 * 1000L;

        // 5 minutes
        this.unbindDelayMs = 300000L;
    }

    /**
     * A new key gets a record with the caller's callback, starts binding and is stored. For a
     * known key it cancels a pending message 0, rejects a callback already registered with
     * IllegalStateException and adds the new one; state 1 delivers the cached component and binder
     * at once, and state 2 starts binding again.
     */
    @Override
    public final boolean bindService(ConnectionKey key, ServiceConnection connection, String value, Executor executor) {

        synchronized(connections) {
            ConnectionStatus connectionStatus = connections.get(key);

            if (connectionStatus == null) {

                connectionStatus = new ConnectionStatus(this, key);

                connectionStatus.callbacks.put(connection, connection);

                connectionStatus.bind(value, executor);

                connections.put(key, connectionStatus);
            } else {

                handler.removeMessages(0, key);

                if (connectionStatus.callbacks.containsKey(connection)) {

                    String infos = key.toString();
                    throw new IllegalStateException(
                            "Trying to bind a GmsServiceConnection that was already connected before.  config=" + infos);

                } else {

                    connectionStatus.callbacks.put(connection, connection);
                    switch (connectionStatus.state) {
                        case 1:
                            connection.onServiceConnected(connectionStatus.componentName, connectionStatus.service);
                            break;
                        case 2:
                            connectionStatus.bind(value, executor);
                    }
                }
            }

            // Returns the record's bound flag, read while still holding the lock.
            return connectionStatus.bound;
        }
    }
}
