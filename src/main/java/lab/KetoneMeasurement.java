/*
 * Ketone reading whose display unit is KETONE and whose status is judged against 3.0 to 240.0.
 */
package lab;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import measure.StripType;

public final class KetoneMeasurement extends RangedMeasurement {

    public KetoneMeasurement(List<int[]> rawData, Date recordedDate, boolean status, double value,
                                 int flag, StripType measureUnit, int flag2) {
        // For example, 2.5 gets status 3 and 241.0 gets 2, while 65535 gets 4 before any range
        // check.
        super(rawData, recordedDate, value, measureUnit, StripType.KETONE, 3.0, 240.0);
    }

    public KetoneMeasurement(ArrayList<int[]> rawData, Date recordedDate,
                                 double value, StripType measureUnit) {
        super(rawData, recordedDate, value, measureUnit, StripType.KETONE, 3.0, 240.0);
    }

}
