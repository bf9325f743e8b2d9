/*
 * Orders Date values chronologically, earliest first, by delegating straight to Date.compareTo.
 */
package app.meter;

import java.util.Comparator;
import java.util.Date;

public final class DateComparator implements Comparator<Date> {
    @Override
    public final int compare(Date first, Date second) {
        return first.compareTo(second);
    }
}
