/*
 * Sorts record items newest first by comparing the millisecond values of their dates; both
 * arguments must be RecordItem instances with non-null dates.
 */
package app.ui;

import java.util.Comparator;
import record.RecordItem;

// Compares RecordItem by date descending (newest first); equal dates return 0
public final class DateDescComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        RecordItem left = (RecordItem) lhs;
        RecordItem right = (RecordItem) rhs;
        if (left.date.getTime() > right.date.getTime()) {
            return -1;
        } else if (left.date.getTime() < right.date.getTime()) {
            return 1;
        } else {
            return 0;
        }
    }
}
