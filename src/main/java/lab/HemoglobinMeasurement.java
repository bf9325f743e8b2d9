/*
 * Hemoglobin reading whose display unit is HB and whose status RangedMeasurement judges against
 * 68.0 to 240.0.
 */
package lab;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import measure.StripType;

public final class HemoglobinMeasurement extends RangedMeasurement {

    public HemoglobinMeasurement(List<int[]> rawData, Date recordedDate, boolean status, double value,
                                 int flag, StripType measureUnit, int flag2) {
        // For example, 60.0 gets status 3, 250.0 gets 2 and 68.0 gets 1, since the bounds are
        // inclusive.
        super(rawData, recordedDate, value, measureUnit, StripType.HB, 68.0, 240.0);
    }

    public HemoglobinMeasurement(ArrayList<int[]> rawData, Date recordedDate,
                                 double value, StripType measureUnit) {
        super(rawData, recordedDate, value, measureUnit, StripType.HB, 68.0, 240.0);
    }

}
