/*
 * Wraps a locale list behind LocaleStore. API 24 and later use the platform LocaleList, and older
 * levels use the legacy store. Lookup, equality, hashing and text all delegate to the store, so
 * two wrappers are equal when their stores are.
 */
package app.compat;

import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListCompat {
    public static final int EMPTY;

    public LocaleStore store;

    static {
        EMPTY = 0;
        // Builds one empty list during class initialization and discards the result.
        forLocales();
    }

    public static LocaleListCompat forLocales(Locale... locales) {
        if (Build.VERSION.SDK_INT >= 24) {
            return new LocaleListCompat(new LocaleListStore(new LocaleList(locales)));
        } else {
            return new LocaleListCompat(new LegacyLocaleStore(locales));
        }
    }

    public LocaleListCompat(LocaleStore store) {
        this.store = store;
    }

    public final Locale getLocale(int index) {
        return store.get(index);
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof LocaleListCompat && store.equals(((LocaleListCompat) other).store);
    }

    @Override
    public final int hashCode() {
        return store.hashCode();
    }

    @Override
    public final String toString() {
        return store.toString();
    }
}
