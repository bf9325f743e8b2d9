package app.database;

import android.content.Context;

public final class PrefsUtils {
    /**
     * Checks if a preference is stored for the given key.
     *
     * @param fieldName Key string for getting preference that matches this string
     * @return          true if a value is stored for the key, false otherwise
     */
    public static boolean hasPreference(Context context, String fieldName) {
        return context.getSharedPreferences("com.velveria.tdlink.hm2_preferences", Context.MODE_PRIVATE).contains(fieldName);
    }

//----------------------------------------------------------------------------------------------------------
// The generic function retrieves a saved preference parameter (e.g. MGDL_MMOL_BOOL) and
// returns it with the type of the default value.
//----------------------------------------------------------------------------------------------------------
  public static Object getPreference(Context context, String fieldName, Object defRet) {
    if (defRet.getClass() == Boolean.class) {
      defRet = (boolean) context
        .getSharedPreferences("com.velveria.tdlink.hm2_preferences", Context.MODE_PRIVATE)
        .getBoolean(fieldName, (Boolean)defRet);
    }
    else if (defRet.getClass() == Float.class) {
      defRet = (float) context
        .getSharedPreferences("com.velveria.tdlink.hm2_preferences", Context.MODE_PRIVATE)
        .getFloat(fieldName, (Float)defRet);
    }
    else if (defRet.getClass() == Integer.class) {
      defRet = (int) context
        .getSharedPreferences("com.velveria.tdlink.hm2_preferences", Context.MODE_PRIVATE)
        .getInt(fieldName, (Integer)defRet);
    }
    else if (defRet.getClass() == Long.class) {
      defRet = (long) context
        .getSharedPreferences("com.velveria.tdlink.hm2_preferences", Context.MODE_PRIVATE)
        .getLong(fieldName, (Long)defRet);
    }
    else if (defRet.getClass() == String.class) {
      defRet = (String) context
        .getSharedPreferences("com.velveria.tdlink.hm2_preferences", Context.MODE_PRIVATE)
        .getString(fieldName, (String)defRet);
    }
    else {
      throw new RuntimeException("Restore fail");
    }
    return defRet;
  }
//----------------------------------------------------------------------------------------------------------
//        The generic function saves a preference parameter (e.g. MGDL_MMOL_BOOL); the type of the
//        value picks the setter. Types supported are Boolean, Float, Integer, Long and String.
//----------------------------------------------------------------------------------------------------------

  public static void savePreference(Context context, String fieldName, Object defRet) {
    if (defRet instanceof Boolean) {
      context
        .getSharedPreferences("com.velveria.tdlink.hm2_preferences", Context.MODE_PRIVATE)
        .edit().putBoolean(fieldName, (boolean) defRet)
        .commit();
    }
    else if (defRet instanceof Float) {
      context
        .getSharedPreferences("com.velveria.tdlink.hm2_preferences", Context.MODE_PRIVATE)
        .edit().putFloat(fieldName, (float) defRet)
        .commit();
    }
    else if (defRet instanceof Integer) {
      context
        .getSharedPreferences("com.velveria.tdlink.hm2_preferences", Context.MODE_PRIVATE)
        .edit().putInt(fieldName, (int) defRet)
        .commit();
    }
    else if (defRet instanceof Long) {
      context
        .getSharedPreferences("com.velveria.tdlink.hm2_preferences", Context.MODE_PRIVATE)
        .edit().putLong(fieldName, (long) defRet)
        .commit();
    }
    else if (defRet instanceof String) {
      context
        .getSharedPreferences("com.velveria.tdlink.hm2_preferences", Context.MODE_PRIVATE)
        .edit().putString(fieldName, (String) defRet)
        .commit();
    }
    else {
      throw new RuntimeException("Save fail");
    }
  }
}
