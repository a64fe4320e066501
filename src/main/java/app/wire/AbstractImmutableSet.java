/*
 * Read-only set base whose equals and hashCode follow the java.util.Set contract, with hashing
 * delegated to CollectionHashing.setHashCode. valuesView lazily casts this object to EntrySetView
 * and caches a ValuesViewImpl over it, so on a subclass that is not an EntrySetView it throws
 * ClassCastException.
 */
package app.wire;

import java.util.Set;

import javax.annotation.CheckForNull;

public abstract class AbstractImmutableSet extends AbstractSetBase implements Set {

    public final ReadOnlyList valuesView() {
        ReadOnlyList tmpVal = this.valuesView;
        if (tmpVal == null)
        {
            final EntrySetView src = (EntrySetView) this;
            return (this.valuesView = new ValuesViewImpl(src));
        }
        return tmpVal;
    }

    @Override
    public final boolean equals(@CheckForNull final Object object) {
        boolean equal = true;
        if (object != this && object != this) {
            if (object instanceof Set) {
                Set set = (Set) object;
                try {
                    // For sets, equal size plus containment in one direction suffices, since
                    // neither side holds duplicates.
                    if (size() == set.size() && containsAll(set)) {
                        return true;
                    }
                } catch (NullPointerException | ClassCastException e) {
                    // treated as not equal
                }
            }
            equal = false;
        }
        return equal;
    }

    @Override
    public final int hashCode() {
        return CollectionHashing.setHashCode(this);
    }

    /**
     * Cache behind valuesView; transient, so it is rebuilt after deserialization.
     */
    @CheckForNull public transient ReadOnlyList valuesView;
}
