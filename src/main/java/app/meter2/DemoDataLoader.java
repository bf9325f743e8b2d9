/*
 * Fills the local database with generated demo measurements and then refreshes the visible tab. A
 * DemoDataThread reads the last demo update time and the demo creation time from preferences,
 * walks a 30-day cycle over the SampleData tables, builds seven kinds of MedicalRecord batches and
 * inserts each batch through the SettingsStore value DAO. When it finishes it stores the new
 * update time and sends message 1 to TabRefreshHandler, which reopens the current home, analysis
 * or data tab while demo mode is on. resetDemoState separately updates stored values with the demo
 * flag and clears the matching meter profile table and the locale table.
 */
package app.meter2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.MainActivity.TabNavigator;

import app.database.DbHelper;
import app.database.PrefsUtils;
import app.health.db.TeleHealthUrlTable;
import app.settings.SettingsStore;
import app.telehealth.SampleData;
import db.RecordDao;
import format.DateFormatter;
import model.MedicalRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public final class DemoDataLoader {
    /**
     * Static, so one guard covers all loaders: a thread that finds it set returns at once without
     * generating anything, and run() clears it only after its last step.
     */
    public static boolean isGenerating = false;
    public Context context;
    public SQLiteDatabase database;
    /**
     * Not set by the constructor; it must be assigned before a DemoDataThread runs, because run()
     * ends by sending message 1 to it.
     */
    public TabRefreshHandler handler;
    public DemoDataThread generatorThread;
    /**
     * Built in the constructor with the demo-mode setting read at that time; it supplies the DAOs
     * used for the inserts and the resets.
     */
    public SettingsStore repository;

    /**
     * Generates demo records for the days since the last demo update and
     * notifies the handler when done.
     */
    public final class DemoDataThread extends Thread {
        public final Context context;

        public DemoDataThread(Context context) {
            this.context = context;
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public final void run() {
            synchronized (DemoDataLoader.class) {
                if (DemoDataLoader.isGenerating) {
                    return;
                }
                DemoDataLoader.isGenerating = true;
            }
            DemoDataLoader demoDataLoader = DemoDataLoader.this;
            SettingsStore settingsStore = demoDataLoader.repository;
            Context context = this.context;
            settingsStore.getClass();
            // Becomes 1 once an earlier run has saved DEMO_UPDATED_DATE; later runs then leave out
            // samples whose value is above 200.
            int updatedBefore = Long.valueOf(PrefsUtils.getPreference(context, "DEMO_UPDATED_DATE", -1L).toString()).longValue() != -1 ? 1 : 0;
            int[] dayOffsets = new int[2];
            Calendar calendar = Calendar.getInstance();
            Calendar findCreateDate = Calendar.getInstance();
            Calendar findNow = Calendar.getInstance();
            long longValue = Long.valueOf(PrefsUtils.getPreference(context, "DEMO_UPDATED_DATE", -1L).toString()).longValue();
            // The first run starts 30 days back; later runs start at the
            // saved update time, so only the days since then get records.
            if (longValue == -1) {
                calendar.add(Calendar.DAY_OF_MONTH, -30);
            } else {
                calendar.setTimeInMillis(longValue);
            }
            findCreateDate.setTimeInMillis(Long.valueOf(PrefsUtils.getPreference(context, "DEMO_CREATE_DATE", -1L).toString()).longValue());
            // Position in the 30-day sample cycle, and number of days to generate
            dayOffsets[0] = ((((int) DateFormatter.daysBetween(findCreateDate.getTime(), calendar.getTime())) - 1) % 30) + 1;
            int daysBetween = ((int) DateFormatter.daysBetween(calendar.getTime(), findNow.getTime())) - 1;
            // If daysBetween yields 31, 30 days are generated; if it yields 1 while the start lies
            // on an earlier day of the month than today, one day is still generated instead of
            // none.
            dayOffsets[1] = (daysBetween == 0 && calendar.get(Calendar.DAY_OF_MONTH) < findNow.get(Calendar.DAY_OF_MONTH)) ? 1 : daysBetween;
            int day = dayOffsets[0];
            int dayCount = dayOffsets[1];
            // One pass and one insertRecords batch per kind, 0 to 6. day is not reset between kinds,
            // so each kind picks up the cycle where the previous kind stopped.
            for (int kind = 0; kind < 7; kind++) {
                ArrayList arrayList = new ArrayList();
                int[] sampleDays = SampleData.days;
                int daysAgo = dayCount;
                // daysAgo counts from dayCount - 1 down to 0, oldest day first; a dayCount of 0 or
                // less generates nothing for this kind.
                while (true) {
                    daysAgo--;
                    if (daysAgo < 0) {
                        break;
                    }
                    // Scans the 260 sample rows for the current cycle day; the break on a larger
                    // day relies on SampleData.days being sorted ascending, so no later row could
                    // match.
                    for (int index = 0; index < 260; index++) {
                        int sampleDay = SampleData.days[index];
                        if (sampleDay == day) {
                            if (updatedBefore != 1 || SampleData.values[index] <= 200) {
                                MedicalRecord medicalRecord = new MedicalRecord();
                                medicalRecord.type2 = 1;
                                Calendar instance = Calendar.getInstance();
                                // The record date is today minus daysAgo, with the time of day
                                // taken from the sample.
                                instance.add(Calendar.DAY_OF_MONTH, -daysAgo);
                                String timeText = SampleData.times[index];
                                // times entries are read as HH:mm:ss at fixed positions 0-2, 3-5
                                // and 6-8, e.g. "07:30:15" gives 7 h 30 min 15 s; a shorter or
                                // non-numeric entry throws.
                                instance.set(Calendar.HOUR_OF_DAY, Integer.valueOf(timeText.substring(0, 2)).intValue());
                                instance.set(Calendar.MINUTE, Integer.valueOf(timeText.substring(3, 5)).intValue());
                                instance.set(Calendar.SECOND, Integer.valueOf(timeText.substring(6, 8)).intValue());
                                instance.set(Calendar.MILLISECOND, 0);
                                int parity = index % 2;
                                medicalRecord.datetime = instance.getTimeInMillis();
                                MedicalRecord medicalRecord2 = null;
                                if (kind == 0) {
                                    int sampleValue = SampleData.values[index];
                                    // Example: sample 120 three days back gives 15 + 2 + 0.5 =
                                    // 17.5. A result above 90 from a sample below 130 is replaced
                                    // by 80, and the value is floored to one decimal.
                                    double rawValue = ((sampleValue / 8.0f) + 2.0f) + (daysAgo / 6.0f);
                                    if (sampleValue < 130 && rawValue > 90.0d) {
                                        rawValue = 80.0d;
                                    }
                                    medicalRecord.type = 92;
                                    medicalRecord.type1 = 7;
                                    medicalRecord.value1 = Math.floor(rawValue * 10.0d) / 10.0d;
                                } else if (kind == 1) {
                                    medicalRecord.type = 93;
                                    medicalRecord.type1 = 13;
                                    // Example: sample 150 today gives (1 + 0.6 + 0) * 9.008 =
                                    // 14.41, floored to 14.4.
                                    medicalRecord.value1 = Math.floor(((SampleData.values[index] / 150.0f) + 0.6f + (daysAgo / 12.0f)) * 9.008000373840332d * 10.0d) / 10.0d;
                                } else if (kind == 2) {
                                    medicalRecord.type = 94;
                                    medicalRecord.type1 = 11;
                                    // Example: sample 100 today gives 1 + 2.5 + 0 = 3.5.
                                    medicalRecord.value1 = Math.floor(((SampleData.values[index] / 100.0f) + 2.5f + (daysAgo / 12.0f)) * 10.0d) / 10.0d;
                                } else if (kind == 3) {
                                    medicalRecord.type = 95;
                                    medicalRecord.type1 = 12;
                                    // Example: sample 70 two days back gives 70 + 60 + 2 = 132.0.
                                    medicalRecord.value1 = Math.floor(((SampleData.values[index] / 1.0f) + 60.0f + daysAgo) * 10.0d) / 10.0d;
                                } else if (kind == 4) {
                                    // Example: sample 80 gives a base of floor(10 + 30) = 40,
                                    // scaled floor(136.0) / 10 = 13.6 and a stored value of 136.0;
                                    // the base 40 also goes into a separate type-90 record with
                                    // the same timestamp.
                                    double baseValue = Math.floor((SampleData.values[index] / 8.0f) + 30.0f);
                                    double scaledValue = Math.floor(0.34d * baseValue * 10.0d) / 10.0d;
                                    medicalRecord.type = 91;
                                    medicalRecord.type1 = 10;
                                    medicalRecord.value1 = scaledValue * 10.0d;
                                    medicalRecord2 = new MedicalRecord();
                                    medicalRecord2.type2 = 1;
                                    medicalRecord2.datetime = instance.getTimeInMillis();
                                    medicalRecord2.type = 90;
                                    medicalRecord2.type1 = 6;
                                    medicalRecord2.value1 = baseValue;
                                    medicalRecord2.extensionId = 1;
                                    medicalRecord2.isDemo = 1;
                                    medicalRecord2.recStatus2 = 1;
                                } else if (kind == 5) {
                                    medicalRecord.type = 96;
                                    medicalRecord.type1 = 14;
                                    // Example: sample 100 four days back gives 4 + 80 = 84.0.
                                    medicalRecord.value1 = Math.floor((daysAgo + (SampleData.values[index] / 1.0f) * 0.8d) * 10.0d) / 10.0d;
                                } else if (kind == 6) {
                                    int[] values = SampleData.values;
                                    // Uses the same base as kind 4 for a type-90 companion record,
                                    // while the main type-1 record keeps the raw sample value and
                                    // the sample's profile id.
                                    double baseValue = Math.floor((values[index] / 8.0f) + 30.0f);
                                    MedicalRecord medicalRecord3 = new MedicalRecord();
                                    medicalRecord3.type2 = 1;
                                    medicalRecord3.datetime = instance.getTimeInMillis();
                                    medicalRecord3.type = 90;
                                    medicalRecord3.value1 = baseValue;
                                    medicalRecord3.extensionId = 1;
                                    medicalRecord3.isDemo = 1;
                                    medicalRecord3.recStatus2 = 1;
                                    medicalRecord2 = medicalRecord3;
                                    medicalRecord.type = 1;
                                    medicalRecord.type1 = 0;
                                    medicalRecord.value1 = values[index];
                                    medicalRecord.value2 = 0.0d;
                                    medicalRecord.value4 = SampleData.profiles[index].code;
                                    medicalRecord.value3 = 0.0d;
                                }
                                medicalRecord.measureSlot = 0;
                                medicalRecord.value8 = 0;
                                medicalRecord.extensionId = 1;
                                medicalRecord.isDemo = 1;
                                medicalRecord.recStatus2 = 1;
                                // The companion record is added ahead of its main record, so both
                                // land in the same batch.
                                if (medicalRecord2 != null) {
                                    arrayList.add(medicalRecord2);
                                }
                                arrayList.add(medicalRecord);
                            }
                        } else if (sampleDay > day) {
                            break;
                        }
                    }
                    // Advance within the 30-day cycle (1..30)
                    day++;
                    // Wraps 30 to 1 and keeps 30 instead of 0: 29 becomes 30, and 30 becomes 1.
                    day %= 30;
                    if (day == 0) {
                        day = 30;
                    }
                }
                // Inserts this kind's batch before the next kind is built; an empty list is passed
                // when no sample matched.
                settingsStore.valueDao.insertRecords(arrayList);
            }
            // Saving the current time here makes the next run start from this point, and the
            // message that follows lets the handler refresh the open tab.
            PrefsUtils.savePreference(context, "DEMO_UPDATED_DATE", Calendar.getInstance().getTimeInMillis());
            demoDataLoader.handler.sendEmptyMessage(1);
            synchronized (DemoDataLoader.class) {
                DemoDataLoader.isGenerating = false;
            }
        }
    }

    public static final class TabRefreshHandler extends Handler {
        public final Context context;

        public TabRefreshHandler(Context context) {
            this.context = context;
        }

        @Override // android.os.Handler
        public final void handleMessage(Message message) {
            // Only message 1 triggers work, and context must be a MainActivity, since it is cast
            // without a check.
            if (message == null) {
                return;
            }
            Context context = this.context;
            if (context != null && message.what == 1) {
                MainActivity mainActivity = (MainActivity) context;
                mainActivity.getClass();
                // Refreshes only in demo mode and only when the home, analysis or data tab is
                // current; any other tab is left alone.
                if (Boolean.valueOf(PrefsUtils.getPreference(mainActivity, "DEMO_MODE", Boolean.FALSE).toString()).booleanValue()) {
                    String currentTabTag = mainActivity.tabHost.getCurrentTabTag();
                    if ("TAB_HOME".equals(currentTabTag) || "TAB_ANALYSIS".equals(currentTabTag) || "TAB_DATA".equals(currentTabTag)) {
                        TabNavigator.switchTab(mainActivity.tabNavigator, currentTabTag, false);
                    }
                }
            }
        }
    }

    public DemoDataLoader(Context context) {
        this.context = context;
        // The writable database from the DbHelper singleton backs the SettingsStore used for all
        // inserts and deletes.
        SQLiteDatabase writableDatabase = DbHelper.getInstance(context).getWritableDatabase();
        this.database = writableDatabase;
        // The store is obtained with the demo-mode value read at construction time.
        boolean demoMode = Boolean.valueOf(PrefsUtils.getPreference(context, "DEMO_MODE", Boolean.FALSE).toString()).booleanValue();
        this.repository = SettingsStore.getInstance(writableDatabase, demoMode);
    }

    /**
     * Reads DEMO_MODE afresh and deletes the value DAO's rows with isdemo "1" or "0". It then
     * deletes every row (null where clause) of demo_meter_profile in demo mode or meter_profile
     * otherwise, plus every row of the table held by the locale DAO.
     */
    public final void resetDemoState(Context context) {
        boolean booleanValue = Boolean.valueOf(PrefsUtils.getPreference(context, "DEMO_MODE", Boolean.FALSE).toString()).booleanValue();
        SettingsStore settingsStore = this.repository;
        HashMap hashMap = new HashMap();
        hashMap.put("isdemo", booleanValue ? "1" : "0");
        RecordDao recordDao = settingsStore.valueDao;
        recordDao.getClass();
        recordDao.delete(hashMap);
        RecordDao recordDao2 = settingsStore.flagDao;
        recordDao2.getClass();
        ((SQLiteDatabase) recordDao2.database).delete(booleanValue ? "demo_meter_profile" : "meter_profile", null, null);
        TeleHealthUrlTable teleHealthUrlTable = (TeleHealthUrlTable) settingsStore.localeDao.table;
        ((SQLiteDatabase) teleHealthUrlTable.database).delete((String) teleHealthUrlTable.tableName, null, null);
    }
}
