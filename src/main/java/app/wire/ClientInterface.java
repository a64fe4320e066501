/*
 * Declares a single remote call that sends a Request with CallOptions and returns a ServiceResult,
 * where RemoteException reports a failed cross-process call.
 */
package app.wire;

import android.os.IInterface;
import android.os.RemoteException;

import remote.Request;

public interface ClientInterface extends IInterface {
    ServiceResult call(Request request, CallOptions callOptions) throws RemoteException;
}
