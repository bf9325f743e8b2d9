package record;

/**
 * A lab-analyte reading (hematocrit, Hb, ketone, lactate, uric acid, cholesterol, triglyceride)
 * with the meter's limits.
 */
public class ChemRecord extends RecordItem {

    /** meter low limit (value_6) */
    public double value6;
    /** meter high limit (value_7) */
    public double value7;

    public ChemRecord() {
    }
}
