package unit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

import app.database.NumberUtils;
import app.database.PrefsUtils;
import app.telehealth.DefaultSettings;
import exceptions.BluetoothException;
import measure.MeasureType;
import measure.StripType;

/**
 * Unit settings and conversions of the stored values (glucose, cholesterol, triglyceride, uric acid,
 * lactate and ketone in mg/dL, hemoglobin in g/dL, HbA1c in %) to the display units, their text
 * formats, the target ranges, the meal-time slot of a reading, and small Bluetooth/network helpers.
 * Unit codes: 1 = first unit (mg/dL, g/dL, %), 2 = second unit (mmol/L, µmol/L, mmol/mol).
 * convertX turns a stored value into the display unit; formatX formats a value already in the
 * display unit (formatGlucose and formatHba1c take the stored unit and convert).
 */
public final class UnitConverter {

    private static final double GLUCOSE_FACTOR = 18.0;
    private static final double CHOL_FACTOR = 38.665;
    private static final double TG_FACTOR = 88.574;
    private static final double UA_FACTOR = 59.48;
    private static final double HB_FACTOR = 0.6206;
    private static final double LACTATE_FACTOR = 9.008;
    private static final double KETONE_FACTOR = 10.41;

    private UnitConverter() {
    }

    // ---------------------------------------------------------------- Bluetooth and network

    /** The default Bluetooth adapter; throws BluetoothException when the phone has none. */
    public static BluetoothAdapter getBluetoothAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new BluetoothException();
        }
        return adapter;
    }

    /** The bonded (paired) devices; throws BluetoothException when the phone has no adapter. */
    public static ArrayList<BluetoothDevice> getPairedDevices() {
        ArrayList<BluetoothDevice> devices = new ArrayList<>();
        Set<BluetoothDevice> bonded = getBluetoothAdapter().getBondedDevices();
        if (bonded != null) {
            devices.addAll(bonded);
        }
        return devices;
    }

    public static BluetoothDevice getRemoteDevice(String mac) {
        return getBluetoothAdapter().getRemoteDevice(mac);
    }

    /** True for a lower-case device name of a supported meter (a TD model number). */
    public static boolean isMeterName(String lowerName) {
        return lowerName != null && lowerName.matches(".*td[- ]?\\d{4}.*");
    }

    /** True when the active network is connected. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ---------------------------------------------------------------- unit settings

    private static int readUnit(Context context, String key, String def) {
        return "0".equals(String.valueOf(PrefsUtils.getPreference(context, key, def))) ? 1 : 2;
    }

    public static int getGlucoseUnit(Context context) {
        return readUnit(context, "GLUCOSE_UNIT", "0");
    }

    public static int getCholUnit(Context context) {
        return readUnit(context, "CHOL_UNIT", "0");
    }

    public static int getUaUnit(Context context) {
        return readUnit(context, "UA_UNIT", "1");
    }

    public static int getTgUnit(Context context) {
        return readUnit(context, "TG_UNIT", "0");
    }

    public static int getHbUnit(Context context) {
        return readUnit(context, "HB_UNIT", "0");
    }

    public static int getHba1cUnit(Context context) {
        return readUnit(context, "HBA1C_UNIT", "0");
    }

    // ---------------------------------------------------------------- stored value -> display unit

    public static double glucoseToMmol(double mgdl) {
        return mgdl / GLUCOSE_FACTOR;
    }

    public static double convertChol(double mgdl, int unit) {
        return unit == 1 ? mgdl : mgdl / CHOL_FACTOR;
    }

    /** uric acid mg/dL to mg/dL (1) or µmol/L (2) */
    public static double convertUa(double mgdl, int unit) {
        return unit == 1 ? mgdl : mgdl * UA_FACTOR;
    }

    public static double convertTg(double mgdl, int unit) {
        return unit == 1 ? mgdl : triglycerideToMmol(mgdl);
    }

    public static double triglycerideToMmol(double mgdl) {
        return mgdl / TG_FACTOR;
    }

    /** hemoglobin g/dL to g/dL (1, one decimal) or mmol/L (2, two decimals) */
    public static double convertHb(double gdl, int unit) {
        return unit == 1 ? round(gdl, 1) : round(gdl * HB_FACTOR, 2);
    }

    /** ketone, stored in mg/dL, to mmol/L */
    public static double convertKetone(double raw) {
        return raw / KETONE_FACTOR;
    }

    /** lactate mg/dL to mmol/L */
    public static double convertLactate(double mgdl) {
        return mgdl / LACTATE_FACTOR;
    }

    // ---------------------------------------------------------------- limit preferences

    /** HB_LOW / HB_HIGH are kept in the display unit already: only rounded. */
    public static float convertHbLimit(int unit, float pref) {
        return (float) round(pref, unit == 1 ? 1 : 2);
    }

    /** TG_LOW / TG_HIGH are kept in the display unit already: only rounded. */
    public static float convertTgLimit(int unit, float pref) {
        return (float) round(pref, unit == 1 ? 1 : 2);
    }

    // ---------------------------------------------------------------- text

    /** Formats a glucose value given in mg/dL in the display unit. */
    public static String formatGlucose(double mgdl, int unit) {
        return unit == 1 ? NumberUtils.formatWithPattern(mgdl, "###")
                : NumberUtils.formatWithPattern(glucoseToMmol(mgdl), "#0.0");
    }

    public static String formatCholesterol(double value, int unit) {
        return NumberUtils.formatWithPattern(value, unit == 1 ? "###" : "#0.00");
    }

    public static String formatUricAcid(double value, int unit) {
        return NumberUtils.formatWithPattern(value, unit == 1 ? "#0.0" : "###");
    }

    public static String formatTriglyceride(double value, int unit) {
        return NumberUtils.formatWithPattern(value, unit == 1 ? "###" : "#0.00");
    }

    public static String formatHemoglobin(double value, int unit) {
        return NumberUtils.formatWithPattern(value, unit == 1 ? "#0.0" : "#0.00");
    }

    /** Formats an HbA1c value given in % as % (1) or IFCC mmol/mol (2). */
    public static String formatHba1c(float percent, int unit) {
        if (unit == 1) {
            return NumberUtils.formatWithPattern(percent, "#0.0");
        }
        return NumberUtils.formatWithPattern((percent - 2.15) * 10.929, "###");
    }

    // ---------------------------------------------------------------- target ranges

    /**
     * The target range of an analyte from the preferences: glucose (by meal tag General, AC or PC)
     * [low, high] in mg/dL; KT, HB, TG [low, high]; UA, CHOL, LACTATE [high].
     */
    public static ArrayList<Number> getRangeLimits(Context context, MeasureType type, StripType tag) {
        ArrayList<Number> limits = new ArrayList<>();
        if (type == null) {
            return limits;
        }
        switch (type) {
            case BG:
                if (tag == StripType.AC) {
                    limits.add((Integer) PrefsUtils.getPreference(context, "AC_TARGET_LOW", DefaultSettings.AC_TARGET_LOW_DEFAULT));
                    limits.add((Integer) PrefsUtils.getPreference(context, "AC_TARGET_HIGH", DefaultSettings.AC_TARGET_HIGH_DEFAULT));
                } else if (tag == StripType.PC) {
                    limits.add((Integer) PrefsUtils.getPreference(context, "PC_TARGET_LOW", DefaultSettings.PC_TARGET_LOW_DEFAULT));
                    limits.add((Integer) PrefsUtils.getPreference(context, "PC_TARGET_HIGH", DefaultSettings.PC_TARGET_HIGH_DEFAULT));
                } else {
                    limits.add((Integer) PrefsUtils.getPreference(context, "GEN_TARGET_LOW", DefaultSettings.GEN_TARGET_LOW_DEFAULT));
                    limits.add((Integer) PrefsUtils.getPreference(context, "GEN_TARGET_HIGH", DefaultSettings.GEN_TARGET_HIGH_DEFAULT));
                }
                break;
            case KT:
                limits.add((Float) PrefsUtils.getPreference(context, "KT_LOW", DefaultSettings.KT_LOW_DEFAULT));
                limits.add((Float) PrefsUtils.getPreference(context, "KT_HIGH", DefaultSettings.KT_HIGH_DEFAULT));
                break;
            case UA:
                limits.add((Float) PrefsUtils.getPreference(context, "UA_HIGH", DefaultSettings.UA_HIGH_DEFAULT));
                break;
            case CHOL:
                limits.add((Float) PrefsUtils.getPreference(context, "CHOL_HIGH", DefaultSettings.CHOL_HIGH_DEFAULT));
                break;
            case LACTATE:
                limits.add((Float) PrefsUtils.getPreference(context, "LACTATE_HIGH", DefaultSettings.LACTATE_HIGH_DEFAULT));
                break;
            case HB:
                limits.add((Float) PrefsUtils.getPreference(context, "HB_LOW", DefaultSettings.HB_LOW_DEFAULT));
                limits.add((Float) PrefsUtils.getPreference(context, "HB_HIGH", DefaultSettings.HB_HIGH_DEFAULT));
                break;
            case TG:
                limits.add((Float) PrefsUtils.getPreference(context, "TG_LOW", DefaultSettings.TG_LOW_DEFAULT));
                limits.add((Float) PrefsUtils.getPreference(context, "TG_HIGH", DefaultSettings.TG_HIGH_DEFAULT));
                break;
            default:
                break;
        }
        return limits;
    }

    // ---------------------------------------------------------------- record codes

    /** The measure type of m_type {@code mType}, or null. */
    public static MeasureType convertType(int mType) {
        return MeasureType.fromCode(mType);
    }

    /** The strip type / meal tag of {@code code}, or UNKNOWN. */
    public static StripType toTag(int code) {
        return StripType.fromCode(code);
    }

    // ---------------------------------------------------------------- meal-time slots

    /** The EAT_TIME preference (hours after a meal) in minutes. */
    public static int toEatOffset(Float eatTimeHours) {
        return eatTimeHours == null ? 60 : Math.round(eatTimeHours * 60f);
    }

    /**
     * Meal context and time slot of a reading taken at {@code time} with meal tag {@code mark}.
     * The day is split by the meal-time map (GET_UP_TIME, BREAKFAST_TIME, LUNCH_TIME, DINNER_TIME,
     * SLEEP_TIME as "HH:mm"): breakfast [get up, lunch), lunch [lunch, dinner), dinner [dinner, sleep),
     * night [sleep, get up). Slots 2/4/6 are before breakfast/lunch/dinner (AC, or a General reading
     * earlier than the meal time plus {@code eatOffsetMin}), 3/5/7 after (PC, or a later General
     * reading), 8 the first two hours after the sleep time, 9 the rest of the night.
     * Meal context: 1 before a meal, 2 after, 3 bedtime, 4 night.
     *
     * @return {mealContext, slot}
     */
    public static int[] classify(StripType mark, long time, HashMap<String, String> mealTimes, int eatOffsetMin) {
        int getUp = minutesOf(mealTimes, "GET_UP_TIME", "07:00");
        int breakfast = minutesOf(mealTimes, "BREAKFAST_TIME", "08:00");
        int lunch = minutesOf(mealTimes, "LUNCH_TIME", "12:00");
        int dinner = minutesOf(mealTimes, "DINNER_TIME", "18:00");
        int sleep = minutesOf(mealTimes, "SLEEP_TIME", "23:00");

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

        int mealTime;
        int beforeSlot;
        if (inWindow(minute, getUp, lunch)) {
            mealTime = breakfast;
            beforeSlot = 2;
        } else if (inWindow(minute, lunch, dinner)) {
            mealTime = lunch;
            beforeSlot = 4;
        } else if (inWindow(minute, dinner, sleep)) {
            mealTime = dinner;
            beforeSlot = 6;
        } else {
            // night: two hours of bedtime after the sleep time, then the rest of the night
            int sinceSleep = (minute - sleep + 24 * 60) % (24 * 60);
            return sinceSleep < 120 ? new int[]{3, 8} : new int[]{4, 9};
        }

        boolean before;
        if (mark == StripType.AC) {
            before = true;
        } else if (mark == StripType.PC) {
            before = false;
        } else {
            before = minute < mealTime + eatOffsetMin;
        }
        return before ? new int[]{1, beforeSlot} : new int[]{2, beforeSlot + 1};
    }

    private static boolean inWindow(int minute, int from, int to) {
        if (from <= to) {
            return minute >= from && minute < to;
        }
        return minute >= from || minute < to;
    }

    private static int minutesOf(HashMap<String, String> times, String key, String def) {
        String text = times == null ? null : times.get(key);
        if (text == null) {
            text = def;
        }
        try {
            String[] parts = text.trim().split(":");
            return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
        } catch (RuntimeException e) {
            String[] parts = def.split(":");
            return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        }
    }

    // ---------------------------------------------------------------- NFC frame helpers

    /** {MSB, LSB} of a 16-bit value. */
    public static byte[] toBytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /** The 16-bit value of {MSB, LSB}. */
    public static int toInt(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }

    /** mg/dL glucose target to mmol/L, one decimal. */
    public static double toStorageUnit(int mgdl) {
        return round(mgdl / GLUCOSE_FACTOR, 1);
    }

    /** mmol/L glucose target to whole mg/dL. */
    public static int toDisplayUnit(double mmol) {
        return (int) Math.round(mmol * GLUCOSE_FACTOR);
    }

    private static double round(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return new BigDecimal(Double.toString(value)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }
}
