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
import data.RecordDatabase;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import measure.MeasureType;
import measure.StripType;
import model.MeterProfile;
import nfc.NfcHelper;
import nfcio.NfcReadTask;
import nfcio.NfcUtil;
import notification.NotificationBuilder;
import unit.UnitConverter;
import app.database.DbHelper;
import app.database.PrefsUtils;

public class ImportMeterRecordService extends Service {

    public final class LocalBinder extends Binder {
    }

    public static boolean importing;
    public static boolean syncing;
    public static int status;
    public static String lastError = "";
    public static boolean completed;
    public NotificationBuilder mainConfig;
    public ImportThread importThread;
    public ImportMeterHandler handler;
    public Looper looper;
    public ServiceHandler serviceHandler;
    public SQLiteDatabase database;
    public RecordDatabase importStore;
    public MedicalRecordTable connectionHolder;
    public ServiceConnection serviceConnection;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothConnection deviceManager;
    public BaseReader meter;
    public String meterId;
    public boolean pending2;
    public boolean pending;
    public int nfcMode;
    public byte[] buffer;
    public Intent intent;
    public boolean active;
    public NfcHelper importer;
    public boolean reading;
    public boolean bound2;
    public String action;
    public final LocalBinder binder = new LocalBinder();
    public int retryCount = 0;
    public final boolean enabled;

    public ImportMeterRecordService() {
        enabled = true;
    }

    // Maps a measurement to its numeric type code.
    public static int getTypeCode(Measurement measurement) {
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

    public static int getState(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.nfcMode;
    }

    public static Intent getStartIntent(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.intent;
    }

    public static boolean isEnabled2(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.enabled;
    }

    public static int getStage(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.retryCount;
    }

    public static void setStage(ImportMeterRecordService importMeterRecordService, int stage) {
        importMeterRecordService.retryCount = stage;
    }

    public static boolean isPending(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.pending2;
    }

    public static boolean isReady(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.pending;
    }

    public static String getMeterId(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.meterId;
    }

    public static void setMeterId(ImportMeterRecordService importMeterRecordService, String id) {
        importMeterRecordService.meterId = id;
    }

    public static BaseReader getMeterConnection(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.meter;
    }

    public static void setMeterConnection(ImportMeterRecordService importMeterRecordService, BaseReader baseReader) {
        importMeterRecordService.meter = baseReader;
    }

    public static boolean isReading(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.reading;
    }

    public static void clearReading(ImportMeterRecordService importMeterRecordService) {
        importMeterRecordService.reading = false;
    }

    public static boolean isWaiting(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.bound2;
    }

    public static void clearWaiting(ImportMeterRecordService importMeterRecordService) {
        importMeterRecordService.bound2 = false;
    }

    // Starts reading an NfcV tag discovered by the main activity on a background thread.
    public static void processTag(ImportMeterRecordService importMeterRecordService) {
        if (importMeterRecordService.nfcMode >= 2) {
            importMeterRecordService.handler.sendEmptyMessage(18);
            NfcHelper nfcHelper = importMeterRecordService.importer;
            Tag tag = MainActivity.nfcTag;
            String tagAction = MainActivity.nfcAction;
            byte[] data = importMeterRecordService.buffer;
            Activity activity = nfcHelper.activity;
            int nfcFlag = NfcUtil.flag;
            if (("android.nfc.action.TAG_DISCOVERED".equals(tagAction) || "android.nfc.action.TECH_DISCOVERED".equals(tagAction)) && tag != null) {
                String[] techList = tag.getTechList();
                String name = NfcV.class.getName();
                boolean found = false;
                for (String tech : techList) {
                    if (name.equals(tech)) {
                        found = true;
                        break;
                    }
                }
                if (found && data.length > 0) {
                    Thread thread = new Thread(new NfcReadTask(activity, tag, data, nfcHelper.listener));
                    thread.setPriority(2);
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
        int i;
        if (measurement instanceof GlucoseMeasurement) {
            MedicalRecordTable record = importMeterRecordService.connectionHolder;
            String typeCode = String.valueOf(getTypeCode(measurement));
            GlucoseMeasurement glucoseMeasurement = (GlucoseMeasurement) measurement;
            i = record.insert(typeCode, flag, glucoseMeasurement.value, glucoseMeasurement.date.getTime());
        } else {
            MedicalRecordTable medicalRecordTable = importMeterRecordService.connectionHolder;
            String typeCode = String.valueOf(getTypeCode(measurement));
            double value = measurement instanceof HematocritMeasurement ? (int) ((HematocritMeasurement) measurement).value : measurement instanceof KetoneMeasurement ? ((KetoneMeasurement) measurement).value : measurement instanceof HemoglobinMeasurement ? ((HemoglobinMeasurement) measurement).value : measurement instanceof LactateMeasurement ? ((LactateMeasurement) measurement).value : measurement instanceof UricAcidMeasurement ? ((UricAcidMeasurement) measurement).value : measurement instanceof CholesterolMeasurement ? (int) ((CholesterolMeasurement) measurement).value : measurement instanceof TriglycerideMeasurement ? ((TriglycerideMeasurement) measurement).value : 0.0d;
            i = medicalRecordTable.insert(typeCode, flag, value, ((RangedMeasurement) measurement).date.getTime());
        }
        return i;
    }

    public static void updateLastImport(ImportMeterRecordService importMeterRecordService, MeterProfile meterProfile, String profileKey, String meterValue, String lastImport) {
        if (meterProfile == null) {
            meterProfile = importMeterRecordService.importStore.findMeterProfile(profileKey);
        }
        PrefsUtils.savePreference(importMeterRecordService.getApplicationContext(), "METER", meterValue);
        meterProfile.lastImport = lastImport.getBytes();
        RecordDatabase recordDatabase = importMeterRecordService.importStore;
        if (meterProfile.lastImport != null) {
            MeterProfileTable meterProfileTable = (MeterProfileTable) recordDatabase.table;
            HashMap hashMap = new HashMap();
            hashMap.put("last_import", meterProfile.lastImport);
            HashMap hashMap2 = new HashMap();
            hashMap2.put("_id", String.valueOf(meterProfile.id));
            meterProfileTable.update(hashMap, hashMap2);
        }
    }

    public static HematocritMeasurement toHematocrit(ImportMeterRecordService importMeterRecordService, Measurement measurement) {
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
        if (hematocritMeasurement == null || (int) hematocritMeasurement.value == 65535) {
            return null;
        }
        return hematocritMeasurement;
    }

    public static BluetoothConnection getDeviceManager(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.deviceManager;
    }

    public static BluetoothAdapter getBluetoothAdapter(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.bluetoothAdapter;
    }

    public static ImportMeterHandler getImportHandler(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.handler;
    }

    public static NfcHelper getNfcReader(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.importer;
    }

    public static void clearNfcReader(ImportMeterRecordService importMeterRecordService) {
        importMeterRecordService.importer = null;
    }

    public static boolean isActive(ImportMeterRecordService importMeterRecordService) {
        return importMeterRecordService.active;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        Message message = serviceHandler.obtainMessage();
        message.what = 0;
        serviceHandler.sendMessage(message);
        return binder;
    }

    @Override
    public final void onCreate() {
        HandlerThread thread = new HandlerThread("ImportMeterRecordServiceArguments", 10);
        thread.start();
        boolean demoMode = Boolean.valueOf(PrefsUtils.getPreference(getApplicationContext(), "DEMO_MODE", Boolean.FALSE).toString());
        SQLiteDatabase writableDatabase = database = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
        importStore = new RecordDatabase(writableDatabase, demoMode, getApplicationContext());
        connectionHolder = new MedicalRecordTable(database, 0);
        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper, this);
        bluetoothAdapter = UnitConverter.getDefaultAdapter();
        handler = new ImportMeterHandler(this);
        getApplicationContext();
    }

    @Override
    public final void onDestroy() {
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        if (importThread != null) {
            importThread = null;
        }
        return super.onUnbind(intent);
    }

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

    public final class ImportThread extends Thread {
        public final HashMap cache = new HashMap<>();

        public ImportThread() {
            this.cache.put("GET_UP_TIME", String.valueOf(PrefsUtils.getPreference(ImportMeterRecordService.this.getApplicationContext(), "GET_UP_TIME", "07:00")));
            this.cache.put("BREAKFAST_TIME", String.valueOf(PrefsUtils.getPreference(ImportMeterRecordService.this.getApplicationContext(), "BREAKFAST_TIME", "08:00")));
            this.cache.put("LUNCH_TIME", String.valueOf(PrefsUtils.getPreference(ImportMeterRecordService.this.getApplicationContext(), "LUNCH_TIME", "12:00")));
            this.cache.put("DINNER_TIME", String.valueOf(PrefsUtils.getPreference(ImportMeterRecordService.this.getApplicationContext(), "DINNER_TIME", "18:00")));
            this.cache.put("SLEEP_TIME", String.valueOf(PrefsUtils.getPreference(ImportMeterRecordService.this.getApplicationContext(), "SLEEP_TIME", "23:00")));
        }

        public static MeasureType getType(Measurement ms) {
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
    }
}
