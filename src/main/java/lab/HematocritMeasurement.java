/*
 * Hematocrit reading judged against 10.0 to 70.0 with HEMATOCRIT as its display unit, plus a
 * helper that scales a value to a hematocrit estimate.
 */
package lab;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import measure.StripType;

public final class HematocritMeasurement extends RangedMeasurement {

    public HematocritMeasurement(List<int[]> rawData, Date recordedDate, boolean status, double value,
                                 int flag, StripType measureUnit, int flag2) {
        super(rawData, recordedDate, value, measureUnit, StripType.HEMATOCRIT, 10.0, 70.0);
    }

    public HematocritMeasurement(ArrayList<int[]> rawData, Date recordedDate,
                                 double value, StripType measureUnit) {
        super(rawData, recordedDate, value, measureUnit, StripType.HEMATOCRIT, 10.0, 70.0);
    }

    /**
     * Multiplies by 0.34 and floors to one decimal: 50.0 gives 17.0, and 47.0 gives 15.9 because
     * 15.98 is floored.
     */
    public static float estimateHematocrit(float value) {
        return (float) (Math.floor(value * 0.34f * 10.0f) / 10.0);
    }

}
