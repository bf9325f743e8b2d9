package util;

/**
 * Small helpers for enum codes kept as ints (1-based codes, their ordinals and value lists)
 * and for unit-dependent display choices.
 */
public final class FlagUtils {

    /** Ordinal of the 1-based code {@code v}. */
    public static int ordinal(int v) {
        return v - 1;
    }

    /** The codes 1..n. */
    public static int[] lookup(int n) {
        int[] codes = new int[n];
        for (int i = 0; i < n; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }

    public static boolean isSet(int a, int b) {
        return a == b;
    }

    /** Decimal mode of a hemoglobin value: 0 "#0.0" (g/dL), 1 "#0.00" (mmol/L). */
    public static int getDecimalMode(int hbUnit) {
        return hbUnit == 1 ? 0 : 1;
    }

    /** Index of the unit code (1 first unit, 2 second unit). */
    public static int getUnitIndex(int unit) {
        return unit - 1;
    }
}
