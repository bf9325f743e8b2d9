/*
 * Read-only window of length elements that starts at offset within a source ImmutableList. Reads
 * translate indexes into the source and share its backing array. Offsets add up through
 * source.startOffset, so startOffset and endExclusive report absolute positions.
 */
package immutable.list;

import javax.annotation.CheckForNull;

import unit.UnitConverter;

public final class ImmutableSubList extends ImmutableList {
    public final ImmutableList source;
    public final transient int offset;
    public final transient int length;

    public ImmutableSubList(ImmutableList list, int offset, int length) {
        super();
        this.source = list;
        this.offset = offset;
        this.length = length;
    }

    @Override // java.util.List
    public final Object get(int index) {
        UnitConverter.checkElementIndex(index, this.length);
        // With offset 2, index 0 reads source element 2.
        int sourceIndex = index + this.offset;
        return this.source.get(sourceIndex);
    }

    @Override
    public final int endExclusive() {
        // A window at offset 2 with length 3, over a source starting at 0, ends at 5.
        return this.source.startOffset() + this.offset + this.length;
    }

    @Override
    public final int startOffset() {
        return this.source.startOffset() + this.offset;
    }

    @Override
    public final boolean isPartialView() {
        return true;
    }

    @Override
    @CheckForNull
    public final Object[] internalArray() {
        return this.source.internalArray();
    }

    @Override // java.util.List
    public final int size() {
        return this.length;
    }

    @Override // immutable.list.ImmutableList, java.util.List
    public final ImmutableList subList(int fromIndex, int toIndex) {
        UnitConverter.checkPositionIndexes(fromIndex, toIndex, this.length);
        int i = this.offset;
        // Slicing goes to the source with shifted bounds, so windows never nest. With offset 2,
        // subList(1, 3) becomes source.subList(3, 5).
        return this.source.subList(fromIndex + i, toIndex + i);
    }
}
