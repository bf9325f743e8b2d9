/*
 * Abstract base for the read-only lists. Subclasses supply get and size, and equality, hashing,
 * searching, copying, iteration and slicing are all built on indexed access. Mutators always throw
 * UnsupportedOperationException. Empty lists share one iterator, and subList returns this list,
 * the shared empty list or an ImmutableSubList view.
 */
package immutable.list;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

import javax.annotation.CheckForNull;

import unit.UnitConverter;

public abstract class ImmutableList extends AbstractImmutableCollection implements List, RandomAccess {
    /**
     * Shared by every empty list. With size 0, advance and retreat both throw before touching
     * index, so this cursor never moves.
     */
    public static final ImmutableListIterator EMPTY_ITERATOR = new ImmutableListIterator(RegularImmutableList.EMPTY_LIST, 0);

    @Override // java.util.List
    @Deprecated
    public final void add(int i, Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.List
    @Deprecated
    public final boolean addAll(int index, Collection c) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.List, java.util.Collection
    public final boolean contains(@CheckForNull Object obj) {
        return indexOf(obj) >= 0;
    }

    @Override // java.util.List, java.util.Collection
    public final boolean equals(@CheckForNull Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof List) || size() != ((List) other).size()) {
            return false;
        }
        // RandomAccess lists are compared by index; other lists go through the iterator walk
        // below.
        if (other instanceof RandomAccess) {
            int size = size();
            for (int i = 0; i < size; i++) {
                if (!Equality.areEqual(get(i), ((List) other).get(i))) {
                    return false;
                }
            }
            return true;
        }
        ImmutableListIterator immutableListIterator = listIterator(0);
        Iterator it = ((List) other).iterator();
        // The loop runs while both sides have elements and each pair is equal. When this list runs
        // out, the result is true only if the other list has also run out. A mismatch, or the
        // other side ending first, falls through to false.
        do {
            if (!immutableListIterator.hasForward()) {
                return !it.hasNext();
            }
        } while (it.hasNext() && Equality.areEqual(immutableListIterator.advance(), it.next()));
        return false;
    }

    @Override // java.util.List, java.util.Collection
    public final int hashCode() {
        int size = size();
        int i = 1;
        for (int i2 = 0; i2 < size; i2++) {
            // Uses the 31-based formula of java.util.List starting from 1: elements hashing to 5
            // and 7 give (31 + 5) * 31 + 7 = 1123. hashCode is called on each element directly,
            // with no null check.
            i = (i * 31) + get(i2).hashCode();
        }
        return i;
    }

    @Override // java.util.List
    public final int indexOf(@CheckForNull Object obj) {
        // A null argument is never found: RegularImmutableList.get throws on a null slot, so there
        // are no null elements to match.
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

    @Override // java.util.List, java.lang.Iterable
    public final Iterator iterator() {
        return listIterator(0);
    }

    @Override // java.util.List
    public final int lastIndexOf(@CheckForNull Object obj) {
        if (obj == null) {
            return -1;
        }
        // Scans from the end, so the highest matching index wins.
        for (int size = size() - 1; size >= 0; size--) {
            if (obj.equals(get(size))) {
                return size;
            }
        }
        return -1;
    }

    @Override // java.util.List
    public final ListIterator listIterator() {
        return listIterator(0);
    }

    @Override // immutable.list.AbstractImmutableCollection
    public void copyInto(Object[] objArr) {
        int size = size();
        for (int i = 0; i < size; i++) {
            // objArr must hold at least size() slots; RegularImmutableList replaces this loop with
            // a single array copy.
            objArr[i] = get(i);
        }
    }

    @Override // immutable.list.AbstractImmutableCollection
    @Deprecated
    public final ImmutableList toImmutableList() {
        return this;
    }

    @Override // immutable.list.AbstractImmutableCollection
    public final ImmutableListIterator immutableIterator() {
        return listIterator(0);
    }

    @Override // java.util.List
    @Deprecated
    public final Object remove(int index) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.List
    @Deprecated
    public final Object set(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.List
    public ImmutableList subList(int fromIndex, int toIndex) {
        UnitConverter.checkPositionIndexes(fromIndex, toIndex, size());
        int subSize = toIndex - fromIndex;
        // A whole-range slice returns this list and an empty one returns the shared EMPTY_LIST, so
        // a view is built only for a proper, non-empty range.
        if (subSize == size()) {
            return this;
        }
        if (subSize == 0) {
            return RegularImmutableList.EMPTY_LIST;
        }
        return new ImmutableSubList(this, fromIndex, subSize);
    }

    @Override // java.util.List
    public final ImmutableListIterator listIterator(int index) {
        UnitConverter.checkPositionIndex(index, size());
        // An empty list reuses the shared iterator instead of allocating one.
        if (isEmpty()) {
            return EMPTY_ITERATOR;
        }
        return new ImmutableListIterator(this, index);
    }
}
