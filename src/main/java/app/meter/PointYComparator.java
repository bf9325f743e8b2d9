/*
 * Orders PointF objects by ascending y; any other argument type fails the cast.
 */
package app.meter;

import android.graphics.PointF;

import java.util.Comparator;

public final class PointYComparator implements Comparator {

    public int compare(Object lhs, Object rhs) {
        return Float.compare(((PointF)lhs).y, ((PointF)rhs).y);
    }
}
