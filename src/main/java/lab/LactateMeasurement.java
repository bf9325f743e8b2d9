/*
 * Lactate reading whose display unit is LACTATE and whose status is judged against 3.0 to 198.0.
 */
package lab;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import measure.StripType;

public final class LactateMeasurement extends RangedMeasurement {

    public LactateMeasurement(List<int[]> rawData, Date recordedDate, boolean status, double value,
                                 int flag, StripType measureUnit, int flag2) {
        // For example, 2.0 gets status 3, 198.0 gets 1 because the upper bound is inclusive, and
        // 199.0 gets 2.
        super(rawData, recordedDate, value, measureUnit, StripType.LACTATE, 3.0, 198.0);
    }

    public LactateMeasurement(ArrayList<int[]> rawData, Date recordedDate,
                                 double value, StripType measureUnit) {
        super(rawData, recordedDate, value, measureUnit, StripType.LACTATE, 3.0, 198.0);
    }

}
