/*
 * Collects default values as boxed Float and Integer constants. DatabaseSchema concatenates many
 * of them into SQL, where a Float prints with a decimal point (7.0F gives 7.0) and an Integer
 * prints without one (70).
 */
package app.telehealth;

public final class DefaultSettings {
    public static final Float CORR_FACTOR_DEFAULT = 0.0F;
    /**
     * Same object as CORR_FACTOR_DEFAULT, so both defaults are 0.0 and change together.
     */
    public static final Float CAR_FACTOR_DEFAULT = CORR_FACTOR_DEFAULT;
    public static final Float HBA1C_HIGH_DEFAULT = 7.0F;
    public static final Float KT_LOW_DEFAULT = 0.6F;
    public static final Float KT_HIGH_DEFAULT = 1.5F;
    public static final Float HB_LOW_DEFAULT = 13.0F;
    public static final Float HB_HIGH_DEFAULT = 18.0F;
    /**
     * Aliases KT_HIGH_DEFAULT, so this defaults to 1.5.
     */
    public static final Float LACTATE_HIGH_DEFAULT = KT_HIGH_DEFAULT;
    public static final Float CHOL_HIGH_DEFAULT = 200.0F;
    public static final Float UA_HIGH_DEFAULT = 8.3F;
    public static final Float DEFAULT_FLOAT_70 = 70.0F;
    public static final Float DEFAULT_FLOAT_150 = 150.0F;
    public static final Float TG_HIGH_DEFAULT = DEFAULT_FLOAT_150;
    public static final Float TG_LOW_DEFAULT = DEFAULT_FLOAT_70;
    public static final Integer AC_TARGET_LOW_DEFAULT = 70;
    public static final Integer AC_TARGET_HIGH_DEFAULT = 100;
    public static final Integer PC_TARGET_LOW_DEFAULT = AC_TARGET_LOW_DEFAULT;
    public static final Integer PC_TARGET_HIGH_DEFAULT = 140;
    /**
     * The low targets chain back to AC_TARGET_LOW_DEFAULT, so AC and GEN both default to the range
     * 70 to 100, and PC to 70 to 140.
     */
    public static final Integer GEN_TARGET_LOW_DEFAULT = PC_TARGET_LOW_DEFAULT;
    public static final Integer GEN_TARGET_HIGH_DEFAULT = AC_TARGET_HIGH_DEFAULT;
    public static final Integer DEFAULT_BIRTH_YEAR = 1971;
    public static final Integer DEFAULT_BIRTH_MONTH = 0;
    public static final Integer DEFAULT_BIRTH_DAY = 1;
    public static final Integer DEFAULT_ZERO = 0;
    public static final Integer DEFAULT_ONE = 1;
    public static final Float DEFAULT_ONE_FLOAT = 1.0F;
}
