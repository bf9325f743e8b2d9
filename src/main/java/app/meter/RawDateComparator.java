/*
 * Orders objects as Dates, earliest first; a non-Date argument throws ClassCastException.
 */
package app.meter;

import java.util.Comparator;
import java.util.Date;

public final class RawDateComparator implements Comparator {

    public int compare(Object first, Object second) {
        return ((Date)first).compareTo((Date)second);
    }
}
