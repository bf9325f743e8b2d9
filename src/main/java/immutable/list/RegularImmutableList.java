/*
 * Array-backed ImmutableList. The first length slots of elements hold the contents, the list
 * always starts at offset 0, and internalArray hands out that same array.
 */
package immutable.list;

import unit.UnitConverter;

public final class RegularImmutableList extends ImmutableList {
    public static final RegularImmutableList EMPTY_LIST = new RegularImmutableList(0, new Object[0]);
    public final transient Object[] elements;
    public final transient int length;

    public RegularImmutableList(int length, Object[] objArr) {
        this.elements = objArr;
        this.length = length;
    }

    @Override // java.util.List
    public final Object get(int index) {
        // Bounds are checked against length, not elements.length, so slots past length stay
        // hidden.
        UnitConverter.checkElementIndex(index, this.length);
        Object obj = this.elements[index];
        // getClass() throws NullPointerException for a null slot, so a null element is never
        // returned.
        obj.getClass();
        return obj;
    }

    @Override // immutable.list.AbstractImmutableCollection
    public final void copyInto(Object[] objArr) {
        int i = this.length;
        System.arraycopy(this.elements, 0, objArr, 0, i);
    }

    @Override
    public final int endExclusive() {
        return this.length;
    }

    @Override
    public final int startOffset() {
        return 0;
    }

    @Override
    public final boolean isPartialView() {
        return false;
    }

    @Override
    public final Object[] internalArray() {
        return this.elements;
    }

    @Override // java.util.List
    public final int size() {
        return this.length;
    }
}
