package lab;

import java.util.ArrayList;

public final class LabelledMeasurement extends Measurement {

    public final String label;

    public LabelledMeasurement(String label, ArrayList<int[]> rawData) {
        super(rawData);
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }
}
