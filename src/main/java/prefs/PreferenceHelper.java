package prefs;

import android.content.Context;

import app.database.PrefsUtils;

/**
 * Typed preference reads and the names of the meal tag codes.
 */
public final class PreferenceHelper {

    public static boolean getBoolean(Context context, String key, Boolean def) {
        return (Boolean) PrefsUtils.getPreference(context, key, def);
    }

    /** Meal tag name of the 1-based code: 1 General, 2 AC, 3 PC, 4 QC. */
    public static String getTypeName(int code) {
        switch (code) {
            case 1:
                return "General";
            case 2:
                return "AC";
            case 3:
                return "PC";
            case 4:
                return "QC";
            default:
                return null;
        }
    }
}
