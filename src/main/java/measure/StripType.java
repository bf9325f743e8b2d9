package measure;

/**
 * Strip / meal tag of a reading. Codes 0-3 are the meal tag kept in medical_record.value_4
 * (0 General, 1 AC, 2 PC, 3 QC); codes 6-14 are the analyte strip codes kept in type1.
 * The order is fixed: screens switch on the ordinals (0 General, 1 AC, 2 PC, 3 QC, 4 HEMATOCRIT,
 * 5 KETONE, 6 HB, 7 UA, 8 CHOL, 9 LACTATE, 10 TG).
 */
public enum StripType {
    General(0),
    AC(1),
    PC(2),
    QC(3),
    HEMATOCRIT(6),
    KETONE(7),
    HB(10),
    UA(11),
    CHOL(12),
    LACTATE(13),
    TG(14),
    UNKNOWN(99),
    CodeCard(98);

    public final int code;

    StripType(int code) {
        this.code = code;
    }

    /** The strip type with {@code code}, or UNKNOWN. */
    public static StripType fromCode(int code) {
        for (StripType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return name();
    }
}
