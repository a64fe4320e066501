package app.state;

import android.os.Bundle;

public final class BundleArrays {
    
    public static final Object lock = new Object();
    
    public static Bundle[] toBundles(StateItem[] items) {
        if(items == null) return null;
        
        // A null input returns null, while an empty input returns an empty array.
        Bundle[] array = new Bundle[items.length];
        
        if(items.length > 0) {
            StateItem item = items[0];
            new Bundle();
            throw null;
        }
        
        return array;
    }
    
    
}
