/*
 * Cholesterol reading: a ranged measurement whose display unit is fixed to CHOL and whose status
 * is judged against 100.0 to 400.0.
 */
package lab;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import measure.StripType;

public final class CholesterolMeasurement extends RangedMeasurement {

    public CholesterolMeasurement(List<int[]> rawData, Date recordedDate, boolean status, double value,
                                  int flag, StripType measureUnit, int flag2) {
        // For example, a value of 99.0 gets status 3, 401.0 gets 2 and 250.0 gets 1.
        super(rawData, recordedDate, value, measureUnit, StripType.CHOL, 100.0, 400.0);
    }

    public CholesterolMeasurement(ArrayList<int[]> rawData, Date recordedDate,
                                  double value, StripType measureUnit) {
        super(rawData, recordedDate, value, measureUnit, StripType.CHOL, 100.0, 400.0);
    }

}
