/*
 * Binder that serves as its own IInterface: asBinder returns the object itself.
 */
package app.wire;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class ServiceBinder extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }
}
