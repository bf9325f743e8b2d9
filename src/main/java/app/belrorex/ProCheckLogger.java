package app.belrorex;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.nfc.m24lr.DeviceId;
import app.database.ExportUtils;

public final class ProCheckLogger {
    public static ProCheckLogger instance;

    public static Context context;

    // Lazy-initialized singleton accessor; also remembers the context used for file access
    public static ProCheckLogger getInstance(Context context) {
        ProCheckLogger.context = context;
        if (instance == null) {
            instance = new ProCheckLogger();
        }
        return instance;
    }

    // Returns the log file in the app's external documents directory, creating it if needed
    public static File getLogFile() {
        String fileName = String.format("%s.txt", "ProCheckLog");

        File documentsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (!documentsDir.exists()) {
            documentsDir.mkdirs();
        }

        File logFile = new File(documentsDir, fileName);
        try {
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            return logFile;
        } catch (IOException e) {
            // Return null if the file cannot be created
            return null;
        }
    }

    // Text for an NFC error code (reported to the import screen and the log)
    public static String getErrorLogDescription(int code) {
        return String.format("NFC error %d", code);
    }

    // Appends a timestamped entry built from the given parts, adding device info when needed
    public static void writeLog(String... messages) throws IOException {
        String datePart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date());

        String details = "";
        for (String message : messages) {
            details = String.format("%s %s", details, message);
        }

        String entry = String.format("%s %s%s", datePart, details, "\r\n");

        File file = getLogFile();
        if (file == null || !file.exists()) return;

        // Read existing content
        FileReader reader = null;
        BufferedReader buffered = null;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new FileReader(file);
            buffered = new BufferedReader(reader);

            while (buffered.ready()) {
                builder.append(buffered.readLine()).append("\n");
            }
        } finally {
            if (buffered != null) {
                try { buffered.close(); } catch (IOException ignored) {}
            }
        }

        String existing = builder.toString();
        if (existing == null) {
            existing = "";
        }

        // If the file doesn't have the app info header, prepend it
        if (!existing.contains("App UUID")) {
            String uuid = String.format("%s", DeviceId.loadUuid(context));
            String version = String.format("v%s (%d)",
                    ExportUtils.getVersionName(context),
                    ExportUtils.getVersionCode(context));
            String osVersion = Build.VERSION.RELEASE;
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;

            // Capitalize the model name when it starts with the manufacturer
            if (model.startsWith(manufacturer)) {
                if (model.length() != 0) {
                    char first = model.charAt(0);
                    if (!Character.isUpperCase(first)) {
                        char upper = Character.toUpperCase(first);
                        model = upper + model.substring(1);
                    }
                }
            }

            String header = String.format(
                    "App UUID : %s%sApp version : %s%sOS version : %s%sDevice Model : %s%s",
                    uuid, "\r\n", version, "\r\n", osVersion, "\r\n", model, "\r\n");

            existing = String.format("%s%s", header, existing);
            entry = "\r\n" + entry;

        } else if (existing.contains("App UUID")) {
            // Otherwise, append version info when the UUID, app version or OS version is not yet logged
            String uuid = String.format("%s", DeviceId.loadUuid(context));
            String version = String.format("v%s (%d)",
                    ExportUtils.getVersionName(context),
                    ExportUtils.getVersionCode(context));
            String osVersion = Build.VERSION.RELEASE;

            boolean mismatch = !(existing.contains(uuid)
                    && existing.contains(version)
                    && existing.contains(osVersion));

            if (mismatch) {
                String info = String.format(
                        "App version : %s%sOS version : %s%s",
                        String.format("v%s (%d)",
                                ExportUtils.getVersionName(context),
                                ExportUtils.getVersionCode(context)),
                        "\r\n", osVersion, "\r\n");

                existing = String.format("%s%s%s", existing, "\r\n", info);
                entry = "\r\n" + entry;
            }
        }

        // Append the new entry
        String finalContent = String.format("%s%s", existing, entry);

        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file), "UTF8"));
        if (finalContent.length() > 0) {
            writer.write(finalContent);
        }
        writer.flush();
        writer.close();
    }
}
