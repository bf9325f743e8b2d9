package app.meter;

import java.util.Comparator;
import java.util.Date;

public final class DateComparator2 implements Comparator {

    public int compare(Object paramObject1, Object paramObject2) {
        return ((Date)paramObject1).compareTo((Date)paramObject2);
    }
}
