/*
 * Raw sample rows with their recorded date; otherwise it behaves like a plain Measurement.
 */
package lab;

import java.util.ArrayList;
import java.util.List;
import java.util.Date;

public final class LoggedSamples extends Measurement {
    public LoggedSamples(List<int[]> rawData, Date recordedDate) {
        super(rawData);
        this.date = recordedDate;
    }

}
