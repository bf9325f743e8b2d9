package record;

import java.util.Date;

import measure.MeasureType;
import measure.StripType;

/**
 * A medical_record row as the screens show it (built by RecordRepository.toEntry and ReadingStats).
 */
public abstract class RecordItem {

    public int id;
    public Date date;
    public int recStatus;
    public String content;
    public int supportMeterSpecRange;
    /** result status: 1 normal, 2 high, 3 low, 4 no value, 5 no range */
    public int value8;
    public double value1;
    public MeasureType measureType;
    /** analyte strip type (type1 column) */
    public StripType type1;
    /** hematocrit shown next to a glucose reading; -1 when none (UI only) */
    public double hctValue = -1;

    public RecordItem() {
    }
}
