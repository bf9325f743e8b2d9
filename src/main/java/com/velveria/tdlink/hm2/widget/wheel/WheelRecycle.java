/*
 * Recycles the item views of a WheelView: children outside the visible range are removed from
 * the item layout and kept for reuse, empty items (outside the adapter on a non-cyclic wheel) in
 * meterStore and the others in store. The lists are created on first use.
 */
package com.velveria.tdlink.hm2.widget.wheel;

import android.view.View;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

public final class WheelRecycle {

    /** recycled views of empty items (outside the adapter range) */
    public Object meterStore;
    /** recycled item views */
    public Object store;
    /** the WheelView whose adapter and cyclic flag recycleItems reads */
    public final Object target;

    /**
     * Leaves store and meterStore null; recycleItems creates LinkedLists for them on first use.
     */
    public WheelRecycle(WheelView view) {
        this.target = view;
    }

    /**
     * Removes the child views outside the given range and keeps them for reuse.
     */
    public final int recycleItems(LinearLayout layout, int firstItem, ItemRange itemsRange) {
        // current is the item index of the child at position q. It advances on every pass, while q
        // advances only when a child is kept, because removing a child shifts the next one into
        // position q.
        int current = firstItem;
        int q = 0;
        while (q < layout.getChildCount()) {
            int first = itemsRange.getFirst();
            // Kept children have an index from start through start + count - 1; a count of 0 or
            // less keeps none.
            if (!(current >= first && current <= first + itemsRange.getCount() - 1)) {
                View view = layout.getChildAt(q);
                WheelView wheel = (WheelView) this.target;
                final int itemsCount = wheel.getViewAdapter().getItemsCount();
                // On a non-cyclic wheel, a view whose index is outside 0 to itemsCount - 1 goes to
                // meterStore; every other removed view goes to store.
                if ((current < 0 || current >= itemsCount) && !wheel.cyclic) {
                    List<View> list = (List<View>) this.meterStore;
                    if (list == null) {
                        list = new LinkedList<View>();
                    }
                    list.add(view);
                    this.meterStore = list;
                } else {
                    int count2 = current;
                    // Adding itemsCount until the index is non-negative, then taking the
                    // remainder, brings a cyclic index into range; for example, -3 with 10 items
                    // gives 7.
                    while (count2 < 0) {
                        count2 += itemsCount;
                    }
                    int index = count2 % itemsCount;
                    List<View> list = (List<View>) this.store;
                    if (list == null) {
                        list = new LinkedList<View>();
                    }
                    list.add(view);
                    this.store = list;
                }
                layout.removeViewAt(q);
                // Only removals at position 0 move the first item forward. For example, firstItem
                // 3 with children 3 to 7 and range start 5, count 2 removes 3 and 4 here, removes
                // 7 at position 2, and returns 5.
                if (q == 0) {
                    firstItem++;
                }
            } else {
                q++;
            }
            current++;
        }
        return firstItem;
    }
}
