/*
 * Read-only Map base in which every lookup goes through the subclass's get, and containsKey and
 * getOrDefault treat a null result from get as absence. The values, key-set and entry-set views
 * are built on first request by casting this object to MapSource and reading its keysAndValues
 * array. Each concrete subclass must therefore also be a MapSource, or the first view access
 * throws ClassCastException. Built views sit in transient fields, so they are not serialized and
 * are rebuilt after deserialization. equals, hashCode and toString all work through entrySet,
 * which keeps the three consistent with one another.
 */
package app.wire;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;

/**
 * Read-only map base. Mutators throw; the entry, key and value views are
 * created lazily from the key/value array of {@link MapSource}.
 */
public abstract class AbstractImmutableMap implements Map, Serializable {
    @Override
    public final boolean isEmpty() {
        return false;
    }

    @Override
    public final boolean containsKey(@CheckForNull Object key) {
        // A key mapped to a null value reports as missing, since presence is judged only from a
        // non-null get result.
        return get(key) != null;
    }

    @Override
    @CheckForNull
    public abstract Object get(@CheckForNull Object key);

    @Override
    @CheckForNull
    public final Object getOrDefault(@CheckForNull Object key, @CheckForNull Object defaultValue) {
        // A missing key and a key mapped to null both yield defaultValue.
        Object value = get(key);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }

    @Override
    public final boolean containsValue(@CheckForNull final Object value) {
        // Shares the cached values view with values(), so whichever of the two runs first builds
        // it; the search itself is the view's contains.
        ReadOnlyList values = this.valuesCache;
        if (values == null) {
            final MapSource source = (MapSource) this;
            values = this.valuesCache = new ValuesListView(source.keysAndValues, 1, 1);
        }
        return values.contains(value);
    }

    @Override
    @Deprecated
    @CheckForNull
    public final Object put(Object key, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    @CheckForNull
    public final Object remove(@CheckForNull Object key) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final void putAll(Map map) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Collection values() {
        ValuesListView valuesTmp = this.valuesCache;
        if (valuesTmp == null) {
            final MapSource source = (MapSource) this;
            valuesTmp = this.valuesCache = new ValuesListView(source.keysAndValues, 1, 1);
        }
        return valuesTmp;
    }

    @Override
    public final Set keySet() {
        KeySetView keysTmp = this.keySetCache;
        if (keysTmp == null) {
            final MapSource source = (MapSource) this;
            // The keys view is the same kind of view over the same array as the values view,
            // differing only in the second constructor argument, 0 instead of 1.
            final ValuesListView keys = new ValuesListView(source.keysAndValues, 0, 1);
            // Assignment and return happen in one expression, so every later call returns this
            // same KeySetView instance.
            return (this.keySetCache = new KeySetView(source, keys));
        }
        return keysTmp;
    }

    @Override
    public final Set entrySet() {
        EntrySetView entriesTmp = this.entrySetCache;
        if (entriesTmp == null) {
            final MapSource source = (MapSource) this;
            // The entry view gets both the source object and its raw array.
            return (this.entrySetCache = new EntrySetView(source, source.keysAndValues, 1));
        }
        return entriesTmp;
    }

    @Override
    public final boolean equals(@CheckForNull Object object) {
        if (object == this) return true;
        if (object instanceof Map) {
            final Map o = (Map) object;
            // Equality is by entries alone, so any Map implementation holding the same key-value
            // pairs compares equal.
            return entrySet().equals(o.entrySet());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Derived from the same entry set that equals compares, so equal maps get equal hash
        // codes.
        return CollectionHashing.setHashCode(entrySet());
    }

    @Override
    public final String toString() {
        boolean first = true;
        CollectionHashing.checkNonNegative(1, "size");
        final StringBuilder sb = new StringBuilder((int) Math.min(1 * 8L, 1073741824L));
        sb.append('{');
        // Produces the form {k1=v1, k2=v2}, with entries in entry-set iteration order.
        for (Object item : entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            if (!first) {
                sb.append(", ");
            }
            sb.append(entry.getKey());
            sb.append('=');
            sb.append(entry.getValue());
            first = false;
        }
        return sb.append('}').toString();
    }

    /**
     * Null until the matching view method first runs; being transient, all three are unset again
     * in a deserialized map.
     */
    @CheckForNull public transient EntrySetView entrySetCache;
    @CheckForNull public transient KeySetView keySetCache;
    @CheckForNull public transient ValuesListView valuesCache;
}
