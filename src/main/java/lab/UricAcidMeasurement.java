/*
 * Uric acid reading whose display unit is UA, judged against 30.0 to 200.0, with a getter and a
 * setter for the value.
 */
package lab;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import measure.StripType;

public final class UricAcidMeasurement extends RangedMeasurement {

    public UricAcidMeasurement(List<int[]> rawData, Date recordedDate, boolean status, double value,
                               int flag, StripType measureUnit, int flag2) {
        super(rawData, recordedDate, value, measureUnit, StripType.UA, 30.0, 200.0);
    }

    public UricAcidMeasurement(ArrayList<int[]> rawData, Date recordedDate,
                                 double value, StripType measureUnit) {
        super(rawData, recordedDate, value, measureUnit, StripType.UA, 30.0, 200.0);
    }

    public final double getValue() {
        return this.value;
    }
    /**
     * Changing the value does not recompute status; a later updateRange call with nonzero limits
     * judges it again.
     */
    public final void setValue(double value) {
        this.value = value;
    }

}
