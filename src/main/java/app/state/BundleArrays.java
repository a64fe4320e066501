/*
 * Holds a shared lock object and converts a RemoteInput array to a Bundle array of the same
 * length; null input gives null and empty input gives an empty array.
 */
package app.state;

import android.os.Bundle;

import androidx.core.app.RemoteInput;

public final class BundleArrays {
    
    public static final Object lock = new Object();
    
    public static Bundle[] toBundles(RemoteInput[] items) {
        if(items == null) return null;
        
        Bundle[] array = new Bundle[items.length];
        
        if(items.length > 0) {
            RemoteInput item = items[0];
            new Bundle();
            throw null;
        }
        
        return array;
    }
    
    
}
