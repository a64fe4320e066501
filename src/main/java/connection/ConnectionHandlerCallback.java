/*
 * Handles the two message kinds posted on the manager's handler, always under the lock on the
 * manager's connection map. Message 0 drops a key whose connection has no callbacks left,
 * unbinding it first if bound; message 1 handles a connection still in state 3 by logging a
 * timeout and reporting a disconnect.
 */
package connection;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Objects;

public final class ConnectionHandlerCallback implements Handler.Callback {

    public final ConnectionManager manager;

    public ConnectionHandlerCallback(
            final ConnectionManager manager) {

        this.manager = manager;
    }

    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            case 0:
                synchronized(manager.connections) {

                    ConnectionKey key = (ConnectionKey) msg.obj;

                    ConnectionStatus connection = manager.connections.get(key);

                    // A bind made after message 0 was posted adds a callback, so the entry is kept
                    // while any callback remains.
                    if (connection != null && connection.callbacks.isEmpty()) {

                        if (connection.bound) {

                            // Cancels this key's pending message 1 before unbinding.
                            connection.manager.handler.removeMessages(1, connection.key);

                            connection.manager.statusMonitor.c(connection.manager.context, connection);

                            connection.bound = false;

                            // State 2 lets a later bindService call rebind this record.
                            connection.state = 2;
                        }

                        manager.connections.remove(key);
                    }

                    return true;
                }
            case 1:
                synchronized(manager.connections) {

                    ConnectionKey key = (ConnectionKey) msg.obj;

                    ConnectionStatus connection = manager.connections.get(key);

                    // Only a connection still in state 3 gets the timeout; others are left alone.
                    if (connection != null && connection.state == 3) {

                        String keyText = String.valueOf(key);
                        StringBuilder builder = (new StringBuilder(keyText.length() + 47))
                                .append("Timeout waiting for ServiceConnection callback ");

                        Exception ex = new Exception();
                        Log.e("GmsClientSupervisor", builder.append(keyText).toString(), ex);

                        // Falls back to the key's package name with class name "unknown" when the
                        // connection has no component name.
                        ComponentName className = connection.componentName;

                        if (className == null) {
                            Objects.requireNonNull(key);
                            className = null;
                        }

                        if (className == null) {
                            String packageName = key.packageName;
                            c4.n_2.h(packageName);
                            className = new ComponentName(packageName, "unknown");
                        }

                        connection.onServiceDisconnected(className);
                    }

                    return true;
                }
            default:
                // Returning false passes other message codes on to the Handler's own handling.
                return false;
        }
    }
}
