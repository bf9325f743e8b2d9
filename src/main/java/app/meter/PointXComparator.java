/*
 * Orders PointF objects by ascending x; any other argument type fails the cast.
 */
package app.meter;

import android.graphics.PointF;

import java.util.Comparator;

public final class PointXComparator implements Comparator {

    public int compare(Object lhs, Object rhs) {
        return Float.compare(((PointF)lhs).x, ((PointF)rhs).x);
    }
}
