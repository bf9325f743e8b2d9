package record;

import measure.StripType;

/**
 * A glucose reading with its meal tag.
 */
public class BgRecord extends RecordItem {

    /** meal tag (value_4): General, AC, PC or QC */
    public StripType value4;

    public BgRecord() {
    }
}
