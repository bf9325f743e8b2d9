/*
 * A run of consecutive wheel item indexes: count items starting at first. The wheel builds and
 * recycles its item views by such ranges.
 */
package com.velveria.tdlink.hm2.widget.wheel;

public final class ItemRange {

    public final int first;
    public final int count;

    public ItemRange(int first, int count) {
        this.first = first;
        this.count = count;
    }

    public int getFirst() {
        return first;
    }

    public int getLast() {
        return first + count - 1;
    }

    public int getCount() {
        return count;
    }

    public boolean contains(int index) {
        return index >= getFirst() && index <= getLast();
    }
}
