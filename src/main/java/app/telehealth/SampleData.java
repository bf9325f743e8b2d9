package app.telehealth;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import measure.StripType;

/**
 * Synthetic demo samples (a 30-day cycle of 260 glucose readings with time of day and meal tag)
 * and the preset y-axis label sets of the charts (top label first, last label "0").
 */
public final class SampleData {

    /** number of samples in the cycle */
    private static final int COUNT = 260;

    /** day of the 30-day cycle of each sample, 1..30, ascending */
    public static final int[] days = new int[COUNT];
    /** time of day of each sample, "HH:mm:ss" */
    public static final String[] times = new String[COUNT];
    /** glucose value of each sample in mg/dL (40..400) */
    public static final int[] values = new int[COUNT];
    /** meal tag of each sample: General, AC or PC */
    public static final StripType[] profiles = new StripType[COUNT];

    /** glucose label sets, tops 225, 270, 360, 450, 540, 630 (mg/dL) */
    public static final List<String[]> yLabelSets = new ArrayList<>();

    public static final String[] HB_Y_LABELS = labels(27.0, false);
    public static final String[] KT_Y_LABELS = labels(4.5, true);
    public static final String[] LACTATE_Y_LABELS = labels(4.5, true);
    public static final String[] UA_Y_LABELS = labels(9.0, false);
    public static final String[] CHOL_Y_LABELS = labels(450.0, false);
    public static final String[] TG_Y_LABELS = labels(450.0, false);

    /** times of day used through a day, with the meal tag each gets */
    private static final String[] SLOT_TIMES = {
            "06:50:10", "07:35:40", "09:40:05", "11:45:30", "13:50:20",
            "17:40:45", "19:55:15", "22:30:00", "02:15:25"
    };
    private static final StripType[] SLOT_TAGS = {
            StripType.AC, StripType.General, StripType.PC, StripType.AC, StripType.PC,
            StripType.AC, StripType.PC, StripType.General, StripType.General
    };
    /** typical glucose of each slot (mg/dL) */
    private static final int[] SLOT_BASE = {105, 120, 165, 100, 170, 110, 175, 135, 95};

    static {
        int[] tops = {225, 270, 360, 450, 540, 630};
        for (int top : tops) {
            yLabelSets.add(labels(top, false));
        }
        // spread the samples evenly over the 30 days, 8 or 9 per day, earliest time first
        int index = 0;
        for (int day = 1; day <= 30; day++) {
            int end = COUNT * day / 30;
            int perDay = end - index;
            for (int n = 0; n < perDay; n++, index++) {
                int slot = n % SLOT_TIMES.length;
                days[index] = day;
                times[index] = SLOT_TIMES[slot];
                profiles[index] = SLOT_TAGS[slot];
                // a repeatable wobble around the slot's typical value, with a high reading now and then
                int wobble = ((index * 37 + day * 11) % 61) - 30;
                int value = SLOT_BASE[slot] + wobble;
                if (index % 23 == 5) {
                    value += 120 + (index % 5) * 20;
                } else if (index % 29 == 7) {
                    value = 40 + (index % 4) * 5;
                }
                values[index] = Math.max(40, Math.min(400, value));
            }
        }
    }

    private SampleData() {
    }

    /** Ten labels from {@code top} down to "0". */
    private static String[] labels(double top, boolean decimals) {
        String[] result = new String[10];
        for (int i = 0; i < 10; i++) {
            double value = top - top / 9.0 * i;
            result[i] = decimals ? String.format(Locale.US, "%.1f", value)
                    : String.valueOf(Math.round(value));
        }
        result[9] = "0";
        return result;
    }
}
