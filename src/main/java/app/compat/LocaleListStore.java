/*
 * Adapts a platform LocaleList to LocaleStore, delegating every operation to the wrapped list.
 */
package app.compat;

import android.os.LocaleList;

import java.util.Locale;

/** Instancia dentro de um wrapper {@link LocaleList}. */
public final class LocaleListStore implements LocaleStore {
    public final LocaleList list;

    public LocaleListStore(LocaleList list) {
        this.list = list;
    }

    @Override
    public final Object getLocaleList() {
        return list;
    }

    @Override
    public final boolean equals(Object other) {
        // Compares the wrapped list with the other store's list, so the other object must be a
        // LocaleStore.
        return list.equals(((LocaleStore) other).getLocaleList());
    }

    @Override
    public final Locale get(int index) {
        return list.get(index);
    }

    @Override
    public final int hashCode() {
        return list.hashCode();
    }

    @Override
    public final int size() {
        return list.size();
    }

    @Override
    public final String toString() {
        return list.toString();
    }
}
