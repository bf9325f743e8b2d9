/*
 * Imports meter readings into the local database and reports each step as it goes. ImportThread
 * does the work on its own thread. It uses a Bluetooth link when nfcMode is 0 and an NFC path
 * otherwise, waits for a reader, reads the record count and then each record, drops matches found
 * through MedicalRecordTable and saves the rest through RecordDatabase. Each step is sent as a
 * numbered message to ImportMeterHandler, which runs on the main thread where onCreate builds it;
 * it turns the number into notification text, a broadcast and the static lastErrorCode and
 * lastError. The public fields and static accessors are shared with the thread, which polls meter,
 * retryCount, reading and bound2 in loops that end only when their values change. onCreate must
 * run before an ImportThread starts, since it builds the handler, the databases and the adapter
 * the thread uses.
 */
package com.velveria.tdlink.hm2;

import lab.CholesterolMeasurement;
import lab.GlucoseMeasurement;
import lab.HematocritMeasurement;
import lab.HemoglobinMeasurement;
import lab.KetoneMeasurement;
import lab.LactateMeasurement;
import lab.Measurement;
import lab.RangedMeasurement;
import lab.TriglycerideMeasurement;
import lab.UricAcidMeasurement;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import app.bluetooth.BluetoothConnection;
import app.health.db.MedicalRecordTable;
import app.health.db.MeterProfileTable;
import app.reader.BaseReader;
import flags.RecordDatabase;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import measure.MeasureType;
import measure.StripType;
import model.MeterProfile;
import nfc.NfcHelper;
import app.nfc.m24lr.M24LRWriteTask;
import androidx.core.app.NotificationCompat;
import unit.UnitConverter;
import app.database.DbHelper;
import app.database.PrefsUtils;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import java.util.Date;
import java.util.List;
import androidx.core.app.TaskStackBuilder;
import exceptions.AndroidDeviceBluetoothUtilException;
import exceptions.BluetoothNotEnabledException;
import exceptions.CommunicationTimeoutException;
import exceptions.ExceedRetryTimesException;
import exceptions.MeterCmdWrongException;
import exceptions.NeedSelectMeterException;
import exceptions.NotSupportBluetoothException;
import exceptions.NotSupportMeterException;
import factory.ReaderFactory;
import measure.ResultSource;
import app.reader.HistoryParser;
import app.reader.PeriodicReader;

/**
 * Background service that connects to a meter over Bluetooth or NFC and imports its records.
 */
public class ImportMeterRecordService extends Service {

    /**
     * Binder handed to clients of onBind; getService returns this same service object, so a client
     * in the same process can set its fields and start an ImportThread directly.
     */
    public final class LocalBinder extends Binder {
        public ImportMeterRecordService getService() {
            return ImportMeterRecordService.this;
        }
    }

    /**
     * Set true near the top of ImportThread.run and set false in the finally block of its import
     * block, so other code can tell that an import is under way.
     */
    public static boolean importing;
    /**
     * Read by ImportMeterHandler when message 19 arrives: if true and serviceConnection is set,
     * that connection is unbound and the flag is cleared.
     */
    public static boolean bound;
    /**
     * Holds the what of the most recent message ImportMeterHandler handled, success or failure
     * alike; ImportThread's finally block sends 19 only when this is 12 or 13.
     */
    public static int lastErrorCode;
    /**
     * Notification text built for the most recent handled message, even when no notification was
     * posted for it.
     */
    public static String lastError = "";
    /**
     * Once a notification has been posted, this is set true so later messages keep updating it
     * even while ImportActivity is resumed; the handler constructor and message 19 reset it to
     * false.
     */
    public static boolean debugEnabled;
    /**
     * Rebuilt from scratch for every message that posts a notification, so nothing from an earlier
     * message carries over.
     */
    public NotificationCompat.Builder mainConfig;
    /**
     * onUnbind drops this reference; nothing in this class interrupts a thread that is already
     * running.
     */
    public ImportThread importThread;
    /**
     * Created in onCreate without a Looper argument, so it handles messages on the thread that ran
     * onCreate, the main thread, while ImportThread and processTag send to it from other threads.
     */
    public ImportMeterHandler handler;
    /**
     * Looper of the background HandlerThread; onDestroy quits it.
     */
    public Looper looper;
    /**
     * Runs on the background HandlerThread and receives message 0 on every bind.
     */
    public ServiceHandler serviceHandler;
    /**
     * Writable database from the DbHelper singleton, shared by importStore and connectionHolder.
     */
    public SQLiteDatabase database;
    /**
     * Used for meter profiles (find, count, register, last_import update) and for saving records.
     */
    public RecordDatabase importStore;
    /**
     * Used only for the match lookup in insertRecord that tells new records from ones already
     * stored.
     */
    public MedicalRecordTable connectionHolder;
    /**
     * Unbound on message 19 when bound is true, then bound is cleared so it is not unbound twice.
     */
    public ServiceConnection serviceConnection;
    /**
     * May be null; each use in ImportThread checks for null before calling isEnabled.
     */
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Bluetooth link to the meter. Its getState value 3 ends the connect wait, 3 or 4 skip
     * connecting and allow reset, and 0 after disconnecting triggers listening again.
     */
    public BluetoothConnection deviceManager;
    /**
     * Reader for the connected meter. In Bluetooth mode ImportThread builds it through
     * ReaderFactory; in NFC modes the thread waits until it becomes non-null. The finally block
     * sets it back to null.
     */
    public BaseReader meter;
    /**
     * Bluetooth address passed to getRemoteDevice and used as the meter profile key; after an NFC
     * read it is replaced by "TD4206" followed by the serial number.
     */
    public String meterId;
    /**
     * Read through isPending: a Bluetooth connect is tried only when this is false or pending is
     * true.
     */
    public boolean pending2;
    /**
     * Read through isReady: when true, the Bluetooth link is opened, closed and reopened through
     * the LE calls instead of the classic ones.
     */
    public boolean pending;
    /**
     * 0 selects the Bluetooth path. 1 and 3 start an NFC read through startReading, and 2 passes
     * the start intent to handleIntent. Values of 2 and above also run the tag-write polling loop,
     * and the handler words its failure text by this value.
     */
    public int nfcMode;
    /**
     * Bytes processTag hands to the tag write task; an empty array starts no write, and the array
     * must not be null.
     */
    public byte[] buffer;
    /**
     * Passed to NfcHelper.handleIntent together with nfcMode when nfcMode is 2.
     */
    public Intent intent;
    /**
     * In nfcMode 2, selects which of the two handleIntent branches runs and whether the reader
     * wait is entered on that account alone.
     */
    public boolean active;
    /**
     * NFC helper used by the thread and by processTag; the finally block clears it, so each NFC
     * import needs a new one set before it starts.
     */
    public NfcHelper importer;
    /**
     * Polled once a second in the write wait loop: when true, both it and bound2 are cleared and
     * the loop keeps waiting.
     */
    public boolean reading;
    /**
     * Polled in the write wait loop: when true while reading is false, the loop sends message 12
     * and ends.
     */
    public boolean bound2;
    /**
     * Text of the last handled message; sent as the IMPORT_MESSAGE extra of every broadcast and
     * shown again for message 19 when nfcMode is below 2.
     */
    public String action;
    public final LocalBinder binder = new LocalBinder();
    /**
     * Accessed as the stage: the thread sets it to 0 before waiting for a reader, and a value of
     * -1 seen during that wait ends it with a timeout.
     */
    public int retryCount = 0;
    /**
     * Final and set only to true in the constructor, so isEnabled2 returns true and the
     * reader-wait condition in ImportThread holds in every NFC mode.
     */
    public final boolean enabled;
    public boolean nfcClockSync;
    public boolean flagsEdited;
    /**
     * Last tag write thread started by processTag; while it is alive no new write is started.
     */
    public Thread writeThread;

    public ImportMeterRecordService() {
        enabled = true;
    }

    // Maps a measurement to its numeric type code.
    public static int getTypeCode(Measurement measurement) {
        // Checks run in a fixed order and the first match wins; anything that is none of the eight
        // classes, including null, gives 0. Example: a KetoneMeasurement gives 92, which
        // insertRecord turns into the string "92".
        if (measurement instanceof HematocritMeasurement) {
            return 90;
        }
        if (measurement instanceof KetoneMeasurement) {
            return 92;
        }
        if (measurement instanceof HemoglobinMeasurement) {
            return 91;
        }
        if (measurement instanceof LactateMeasurement) {
            return 93;
        }
        if (measurement instanceof UricAcidMeasurement) {
            return 94;
        }
        if (measurement instanceof CholesterolMeasurement) {
            return 95;
        }
        if (measurement instanceof TriglycerideMeasurement) {
            return 96;
        }
        if (measurement instanceof GlucoseMeasurement) {
            return 1;
        }
        return 0;
    }

    // Maps a measurement to its measure type.
    public static MeasureType getType(Measurement ms) {
        // Returns null for any other object; ImportThread calls this only after its type filter
        // has passed one of these eight classes, so the type it hands to readRange is never null
        // there.
        if (ms instanceof GlucoseMeasurement) {
            return MeasureType.BG;
        }
        if (ms instanceof HematocritMeasurement) {
            return MeasureType.HEMATOCRIT;
        }
        if (ms instanceof KetoneMeasurement) {
            return MeasureType.KT;
        }
        if (ms instanceof HemoglobinMeasurement) {
            return MeasureType.HB;
        }
        if (ms instanceof LactateMeasurement) {
            return MeasureType.LACTATE;
        }
        if (ms instanceof UricAcidMeasurement) {
            return MeasureType.UA;
        }
        if (ms instanceof CholesterolMeasurement) {
            return MeasureType.CHOL;
        }
        if (ms instanceof TriglycerideMeasurement) {
            return MeasureType.TG;
        }
        return null;
    }

    /**
     * Returns nfcMode, not the Bluetooth link state: 0 for Bluetooth, 1 or 3 for an NFC read
     * through startReading, 2 for an NFC intent.
     */
    public static int getState(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.nfcMode;
    }

    /**
     * Returns the intent field that ImportThread passes to NfcHelper.handleIntent.
     */
    public static Intent getStartIntent(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.intent;
    }

    /**
     * Always true, because enabled is final and the constructor sets it to true.
     */
    public static boolean isEnabled2(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.enabled;
    }

    /**
     * Reads retryCount, which ImportThread uses as the abort stage of its reader wait.
     */
    public static int getStage(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.retryCount;
    }

    /**
     * ImportThread stores 0 before waiting for a reader and 1 after handleIntent; -1 stored during
     * the wait ends the wait with a timeout.
     */
    public static void setStage(ImportMeterRecordService importMeterRecordService, int stage) {
        importMeterRecordService.retryCount = stage;
    }

    /**
     * Reads pending2; when true and pending is false, ImportThread skips the Bluetooth connect.
     */
    public static boolean isPending(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.pending2;
    }

    /**
     * Reads pending, which picks the LE connect, disconnect and listen calls.
     */
    public static boolean isReady(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.pending;
    }

    /**
     * Reads meterId, which serves as both the Bluetooth address and the meter profile key.
     */
    public static String getMeterId(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.meterId;
    }

    /**
     * Called after an NFC read to replace the key with one built from the serial number.
     */
    public static void setMeterId(ImportMeterRecordService importMeterRecordService, String id) {
        importMeterRecordService.meterId = id;
    }

    /**
     * Returns the current reader, which may be null before one is built or set.
     */
    public static BaseReader getMeterConnection(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.meter;
    }

    /**
     * ImportThread stores the factory-built reader here in Bluetooth mode and null in its finally
     * block.
     */
    public static void setMeterConnection(ImportMeterRecordService importMeterRecordService, BaseReader baseReader) {
        importMeterRecordService.meter = baseReader;
    }

    /**
     * Reads the reading flag polled by the write wait loop.
     */
    public static boolean isReading(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.reading;
    }

    /**
     * Called in the write wait loop right after it sees reading set.
     */
    public static void clearReading(ImportMeterRecordService importMeterRecordService) {
        importMeterRecordService.reading = false;
    }

    /**
     * Reads bound2; when true while reading is false, the write wait loop ends with success.
     */
    public static boolean isWaiting(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.bound2;
    }

    /**
     * Cleared together with reading so a stale value cannot end the next pass.
     */
    public static void clearWaiting(ImportMeterRecordService importMeterRecordService) {
        importMeterRecordService.bound2 = false;
    }

    // Starts reading an NfcV tag discovered by the main activity on a background thread.
    public static void processTag(ImportMeterRecordService importMeterRecordService) {
        // Does nothing below nfcMode 2. It is called once a second from the write wait loop, so
        // message 18 and its notification repeat on each pass whether or not a tag is present.
        if (importMeterRecordService.nfcMode >= 2) {
            importMeterRecordService.handler.sendEmptyMessage(18);
            NfcHelper nfcHelper = importMeterRecordService.importer;
            // The tag and its intent action are read from MainActivity's static fields, so the
            // latest discovered tag is the one written.
            Tag tag = MainActivity.nfcTag;
            String tagAction = MainActivity.nfcAction;
            byte[] data = importMeterRecordService.buffer;
            Activity activity = nfcHelper.activity;
            // Only tags delivered through the tag or tech discovery actions are used; a null tag
            // or any other action starts nothing.
            if (("android.nfc.action.TAG_DISCOVERED".equals(tagAction) || "android.nfc.action.TECH_DISCOVERED".equals(tagAction)) && tag != null) {
                String[] techList = tag.getTechList();
                String name = NfcV.class.getName();
                boolean found = false;
                // Scans the tag's tech list for the NfcV class name, since the write task is
                // started only for that technology.
                for (String tech : techList) {
                    if (name.equals(tech)) {
                        found = true;
                        break;
                    }
                }
                // One writer at a time: a new task only when the last one has ended
                boolean writing = importMeterRecordService.writeThread != null && importMeterRecordService.writeThread.isAlive();
                // Needs an NfcV tag, a non-empty buffer and no live write thread. Example: if the
                // previous write thread is still alive on the next one-second pass, that pass
                // starts nothing.
                if (found && data.length > 0 && !writing) {
                    Thread thread = new Thread(new M24LRWriteTask(activity, tag, data, nfcHelper.listener));
                    // Priority 2 is below Thread.NORM_PRIORITY (5), so the write task yields to
                    // normal threads.
                    thread.setPriority(2);
                    // Remembered so the next call can see whether this write is still running.
                    importMeterRecordService.writeThread = thread;
                    thread.start();
                }
                return;
            }
        }
    }

    public static RecordDatabase getRecordRepository(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.importStore;
    }

    public static int insertRecord(ImportMeterRecordService importMeterRecordService, boolean flag, Measurement measurement) {
        // Despite its name, this inserts nothing: it returns hasMatchingRecord's result, which
        // ImportThread treats as new when it is 0 or less and skips otherwise.
        int i;
        if (measurement instanceof GlucoseMeasurement) {
            MedicalRecordTable record = importMeterRecordService.connectionHolder;
            String typeCode = String.valueOf(getTypeCode(measurement));
            GlucoseMeasurement glucoseMeasurement = (GlucoseMeasurement) measurement;
            // Glucose is checked by type code "1", the demo flag, its value and its date in epoch
            // milliseconds.
            i = record.hasMatchingRecord(typeCode, flag, glucoseMeasurement.value, glucoseMeasurement.date.getTime());
        } else {
            MedicalRecordTable medicalRecordTable = importMeterRecordService.connectionHolder;
            String typeCode = String.valueOf(getTypeCode(measurement));
            // Hematocrit and cholesterol values are cast to int before being widened back to
            // double, so any fraction is dropped, e.g. 42.7 is compared as 42.0; any other type
            // compares 0.0. Uric acid arrives already divided by 10 by the import loop.
            double value = measurement instanceof HematocritMeasurement ? (int) ((HematocritMeasurement) measurement).value : measurement instanceof KetoneMeasurement ? ((KetoneMeasurement) measurement).value : measurement instanceof HemoglobinMeasurement ? ((HemoglobinMeasurement) measurement).value : measurement instanceof LactateMeasurement ? ((LactateMeasurement) measurement).value : measurement instanceof UricAcidMeasurement ? ((UricAcidMeasurement) measurement).value : measurement instanceof CholesterolMeasurement ? (int) ((CholesterolMeasurement) measurement).value : measurement instanceof TriglycerideMeasurement ? ((TriglycerideMeasurement) measurement).value : 0.0d;
            // Every non-glucose measurement must be a RangedMeasurement here, or the cast throws
            // ClassCastException.
            i = medicalRecordTable.hasMatchingRecord(typeCode, flag, value, ((RangedMeasurement) measurement).date.getTime());
        }
        return i;
    }

    public static void updateLastImport(ImportMeterRecordService importMeterRecordService, MeterProfile meterProfile, String profileKey, String meterValue, String lastImport) {
        // A null profile is looked up by profileKey; if that lookup also returns null, the next
        // field access throws.
        if (meterProfile == null) {
            meterProfile = importMeterRecordService.importStore.findMeterProfile(profileKey);
        }
        // Stores meterValue (the serial number in ImportThread's calls) as the METER preference
        // before the profile is touched.
        PrefsUtils.savePreference(importMeterRecordService.getApplicationContext(), "METER", meterValue);
        // Stored as the bytes of lastImport in the platform default charset; lastImport must not
        // be null.
        meterProfile.lastImport = lastImport.getBytes();
        RecordDatabase recordDatabase = importMeterRecordService.importStore;
        if (meterProfile.lastImport != null) {
            MeterProfileTable meterProfileTable = (MeterProfileTable) recordDatabase.meterStore;
            // The first map gives the column to set and the second the where clause, so only the
            // row whose _id matches the profile id changes.
            HashMap hashMap = new HashMap();
            hashMap.put("last_import", meterProfile.lastImport);
            HashMap hashMap2 = new HashMap();
            hashMap2.put("_id", String.valueOf(meterProfile.id));
            meterProfileTable.update(hashMap, hashMap2);
        }
    }

    public static HematocritMeasurement toHematocrit(ImportMeterRecordService importMeterRecordService, Measurement measurement) {
        // Returns null unless the input's unit is StripType.HEMATOCRIT; then it returns a new
        // HematocritMeasurement with an empty list and zero values, carrying only the input's date
        // and conversion factor.
        HematocritMeasurement hematocritMeasurement = null;
        if (measurement instanceof GlucoseMeasurement) {
            GlucoseMeasurement glucoseMeasurement = (GlucoseMeasurement) measurement;
            if (glucoseMeasurement.unit == StripType.HEMATOCRIT) {
                hematocritMeasurement = new HematocritMeasurement(new ArrayList(), glucoseMeasurement.date, false, glucoseMeasurement.conversionFactor, 0, StripType.HEMATOCRIT, 0);
            }
        } else if (measurement instanceof KetoneMeasurement) {
            KetoneMeasurement ketonesMeasurement = (KetoneMeasurement) measurement;
            if (ketonesMeasurement.unit == StripType.HEMATOCRIT) {
                hematocritMeasurement = new HematocritMeasurement(new ArrayList(), ketonesMeasurement.date, false, ketonesMeasurement.conversionFactor, 0, StripType.HEMATOCRIT, 0);
            }
        } else if (measurement instanceof HemoglobinMeasurement) {
            HemoglobinMeasurement hemoglobinMeasurement = (HemoglobinMeasurement) measurement;
            if (hemoglobinMeasurement.unit == StripType.HEMATOCRIT) {
                hematocritMeasurement = new HematocritMeasurement(new ArrayList(), hemoglobinMeasurement.date, false, hemoglobinMeasurement.conversionFactor, 0, StripType.HEMATOCRIT, 0);
            }
        } else if (measurement instanceof LactateMeasurement) {
            LactateMeasurement lactateMeasurement = (LactateMeasurement) measurement;
            if (lactateMeasurement.unit == StripType.HEMATOCRIT) {
                hematocritMeasurement = new HematocritMeasurement(new ArrayList(), lactateMeasurement.date, false, lactateMeasurement.conversionFactor, 0, StripType.HEMATOCRIT, 0);
            }
        } else if (measurement instanceof UricAcidMeasurement) {
            UricAcidMeasurement uricAcidMeasurement = (UricAcidMeasurement) measurement;
            if (uricAcidMeasurement.unit == StripType.HEMATOCRIT) {
                hematocritMeasurement = new HematocritMeasurement(new ArrayList(), uricAcidMeasurement.date, false, uricAcidMeasurement.conversionFactor, 0, StripType.HEMATOCRIT, 0);
            }
        } else if (measurement instanceof CholesterolMeasurement) {
            CholesterolMeasurement cholesterolMeasurement = (CholesterolMeasurement) measurement;
            if (cholesterolMeasurement.unit == StripType.HEMATOCRIT) {
                hematocritMeasurement = new HematocritMeasurement(new ArrayList(), cholesterolMeasurement.date, false, cholesterolMeasurement.conversionFactor, 0, StripType.HEMATOCRIT, 0);
            }
        } else if (measurement instanceof TriglycerideMeasurement) {
            TriglycerideMeasurement triglyceridesMeasurement = (TriglycerideMeasurement) measurement;
            if (triglyceridesMeasurement.unit == StripType.HEMATOCRIT) {
                hematocritMeasurement = new HematocritMeasurement(new ArrayList(), triglyceridesMeasurement.date, false, triglyceridesMeasurement.conversionFactor, 0, StripType.HEMATOCRIT, 0);
            }
        }
        // A measurement was built, but if its value reads back as 65535 it is still rejected.
        if (hematocritMeasurement == null || (int) hematocritMeasurement.value == 65535) {
            return null;
        }
        return hematocritMeasurement;
    }

    /**
     * Returns the Bluetooth link, which may be null; ImportThread then runs only when nfcMode is
     * not 0.
     */
    public static BluetoothConnection getDeviceManager(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.deviceManager;
    }

    /**
     * May return null, in which case the enabled checks are skipped.
     */
    public static BluetoothAdapter getBluetoothAdapter(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.bluetoothAdapter;
    }

    /**
     * Handler that every status message goes through.
     */
    public static ImportMeterHandler getImportHandler(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.handler;
    }

    /**
     * May be null; an NFC import then starts no read or write and ends in the reader wait timeout.
     */
    public static NfcHelper getNfcReader(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.importer;
    }

    /**
     * Called from the finally block so the next NFC import does not reuse the old helper.
     */
    public static void clearNfcReader(ImportMeterRecordService importMeterRecordService) {
        importMeterRecordService.importer = null;
    }

    /**
     * Returns active, which in nfcMode 2 picks the handleIntent branch.
     */
    public static boolean isActive(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.active;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Each bind posts message 0 to the background handler before returning.
        Message message = serviceHandler.obtainMessage();
        message.what = 0;
        serviceHandler.sendMessage(message);
        // The same binder object is returned to every client.
        return binder;
    }

    @Override
    public final void onCreate() {
        // Priority 10 is android.os.Process.THREAD_PRIORITY_BACKGROUND; the thread must be started
        // before getLooper, which waits for its Looper to exist.
        HandlerThread thread = new HandlerThread("ImportMeterRecordServiceArguments", 10);
        thread.start();
        // The preference is read as an object and parsed through toString, so a missing key yields
        // the default false.
        boolean demoMode = Boolean.valueOf(PrefsUtils.getPreference(getApplicationContext(), "DEMO_MODE", Boolean.FALSE).toString());
        // One writable connection is shared by importStore and connectionHolder below.
        SQLiteDatabase writableDatabase = database = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
        importStore = new RecordDatabase(writableDatabase, demoMode, getApplicationContext());
        connectionHolder = new MedicalRecordTable(database, 0);
        // The channel is created here so the handler's notifications, which use CHANNEL_ID, have a
        // channel to post to.
        NotificationPublisher.createChannel(this);
        looper = thread.getLooper();
        // Runs on the background looper and holds the service only weakly.
        serviceHandler = new ServiceHandler(looper, this);
        bluetoothAdapter = UnitConverter.getBluetoothAdapter();
        // Built on the main thread, where onCreate runs, so status messages from ImportThread are
        // handled there.
        handler = new ImportMeterHandler(this);
        getApplicationContext();
    }

    @Override
    public final void onDestroy() {
        // quitSafely delivers messages already due and then ends the HandlerThread; the null check
        // covers a destroy before onCreate set the looper.
        if (looper != null) looper.quitSafely();
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        // Only the reference is dropped; a thread already running goes on to the end of run.
        if (importThread != null) {
            importThread = null;
        }
        return super.onUnbind(intent);
    }

    /**
     * Holds the service through a WeakReference so queued messages do not keep it from being
     * collected.
     */
    public static final class ServiceHandler extends Handler {
        public final WeakReference<ImportMeterRecordService> serviceRef;

        public ServiceHandler(Looper looper, ImportMeterRecordService importMeterRecordService) {
            super(looper);
            this.serviceRef = new WeakReference<>(importMeterRecordService);
        }

        @Override
        public final void handleMessage(Message message) {
            if (this.serviceRef.get() != null) {
                int what = message.what;
            }
        }
    }

    /**
     * Inner thread class that shares the service's fields through the static accessors; run
     * performs one whole import, and its finally block closes links and resets shared state.
     */
    public final class ImportThread extends Thread {
        /**
         * Daily schedule times passed to saveRecords with every saved batch.
         */
        public final HashMap cache = new HashMap<>();

        public ImportThread() {
            // The five times are read once when the thread is built, with defaults such as "07:00"
            // when unset, so later changes to them are not seen by this import.
            this.cache.put("GET_UP_TIME", String.valueOf(PrefsUtils.getPreference(ImportMeterRecordService.this.getApplicationContext(), "GET_UP_TIME", "07:00")));
            this.cache.put("BREAKFAST_TIME", String.valueOf(PrefsUtils.getPreference(ImportMeterRecordService.this.getApplicationContext(), "BREAKFAST_TIME", "08:00")));
            this.cache.put("LUNCH_TIME", String.valueOf(PrefsUtils.getPreference(ImportMeterRecordService.this.getApplicationContext(), "LUNCH_TIME", "12:00")));
            this.cache.put("DINNER_TIME", String.valueOf(PrefsUtils.getPreference(ImportMeterRecordService.this.getApplicationContext(), "DINNER_TIME", "18:00")));
            this.cache.put("SLEEP_TIME", String.valueOf(PrefsUtils.getPreference(ImportMeterRecordService.this.getApplicationContext(), "SLEEP_TIME", "23:00")));
        }

        @Override
        @SuppressLint("LongLogTag")
        public final void run() {
            // Gives this thread a Looper; run ends by quitting it and calling loop, which handles
            // any messages already due and then returns.
            Looper.prepare();
            ImportMeterRecordService service = ImportMeterRecordService.this;
            // Read again here rather than reused from onCreate, and passed to both the match
            // lookup and saveRecords.
            boolean demoMode = Boolean.valueOf(PrefsUtils.getPreference(service.getApplicationContext(), "DEMO_MODE",
                    Boolean.FALSE).toString());
            // Stays empty until a serial number is read, so a failure before that shows nothing
            // after "sn:".
            String serialNumber = "";
            ImportMeterRecordService.importing = true;
            // An NFC import needs no Bluetooth link
            if (ImportMeterRecordService.getDeviceManager(service) != null || ImportMeterRecordService.getState(service) != 0) {
                // Set only by the catch blocks; when it is not empty, the finally block sends it
                // as message 25.
                String failMessage = "";
                try {
                    // Only the Bluetooth path needs the adapter enabled; a null adapter skips the
                    // check.
                    if (ImportMeterRecordService.getState(service) == 0
                            && ImportMeterRecordService.getBluetoothAdapter(service) != null
                            && !ImportMeterRecordService.getBluetoothAdapter(service).isEnabled()) {
                        throw new BluetoothNotEnabledException();
                    }
                    // Message 1 then 9: ready, then connecting, each turned into notification text
                    // and a broadcast by the handler.
                    ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(1);
                    ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(9);
                    int mode = ImportMeterRecordService.getState(service);

                    // Whether a Bluetooth meter still has to be connected before reading
                    boolean connectMeter = false;
                    // NFC modes start the helper here and wait for its reader below; with a null
                    // helper nothing starts.
                    if (mode != 0) {
                        if (ImportMeterRecordService.getNfcReader(service) != null) {
                            // Modes 1 and 3 both send 16 (listen) and call startReading.
                            if (ImportMeterRecordService.getState(service) == 1) {
                                ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(16);
                                ImportMeterRecordService.getNfcReader(service).startReading();
                            } else if (ImportMeterRecordService.getState(service) == 2) {
                                ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(18);
                                // Because enabled is always true, handleIntent runs whether or not
                                // active is set.
                                if (!ImportMeterRecordService.isActive(service)) {
                                    ImportMeterRecordService.getNfcReader(service).handleIntent(
                                            ImportMeterRecordService.getStartIntent(service),
                                            ImportMeterRecordService.getState(service));
                                } else if (ImportMeterRecordService.isEnabled2(service)) {
                                    ImportMeterRecordService.getNfcReader(service).handleIntent(
                                            ImportMeterRecordService.getStartIntent(service),
                                            ImportMeterRecordService.getState(service));
                                }
                                ImportMeterRecordService.setStage(service, 1);
                            } else if (ImportMeterRecordService.getState(service) == 3) {
                                ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(16);
                                ImportMeterRecordService.getNfcReader(service).startReading();
                            }
                        }
                    } else if (!ImportMeterRecordService.isPending(service)
                            || ImportMeterRecordService.isReady(service)) {
                        // The link state is read twice; a link already at 3 or 4 is used as is,
                        // without a new connect.
                        int deviceState = ImportMeterRecordService.getDeviceManager(service).getState();
                        connectMeter = deviceState != 4
                                && ImportMeterRecordService.getDeviceManager(service).getState() != 3;
                    }

                    if (connectMeter) {
                        // With no meter address the import stops with NeedSelectMeterException,
                        // reported as code 4.
                        if (TextUtils.isEmpty(ImportMeterRecordService.getMeterId(service))) {
                            throw new NeedSelectMeterException();
                        }
                        BluetoothDevice device = UnitConverter.getRemoteDevice(
                                ImportMeterRecordService.getMeterId(service));
                        // When pending is set the link is opened as LE with the application
                        // context, otherwise as classic Bluetooth.
                        if (ImportMeterRecordService.isReady(service)) {
                            ImportMeterRecordService.getDeviceManager(service)
                                    .connectLe(service.getApplicationContext(), device);
                        } else {
                            ImportMeterRecordService.getDeviceManager(service).connect(device);
                        }
                        // Polls until the link reports state 3; after 10000 ms it throws, which
                        // the catch reports as code 14.
                        long startMillis = System.currentTimeMillis();
                        while (ImportMeterRecordService.getDeviceManager(service).getState() != 3) {
                            if (System.currentTimeMillis() - startMillis > 10000L) {
                                throw new CommunicationTimeoutException();
                            }
                        }
                        // An LE link also needs its connected thread started before the reader can
                        // talk to it.
                        if (ImportMeterRecordService.isReady(service)) {
                            ImportMeterRecordService.getDeviceManager(service).startLeConnectedThread();
                        }
                    }

                    try {
                        // NFC modes wait for the reader that the NFC helper provides; the
                        // Bluetooth path builds its reader right away.
                        if (ImportMeterRecordService.getState(service) != 0) {
                            // Reset first so that a -1 left from an earlier import does not end
                            // this wait at once.
                            ImportMeterRecordService.setStage(service, 0);
                            // Always true here because isEnabled2 is always true, so every NFC
                            // mode waits for a reader.
                            if (ImportMeterRecordService.getState(service) == 1
                                    || ImportMeterRecordService.getState(service) >= 2
                                    && !ImportMeterRecordService.isActive(service)
                                    || ImportMeterRecordService.isEnabled2(service)) {
                                long startMillis = System.currentTimeMillis();
                                // Checks once a second for up to 15000 ms; -1 in the stage ends
                                // the wait early, and both ways end in a timeout.
                                while (ImportMeterRecordService.getMeterConnection(service) == null) {
                                    if (ImportMeterRecordService.getStage(service) == -1) {
                                        throw new CommunicationTimeoutException();
                                    }
                                    if (System.currentTimeMillis() - startMillis > 15000.0F) {
                                        throw new CommunicationTimeoutException();
                                    }
                                    Thread.sleep(1000L);
                                }
                                // One more second after the reader appears before it is used.
                                Thread.sleep(1000L);
                            }
                            // Modes 2 and above poll once a second. A pass that sees reading
                            // clears both flags and goes on; a pass that sees only bound2 sends 12
                            // and stops. The 15000 ms limit counts from the start of the loop and
                            // is not reset by reading.
                            if (ImportMeterRecordService.getState(service) >= 2) {
                                long startMillis = System.currentTimeMillis();
                                while (true) {
                                    Thread.sleep(1000L);
                                    if (ImportMeterRecordService.isReading(service)) {
                                        ImportMeterRecordService.clearReading(service);
                                        ImportMeterRecordService.clearWaiting(service);
                                    } else if (ImportMeterRecordService.isWaiting(service)) {
                                        ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(12);
                                        Thread.sleep(1000L);
                                        break;
                                    }
                                    if (System.currentTimeMillis() - startMillis > 15000.0F) {
                                        throw new CommunicationTimeoutException();
                                    }
                                    // Each pass may start a new tag write if the previous one has
                                    // finished.
                                    ImportMeterRecordService.processTag(service);
                                }
                            }
                        } else {
                            // The factory picks a reader for the connected meter; a null result
                            // becomes NotSupportMeterException below.
                            ImportMeterRecordService.setMeterConnection(service,
                                    ReaderFactory.create(ImportMeterRecordService.getDeviceManager(service)));
                        }
                    } catch (Exception e) {
                        // Any failure while waiting for the meter is reported as a timeout
                        throw new CommunicationTimeoutException();
                    }
                    // In mode 2 a null reader is allowed, since nothing below reads from it in
                    // that mode.
                    if (ImportMeterRecordService.getMeterConnection(service) == null
                            && ImportMeterRecordService.getState(service) != 2) {
                        throw new NotSupportMeterException();
                    }

                    // Records are read only in modes 0 and 1; modes 2 and 3 end after the write
                    // loop, which has already sent 12.
                    if (ImportMeterRecordService.getState(service) < 2) {
                        // Message 10 broadcasts a successful connect; its notification text is
                        // empty.
                        ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(10);
                        if (ImportMeterRecordService.getState(service) == 0) {
                            // The Bluetooth meter's clock is set to the phone's time before
                            // anything is read.
                            ImportMeterRecordService.getMeterConnection(service).syncTime(new Date());
                        }
                        String model;
                        if (ImportMeterRecordService.getState(service) == 0) {
                            model = ImportMeterRecordService.getMeterConnection(service).readStatus().getName();
                            serialNumber = ImportMeterRecordService.getMeterConnection(service).readSerialNumber()
                                    .getLabel();
                        } else {
                            // In mode 1 the reader must be a HistoryParser; any other reader
                            // throws ClassCastException, reported as code 3.
                            model = String.valueOf(((HistoryParser) ImportMeterRecordService.getMeterConnection(service))
                                    .getModelCode());
                            serialNumber = String.valueOf(((HistoryParser) ImportMeterRecordService
                                    .getMeterConnection(service)).getSerialNumber());
                        }
                        // Stores the serial as METER before records are read, so it is kept even
                        // if the import fails later.
                        PrefsUtils.savePreference(service.getApplicationContext(), "METER", serialNumber);
                        boolean equals = model.equals("3261");
                        // Only model "3261" uses the IMPORT_EXTENSION preference (default 0);
                        // every model adds 1. Example: a preference of 2 gives 3, which selects
                        // ResultSource.values()[3], so the stored value must keep this index
                        // inside the enum.
                        int extension = (equals
                                ? Integer.valueOf(PrefsUtils.getPreference(service.getApplicationContext(),
                                "IMPORT_EXTENSION", Integer.valueOf(0)).toString()).intValue() : 0) + 1;
                        int recordCount;
                        if (ImportMeterRecordService.getState(service) == 0) {
                            // The Bluetooth count comes from the record range for the chosen
                            // source, the NFC count from the latest entry's index.
                            recordCount = ImportMeterRecordService.getMeterConnection(service)
                                    .readRecordRange(ResultSource.values()[extension]).getIndex();
                        } else {
                            recordCount = ((HistoryParser) ImportMeterRecordService.getMeterConnection(service))
                                    .readLatest().getIndex();
                            // NFC meters get a profile key built from the serial number, replacing
                            // whatever address was there.
                            ImportMeterRecordService.setMeterId(service, "TD4206" + serialNumber);
                        }
                        RecordDatabase repository = ImportMeterRecordService.getRecordRepository(service);
                        String address = ImportMeterRecordService.getMeterId(service);
                        int profileCount = ((MeterProfileTable) repository.meterStore).countProfiles(address);
                        // A profile is registered only the first time a key is seen, with model
                        // and serial.
                        if (profileCount == 0) {
                            ImportMeterRecordService.getRecordRepository(service)
                                    .registerDevice(ImportMeterRecordService.getMeterId(service), model, serialNumber);
                        }

                        List list;
                        // With zero records, list stays null and message 13 is sent below.
                        if (recordCount > 0) {
                            // May be null here; it is looked up again before the first save.
                            MeterProfile profile = ImportMeterRecordService.getRecordRepository(service)
                                    .findMeterProfile(ImportMeterRecordService.getMeterId(service));
                            list = new ArrayList<>();
                            // qcCount counts glucose QC readings left out, importedCount counts
                            // saved records and existedCount counts records already stored.
                            int qcCount = 0;
                            int importedCount = 0;
                            int existedCount = 0;
                            // Date of the record at index 0, later stored as the profile's
                            // last_import.
                            String lastRecordTime = null;
                            // Last non-QC glucose or other non-hematocrit record kept; a QC
                            // hematocrit is saved only when its date equals this record's date.
                            Measurement previous = null;
                            // A null NFC record ends the loop early; Bluetooth reads run up to the
                            // reported count.
                            for (int index = 0; index < recordCount; index++) {
                                Measurement record;
                                if (ImportMeterRecordService.getState(service) == 0) {
                                    record = ImportMeterRecordService.getMeterConnection(service)
                                            .readRecord(index, ResultSource.values()[extension]);
                                } else {
                                    record = ((HistoryParser) ImportMeterRecordService.getMeterConnection(service))
                                            .readRecord(index);
                                    if (record == null) {
                                        break;
                                    }
                                }
                                // Uric acid is scaled down by 10 right after reading, e.g. 65
                                // becomes 6.5, before the match lookup and the save.
                                if (record instanceof UricAcidMeasurement) {
                                    ((UricAcidMeasurement) record).setValue(
                                            ((UricAcidMeasurement) record).getValue() / 10.0);
                                }
                                // The time is taken at index 0 even if that record is then skipped
                                // by the type filter; in NFC mode index 0 is read again, and a
                                // null result ends the loop.
                                if (index == 0) {
                                    if (ImportMeterRecordService.getState(service) == 0) {
                                        lastRecordTime = record.getDateTime();
                                    } else {
                                        Measurement first = ((HistoryParser) ImportMeterRecordService
                                                .getMeterConnection(service)).readRecord(0);
                                        if (first == null) {
                                            break;
                                        }
                                        lastRecordTime = first.getDateTime();
                                    }
                                }
                                // Records of any other type are skipped before the match lookup
                                // and are not counted.
                                if (!(record instanceof GlucoseMeasurement)
                                        && !(record instanceof HematocritMeasurement)
                                        && !(record instanceof CholesterolMeasurement)
                                        && !(record instanceof TriglycerideMeasurement)
                                        && !(record instanceof KetoneMeasurement)
                                        && !(record instanceof UricAcidMeasurement)
                                        && !(record instanceof HemoglobinMeasurement)
                                        && !(record instanceof LactateMeasurement)) {
                                    continue;
                                }
                                MeasureType type = ImportMeterRecordService.getType(record);
                                // Range limits come only from PeriodicReader meters that are not
                                // HistoryParser; readRange must return at least two values, and a
                                // pair of zeros leaves the record unchanged.
                                if (ImportMeterRecordService.getMeterConnection(service) instanceof PeriodicReader
                                        && !(ImportMeterRecordService.getMeterConnection(service) instanceof HistoryParser)) {
                                    List<Integer> offsets = ((PeriodicReader) ImportMeterRecordService
                                            .getMeterConnection(service)).readRange(type);
                                    if (offsets.get(0).intValue() != 0 || offsets.get(1).intValue() != 0) {
                                        if (record instanceof GlucoseMeasurement) {
                                            ((GlucoseMeasurement) record).updateRange(offsets.get(0).intValue(),
                                                    offsets.get(1).intValue());
                                        } else {
                                            if (record instanceof UricAcidMeasurement) {
                                                // updateRange is given uric acid at its undivided
                                                // scale, e.g. 6.5 is raised to 65 for the call and
                                                // then set back to 6.5.
                                                double value = ((UricAcidMeasurement) record).getValue();
                                                ((UricAcidMeasurement) record).setValue(
                                                        ((UricAcidMeasurement) record).getValue() * 10.0);
                                                ((RangedMeasurement) record).updateRange(offsets.get(0).intValue(),
                                                        offsets.get(1).intValue());
                                                ((UricAcidMeasurement) record).setValue(value);
                                            } else {
                                                ((RangedMeasurement) record).updateRange(offsets.get(0).intValue(),
                                                        offsets.get(1).intValue());
                                            }
                                        }
                                    }
                                }

                                // A result of 0 or less means no matching stored record, so the
                                // record is new.
                                int existing = ImportMeterRecordService.insertRecord(service, demoMode, record);
                                boolean isNew = existing <= 0;
                                // A result of 9999 is skipped without being counted. After the
                                // third counted match the loop stops; if nothing was saved yet,
                                // last_import is still updated. Example: indexes 0 to 2 all match,
                                // so existedCount reaches 3 with importedCount 0, last_import is
                                // written, and message 13 follows since list is empty.
                                if (!isNew && existing != 9999) {
                                    existedCount++;
                                    if (existedCount == 3) {
                                        Log.e("0911", "isExistedCnt==3");
                                        if (importedCount == 0) {
                                            Log.e("0911", "importRecordsCnt=0");
                                            ImportMeterRecordService.updateLastImport(service, profile,
                                                    ImportMeterRecordService.getMeterId(service), serialNumber,
                                                    lastRecordTime);
                                        }
                                        break;
                                    }
                                }
                                // Every record with a positive result, including 9999, is skipped
                                // from here on.
                                if (!isNew) {
                                    continue;
                                }

                                if (profile == null) {
                                    profile = ImportMeterRecordService.getRecordRepository(service)
                                            .findMeterProfile(ImportMeterRecordService.getMeterId(service));
                                }
                                boolean glucose = record instanceof GlucoseMeasurement;
                                StripType qc = StripType.QC;
                                // Other non-glucose types drop QC readings without counting them;
                                // a hematocrit is kept when it is not QC, or when it is QC and
                                // shares its date with previous.
                                if (!glucose) {
                                    if (!(record instanceof HematocritMeasurement)) {
                                        if (((RangedMeasurement) record).getMeasureUnit() == qc) {
                                            continue;
                                        }
                                        previous = record;
                                    } else if (!(((RangedMeasurement) record).getMeasureUnit() == qc && previous != null
                                            && ((RangedMeasurement) record).getDate().equals(previous.getDate())
                                            || ((RangedMeasurement) record).getMeasureUnit() != qc)) {
                                        continue;
                                    }
                                } else {
                                    // Glucose QC readings are counted for message 23 and not
                                    // saved; any other glucose reading becomes previous.
                                    if (((GlucoseMeasurement) record).getUnit() == qc) {
                                        qcCount++;
                                        continue;
                                    }
                                    previous = record;
                                }

                                // Fresh list for each record, so each save holds only this record
                                // and its pair.
                                ArrayList records = new ArrayList<>();
                                records.add(record);
                                boolean reportProgress;
                                // Non-HistoryParser readers save every record that gets here,
                                // adding a hematocrit built from the same reading when
                                // toHematocrit returns one; importedCount rises by one even when
                                // two are saved.
                                if (!(ImportMeterRecordService.getMeterConnection(service) instanceof HistoryParser)) {
                                    HematocritMeasurement paired = ImportMeterRecordService.toHematocrit(service, record);
                                    if (paired != null) {
                                        records.add(paired);
                                    }
                                    RecordDatabase recordRepository = ImportMeterRecordService.getRecordRepository(service);
                                    Context applicationContext = service.getApplicationContext();
                                    HashMap cache = ImportThread.this.cache;
                                    // Pointing list at a non-empty batch makes the end check send
                                    // 12 rather than 13.
                                    list = records;
                                    recordRepository.saveRecords(applicationContext, records, profile, cache,
                                            demoMode, extension);
                                    if (true) {
                                        importedCount++;
                                    }
                                    // Message 24 carries the running count, which the handler
                                    // shows as a bare number.
                                    Message message = ImportMeterRecordService.getImportHandler(service)
                                            .obtainMessage(24);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("IMPORT_RECORDS", importedCount);
                                    message.setData(bundle);
                                    ImportMeterRecordService.getImportHandler(service).sendMessage(message);
                                    reportProgress = true;
                                } else {
                                    // The HistoryParser path saves only pairs: a QC hematocrit
                                    // whose date matches previous is saved with previous. A
                                    // hematocrit without such a match only reports progress, and
                                    // other records are neither saved nor reported.
                                    records.clear();
                                    reportProgress = false;
                                    if (record instanceof HematocritMeasurement) {
                                        if (((RangedMeasurement) record).getMeasureUnit() != qc || previous == null
                                                || !((RangedMeasurement) record).getDate().equals(previous.getDate())) {
                                            reportProgress = true;
                                        } else {
                                            records.add(previous);
                                            records.add(record);
                                            ImportMeterRecordService.getRecordRepository(service)
                                                    .saveRecords(service.getApplicationContext(),
                                                            records, profile, cache, demoMode, extension);
                                            if (true) {
                                                // Runs once: counts the pair as one import, then
                                                // sends 11 and 24, each followed by a 500 ms pause.
                                                for (int step = 0; step < 1; step++) {
                                                    importedCount++;
                                                    Message message = ImportMeterRecordService.getImportHandler(service)
                                                            .obtainMessage(11);
                                                    Bundle bundle = new Bundle();
                                                    bundle.putInt("IMPORT_RECORDS", importedCount);
                                                    message.setData(bundle);
                                                    ImportMeterRecordService.getImportHandler(service)
                                                            .sendMessage(message);
                                                    Thread.sleep(500L);
                                                    Message message1 = ImportMeterRecordService.getImportHandler(service)
                                                            .obtainMessage(24);
                                                    Bundle bundle1 = new Bundle();
                                                    bundle1.putInt("IMPORT_RECORDS", importedCount);
                                                    message1.setData(bundle1);
                                                    ImportMeterRecordService.getImportHandler(service)
                                                            .sendMessage(message1);
                                                    Thread.sleep(500L);
                                                }
                                            }
                                        }
                                    }
                                    // list is the batch from the latest record that got this far,
                                    // and it is empty when that record formed no pair; the end
                                    // check reads it.
                                    list = records;
                                }

                                // Sends 11 and 24 with the current count, then pauses 1 s, plus
                                // 100 ms more in NFC modes, before the next record.
                                if (reportProgress) {
                                    Message message = ImportMeterRecordService.getImportHandler(service)
                                            .obtainMessage(11);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("IMPORT_RECORDS", importedCount);
                                    message.setData(bundle);
                                    ImportMeterRecordService.getImportHandler(service).sendMessage(message);
                                    Message message1 = ImportMeterRecordService.getImportHandler(service)
                                            .obtainMessage(24);
                                    Bundle bundle1 = new Bundle();
                                    bundle1.putInt("IMPORT_RECORDS", importedCount);
                                    message1.setData(bundle1);
                                    ImportMeterRecordService.getImportHandler(service).sendMessage(message1);
                                    int currentMode = ImportMeterRecordService.getState(service);
                                    if (currentMode != 0) {
                                        try {
                                            Thread.sleep(100L);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }

                            // Messages 22 and 23 and the last_import update happen only when at
                            // least one record was saved, so QC counts go unreported when nothing
                            // else was saved.
                            if (importedCount > 0) {
                                ImportMeterRecordService.updateLastImport(service, profile,
                                        ImportMeterRecordService.getMeterId(service), serialNumber,
                                        lastRecordTime);
                                Message message = ImportMeterRecordService.getImportHandler(service).obtainMessage(22);
                                Bundle bundle = new Bundle();
                                bundle.putInt("IMPORT_RECORDS", importedCount);
                                // Example: 5 saved out of a reported 20 shows as "Import 5 of 20
                                // records".
                                bundle.putInt("TOTAL_RECORDS", recordCount);
                                message.setData(bundle);
                                ImportMeterRecordService.getImportHandler(service).sendMessage(message);
                                if (qcCount > 0) {
                                    Message message1 = ImportMeterRecordService.getImportHandler(service)
                                            .obtainMessage(23);
                                    Bundle bundle1 = new Bundle();
                                    bundle1.putInt("QC_RECORDS", qcCount);
                                    message1.setData(bundle1);
                                    ImportMeterRecordService.getImportHandler(service).sendMessage(message1);
                                }
                            }
                        } else {
                            list = null;
                        }

                        // A non-empty last batch reports success (12); null or empty reports no
                        // records to import (13).
                        if (list != null && list.size() > 0) {
                            ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(12);
                        } else {
                            ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(13);
                        }
                    }
                } catch (NeedSelectMeterException e) {
                    // Each failure maps to one code: 4 for no meter selected, 6 for the Bluetooth
                    // utility, 7 for too many retries, 8 for an unsupported meter, 14 for a
                    // timeout, 15 for no Bluetooth support, 20 for Bluetooth off, and 3 for a
                    // wrong command or anything else.
                    Log.e("ImportMeterRecordService", "NeedSelectMeterException", e);
                    ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(4);
                    // The text holds the same code and whatever serial was read, e.g. "Import
                    // failed (code:4, sn:" followed by the serial and ")".
                    failMessage = String.format("Import failed (code:%d, sn:%s)", Integer.valueOf(4), serialNumber);
                } catch (AndroidDeviceBluetoothUtilException e) {
                    Log.e("ImportMeterRecordService", "AndroidDeviceBluetoothUtilException", e);
                    ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(6);
                    failMessage = String.format("Import failed (code:%d, sn:%s)", Integer.valueOf(6), serialNumber);
                } catch (ExceedRetryTimesException e) {
                    Log.e("ImportMeterRecordService", "ExceedRetryTimesException", e);
                    ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(7);
                    failMessage = String.format("Import failed (code:%d, sn:%s)", Integer.valueOf(7), serialNumber);
                } catch (NotSupportMeterException e) {
                    Log.e("ImportMeterRecordService", "NotSupportMeterException", e);
                    ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(8);
                    failMessage = String.format("Import failed (code:%d, sn:%s)", Integer.valueOf(8), serialNumber);
                } catch (CommunicationTimeoutException e) {
                    Log.e("ImportMeterRecordService", "CommunicationTimeoutException", e);
                    ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(14);
                    failMessage = String.format("Import failed (code:%d, sn:%s)", Integer.valueOf(14), serialNumber);
                } catch (NotSupportBluetoothException e) {
                    Log.e("ImportMeterRecordService", "NotSupportBluetoothException", e);
                    ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(15);
                    failMessage = String.format("Import failed (code:%d, sn:%s)", Integer.valueOf(15), serialNumber);
                } catch (MeterCmdWrongException e) {
                    Log.e("ImportMeterRecordService", "MeterCmdWrongException", e);
                    ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(3);
                    failMessage = String.format("Import failed (code:%d, sn:%s)", Integer.valueOf(3), serialNumber);
                } catch (BluetoothNotEnabledException e) {
                    Log.e("ImportMeterRecordService", "BluetoothNotEnabledException", e);
                    ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(20);
                    failMessage = String.format("Import failed (code:%d, sn:%s)", Integer.valueOf(20), serialNumber);
                } catch (Exception e) {
                    Log.e("ImportMeterRecordService", "unknown exception", e);
                    ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(3);
                    failMessage = String.format("Import failed (code:%d, sn:%s)", Integer.valueOf(3), serialNumber);
                } finally {
                    // Sent after the code message, so for a failed import message 25 is the last
                    // one the handler records.
                    if (!TextUtils.isEmpty(failMessage)) {
                        Message message = ImportMeterRecordService.getImportHandler(service).obtainMessage(25);
                        Bundle bundle = new Bundle();
                        bundle.putString("IMPORT_FAIL", failMessage);
                        message.setData(bundle);
                        ImportMeterRecordService.getImportHandler(service).sendMessage(message);
                    }
                    // Only a Bluetooth import with a reader and a link in state 3 or 4 resets the
                    // meter before disconnecting.
                    if (ImportMeterRecordService.getState(service) == 0
                            && ImportMeterRecordService.getDeviceManager(service) != null
                            && ImportMeterRecordService.getMeterConnection(service) != null
                            && (ImportMeterRecordService.getDeviceManager(service).getState() == 3
                            || ImportMeterRecordService.getDeviceManager(service).getState() == 4)) {
                        ImportMeterRecordService.getMeterConnection(service).reset();
                    }
                    // Disconnect and relisten need the link and an enabled adapter; NFC modes skip
                    // the disconnect but may still relisten if the link is at state 0.
                    if (ImportMeterRecordService.getDeviceManager(service) != null
                            && ImportMeterRecordService.getBluetoothAdapter(service) != null
                            && ImportMeterRecordService.getBluetoothAdapter(service).isEnabled()) {
                        if (ImportMeterRecordService.getState(service) == 0) {
                            // LE links close through disconnectLe; classic links close through
                            // disconnect, and also through disconnectLe on devices with the LE
                            // feature.
                            if (ImportMeterRecordService.isReady(service)) {
                                ImportMeterRecordService.getDeviceManager(service).disconnectLe();
                            } else {
                                ImportMeterRecordService.getDeviceManager(service).disconnect();
                                if (service.getPackageManager()
                                        .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                                    ImportMeterRecordService.getDeviceManager(service).disconnectLe();
                                }
                            }
                        }
                        // Listening restarts only once the link reports 0: LE after a 5 s pause,
                        // or classic when BLUETOOTH_CONNECT is granted or the API level is below
                        // 31, plus LE where the device supports it.
                        if (ImportMeterRecordService.getDeviceManager(service).getState() == 0) {
                            if (ImportMeterRecordService.isReady(service)) {
                                try {
                                    Thread.sleep(5000L);
                                } catch (Exception ignored) {
                                }
                                ImportMeterRecordService.getDeviceManager(service).listenLe();
                            } else if (Build.VERSION.SDK_INT < 31 || service.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) {
                                ImportMeterRecordService.getDeviceManager(service).listen();
                                if (service.getPackageManager()
                                        .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                                    ImportMeterRecordService.getDeviceManager(service).listenLe();
                                }
                            }
                        }
                    }
                    // Cleared so the next NFC import waits for a new reader instead of reusing
                    // this one.
                    ImportMeterRecordService.setMeterConnection(service, null);
                    try {
                        // Pause giving the main-thread handler time to handle messages already
                        // sent, so lastErrorCode reflects them.
                        Thread.sleep(200L);
                    } catch (Exception ignored) {
                    }
                    int lastCode = ImportMeterRecordService.lastErrorCode;
                    // Finish (19) is sent only when the last handled message was a success (12) or
                    // no records (13), not after a failure message such as 25.
                    if (lastCode == 12 || lastCode == 13) {
                        ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(19);
                    }
                    if (ImportMeterRecordService.getNfcReader(service) != null) {
                        ImportMeterRecordService.clearNfcReader(service);
                    }
                    // Cleared last, after links are closed and shared fields are reset.
                    ImportMeterRecordService.importing = false;
                }
            }
            Looper.myLooper().quitSafely();
            Looper.loop();
        }
    }

    /**
     * Static nested handler that turns each numbered status message into notification text, an
     * optional notification, a broadcast and the static last-message fields, and that can bind
     * UploadRecordService for automatic upload.
     */
    public static final class ImportMeterHandler extends Handler
    {
        /**
         * Set when the upload binding connects; needed to unbind that binding later.
         */
        public UploadRecordService uploadService;
        /**
         * One connection object is used for every upload binding, so bind and unbind calls refer
         * to the same binding.
         */
        public final ServiceConnection uploadConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder must be UploadRecordService.LocalBinder, so the upload service must
                // run in this process.
                UploadRecordService localService = ((UploadRecordService.LocalBinder) service).getService();
                uploadService = localService;
                UploadRecordService.serviceBound = true;
                UploadRecordService.suppressBroadcast = true;
                if (UploadRecordService.serviceBound)
                {
                    localService.connection = this;
                    // An upload thread starts only when this service object has none and no upload
                    // is running.
                    if (localService.uploadThread == null)
                    {
                        if (!UploadRecordService.isUploading)
                        {
                            (localService.uploadThread = localService.new UploadThread()).start();
                        }
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Clears the bound and broadcast flags and marks the upload activity as not
                // uploading.
                UploadRecordService.serviceBound = false;
                UploadActivity.uploadInProgress = false;
                UploadRecordService.suppressBroadcast = false;
            }
        };
        public final WeakReference<ImportMeterRecordService> serviceRef;

        public ImportMeterHandler(ImportMeterRecordService service)
        {
            this.serviceRef = new WeakReference<ImportMeterRecordService>(service);
            // Reset so the first notification of this handler follows the ImportActivity.resumed
            // rule.
            ImportMeterRecordService.debugEnabled = false;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // A null message or a collected service is ignored with no notification or broadcast.
            if (msg != null && this.serviceRef != null)
            {
                ImportMeterRecordService service = this.serviceRef.get();
                if (service != null)
                {
                    String notificationTitle = service.getString(R.string.import_title);
                    String notificationText = "";

                    // Builds the notification text for each code; codes not listed keep the empty
                    // default.
                    switch (msg.what)
                    {
                        case 1:
                            notificationText = service.getString(R.string.import_process_ready_to_import);
                            break;
                        // Codes 2, 4, 5 and 6 share the pairing and meter selection text.
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                            notificationText = service.getString(R.string.confirm_pairing_and_selected_list);
                            break;
                        // Connect success has empty text, though it is still broadcast.
                        case 10:
                            break;
                        case 9:
                            notificationText = service.getString(R.string.import_process_connecting_meter);
                            break;
                        case 11:
                            // The plural string is chosen by the count and also formats it.
                            int importCount = msg.getData().getInt("IMPORT_RECORDS");
                            notificationText = service.getResources().getQuantityString(R.plurals.importing, importCount, importCount);
                            break;
                        case 8:
                            notificationText = service.getString(R.string.import_failed_the_meter_is_not_support_in_tdlink_library);
                            break;
                        case 16:
                            notificationText = service.getString(R.string.nfc_listen);
                            break;
                        case 17:
                            notificationText = service.getString(R.string.nfc_read);
                            break;
                        case 18:
                            notificationText = service.getString(R.string.nfc_write);
                            break;
                        // Codes 3, 7, 14 and 20 are worded by nfcMode: Bluetooth advice for 0,
                        // read timeout for 1, write timeout above that.
                        case 3:
                        case 7:
                        case 14:
                        case 20:
                            // nfcMode 0 is a Bluetooth import, 1 an NFC read, anything else an NFC write
                            if (service.nfcMode == 0)
                            {
                                notificationText = service.getString(R.string.import_failed_confirm_bluetooth_turned_on);
                            }
                            else
                            {
                                if (service.nfcMode == 1)
                                {
                                    notificationText = service.getString(R.string.nfc_read_timeout);
                                }
                                else
                                {
                                    notificationText = service.getString(R.string.nfc_write_timeout);
                                }
                            }
                            break;
                        case 15:
                            notificationText = service.getString(R.string.android_device_not_support_bluetooth);
                            break;
                        case 19:
                            // Below nfcMode 2 the finish message repeats the text of the previous
                            // message, which is still in action at this point.
                            if (service.nfcMode < 2)
                            {
                                notificationText = service.action;
                            }
                            else
                            {
                                notificationText = service.getString(R.string.nfc_write_finish);
                            }
                            break;
                        case 13:
                            notificationText = service.getString(R.string.import_successful_no_record_to_import);
                            break;
                        case 12:
                            notificationText = service.getString(R.string.import_successful);
                            // With AUTO_UPLOAD on, success starts an upload: a binding left in
                            // uploadState 10 is reset and unbound first, then a new binding is
                            // made if none is active.
                            if (Boolean.valueOf(PrefsUtils.getPreference(service.getApplicationContext(), "AUTO_UPLOAD", false).toString()))
                            {
                                if (UploadRecordService.uploadState == 10)
                                {
                                    UploadRecordService.uploadState = 0;
                                    UploadRecordService.uploadMessage = "";
                                    if (UploadRecordService.serviceBound)
                                    {
                                        if (this.uploadService != null)
                                        {
                                            this.uploadService.getApplicationContext().unbindService(this.uploadConnection);
                                            UploadRecordService.serviceBound = false;
                                            UploadRecordService.suppressBroadcast = false;
                                        }
                                    }
                                }
                                if (!UploadRecordService.serviceBound)
                                {
                                    Intent uploadIntent = new Intent(service, UploadRecordService.class);
                                    // BIND_AUTO_CREATE creates UploadRecordService if it is not
                                    // running; onServiceConnected then starts its upload thread.
                                    service.getApplicationContext().bindService(uploadIntent, this.uploadConnection, BIND_AUTO_CREATE);
                                }
                            }
                            break;
                        case 21:
                            Bundle data = msg.getData();

                            // The text uses the error code, project code and serial number carried
                            // in the message's bundle.
                            int result = data.getInt("RESPONSE_ERRCODE");
                            String id = data.getString("RESPONSE_ERRCODE_PROJ_CODE");
                            String serial = data.getString("RESPONSE_ERRCODE_SERIAL_NO");

                            notificationText = String.format("Received error code %d from %s, sn:%s", result, id, serial);

                            break;
                        case 22:
                            int progress = msg.getData().getInt("IMPORT_RECORDS");
                            int total = msg.getData().getInt("TOTAL_RECORDS");
                            notificationText = String.format("Import %d of %d records", progress, total);
                            break;
                        case 25:
                            data = msg.getData();
                            notificationText = data.getString("IMPORT_FAIL");
                            break;
                        case 23:
                            notificationText = String.format("Incorporate %d QC records", msg.getData().getInt("QC_RECORDS"));
                            break;
                        case 24:
                            // Only the number is shown, e.g. a count of 7 gives "7".
                            notificationText = String.format("%d", msg.getData().getInt("IMPORT_RECORDS"));
                            break;
                        default:

                            break;
                    }

                    // While the import screen is in front, a notification is only shown if one is already showing
                    if (!ImportActivity.resumed || ImportMeterRecordService.debugEnabled)
                    {
                        // From here on, later messages post even while the import screen is in
                        // front, until the flag is reset.
                        if (!ImportMeterRecordService.debugEnabled)
                        {
                            ImportMeterRecordService.debugEnabled = true;
                        }

                        service.mainConfig = new NotificationCompat.Builder(service, NotificationPublisher.CHANNEL_ID);
                        service.mainConfig.setSmallIcon(R.drawable.ic_notification_launcher);
                        service.mainConfig.setAutoCancel(true);

                        Intent notificationIntent = new Intent(service, ImportActivity.class);
                        notificationIntent.putExtra("START_BY_IMPORT_SERVICE", true);
                        // The notification opens ImportActivity with the message code as STATE and
                        // a flag marking the service as the source.
                        notificationIntent.putExtra("STATE", msg.what);
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                        // Back stack made of the parent activities declared in the manifest, then the import screen
                        int pendingFlags = Build.VERSION.SDK_INT >= 31
                                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                                : PendingIntent.FLAG_UPDATE_CURRENT;
                        PendingIntent pendingIntent = TaskStackBuilder.create(service)
                                .addNextIntentWithParentStack(notificationIntent).getPendingIntent(0, pendingFlags);
                        service.mainConfig.setContentIntent(pendingIntent);
                        service.mainConfig.setContentTitle(notificationTitle);
                        service.mainConfig.setContentText(notificationText);

                        // Every message except finish shows an indeterminate progress bar, so the
                        // finish notification appears without one.
                        if (msg.what != 19) {
                            NotificationCompat.Builder builder = service.mainConfig;
                            builder.setProgress(0, 0, true);
                        }

                        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                        Notification notification = service.mainConfig.build();
                        // A fixed id makes each new notification replace the previous one.
                        notificationManager.notify(13872013, notification);
                    }

                    // Updated for every message, whether or not a notification was posted, so the
                    // finally block in ImportThread and the next finish message can read it.
                    service.action = notificationText;
                    lastErrorCode = msg.what;
                    lastError = notificationText;

                    // Broadcast
                    Intent broadcastIntent = new Intent();

                    // Each code maps to one broadcast action; codes 8 and 20 share one, and codes
                    // not listed send an intent with no action.
                    switch (msg.what)
                    {
                        case 1:
                            broadcastIntent.setAction("com.velveria.tdlink.hm2.READY_START_IMPORT");
                            break;
                        case 2:
                            broadcastIntent.setAction("com.velveria.tdlink.hm2.NEED_TO_PAIR_DEVICE");
                            break;
                        case 8:
                        case 20:
                            broadcastIntent.setAction("com.velveria.tdlink.hm2.BT_NOT_ENABLED_EXCEPTION");
                            break;
                        case 15:
                            broadcastIntent.setAction("com.velveria.tdlink.hm2.NOT_SUPPORT_BLUETOOTH");
                            break;
                        case 14:
                            broadcastIntent.setAction("com.velveria.tdlink.hm2.COMMUICATION_TIMEOUT");
                            break;
                        case 7:
                            broadcastIntent.setAction("com.velveria.tdlink.hm2.EXCEED_RETRY_TIMES");
                            break;
                        case 5:
                            broadcastIntent.setAction("com.velveria.tdlink.hm2.CONNECTED_METER_NOT_CORRECT");
                            break;
                        case 3:
                            broadcastIntent.setAction("com.velveria.tdlink.hm2.UNKNOWN_EXCEPTION");
                            break;
                        case 4:
                            broadcastIntent.setAction("com.velveria.tdlink.hm2.NEED_TO_SELECT_ONE_METER_TO_IMPORT");
                            break;
                        case 9:
                            broadcastIntent.setAction("com.velveria.tdlink.hm2.CONNECTING_METER");
                            break;
                        case 10:
                            broadcastIntent.setAction("com.velveria.tdlink.hm2.CONNECT_METER_SUCCESS");
                            break;
                        case 11:
                            broadcastIntent.setAction("com.velveria.tdlink.hm2.IMPORTING");
                            break;
                        case 12:
                            broadcastIntent.setAction("com.velveria.tdlink.hm2.IMPORT_SUCCESSFUL");
                            break;
                        case 13:
                            broadcastIntent.setAction("com.velveria.tdlink.hm2.NO_RECORD_TO_IMPORT");
                            break;
                        case 6:
                            broadcastIntent.setAction("com.velveria.tdlink.hm2.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE");
                            break;
                        case 19:
                            broadcastIntent.setAction("com.velveria.tdlink.hm2.FINISH_IMPORT");
                            break;
                        case 24:
                            broadcastIntent.setAction("com.velveria.tdlink.hm2.INTENT_RESPONSE_COUNTS");
                            break;
                        case 23:
                            broadcastIntent.setAction("com.velveria.tdlink.hm2.INTENT_RESPONSE_QC_COUNT");
                            break;
                        case 25:
                            broadcastIntent.setAction("com.velveria.tdlink.hm2.INTENT_RESPONSE_FAIL");
                            break;
                        case 21:
                            broadcastIntent.setAction("com.velveria.tdlink.hm2.RESPONSE_ERRCODE");
                            break;
                        case 22:
                            broadcastIntent.setAction("com.velveria.tdlink.hm2.RESPONSE_COUNT_TOTALCOUNT");
                            break;
                        case 16:
                            broadcastIntent.setAction("com.velveria.tdlink.hm2.NFC_LISTEN");
                            break;
                        case 17:
                            broadcastIntent.setAction("com.velveria.tdlink.hm2.NFC_READ");
                            break;
                        case 18:
                            broadcastIntent.setAction("com.velveria.tdlink.hm2.NFC_WRITE");
                            break;
                        default:
                            break;
                    }

                    // Every broadcast carries the message text under IMPORT_MESSAGE, including
                    // codes whose text is empty.
                    broadcastIntent.putExtra("IMPORT_MESSAGE", service.action);
                    service.getApplicationContext().sendBroadcast(broadcastIntent);

                    // The finish message unbinds the connection recorded on the service and resets
                    // the notification flag, so the next import starts with the resumed rule
                    // again.
                    if (msg.what == 19 && ImportMeterRecordService.bound && service.serviceConnection != null)
                    {
                        service.getApplicationContext().unbindService(service.serviceConnection);
                        ImportMeterRecordService.bound = false;
                        ImportMeterRecordService.debugEnabled = false;
                    }

                }
            }
        }
    }
}
