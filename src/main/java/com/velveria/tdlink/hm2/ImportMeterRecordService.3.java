package com.velveria.tdlink.hm2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import compat.ActivityParentHelper;
import compat.NotificationBuilder;
import app.health.db.MedicalRecordTable;
import app.reader.BaseReader;
import app.database.PrefsUtils;

public class ImportMeterRecordService extends Service {
    public static boolean bound;
    public static String lastError = "";
    public static int lastErrorCode;
    public final LocalBinder binder = new LocalBinder();
    public String meterId;
    public ServiceConnection serviceConnection;
    public boolean pending2;
    public MedicalRecordTable connectionHolder;
    public String action;
    public NotificationBuilder mainConfig;
    public static boolean debugEnabled;
    public int retryCount = 0;
    public BaseReader meter;
    public BluetoothAdapter bluetoothAdapter;
    public byte[] buffer;
    public int nfcMode;
    public ImportMeterHandler handler;
    public Looper serviceLooper;
    public ServiceHandler serviceHandler;

    public final class LocalBinder extends Binder
    {
    }

    public static final class ImportMeterHandler extends Handler
    {
        public UploadRecordService uploadService;
        public final ServiceConnection uploadConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                UploadRecordService localService = ((UploadRecordService.LocalBinder) service).getService();
                uploadService = localService;
                UploadRecordService.serviceBound = true;
                UploadRecordService.suppressBroadcast = true;
                if (UploadRecordService.serviceBound)
                {
                    localService.connection = this;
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
                UploadRecordService.serviceBound = false;
                UploadActivity.uploadInProgress = false;
                UploadRecordService.suppressBroadcast = false;
            }
        };
        public final WeakReference<ImportMeterRecordService> serviceRef;

        public ImportMeterHandler(ImportMeterRecordService service)
        {
            this.serviceRef = new WeakReference<ImportMeterRecordService>(service);
            ImportMeterRecordService.debugEnabled = false;
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (msg != null && this.serviceRef != null)
            {
                ImportMeterRecordService service = this.serviceRef.get();
                if (service != null)
                {
                    String notificationTitle = service.getString(R.string.import_title);
                    String notificationText = "";

                    switch (msg.what)
                    {
                        case 1:
                            notificationText = service.getString(R.string.import_process_ready_to_import);
                            break;
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                            notificationText = service.getString(R.string.confirm_pairing_and_selected_list);
                            break;
                        case 10:
                            break;
                        case 9:
                            notificationText = service.getString(R.string.import_process_connecting_meter);
                            break;
                        case 11:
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
                                    service.getApplicationContext().bindService(uploadIntent, this.uploadConnection, BIND_AUTO_CREATE);
                                }
                            }
                            break;
                        case 21:
                            Bundle data = msg.getData();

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
                            notificationText = String.format("%d", msg.getData().getInt("IMPORT_RECORDS"));
                            break;
                        default:

                            break;
                    }

                    // While the import screen is in front, a notification is only shown if one is already showing
                    if (!ImportActivity.isForeground || ImportMeterRecordService.debugEnabled)
                    {
                        if (!ImportMeterRecordService.debugEnabled)
                        {
                            ImportMeterRecordService.debugEnabled = true;
                        }

                        service.mainConfig = new NotificationBuilder(service);
                        service.mainConfig.notification.icon = R.drawable.ic_notification_launcher;
                        service.mainConfig.applyDefaults();

                        Intent notificationIntent = new Intent(service, ImportActivity.class);
                        notificationIntent.putExtra("START_BY_IMPORT_SERVICE", true);
                        notificationIntent.putExtra("STATE", msg.what);
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                        // Back stack made of the parent activities declared in the manifest, then the import screen
                        ArrayList<Intent> taskStack = new ArrayList<>();
                        ComponentName parentName = new ComponentName(service, ImportActivity.class);
                        int insertIndex = taskStack.size();
                        try
                        {
                            while (true)
                            {
                                Intent parentIntent = ActivityParentHelper.getParentActivityIntent(service, parentName);
                                if (parentIntent == null)
                                {
                                    break;
                                }
                                taskStack.add(insertIndex, parentIntent);
                                parentName = parentIntent.getComponent();
                            }
                        }
                        catch (PackageManager.NameNotFoundException e)
                        {
                            Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
                            throw new IllegalArgumentException(e);
                        }
                        taskStack.add(notificationIntent);
                        int pendingFlags = Build.VERSION.SDK_INT >= 31
                                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                                : PendingIntent.FLAG_UPDATE_CURRENT;
                        if (taskStack.isEmpty())
                        {
                            throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
                        }
                        Intent[] intents = taskStack.toArray(new Intent[taskStack.size()]);
                        intents[0] = new Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                        PendingIntent pendingIntent = PendingIntent.getActivities(service, 0, intents, pendingFlags, null);
                        service.mainConfig.contentIntent = pendingIntent;
                        service.mainConfig.contentTitle = NotificationBuilder.limitLength(notificationTitle);
                        service.mainConfig.contentText = NotificationBuilder.limitLength(notificationText);

                        if (msg.what != 19) {
                            NotificationBuilder builder = service.mainConfig;
                            builder.progressMax = 0;
                            builder.progress = 0;
                            builder.progressIndeterminate = true;
                        }

                        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                        Notification notification = service.mainConfig.build();
                        notificationManager.notify(13872013, notification);
                    }

                    service.action = notificationText;
                    lastErrorCode = msg.what;
                    lastError = notificationText;

                    // Broadcast
                    Intent broadcastIntent = new Intent();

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

                    broadcastIntent.putExtra("IMPORT_MESSAGE", service.action);
                    service.getApplicationContext().sendBroadcast(broadcastIntent);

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

    public static final class ServiceHandler extends Handler
    {
        public final WeakReference<ImportMeterRecordService> serviceRef;
        public ServiceHandler(Looper looper, ImportMeterRecordService service)
        {
            super(looper);
            this.serviceRef = new WeakReference<ImportMeterRecordService>(
                    service);
        }

        @Override
        public final void handleMessage(Message msg)
        {
            ImportMeterRecordService service = this.serviceRef.get();
            if (service != null) {
                int action = msg.what;
            }
        }
    }

    public final class ImportThread extends Thread
    {
    }
}
