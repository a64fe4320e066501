/*
 * Iterates a ListOwner's delegate collection while watching for the owner swapping that collection
 * out. Each hasNext and next first lets the owner refresh, then throws
 * ConcurrentModificationException if the owner's delegate is no longer the object captured at
 * construction. remove goes to the inner iterator and then reports the removal to the owner's
 * tracker and to the owner, in that order.
 */
package app.wire;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public class CheckedIterator
    implements Iterator
{
    public final ListOwner owner;

    public CheckedIterator(ListOwner listOwner) {
        owner = listOwner;
        this.collection = owner.delegate;
        // Lists get a listIterator, other collections a plain iterator.
        iterator = collection instanceof List ? ((List) collection).listIterator() : collection.iterator();
    }

    public CheckedIterator(ListOwner listOwner, Iterator iterator) {
        owner = listOwner;
        this.collection = owner.delegate;
        this.iterator = iterator;
    }

    // Fails if the owner replaced its backing collection since this iterator was created.
    final void checkForComodification() {
        owner.refresh();
        // Compared by identity, so changes made inside the same collection object pass this check.
        if (owner.delegate != collection)
        {
            throw new ConcurrentModificationException();
        } else
        {
            return;
        }
    }

    @Override
    public final boolean hasNext() {
        checkForComodification();
        return iterator.hasNext();
    }

    @Override
    public final Object next() {
        checkForComodification();
        return iterator.next();
    }

    @Override
    public final void remove() {
        // remove runs no comodification check of its own.
        iterator.remove();
        ModificationTracker.onRemove(owner.tracker);
        owner.afterRemove();
    }

    public final Collection collection;
    public final Iterator iterator;
}
