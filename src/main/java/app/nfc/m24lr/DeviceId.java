/*
 * Keeps a device identifier in two places, shared preferences and a text file in the app's
 * external documents directory, and reconciles them each time loadUuid runs. saveUuidFile creates
 * the file only when it does not exist yet, and loadUuid decides which copy wins.
 */
package app.nfc.m24lr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.UUID;

public final class DeviceId {

    private static final String MY_COMMON_PREF = "com.velveria.pclinklibrary";
    private static final String UUID_FILE = "TDLink_HM_UUID";
    /**
     * The preference key is the same string as the file's base name.
     */
    private static final String UUID_KEY_NAME = String.format("%s",UUID_FILE);

    /**
     * 儲存裝置編號到外部文件目錄的檔案。
     * 檔案已存在時不覆寫，回傳false。
     */
    public static boolean saveUuidFile(Context context, String value_uuid) {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);

        File file = new File(directory, String.format("%s.txt", UUID_FILE));
        // An existing file is never overwritten; in that case, and on any IOException, the result
        // is false.
        if(!file.exists()) {
            try {
                FileOutputStream fileos = null;
                fileos = new FileOutputStream(file);
                PrintStream ps = new PrintStream(fileos);
                ps.println(value_uuid);
                ps.close();

                return true;
            } catch (IOException e) {}

        }

        return false;
    }

    /**
     * 嘗試從外部文件目錄中找裝置編號檔，取其最後一行。
     * 偏好設定中沒有編號時，使用檔案內容；檔案也沒有內容時，產生新的編號並寫入檔案。
     * 偏好設定中的編號與檔案內容不同時，嘗試把偏好設定的編號寫入檔案。
     *
     * @param context 上下文
     */
    public static String loadUuid(Context context) {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);

        File file = new File(directory, String.format("%s.txt", UUID_FILE));
        String line = "";
        // Only the last line of the file is kept; a missing or empty file leaves line empty.
        if(file.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String value;
                while ((value = reader.readLine()) != null) {
                    line = value;
                }

                reader.close();
            } catch (IOException e) {}
        }

        SharedPreferences preferences = context.getSharedPreferences(MY_COMMON_PREF, Context.MODE_PRIVATE);
        String stored = preferences.getString(UUID_KEY_NAME, "");

        // A stored preference value wins over the file; the file is used only when the preference
        // is empty.
        if(stored.isEmpty()) {
            if(line.isEmpty()) {
                // Trace: a leading digit of 4 and a hash of -12345 give 12345, padded to 15
                // digits, so the id is "4000000000012345".
                String sampleId = String.valueOf((int)(1 + 9 * Math.random()));
                String uuid9 = UUID.randomUUID().toString();
                int ll = uuid9.hashCode();
                if (ll < 0) {
                    ll = -ll;
                }
                sampleId += String.format("%015d", ll);
                stored = sampleId;

                // The new id is committed to preferences whether or not this call created the
                // file, and it is returned.
                saveUuidFile(context, sampleId);
                preferences.edit().putString(UUID_KEY_NAME, sampleId).commit();
            } else {
                preferences.edit().putString(UUID_KEY_NAME, line).commit();
                stored = line;
            }
        } else {
            if(!line.equals(stored)) {
                saveUuidFile(context, stored);
            }
        }

        return stored;
    }
}
