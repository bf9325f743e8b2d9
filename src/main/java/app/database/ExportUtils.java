/*
 * Builds export and share files for the app. It turns a laid-out view into a bitmap and saves it
 * as a PNG, reads the installed version code and name, and writes a CSV of medical readings.
 * CsvExportThread reads meter profiles and records from SQLite, keeps one measurement type inside
 * a day range, formats each row with the user's unit settings, and writes record.csv. The worker
 * threads store the File in the handler's public file field before sending a message, and that
 * field is their only hand-off. Each handler then dismisses the progress dialog, opens a share
 * chooser, and saves the path under SEND_CSV_FILE, which the next CSV export reads to delete the
 * old file.
 */
package app.database;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;
import app.health.db.MedicalRecordTable;
import db.RecordDao;
import util.FlagUtils;
import format.DateFormatter;
import app.belrorex.ProCheckLogger;
import measure.MeasureType;
import measure.StripType;
import model.MedicalRecord;
import model.MeterProfile;
import record.BgRecord;
import record.ChemRecord;
import record.RecordItem;
import app.settings.RecordRepository;
import unit.UnitConverter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public final class ExportUtils {
    /**
     * Copies the drawing cache of the root view that holds the given layout, not the layout alone.
     * It then measures and lays out the root at exactly its current width and height and draws it
     * again onto a canvas over that copy. The returned bitmap is therefore the size of the whole
     * root view.
     */
    public static Bitmap captureLayout(RelativeLayout rlFullPrint) {
        View view = rlFullPrint.getRootView();
        view.setDrawingCacheEnabled(true);
        // The cache is copied into a new bitmap before the cache is disabled, so the returned
        // bitmap stays usable after caching is turned off.
        Bitmap bm = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        Canvas canvas = new Canvas(bm);
        int widthSpecs = View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpecs = View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY);
        view.measure(widthSpecs, heightSpecs);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);
        return bm;
    }

    /**
     * save the bitmap as a PNG file in the pictures directory
     */
    public static File saveBitmap(MainActivity activity, Bitmap bitmap, String fileName) {
        // Uses the app-specific external pictures directory and creates it if it is absent, so the
        // write below has a parent folder.
        File sd = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!sd.exists())
            sd.mkdirs();
        File file = new File(sd, fileName);
        // An existing file with the same name is deleted first, so a new capture replaces the old
        // one.
        if (file.exists())
            file.delete();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Bitmap.compress ignores the quality value of 100 for this
            // format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when opening or writing the stream threw, so callers must handle a null
        // return.
        return null;
    }

    /**
     * get application version code
     */
    public static int getVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // Stays -1 when PackageManager cannot find this app's own package name, since that
        // exception is caught and ignored.
        int versionCode = -1;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * get application version name
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // Falls back to an empty string when the package lookup fails. queryRecords prefixes this
        // value with "A_" for the AppVersion column.
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * CSVファイルを作成し、完了後に MailAddressHandler に渡す
     * type: 記録タイプ(0:血糖 1:ケトン 2:コレステロール 3:中性脂肪 4:尿酸 5:ヘモグロビン 6:乳酸)
     * days: 日数(9999 は全件)
     */
    public static final class CsvExportThread extends Thread {
        public final int type;
        public final int days;
        /**
         * A value of 1 adds the Note column to both the header and every row. Any other value
         * leaves the column out of both.
         */
        public final int includeNote;
        public final MailAddressHandler handler;
        public final Context context;

        /**
         * Fields are only assigned here. The export runs when start() is called, on the new
         * thread, and its result reaches the handler through handler.file.
         */
        public CsvExportThread(MainActivity activity, MailAddressHandler handler, int selectedType, int selectedPeriod, int selectedNote) {
            this.context = activity;
            this.handler = handler;
            this.type = selectedType;
            this.days = selectedPeriod;
            this.includeNote = selectedNote;
        }

        @Override
        public final void run() {
            // 前回のエクスポートファイルを削除
            String filePathFromPrefs = String.valueOf(PrefsUtils.getPreference(context, "SEND_CSV_FILE", ""));
            if (filePathFromPrefs.length() > 0) {
                File deleteFile = new File(filePathFromPrefs);
                if (deleteFile.exists()) {
                    // 削除
                    deleteFile.delete();
                }
            }
            // create file
            File packageFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            // The app-specific documents directory is created when absent, so the FileOutputStream
            // at the writer setup has a parent folder.
            if (!packageFilesDir.exists()) {
                // can't find dir, then make new dir
                packageFilesDir.mkdirs();
            }
            // The name is fixed, so each export replaces the previous record.csv in this
            // directory.
            File result = new File(packageFilesDir, "record.csv");
            if (result.exists()) {
                // file already exists, overwrite it
                result.delete();
            }

            BufferedWriter bw = null;
            try {
                // Both lists are built before the file is opened. If one of these calls throws an
                // unchecked exception, no writer has been created yet.
                ArrayList<String> headers = buildHeader();
                ArrayList<String> values = queryRecords();

                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(result), "UTF8"));

                // first line is the title
                bw.write("\ufeff");
                for (int i = 0; i < headers.size(); i++) {
                    // 一番最後のヘッダーだったらコンマを付けない
                    String nextLine = headers.get(i) + (i != headers.size() - 1 ? "," : "");
                    bw.write(nextLine);
                }
                bw.newLine();

                if (values.size() > 0) {
                    for (String s : values) {
                        bw.write(s);
                        bw.newLine();
                    }
                }
                bw.flush();
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A null result tells MailAddressHandler to show the error toast instead of
                // opening a chooser.
                result = null;
            } finally {
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // ファイル作成が完了した後、MailAddressHandler に処理を渡す
            handler.file = result;
            handler.sendEmptyMessage(-1);
        }

        public final ArrayList<String> buildHeader() {
            int unitResId = R.string.mmol_l;
            // Picks a unit string resource for the selected type. mg/dL, or g/dL for hemoglobin,
            // is used when FlagUtils reports flag 1 on that type's unit setting.
            switch (this.type) {
                case 0:
                    if (FlagUtils.isSet(UnitConverter.getGlucoseUnit(context), 1)) {
                        unitResId = R.string.mg_dl;
                    }
                    break;
                case 1:
                case 6:
                    break;
                case 2:
                    if (FlagUtils.isSet(UnitConverter.getCholUnit(context), 1)) {
                        unitResId = R.string.mg_dl;
                    }
                    break;
                case 3:
                    if (FlagUtils.isSet(UnitConverter.getTgUnit(context), 1)) {
                        unitResId = R.string.mg_dl;
                    }
                    break;
                case 4:
                    if (FlagUtils.isSet(UnitConverter.getUaUnit(context), 1)) {
                        unitResId = R.string.mg_dl;
                    } else {
                        // Uric acid has its own fallback of µmol/L, while the other types keep
                        // mmol/L.
                        unitResId = R.string.umol_l;
                    }
                    break;
                case 5:
                    if (FlagUtils.isSet(UnitConverter.getHbUnit(context), 1)) {
                        unitResId = R.string.g_dl;
                    }
                    break;
                default:
                    unitResId = 0;
                    break;
            }
            context.getString(unitResId);
            String[] titleArray = {"No", "Date", "Time", "Type", "Value", "Unit", "Period", "RawValue", "MeterSN", "Note",
                    "AppVersion"};
            ArrayList<String> titles = new ArrayList<>();
            // The first nine titles, No through MeterSN, are always present. This keeps the header
            // in the same order as the fields that queryRecords writes for each row.
            for (int i = 0; i < 9; i++) {
                titles.add(titleArray[i]);
            }
            if (includeNote == 1) {
                titles.add(titleArray[9]);
            }
            // バージョンつける
            titles.add(titleArray[10]);
            return titles;
        }

        /**
         * Returns one ready-made CSV line per exported record. Every field is in double quotes and
         * the header row is not included.
         */
        public final ArrayList<String> queryRecords() {

            ArrayList<String> values = new ArrayList<>();
            SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
            // The preference value is turned into a string and parsed, so any stored value other
            // than "true" (case ignored) means normal mode.
            boolean isDemoMode = Boolean.valueOf(PrefsUtils.getPreference(context, "DEMO_MODE", Boolean.FALSE).toString());
            RecordRepository repository = RecordRepository.getInstance(db, isDemoMode);
            ArrayList<String> selectionArgs = new ArrayList<>();

            ArrayList<String> columns = new ArrayList<>();
            columns.add("_id");
            columns.add("device_id");
            columns.add("device_mac");
            columns.add("device_type");
            columns.add("last_import");
            String columnsStr = RecordDao.joinColumns(columns);
            StringBuilder sbQuery = new StringBuilder();
            sbQuery.append(" SELECT " + columnsStr);
            // Demo mode reads meter profiles from a separate table. The same flag is passed to
            // every record query below, so profiles and records come from the same mode.
            String tableName = "meter_profile";
            if (isDemoMode) {
                tableName = "demo_meter_profile";
            }
            sbQuery.append(" FROM " + tableName);
            sbQuery.append(" WHERE 1 = 1 ");
            // WHERE 1 = 1 with no arguments matches every profile row. All profiles are loaded
            // once, so each record can find its meter serial without running another query.
            Cursor cursor = db.rawQuery(sbQuery.toString(), selectionArgs.toArray(new String[0]));
            // create MeterProfile instances, and add them to the ArrayList instance
            ArrayList<MeterProfile> profiles = new ArrayList<>();
            while (cursor.moveToNext()) {
                MeterProfile profile = new MeterProfile();
                profile.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                profile.deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
                profile.deviceMac = cursor.getString(cursor.getColumnIndexOrThrow("device_mac"));
                profile.deviceType = cursor.getString(cursor.getColumnIndexOrThrow("device_type"));
                // last_import is read as raw bytes and is not used anywhere in the export.
                profile.lastImport = cursor.getBlob(cursor.getColumnIndexOrThrow("last_import"));
                profiles.add(profile);
            }
            cursor.close();
            // 範囲指定
            Calendar calFrom = Calendar.getInstance();
            Calendar calTo = Calendar.getInstance();
            // 日数
            if (days == 9999) {
                // 全件
                // 最初を1970にする
                calFrom.set(Calendar.YEAR, 1970);
                calFrom.set(Calendar.MONTH, 1);
                calFrom.set(Calendar.DAY_OF_MONTH, 1);
            } else {
                // n日分のみ
                calFrom.add(Calendar.DAY_OF_MONTH, -(days - 1));
            }
            Date fromDate = calFrom.getTime();
            Date toDate = DateFormatter.endOfDay(calTo.getTime());
            String fromMillis;
            if (fromDate == null) {
                fromMillis = "";
            } else {
                Calendar calStart = Calendar.getInstance();
                calStart.setTime(fromDate);
                // Moves the start to the beginning of that day, so records earlier on the first
                // day are included.
                DateFormatter.setStartOfDay(calStart);
                fromMillis = String.valueOf(calStart.getTimeInMillis());
            }
            String toMillis;
            if (toDate == null) {
                toMillis = "";
            } else {
                // 終了日の最後の時刻まで
                Calendar calEnd = Calendar.getInstance();
                calEnd.setTime(toDate);
                // The end is pushed to 23:59:59.999 of today, so every record from today up to
                // midnight is inside the range.
                calEnd.set(Calendar.HOUR_OF_DAY, 23);
                calEnd.set(Calendar.MINUTE, 59);
                calEnd.set(Calendar.SECOND, 59);
                calEnd.set(Calendar.MILLISECOND, 999);
                toMillis = String.valueOf(calEnd.getTimeInMillis());
            }
            MedicalRecordTable dao = (MedicalRecordTable) repository.dataSource;
            // Fetches every record in the millisecond range whatever its type. Filtering by type
            // happens later, inside the row loop.
            ArrayList<RecordItem> items = RecordRepository.toEntries(dao.queryRecordsInRange(null, fromMillis, toMillis, isDemoMode));
            // 選択されたタイプのレコードのみ
            MeasureType targetType = MeasureType.BG;
            switch (this.type) {
                case 2:
                    targetType = MeasureType.CHOL;
                    break;
                case 3:
                    targetType = MeasureType.TG;
                    break;
                case 1:
                    targetType = MeasureType.KT;
                    break;
                case 5:
                    targetType = MeasureType.HB;
                    break;
                case 4:
                    targetType = MeasureType.UA;
                    break;
                case 6:
                    targetType = MeasureType.LACTATE;
                    break;
            }
            // データ出力
            String versionName = "A_" + getVersionName(context);
            // The row number goes up only for rows that are written, so it runs 1, 2, 3 with no
            // gaps even when other types are skipped.
            int no = 1;
            for (int i = 0; i < items.size(); i++) {
                double rawValue;
                MeasureType measureType;
                RecordItem item = items.get(i);
                // Any record that is not a BgRecord is cast to ChemRecord. Both kinds give the
                // stored reading in value1 and the kind of measurement in measureType.
                if (item instanceof BgRecord) {
                    BgRecord bgRecord = (BgRecord) item;
                    rawValue = bgRecord.value1;
                    measureType = bgRecord.measureType;
                } else {
                    ChemRecord chemRecord = (ChemRecord) item;
                    rawValue = chemRecord.value1;
                    measureType = chemRecord.measureType;
                }
                String exportValue = context.getString(R.string.gen);
                // The RawValue column holds the stored reading cut down to an int, so 5.9 is
                // written as 5.
                int rawInt = (int) rawValue;
                // 測定器のシリアル番号を取得
                String _id = String.valueOf(item.id);
                // Each record is loaded again by id only to get its meterProfileId, which links it
                // to a profile loaded above.
                MedicalRecord r = dao.findRecordById(_id, isDemoMode);
                int profileId = r.meterProfileId;
                String serialNo = "";
                // This is a linear search over the profiles. serialNo stays empty when no profile
                // has the record's profile id.
                for (MeterProfile profile : profiles) {
                    if (profile.id == profileId) {
                        serialNo = profile.deviceId;
                        break;
                    }
                }
                // 設定された単位ごとの変換を行う
                String unit = "mmol/L";
                String column;
                String convertedValue;
                switch (measureType) {
                    case BG: {
                        column = context.getString(R.string.glu_abbreviation);
                        // Setting 1 means mg/dL when the unit flag is set, and 2 means mmol/L. The
                        // same rule holds in the other unit-aware cases.
                        int unitSetting = FlagUtils.isSet(UnitConverter.getGlucoseUnit(context), 1) ? 1 : 2;
                        unit = unitSetting != 1 ? "mmol/L" : "mg/dL";
                        context.getResources();
                        convertedValue = UnitConverter.formatGlucose(rawValue, unitSetting);
                        StripType stripType = ((BgRecord) item).value4;
                        // Period holds the gen string for General strips. For any other strip it
                        // holds that strip type's name.
                        exportValue = stripType == StripType.General ? exportValue : stripType.toString();
                        break;
                    }
                    case HB: {
                        int unitSetting = FlagUtils.isSet(UnitConverter.getHbUnit(context), 1) ? 1 : 2;
                        unit = context.getString(unitSetting == 1 ? R.string.g_dl : R.string.mmol_l);
                        column = context.getString(R.string.hb_abbreviation);
                        context.getResources();
                        // The hemoglobin reading is divided by ten before unit conversion, so a
                        // stored 145 is converted as 14.5.
                        convertedValue = UnitConverter.formatHemoglobin(UnitConverter.convertHb(rawValue / 10.0, unitSetting), unitSetting);
                        break;
                    }
                    case KT:
                        column = context.getString(R.string.kt_abbreviation);
                        context.getResources();
                        convertedValue = String.valueOf(NumberUtils.formatWithPattern(UnitConverter.convertKetone(rawValue), "#0.0"));
                        break;
                    case LACTATE:
                        column = context.getString(R.string.lac_abbreviation);
                        context.getResources();
                        convertedValue = String.valueOf(NumberUtils.formatWithPattern(UnitConverter.convertLactate(rawValue), "#0.0"));
                        break;
                    case UA: {
                        column = context.getString(R.string.ua_abbreviation);
                        int unitSetting = FlagUtils.isSet(UnitConverter.getUaUnit(context), 1) ? 1 : 2;
                        // Uric acid falls back to µmol/L, written with the micro sign escape,
                        // rather than mmol/L.
                        unit = unitSetting != 1 ? "\u00b5mol/L" : "mg/dL";
                        context.getResources();
                        convertedValue = UnitConverter.formatUricAcid(UnitConverter.convertUa(rawValue, unitSetting), unitSetting);
                        break;
                    }
                    case CHOL: {
                        column = context.getString(R.string.chol_abbreviation);
                        int unitSetting = FlagUtils.isSet(UnitConverter.getCholUnit(context), 1) ? 1 : 2;
                        unit = unitSetting != 1 ? "mmol/L" : "mg/dL";
                        context.getResources();
                        convertedValue = UnitConverter.formatCholesterol(UnitConverter.convertChol(rawValue, unitSetting), unitSetting);
                        break;
                    }
                    case TG: {
                        column = context.getString(R.string.tg_abbreviation);
                        int unitSetting = FlagUtils.isSet(UnitConverter.getTgUnit(context), 1) ? 1 : 2;
                        unit = unitSetting != 1 ? "mmol/L" : "mg/dL";
                        context.getResources();
                        convertedValue = UnitConverter.formatTriglyceride(UnitConverter.convertTg(rawValue, unitSetting), unitSetting);
                        break;
                    }
                    default:
                        column = "";
                        convertedValue = "";
                        unit = "";
                        break;
                }
                // Turns any "General" text in the period value into the short form "GEN".
                exportValue = exportValue.replace("General", "GEN");
                // タイムスタンプを元に変換
                Date date = new Date(item.date.getTime());
                String timeString = "";
                try {
                    CharSequence d = android.text.format.DateFormat.format("yyyy/MM/dd HH:mm", date);
                    timeString = d.toString();
                } catch (Exception e) {
                }
                // 該当するタイプのデータのみを出力する
                if (measureType == targetType) {
                    Date timeStamp = new Date(item.date.getTime());
                    String resultTimestamp = "";
                    try {
                        // The timestamp is formatted as yyyy/MM/dd HH:mm:ss, and the split on the
                        // space gives the Date and Time columns.
                        CharSequence d = android.text.format.DateFormat.format("yyyy/MM/dd HH:mm:ss", timeStamp);
                        resultTimestamp = d.toString();
                    } catch (Exception e) {
                    }
                    String[] timeArray = resultTimestamp.split(" ");
                    String exportNote = "";
                    // A record with null content exports an empty note.
                    if (item.content != null) {
                        exportNote = item.content;
                    }

                    // 項目追加 (先頭は連番)
                    StringBuilder buff = new StringBuilder();
                    // The sequence number is added after its current value is used, so the first
                    // row is numbered 1.
                    buff.append("\"" + no++ + "\",");
                    buff.append("\"" + timeArray[0] + "\",");
                    buff.append("\"" + timeArray[1] + "\",");
                    buff.append("\"" + column + "\",");
                    buff.append("\"" + convertedValue + "\",");
                    buff.append("\"" + unit + "\",");
                    buff.append("\"" + exportValue + "\",");
                    buff.append("\"" + rawInt + "\",");
                    buff.append("\"" + serialNo + "\",");
                    if (includeNote == 1) {
                        // Inside the note, each double quote is doubled, as the CSV convention
                        // requires for quoted fields, so quotes in the text do not end the field
                        // early.
                        buff.append("\"" + exportNote.replace("\"", "\"\"") + "\",");
                    }
                    // The version field has no comma after it, since it is always the last column,
                    // matching the header.
                    buff.append("\"" + versionName + "\"");

                    values.add(buff.toString());
                }
            }

            return values;
        }
    }

    /**
     * Receives the CSV from CsvExportThread and, on its looper thread, opens a share chooser with
     * the file attached through a content URI.
     */
    public static final class MailAddressHandler extends Handler {
        /**
         * Set by the export thread before it sends the message. A null value means the export
         * failed.
         */
        public File file;
        public final Context context;
        public final FragmentManager fragment;
        /**
         * Must not be null, because handleMessage calls isEmpty on it. An empty value gives a
         * plain share chooser, and any other value pre-fills it as the recipient.
         */
        public final String email;

        public MailAddressHandler(MainActivity activity, FragmentManager fragment, String email) {
            this.context = activity;
            this.fragment = fragment;
            this.email = email;
        }

        @Override
        public final void handleMessage(Message msg) {
            // The progress dialog is dismissed before anything else, whether or not the export
            // worked.
            UiUtils.dismissDialogFragment(fragment, "FRAGMENT_PROCESS_DIALOG");
            if (file != null) {
                ArrayList<Uri> uris = new ArrayList<>();
                Intent mailIntet = new Intent(Intent.ACTION_SEND_MULTIPLE);
                mailIntet.setType("application/csv");
                mailIntet.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                // If FileProvider cannot map the file, the exception is swallowed. The chooser
                // still opens, but without the attachment and without the read grant.
                try {
                    Uri uri = FileProvider.getUriForFile(context, "com.velveria.tdlink.hm2.fileprovider", file);
                    uris.add(uri);
                    // 読み取り権限を付与する
                    mailIntet.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                } catch (Exception ex) {
                    String exs = ex.getMessage();
                }
                String title = "Send to...";
                // A recipient address turns the share into an email, with subject, body and title
                // taken from string resources.
                if (!email.isEmpty()) {
                    title = "Send email...";
                    mailIntet.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.email_title));
                    mailIntet.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.email_title));
                    mailIntet.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.email_content));
                    mailIntet.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                }
                context.startActivity(Intent.createChooser(mailIntet, title));
                // save the file path to prefs, to clean up the directory
                PrefsUtils.savePreference(context, "SEND_CSV_FILE", file.getAbsolutePath());
            } else {
                Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Gets the log file on a separate thread and passes it to MailFileHandler through its file
     * field.
     */
    public static final class FileSaveThread extends Thread {
        public final Context context;
        public final MailFileHandler handler;

        public FileSaveThread(FragmentActivity activity, MailFileHandler handler) {
            this.context = activity;
            this.handler = handler;
        }

        @Override
        public final void run() {
            // getInstance is called with the context before the static getLogFile call. The
            // instance it returns is not kept.
            ProCheckLogger.getInstance(context);
            File file = ProCheckLogger.getLogFile();
            // ファイル取得後、MailFileHandler に処理を渡す
            handler.file = file;
            handler.sendEmptyMessage(-1);
        }
    }

    /**
     * Emails the log file to the fixed contact address, using the same dismiss-dialog, grant and
     * save-path steps as MailAddressHandler.
     */
    public static final class MailFileHandler extends Handler {
        public final Context context;
        public final FragmentManager fragment;
        public File file;

        public MailFileHandler(FragmentActivity activity, FragmentManager fragment) {
            this.context = activity;
            this.fragment = fragment;
        }

        @Override
        public final void handleMessage(Message msg) {
            UiUtils.dismissDialogFragment(fragment, "FRAGMENT_PROCESS_DIALOG");
            if (file != null) {
                ArrayList<Uri> uris = new ArrayList<>();
                Intent mailIntet = new Intent(Intent.ACTION_SEND_MULTIPLE);
                mailIntet.setData(Uri.parse("mailto:"));
                // The recipient comes from the contact_us_url string resource and is put into
                // EXTRA_EMAIL as a one-element array.
                String contactUsEmail = context.getString(R.string.contact_us_url);
                mailIntet.putExtra(Intent.EXTRA_EMAIL, new String[]{contactUsEmail});
                mailIntet.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.email_title));
                mailIntet.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.email_content));
                mailIntet.setType("application/csv");
                mailIntet.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                try {
                    context.getPackageName();
                    // The authority here is built from the package name, while MailAddressHandler
                    // uses a fixed authority string.
                    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                    uris.add(uri);
                    // 読み取り権限を付与する
                    mailIntet.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                } catch (Exception ex) {
                    String exs = ex.getMessage();
                }
                context.startActivity(Intent.createChooser(mailIntet, "Send email..."));
                // save the file path to prefs, to clean up the directory
                PrefsUtils.savePreference(context, "SEND_CSV_FILE", file.getAbsolutePath());
            } else {
                // A null file means the log could not be obtained, so only the error toast is
                // shown.
                Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
