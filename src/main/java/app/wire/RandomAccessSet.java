/*
 * Adds the RandomAccess marker to ListSetBase and passes all four constructor arguments straight
 * through, so code that checks for RandomAccess may use index loops over it.
 */
package app.wire;

import java.util.List;
import java.util.RandomAccess;

public final class RandomAccessSet extends ListSetBase implements RandomAccess {
    public RandomAccessSet(ModificationTracker modificationTracker, Object obj, List list, ListOwner listOwner) {
        super(modificationTracker, obj, list, listOwner);
    }
}
