/*
 * Triglyceride reading whose display unit is TG and whose status is judged against 70.0 to 600.0.
 */
package lab;

import java.util.ArrayList;
import java.util.List;
import java.util.Date;
import measure.StripType;

public final class TriglycerideMeasurement extends RangedMeasurement {

    public TriglycerideMeasurement(List<int[]> rawData, Date recordedDate, boolean status, double value,
                                 int flag, StripType measureUnit, int flag2) {
        // For example, 65.0 gets status 3, 600.0 gets 1 and 650.0 gets 2.
        super(rawData, recordedDate, value, measureUnit, StripType.TG, 70.0, 600.0);
    }

    public TriglycerideMeasurement(List<int[]> rawData, Date recordedDate,
                                 double value, StripType measureUnit) {
        super(rawData, recordedDate, value, measureUnit, StripType.TG, 70.0, 600.0);
    }

}
