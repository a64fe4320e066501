/*
 * Caches an availability result per version number so repeated queries skip the availability
 * check. A version is answered from the cache, or with 0 when a higher cached version already gave
 * 0, and only otherwise is availability.c called; every new answer is stored.
 */
package connection;

import android.content.Context;
import android.util.SparseIntArray;

import java.util.Objects;

public final class AvailabilityCache {

    public final SparseIntArray cache;

    public z3.f_2 availability = z3.e.d;

    /**
     * Returns 0 without caching when info.g() is false. Example: with {20: 0} cached, asking for
     * 15 stores and returns 0 without calling c.
     */
    public int getAvailableVersion(Context context, a4.a_2.f_2 info) {
        Objects.requireNonNull(context, "null reference");
        Objects.requireNonNull(info, "null reference");
        if (!info.g()) {
            return 0;
        } else {
            int version = info.h();

            // -1 marks a version that has no cached value yet.
            int oldValue = this.cache.get(version, -1);

            if (oldValue != -1) {

                return oldValue;
            } else {

                int newValue = -1;

                for (int i = 0; i < this.cache.size(); ++i) {

                    int key = this.cache.keyAt(i);

                    if (key > version && this.cache.get(key) == 0) {

                        newValue = 0;
                        break;
                    }
                }

                if (newValue == -1) {

                    newValue = this.availability.c(context, version);
                }

                this.cache.put(version, newValue);

                return newValue;
            }
        }
    }

    public AvailabilityCache() {

        this.cache = new SparseIntArray();
    }
}
