/*
 * Base for a read-only, random-access list whose subclasses supply size() and get(). Equality,
 * hashing, searching, copying, iteration and sub-ranges are all built from those two calls. Every
 * mutator throws UnsupportedOperationException. Empty results reuse the shared
 * RegularImmutableList.EMPTY and EMPTY_ITERATOR instead of making new objects, and subList returns
 * a SubList view over this list rather than a copy. hashCode, indexOf and lastIndexOf expect every
 * element to be non-null.
 */
package app.wire;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

import javax.annotation.CheckForNull;

public abstract class ImmutableList extends AbstractSetBase implements List, RandomAccess {
    /**
     * The one iterator handed out for every empty list, built over EMPTY at position 0.
     */
    public static final ImmutableListItr EMPTY_ITERATOR;
    static {
        EMPTY_ITERATOR = new ImmutableListItr(RegularImmutableList.EMPTY, 0);
    }

    @Override
    public final boolean equals(@CheckForNull Object obj) {
        // The same reference is equal at once; an object that is not a List is never equal.
        if (obj != this) {
            if (obj instanceof List) {
                List list = (List) obj;
                int size = size();
                // A size mismatch settles the result before any element is compared.
                if (size != list.size()) {
                    return false;
                }
                // A RandomAccess argument is compared by index; any other list is walked with its
                // iterator so its get() is never called.
                if (list instanceof RandomAccess) {
                    for (int i = 0; i < size; i++) {
                        if (!CollectionHashing.equal(get(i), list.get(i))) {
                            return false;
                        }
                    }
                    return true;
                }
                ImmutableListIterator listIterator = listIterator(0);
                Iterator it = list.iterator();
                while (true) {
                    // The cast holds because listIterator(0) returns either EMPTY_ITERATOR or a
                    // new ImmutableListItr.
                    ImmutableListItr immutableListItr = (ImmutableListItr) listIterator;
                    if (!immutableListItr.hasNext()) {
                        // This list is exhausted, so the two are equal only if the other list is
                        // exhausted too.
                        return !it.hasNext();
                    } else if (!it.hasNext() || !CollectionHashing.equal(immutableListItr.next(), it.next())) {
                        return false;
                    }
                }
            }
            return false;
        }
        return true;
    }

    public static ImmutableList ofArray(Object[] objArr, int i) {
        // A count of zero returns the shared EMPTY list, whatever the array holds.
        if (i == 0) {
            return RegularImmutableList.EMPTY;
        }
        return new RegularImmutableList(objArr, i);
    }

    public static ImmutableList of(Object obj, Object obj2) {
        Object[] objArr = {obj, obj2};
        // Nulls are rejected before the list is built; a null second argument throws
        // NullPointerException with the message "at index 1".
        for (int i = 0; i < 2; i++) {
            if (objArr[i] == null) {
                throw new NullPointerException(new StringBuilder(20).append("at index ").append(i).toString());
            }
        }
        return ofArray(objArr, 2);
    }

    @Override
    @Deprecated
    public final void add(int i, Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final boolean addAll(int i, Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean contains(@CheckForNull Object obj) {
        // indexOf returns -1 for null, so contains(null) is always false.
        return indexOf(obj) >= 0;
    }

    @Override
    public int copyTo(Object[] objArr, int i) {
        // Writes the elements into objArr starting at slot i and returns the next free slot: with
        // size 3 and i = 2, slots 2 to 4 are filled and 5 is returned. The array must have room
        // for them, or ArrayIndexOutOfBoundsException is thrown.
        int size = size();
        for (int i2 = 0; i2 < size; i2++) {
            objArr[i + i2] = get(i2);
        }
        return i + size;
    }

    @Override
    public final int hashCode() {
        // Uses the List.hashCode formula so the result matches any other list with equal elements:
        // element hashes 2 and 3 give (1*31+2)*31+3 = 1026. A null element would throw
        // NullPointerException here.
        int size = size();
        int i = 1;
        for (int i2 = 0; i2 < size; i2++) {
            i = (i * 31) + get(i2).hashCode();
        }
        return i;
    }

    @Override
    public final int indexOf(@CheckForNull Object obj) {
        // No element is null, so a null search value is reported as not found.
        if (obj == null) {
            return -1;
        }
        int size = size();
        for (int i = 0; i < size; i++) {
            if (obj.equals(get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final Iterator iterator() {
        return listIterator(0);
    }

    @Override
    public final int lastIndexOf(@CheckForNull Object obj) {
        if (obj == null) {
            return -1;
        }
        // Scans from the end so the highest matching index is found first.
        for (int size = size() - 1; size >= 0; size--) {
            if (obj.equals(get(size))) {
                return size;
            }
        }
        return -1;
    }

    @Override
    public final ListIterator listIterator() {
        return listIterator(0);
    }

    @Override
    public final ImmutableListIterator listIterator(int i) {
        int size = size();
        // Valid positions run from 0 to size inclusive, and size puts the cursor after the last
        // element.
        if (i >= 0 && i <= size) {
            return isEmpty() ? EMPTY_ITERATOR : new ImmutableListItr(this, i);
        }
        // A position out of range, such as 6 on a list of 5 elements, throws
        // IndexOutOfBoundsException.
        throw new IndexOutOfBoundsException(Checks.badPositionIndex(i, size, "index"));
    }

    @Override
    public ImmutableList subList(int i, int i2) {
        Checks.checkPositionIndexes(i, i2, size());
        int i3 = i2 - i;
        // The full range returns this list and an empty range returns EMPTY; any other range
        // becomes a view of length i2 - i, so subList(1, 3) on 5 elements gives SubList(this, 1,
        // 2).
        return i3 == size() ? this : i3 == 0 ? RegularImmutableList.EMPTY : new SubList(this, i, i3);
    }

    @Override
    public final ImmutableListIterator typedIterator() {
        return listIterator(0);
    }

    @Override
    @Deprecated
    public final Object remove(int i) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final Object set(int i, Object obj) {
        throw new UnsupportedOperationException();
    }
}
