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

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import bits.BitUtils;
import app.bluetooth.BluetoothConnection;
import common.Checks;
import app.health.db.MedicalRecordTable;
import app.health.db.MeterProfileTable;
import device.DeviceUtils;
import errors.BluetoothNotEnabledException;
import errors.NeedSelectMeterException;
import exceptions.AndroidDeviceBluetoothUtilException;
import exceptions.CommunicationTimeoutException;
import exceptions.ExceedRetryTimesException;
import exceptions.MeterCmdWrongException;
import exceptions.NotSupportBluetoothException;
import exceptions.NotSupportMeterException;
import factory.ReaderFactory;
import measure.MeasureType;
import measure.ResultSource;
import measure.StripType;
import model.MeterProfile;
import app.reader.BaseReader;
import app.reader.HistoryParser;
import reader.MeterReader;
import app.reader.PeriodicReader;
import repository.RecordRepository;
import support.ImportSupport;
import app.database.PrefsUtils;

import notification.NotificationBuilder;

/**
 * Background service that connects to a meter over Bluetooth or NFC and imports its records.
 */
public class ImportMeterRecordService extends Service {
    public static boolean importing;
    public static int lastErrorCode;
    public NotificationBuilder notificationBuilder;
    public ImportThread importThread;
    public ImportMeterHandler importHandler;
    public Looper looper;
    public ServiceHandler serviceHandler;
    public SQLiteDatabase database;
    public RecordRepository recordRepository;
    public MedicalRecordTable recordTable;
    public ServiceConnection serviceConnection;
    public BluetoothAdapter bluetoothAdapter;
    public BaseReader meterConnection;
    public String meterId;
    public boolean reading;
    public int state;
    public byte[] rawData;
    public Intent startIntent;
    public boolean active;
    public ImportSupport importSupport;
    public boolean waiting;
    public boolean reset;
    public String action;
    public final LocalBinder binder = new LocalBinder();
    public int retryCount = 0;
    public final boolean enabled;

    public static final class ServiceHandler extends Handler {
        public final WeakReference<ImportMeterRecordService> serviceRef;

        public ServiceHandler(Looper looper, ImportMeterRecordService service) {
            super(looper);
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public final void handleMessage(Message message) {
            if ((ImportMeterRecordService) serviceRef.get() != null) {
                int what = message.what;
            }
        }
    }

    public final class LocalBinder extends Binder {}

    public final class ImportThread extends Thread {
        public final HashMap recordCache = new HashMap<>();

        @Override
        @SuppressLint("LongLogTag")
        public final void run() {
            Looper.prepare();
            ImportMeterRecordService service = ImportMeterRecordService.this;
            boolean demoMode = Boolean.valueOf(PrefsUtils.getPreference(service.getApplicationContext(), "DEMO_MODE",
                    Boolean.FALSE).toString());
            String serialNumber = "";
            ImportMeterRecordService.importing = true;
            if (ImportMeterRecordService.getDeviceManager(service) != null) {
                String failMessage = "";
                try {
                    if (ImportMeterRecordService.getBluetoothAdapter(service) != null
                            && !ImportMeterRecordService.getBluetoothAdapter(service).isEnabled()) {
                        throw new BluetoothNotEnabledException();
                    }
                    ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(1);
                    ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(9);
                    int mode = ImportMeterRecordService.getImportMode(service);

                    // Whether a Bluetooth meter still has to be connected before reading
                    boolean connectMeter = false;
                    if (mode != 0) {
                        if (!Checks.isEmpty(ImportMeterRecordService.getNfcReader(service).tag)) {
                            if (ImportMeterRecordService.getImportMode(service) == 1) {
                                ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(16);
                                ImportMeterRecordService.getNfcReader(service).read();
                            } else if (ImportMeterRecordService.getImportMode(service) == 2) {
                                ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(18);
                                if (!ImportMeterRecordService.isReadDeferred(service)) {
                                    ImportMeterRecordService.getNfcReader(service).startRead(
                                            ImportMeterRecordService.getStartIntent(service),
                                            ImportMeterRecordService.getImportMode(service));
                                } else if (ImportMeterRecordService.isReadForced(service)) {
                                    ImportMeterRecordService.getNfcReader(service).startRead(
                                            ImportMeterRecordService.getStartIntent(service),
                                            ImportMeterRecordService.getImportMode(service));
                                }
                                ImportMeterRecordService.setStage(service, 1);
                            } else if (ImportMeterRecordService.getImportMode(service) == 3) {
                                ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(16);
                                ImportMeterRecordService.getNfcReader(service).read();
                            }
                        }
                    } else if (!ImportMeterRecordService.isPending(service)
                            || ImportMeterRecordService.isReady(service)) {
                        int deviceState = ImportMeterRecordService.getDeviceManager(service).getState();
                        connectMeter = deviceState != 4
                                && ImportMeterRecordService.getDeviceManager(service).getState() != 3;
                    }

                    if (connectMeter) {
                        if (TextUtils.isEmpty(ImportMeterRecordService.getMeterAddress(service))) {
                            throw new NeedSelectMeterException();
                        }
                        BluetoothDevice device = DeviceUtils.getRemoteDevice(
                                ImportMeterRecordService.getMeterAddress(service));
                        if (ImportMeterRecordService.isReady(service)) {
                            ImportMeterRecordService.getDeviceManager(service)
                                    .connectLe(service.getApplicationContext(), device);
                        } else {
                            ImportMeterRecordService.getDeviceManager(service).connect(device);
                        }
                        long startMillis = System.currentTimeMillis();
                        while (ImportMeterRecordService.getDeviceManager(service).getState() != 3) {
                            if (System.currentTimeMillis() - startMillis > 10000L) {
                                throw new CommunicationTimeoutException();
                            }
                        }
                        if (ImportMeterRecordService.isReady(service)) {
                            ImportMeterRecordService.getDeviceManager(service).startLeConnectedThread();
                        }
                    }

                    try {
                        if (ImportMeterRecordService.getImportMode(service) != 0) {
                            ImportMeterRecordService.setStage(service, 0);
                            if (ImportMeterRecordService.getImportMode(service) == 1
                                    || ImportMeterRecordService.getImportMode(service) >= 2
                                    && !ImportMeterRecordService.isReadDeferred(service)
                                    || ImportMeterRecordService.isReadForced(service)) {
                                long startMillis = System.currentTimeMillis();
                                while (ImportMeterRecordService.getMeterConnection(service) == null) {
                                    if (ImportMeterRecordService.getStage(service) == -1) {
                                        throw new CommunicationTimeoutException();
                                    }
                                    if (System.currentTimeMillis() - startMillis > 15000.0F) {
                                        throw new CommunicationTimeoutException();
                                    }
                                    Thread.sleep(1000L);
                                }
                                Thread.sleep(1000L);
                            }
                            if (ImportMeterRecordService.getImportMode(service) >= 2) {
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
                                    ImportMeterRecordService.pollMeter(service);
                                }
                            }
                        } else {
                            ImportMeterRecordService.setMeterConnection(service,
                                    ReaderFactory.create(ImportMeterRecordService.getDeviceManager(service)));
                        }
                        if (ImportMeterRecordService.getMeterConnection(service) == null
                                && ImportMeterRecordService.getImportMode(service) != 2) {
                            throw new NotSupportMeterException();
                        }
                    } catch (Exception e) {
                        // Any failure while waiting for the meter is reported as a timeout
                        throw new CommunicationTimeoutException();
                    }

                    if (ImportMeterRecordService.getImportMode(service) < 2) {
                        ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(10);
                        if (ImportMeterRecordService.getImportMode(service) == 0) {
                            ImportMeterRecordService.getMeterConnection(service).setDateTime(new Date());
                        }
                        String model;
                        if (ImportMeterRecordService.getImportMode(service) == 0) {
                            model = ImportMeterRecordService.getMeterConnection(service).getModel().getValue();
                            serialNumber = ImportMeterRecordService.getMeterConnection(service).getSerialNumber()
                                    .getValue();
                        } else {
                            model = String.valueOf(((HistoryParser) ImportMeterRecordService.getMeterConnection(service))
                                    .getModelCode());
                            serialNumber = String.valueOf(((HistoryParser) ImportMeterRecordService
                                    .getMeterConnection(service)).getSerial());
                        }
                        PrefsUtils.savePreference(service.getApplicationContext(), "METER", serialNumber);
                        boolean equals = model.equals("3261");
                        int extension = (equals
                                ? Integer.valueOf(PrefsUtils.getPreference(service.getApplicationContext(),
                                "IMPORT_EXTENSION", Integer.valueOf(0)).toString()).intValue() : 0) + 1;
                        int recordCount;
                        if (ImportMeterRecordService.getImportMode(service) == 0) {
                            recordCount = ImportMeterRecordService.getMeterConnection(service)
                                    .getRecordCount(StripType.values()[extension]).getCount();
                        } else {
                            recordCount = ((HistoryParser) ImportMeterRecordService.getMeterConnection(service))
                                    .getTotalCount().getCount();
                            ImportMeterRecordService.setMeterId(service, "TD4206" + serialNumber);
                        }
                        RecordRepository repository = ImportMeterRecordService.getRecordRepository(service);
                        String address = ImportMeterRecordService.getMeterAddress(service);
                        int profileCount = ((MeterProfileTable) repository.profileTable).countByAddress(address);
                        if (profileCount == 0) {
                            ImportMeterRecordService.getRecordRepository(service)
                                    .addProfile(ImportMeterRecordService.getMeterAddress(service), model, serialNumber);
                        }

                        List list;
                        if (recordCount > 0) {
                            MeterProfile profile = ImportMeterRecordService.getRecordRepository(service)
                                    .getProfile(ImportMeterRecordService.getMeterAddress(service));
                            list = new ArrayList<>();
                            int qcCount = 0;
                            int importedCount = 0;
                            int existedCount = 0;
                            String lastRecordTime = null;
                            Measurement previous = null;
                            for (int index = 0; index < recordCount; index++) {
                                Measurement record;
                                if (ImportMeterRecordService.getImportMode(service) == 0) {
                                    record = ImportMeterRecordService.getMeterConnection(service)
                                            .getRecord(index, StripType.values()[extension]);
                                } else {
                                    record = ((HistoryParser) ImportMeterRecordService.getMeterConnection(service))
                                            .readRecord(index);
                                    if (record == null) {
                                        break;
                                    }
                                }
                                if (record instanceof UricAcidMeasurement) {
                                    ((UricAcidMeasurement) record).setValue(
                                            ((UricAcidMeasurement) record).getValue() / 10.0);
                                }
                                if (index == 0) {
                                    if (ImportMeterRecordService.getImportMode(service) == 0) {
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
                                if (ImportMeterRecordService.getMeterConnection(service) instanceof MeterReader) {
                                    List<Integer> offsets = ((MeterReader) ImportMeterRecordService
                                            .getMeterConnection(service)).getOffsets(type);
                                    if (offsets.get(0).intValue() != 0 || offsets.get(1).intValue() != 0) {
                                        if (record instanceof GlucoseMeasurement) {
                                            ((GlucoseMeasurement) record).applyOffset(offsets.get(0).intValue(),
                                                    offsets.get(1).intValue());
                                            ((GlucoseMeasurement) record).recalculate();
                                        } else {
                                            if (((RangedMeasurement) record).getKind() == ResultSource.UA) {
                                                double value = ((UricAcidMeasurement) record).getValue();
                                                ((UricAcidMeasurement) record).setValue(
                                                        ((UricAcidMeasurement) record).getValue() * 10.0);
                                                ((RangedMeasurement) record).applyOffset(offsets.get(0).intValue(),
                                                        offsets.get(1).intValue());
                                                ((UricAcidMeasurement) record).setValue(value);
                                            } else {
                                                ((RangedMeasurement) record).applyOffset(offsets.get(0).intValue(),
                                                        offsets.get(1).intValue());
                                            }
                                            ((RangedMeasurement) record).recalculate();
                                        }
                                    }
                                }

                                int existing = ImportMeterRecordService.findExistingRecord(service, demoMode, record);
                                boolean isNew = existing <= 0;
                                if (!isNew && existing != 9999) {
                                    existedCount++;
                                    if (existedCount == 3) {
                                        Log.e("0911", "isExistedCnt==3");
                                        if (importedCount == 0) {
                                            Log.e("0911", "importRecordsCnt=0");
                                            ImportMeterRecordService.updateLastImport(service, profile,
                                                    ImportMeterRecordService.getMeterAddress(service), serialNumber,
                                                    lastRecordTime);
                                        }
                                        break;
                                    }
                                }
                                if (!isNew) {
                                    continue;
                                }

                                if (profile == null) {
                                    profile = ImportMeterRecordService.getRecordRepository(service)
                                            .getProfile(ImportMeterRecordService.getMeterAddress(service));
                                }
                                boolean glucose = record instanceof GlucoseMeasurement;
                                ResultSource qc = ResultSource.QC;
                                if (!glucose) {
                                    if (!(record instanceof HematocritMeasurement)) {
                                        if (((RangedMeasurement) record).getSource() == qc) {
                                            continue;
                                        }
                                        previous = record;
                                    } else if (!(((RangedMeasurement) record).getSource() == qc && previous != null
                                            && ((RangedMeasurement) record).getPairKey().equals(previous.getKey())
                                            || ((RangedMeasurement) record).getSource() != qc)) {
                                        continue;
                                    }
                                } else {
                                    if (((GlucoseMeasurement) record).getSource() == qc) {
                                        qcCount++;
                                        continue;
                                    }
                                    previous = record;
                                }

                                ArrayList records = new ArrayList<>();
                                records.add(record);
                                boolean reportProgress;
                                if (!(ImportMeterRecordService.getMeterConnection(service) instanceof PeriodicReader)) {
                                    HematocritMeasurement paired = ImportMeterRecordService.toHematocrit(service, record);
                                    if (paired != null) {
                                        records.add(paired);
                                    }
                                    RecordRepository recordRepository = ImportMeterRecordService.getRecordRepository(service);
                                    Context applicationContext = service.getApplicationContext();
                                    HashMap cache = recordCache;
                                    list = records;
                                    recordRepository.saveRecords(applicationContext, records, profile, cache,
                                            demoMode, extension);
                                    if (BitUtils.isSet(1, 1)) {
                                        importedCount++;
                                    }
                                    Message message = ImportMeterRecordService.getImportHandler(service)
                                            .obtainMessage(24);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("IMPORT_RECORDS", importedCount);
                                    message.setData(bundle);
                                    ImportMeterRecordService.getImportHandler(service).sendMessage(message);
                                    reportProgress = true;
                                } else {
                                    records.clear();
                                    reportProgress = false;
                                    if (record instanceof HematocritMeasurement) {
                                        if (((RangedMeasurement) record).getSource() != qc || previous == null
                                                || !((RangedMeasurement) record).getPairKey().equals(previous.getKey())) {
                                            reportProgress = true;
                                        } else {
                                            records.add(previous);
                                            records.add(record);
                                            ImportMeterRecordService.getRecordRepository(service)
                                                    .saveRecords(service.getApplicationContext(),
                                                            records, profile, recordCache, demoMode, extension);
                                            if (BitUtils.isSet(1, 1)) {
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
                                    list = records;
                                }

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
                                    int currentMode = ImportMeterRecordService.getImportMode(service);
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

                            if (importedCount > 0) {
                                ImportMeterRecordService.updateLastImport(service, profile,
                                        ImportMeterRecordService.getMeterAddress(service), serialNumber,
                                        lastRecordTime);
                                Message message = ImportMeterRecordService.getImportHandler(service).obtainMessage(22);
                                Bundle bundle = new Bundle();
                                bundle.putInt("IMPORT_RECORDS", importedCount);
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

                        if (list != null && list.size() > 0) {
                            ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(12);
                        } else {
                            ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(13);
                        }
                    }
                } catch (NeedSelectMeterException e) {
                    Log.e("ImportMeterRecordService", "NeedSelectMeterException", e);
                    ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(4);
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
                    if (!TextUtils.isEmpty(failMessage)) {
                        Message message = ImportMeterRecordService.getImportHandler(service).obtainMessage(25);
                        Bundle bundle = new Bundle();
                        bundle.putString("IMPORT_FAIL", failMessage);
                        message.setData(bundle);
                        ImportMeterRecordService.getImportHandler(service).sendMessage(message);
                    }
                    if (ImportMeterRecordService.getImportMode(service) == 0
                            && ImportMeterRecordService.getDeviceManager(service) != null
                            && ImportMeterRecordService.getMeterConnection(service) != null
                            && (ImportMeterRecordService.getDeviceManager(service).getState() == 3
                            || ImportMeterRecordService.getDeviceManager(service).getState() == 4)) {
                        ImportMeterRecordService.getMeterConnection(service).close();
                    }
                    if (ImportMeterRecordService.getDeviceManager(service) != null
                            && ImportMeterRecordService.getBluetoothAdapter(service) != null
                            && ImportMeterRecordService.getBluetoothAdapter(service).isEnabled()) {
                        if (ImportMeterRecordService.getImportMode(service) == 0) {
                            if (ImportMeterRecordService.isReady(service)) {
                                ImportMeterRecordService.getDeviceManager(service).disconnectLe();
                            } else {
                                ImportMeterRecordService.getDeviceManager(service).disconnect();
                                if (service.getPackageManager()
                                        .hasSystemFeature("android.hardware.bluetooth_le")) {
                                    ImportMeterRecordService.getDeviceManager(service).disconnectLe();
                                }
                            }
                        }
                        if (ImportMeterRecordService.getDeviceManager(service).getState() == 0) {
                            if (ImportMeterRecordService.isReady(service)) {
                                try {
                                    Thread.sleep(5000L);
                                } catch (Exception ignored) {
                                }
                                ImportMeterRecordService.getDeviceManager(service).listenLe();
                            } else if (service.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == 0) {
                                ImportMeterRecordService.getDeviceManager(service).listen();
                                if (service.getPackageManager()
                                        .hasSystemFeature("android.hardware.bluetooth_le")) {
                                    ImportMeterRecordService.getDeviceManager(service).listenLe();
                                }
                            }
                        }
                    }
                    ImportMeterRecordService.setMeterConnection(service, null);
                    try {
                        Thread.sleep(200L);
                    } catch (Exception ignored) {
                    }
                    int lastCode = ImportMeterRecordService.lastErrorCode;
                    if (lastCode == 12 || lastCode == 13) {
                        ImportMeterRecordService.getImportHandler(service).sendEmptyMessage(19);
                    }
                    if (ImportMeterRecordService.getNfcReader(service) != null) {
                        ImportMeterRecordService.clearNfcReader(service);
                    }
                    ImportMeterRecordService.importing = false;
                }
            }
            Looper.loop();
        }
    }
}
