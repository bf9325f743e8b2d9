/*
 * Read-only cursor that moves both ways over an ImmutableList. The index sits between elements and
 * runs from 0 to the size captured at construction. The ListIterator methods forward to advance,
 * retreat and the index, and the mutators inherited from UnmodifiableListIterator always throw.
 */
package immutable.list;

import java.util.NoSuchElementException;

import unit.UnitConverter;

public final class ImmutableListIterator extends UnmodifiableListIterator {
    public final int size;
    /**
     * Position of the element advance would return; retreat moves it back first, so an advance
     * followed by a retreat leaves it unchanged.
     */
    public int index;
    public final ImmutableList list;

    public ImmutableListIterator(ImmutableList list, int index) {
        super();
        int size = list.size();
        UnitConverter.checkPositionIndex(index, size);
        this.size = size;
        this.index = index;
        this.list = list;
    }

    public final boolean hasForward() {
        return this.index < this.size;
    }

    public final boolean hasBackward() {
        return this.index > 0;
    }

    public final Object advance() {
        if (!this.hasForward()) {
            throw new NoSuchElementException();
        }
        // Post-increment: at index 2 the element at 2 is returned and index becomes 3.
        int i = this.index++;
        return this.list.get(i);
    }

    public final Object retreat() {
        if (!this.hasBackward()) {
            throw new NoSuchElementException();
        }
        int i = --this.index;
        return this.list.get(i);
    }

    @Override // java.util.ListIterator
    public final boolean hasNext() {
        return this.hasForward();
    }

    @Override // java.util.ListIterator
    public final boolean hasPrevious() {
        return this.hasBackward();
    }

    @Override // java.util.ListIterator
    public final Object next() {
        return this.advance();
    }

    @Override // java.util.ListIterator
    public final int nextIndex() {
        return this.index;
    }

    @Override // java.util.ListIterator
    public final Object previous() {
        return this.retreat();
    }

    @Override // java.util.ListIterator
    public final int previousIndex() {
        // At the start, with index 0, this yields -1.
        return this.index - 1;
    }
}
