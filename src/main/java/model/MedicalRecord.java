package model;

/**
 * One row of the medical_record table (public fields named after the columns).
 */
public class MedicalRecord {

    public int id;
    /** m_type */
    public int type;
    /** m_datetime, epoch ms */
    public long datetime;
    public double value1;
    public double value2;
    public double value3;
    /** meal tag code: 0 General, 1 AC, 2 PC, 3 QC */
    public double value4;
    public double value5;
    /** meter low limit */
    public double value6;
    /** meter high limit */
    public double value7;
    /** result status: 1 normal, 2 high, 3 low, 4 no value, 5 no range */
    public int value8;
    public int measureSlot;
    public int meterProfileId;
    public String rawData;
    public int recStatus;
    public int recStatus2;
    public String dataSysId;
    public int isDemo;
    public int extensionId = 1;
    public String content;
    public int type1;
    public int type2;
    public int supportMeterSpecRange;

    public MedicalRecord() {
    }

    public void setValue8(int value8) {
        this.value8 = value8;
    }
}
