/*
 * Key set view over a map whose values are collections, so each key stands for a group of values.
 * Lookups, equality and hashing go straight to the map's own keySet. Iteration wraps the map's
 * entry iterator in an EntryIterator tied to this view, and owner is told how many values each
 * removal drops.
 */
package app.wire;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.CheckForNull;

public final class KeySetView extends KeySetBase {
    public final ModificationTracker owner;

    public KeySetView(ModificationTracker modificationTracker, Map map) {
        super(map);
        this.owner = modificationTracker;
    }

    @Override
    public final void clear() {
        // Removes entries one at a time through the iterator, so each removal goes through
        // EntryIterator.remove instead of clearing the map behind the view.
        Iterator it = iterator();
        while (it.hasNext()) {
            EntryIterator entryIterator = (EntryIterator) it;
            entryIterator.next();
            entryIterator.remove();
        }
    }

    @Override
    public final boolean containsAll(Collection collection) {
        return this.map.keySet().containsAll(collection);
    }

    @Override
    public final boolean equals(@CheckForNull Object obj) {
        if (this != obj) {
            return this.map.keySet().equals(obj);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.map.keySet().hashCode();
    }

    @Override
    public final Iterator iterator() {
        return new EntryIterator(this, this.map.entrySet().iterator());
    }

    @Override
    public final boolean remove(@CheckForNull Object obj) {
        // map.remove returns the key's collection, or null when the key is absent, and the method
        // then returns false.
        Collection collection = (Collection) this.map.remove(obj);
        if (collection != null) {
            // The size is read before the clear so owner's total falls by the right count: a key
            // holding 3 values lowers it by 3 and the method returns true.
            int size = collection.size();
            collection.clear();
            ModificationTracker.decreaseTotalSize(this.owner, size);
            // A key mapped to an empty collection is still removed from the map, but the method
            // returns false.
            if (size > 0) {
                return true;
            }
        }
        return false;
    }
}
