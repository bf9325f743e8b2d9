package measure;

/**
 * Kind of a measurement; {@link #code} is the medical_record.m_type value.
 * The order is fixed: several screens and PeriodicReader switch on the ordinals
 * (0 BG, 12 HEMATOCRIT, 13 HB, 14 KT, 15 LACTATE, 16 UA, 17 CHOL, 18 TG).
 */
public enum MeasureType {
    BG(1),
    BP(2),
    TYPE_7(7),
    WEIGHT(8),
    TYPE_60(60),
    TYPE_61(61),
    RESERVED_6(0),
    RESERVED_7(0),
    RESERVED_8(0),
    RESERVED_9(0),
    RESERVED_10(0),
    RESERVED_11(0),
    HEMATOCRIT(90),
    HB(91),
    KT(92),
    LACTATE(93),
    UA(94),
    CHOL(95),
    TG(96);

    public final int code;

    MeasureType(int code) {
        this.code = code;
    }

    /** The type stored as m_type {@code mType}, or null when unknown. */
    public static MeasureType fromCode(int mType) {
        if (mType == 0) {
            return null;
        }
        for (MeasureType type : values()) {
            if (type.code == mType) {
                return type;
            }
        }
        return null;
    }
}
