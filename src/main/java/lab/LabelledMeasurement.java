/*
 * Raw sample rows carrying a fixed text label, which getLabel reads back; no date is set.
 */
package lab;

import java.util.ArrayList;
import java.util.List;

public final class LabelledMeasurement extends Measurement {

    public final String label;

    public LabelledMeasurement(String label, List<int[]> rawData) {
        super(rawData);
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }
}
