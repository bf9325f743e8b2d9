/*
 * Runs record uploads inside a bound service and reports each stage as notifications and
 * broadcasts. onCreate starts a background HandlerThread whose handler only logs binds, a
 * UiHandler on the creating thread's looper, and a RecordUploader over the helper's writable
 * database. An UploadThread collects its parameters when constructed. When run, it checks the
 * network and URL, calls uploadRecords with the UiHandler and posts integer state codes to it.
 * UiHandler turns each code into text, shows a notification while the upload screen is hidden,
 * stores the state in static fields, broadcasts a matching action, and on code 10 unbinds the
 * stored connection. The static flags are shared by every instance and by the upload and UI
 * threads.
 */
package com.velveria.tdlink.hm2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.nfc.m24lr.DeviceId;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import app.telehealth.UploadStatus;

import app.settings.RecordUploader;

import exceptions.NoInternetException;

import exceptions.UploadFailedException;

import exceptions.UploadException;

import app.database.DbHelper;

import app.database.PrefsUtils;

import unit.UnitConverter;

public class UploadRecordService extends Service {
    /**
     * Set by UiHandler to the code of the last message it handled.
     */
    public static int uploadState;
    /**
     * Text produced for the last handled state, the same text placed in the notification and the
     * broadcast.
     */
    public static String uploadMessage = "";
    /**
     * When true at state 10, UiHandler unbinds connection through the application context and
     * clears this flag.
     */
    public static boolean serviceBound = false;
    /**
     * True while UploadThread.run executes; onDestroy keeps the thread reference while it is set.
     */
    public static boolean isUploading = false;
    /**
     * When true, UiHandler sends no broadcasts; state 10 resets it to false.
     */
    public static boolean suppressBroadcast = false;
    public final LocalBinder binder = new LocalBinder();
    public Looper looper;
    public WorkerHandler workerHandler;
    public UiHandler uiHandler;
    public UploadThread uploadThread;
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Previous notification text; states 9 and 10 reuse it instead of building new text.
     */
    public String lastMessage;
    public RecordUploader uploadRepository;
    /**
     * Unbound through the application context when state 10 arrives and serviceBound is true.
     */
    public ServiceConnection connection;

    @Override
    public final IBinder onBind(Intent intent) {
        // Posts code 0 to the background thread, where WorkerHandler only logs it, before handing
        // out the binder.
        final Message msg = workerHandler.obtainMessage();
        msg.what = 0;
        workerHandler.sendMessage(msg);
        return this.binder;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public final void onCreate() {
        // start() must come before getLooper(), which waits for the thread's looper that
        // WorkerHandler needs.
        final HandlerThread thread = new HandlerThread("UploadRecordServiceArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        NotificationPublisher.createChannel(this);
        // The uploader writes through the shared helper's writable database.
        final SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
        this.uploadRepository = new RecordUploader(db);
        this.looper = thread.getLooper();
        this.workerHandler = new WorkerHandler(looper, this);
        // Built without a looper argument, so it uses the looper of the thread running onCreate,
        // the main thread for a service, and its messages run there.
        this.uiHandler = new UiHandler(this);
    }

    @Override
    public final void onDestroy() {
        // Drops the thread reference only when no upload is running; a running thread is not
        // stopped.
        if (uploadThread != null && !isUploading) {
            uploadThread = null;
        }
        // Quitting ends the background HandlerThread, and messages still queued for WorkerHandler
        // are discarded.
        if (looper != null) {
            looper.quit();
        }
    }

    public static void updateLastUploadTime(UploadRecordService service, boolean isFailed) {
        // A failure stores 0 and a success stores the current epoch milliseconds, so a stored 0
        // follows a failed last attempt.
        final Long v = isFailed ? 0L : Calendar.getInstance().getTimeInMillis();
        PrefsUtils.savePreference(service.getApplicationContext(),
                "LAST_UPLOAD_TIME", v);
    }

    public static final class UiHandler extends Handler {
        /**
         * A weak reference lets the service be collected; messages that arrive after that are
         * ignored.
         */
        public final WeakReference<UploadRecordService> serviceRef;

        public UiHandler(UploadRecordService service) {
            super();
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg != null && serviceRef != null) {
                final UploadRecordService service = serviceRef.get();
                if (service != null) {
                    final String notificationTitle = service.getString(R.string.data_upload);
                    String notificationContent = "";
                    // message codes match the broadcast actions sent below
                    switch (msg.what) {
                        case 1: {
                            notificationContent = service.getString(R.string.upload_message_uploading);
                            break;
                        }
                        case 2: {
                            // Code 2 carries the running count in the bundle; a count of 3, for
                            // example, selects the plural form for 3 and inserts 3 into it.
                            final int count = msg.getData().getInt("UPLOAD_RECORDS");
                            notificationContent = service.getResources()
                                    .getQuantityString(R.plurals.upload_message_upload_records, count, count);
                            break;
                        }
                        case 7: {
                            notificationContent = service.getString(R.string.upload_message_url_error);
                            break;
                        }
                        case 4: {
                            notificationContent = service.getString(R.string.upload_message_upload_fail);
                            // if upload is failed, set the last upload time to 0.
                            updateLastUploadTime(service, true);
                            break;
                        }
                        case 3: {
                            notificationContent = service.getString(R.string.upload_message_upload_successful);
                            // if upload is succeeded, set the last upload time to current time.
                            updateLastUploadTime(service, false);
                            break;
                        }
                        case 5: {
                            notificationContent = service.getString(R.string.upload_message_no_record_to_upload);
                            break;
                        }
                        case 8: {
                            // When the uploader has recorded unmapped device ids, the message
                            // object becomes the text and the upload time is saved as a success.
                            if (RecordUploader.unmappedDeviceIds != null && RecordUploader.unmappedDeviceIds.size() > 0) {
                                updateLastUploadTime(service, false);
                                notificationContent = String.valueOf(msg.obj);
                            } else {
                                // Otherwise arg1 holds the error code. Any code other than 200
                                // shows the failure text, 200 with text "2002" shows the
                                // no-mapping text, and any other 200 shows the URL error.
                                final int status = msg.arg1;
                                final String obj = String.valueOf(msg.obj);
                                if (status != HttpsURLConnection.HTTP_OK) {
                                    notificationContent = service.getString(R.string.upload_message_upload_fail);
                                } else if (obj.equals("2002")) {
                                    notificationContent = service.getString(R.string.upload_message_no_mapping_result);
                                } else {
                                    notificationContent = service.getString(R.string.upload_message_url_error);
                                }
                            }
                            break;
                        }
                        case 6: {
                            notificationContent = service.getString(R.string.connet_to_internet);
                            break;
                        }
                        case 9:
                        case 10: {
                            // States 9 and 10 add no text of their own and repeat whatever the
                            // previous state showed.
                            notificationContent = service.lastMessage;
                            break;
                        }
                        case 11: {
                            notificationContent = service.getString(R.string.upload_message_connection_fail);
                            break;
                        }
                        case 12: {
                            // The bundle key is read exactly as spelled here, so senders must use
                            // the same spelling.
                            final String errCode = msg.getData().getString("UPLOAD_FALI_ERRCODE");
                            notificationContent = String.format("Upload failed: (response:%s)", errCode);
                            break;
                        }
                    }

                    // Notifies only while the upload screen is not visible; the builder is rebuilt
                    // on each message and kept on the service.
                    if (!UploadActivity.visible) {
                        final int state = uploadState;
                        service.notificationBuilder = new NotificationCompat.Builder(service, NotificationPublisher.CHANNEL_ID);
                        service.notificationBuilder.setSmallIcon(R.drawable.ic_notification_launcher);
                        service.notificationBuilder.setAutoCancel(true);
                        final Intent intent = new Intent(service, UploadActivity.class);
                        intent.putExtra("START_BY_UPLOAD_SERVICE", true);
                        intent.putExtra("STATE", msg.what);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        // The tapped notification opens the upload screen with the state code in
                        // STATE. From Android 12 a PendingIntent must declare its mutability, so
                        // FLAG_IMMUTABLE is added only there.
                        final PendingIntent pendingIntent = TaskStackBuilder.create(service)
                                .addNextIntentWithParentStack(intent).getPendingIntent(0,
                                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                                                : PendingIntent.FLAG_UPDATE_CURRENT);
                        service.notificationBuilder.setContentIntent(pendingIntent)
                                .setContentTitle(notificationTitle).setContentText(notificationContent);
                        // the upload progress is determined by the upload records count
                        if (msg.what == 2) {
                            // For example, an UPLOAD_RECORD_SIZE of 10 and UPLOAD_RECORDS of 4
                            // give a determinate bar at 4 of 10. State 10 sets no progress on its
                            // fresh builder, so it shows no bar.
                            final int maxValue = msg.getData().getInt("UPLOAD_RECORD_SIZE");
                            final int curValue = msg.getData().getInt("UPLOAD_RECORDS");
                            service.notificationBuilder.setProgress(maxValue, curValue, false);
                        } else if (msg.what == 10) {
                            // do nothing
                        } else {
                            // upload progress is determined by other states.
                            service.notificationBuilder.setProgress(0, 0, true);
                        }

                        final NotificationManager notifyMgr = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
                        // The fixed id makes each update replace the same notification instead of
                        // adding another one.
                        notifyMgr.notify(78312013,
                                service.notificationBuilder.build());
                    }

                    // Stored before the broadcast, so the intent's UPLOAD_MESSAGE equals this
                    // state's text.
                    service.lastMessage = notificationContent;
                    uploadState = msg.what;
                    uploadMessage = notificationContent;

                    // broadcast the state.
                    if (!suppressBroadcast) {
                        final Intent intent = new Intent();
                        final String notifyStringMessage = service.lastMessage;
                        // Each state code from 1 to 12 maps to its own action string; receivers
                        // tell the states apart only by action.
                        switch (msg.what) {
                            case 1:
                                intent.setAction("com.velveria.tdlink.hm2.UPLOADING");
                                break;
                            case 2:
                                intent.setAction("com.velveria.tdlink.hm2.ONE_RECORD_UPLOAD_DONE");
                                break;
                            case 4:
                                intent.setAction("com.velveria.tdlink.hm2.UPLOAD_FAIL");
                                break;
                            case 3:
                                intent.setAction("com.velveria.tdlink.hm2.UPLOAD_DONE");
                                break;
                            case 10:
                                intent.setAction("com.velveria.tdlink.hm2.FINISH_UPLOAD");
                                break;
                            case 5:
                                intent.setAction("com.velveria.tdlink.hm2.NO_RECORD_TO_UPLOAD");
                                break;
                            case 7:
                                intent.setAction("com.velveria.tdlink.hm2.UPLOAD_PARAMS_ERROR");
                                break;
                            case 6:
                                intent.setAction("com.velveria.tdlink.hm2.NO_INTERNET");
                                break;
                            case 12:
                                intent.setAction("com.velveria.tdlink.hm2.UPLOAD_FAIL_ERRCODE");
                                break;
                            case 9:
                                intent.setAction("com.velveria.tdlink.hm2.KEEP_SCREEN_ON");
                                break;
                            case 8:
                                intent.setAction("com.velveria.tdlink.hm2.UPLOAD_EXCEPTION");
                                break;
                            case 11:
                                intent.setAction("com.velveria.tdlink.hm2.CONNECT_FAIL");
                                break;
                        }

                        intent.putExtra("UPLOAD_MESSAGE", notifyStringMessage);
                        service.getApplicationContext().sendBroadcast(intent);
                    }


                    // State 10 comes from UploadThread's finally block, so this cleanup follows
                    // each run whether it succeeded or failed.
                    if (msg.what == 10) {
                        if (serviceBound && service.connection != null) {
                            service.getApplicationContext().unbindService(service.connection);
                            serviceBound = false;
                        }
                        // broadcasts are suppressed only until the upload has finished
                        if (suppressBroadcast) {
                            suppressBroadcast = false;
                        }
                    }
                }
            }
        }
    }

    public final class LocalBinder extends Binder {
        /**
         * onBind returns this binder, so clients in the same process can call getService to reach
         * the running instance.
         */
        public UploadRecordService getService() {
            return UploadRecordService.this;
        }
    }

    public static final class WorkerHandler extends Handler {
        /**
         * Runs on the background HandlerThread; code 0, which only logs the bind, is the one code
         * it handles.
         */
        public final WeakReference<UploadRecordService> serviceRef;

        public WorkerHandler(Looper looper, UploadRecordService service) {
            super(looper);
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public final void handleMessage(Message msg) {
            final UploadRecordService uploadRecordService = serviceRef.get();
            if (uploadRecordService != null) {
                if (msg.what == 0) {
                    Log.i("UploadRecordService", "bind upload service");
                }
            }
        }
    }

    public final class UploadThread extends Thread {
        /**
         * Filled once in the constructor, so preference changes made after construction do not
         * reach this run.
         */
        public final HashMap<String, Object> params = new HashMap<>();

        public UploadThread() {
            // Reads uploadRepository, so it needs onCreate to have run; an unset TELEHEALTH_URL
            // becomes an empty string.
            params.put("TELEHEALTH_URL", String.valueOf(PrefsUtils.getPreference(getApplicationContext(),
                    "TELEHEALTH_URL", "")));
            params.put("GATEWAY_ID", DeviceId.loadUuid(getApplicationContext()));
            params.put("GATEWAY_TYPE", "TDLink");
            params.put("TELE_HEALTH_SYSTEM_URL", uploadRepository.syncDao.loadSystemUrls());
        }

        @Override
        public final void run() {
            try {
                // The stored value goes through toString and Boolean.valueOf, so only the text
                // "true", in any letter case, enables demo mode.
                final boolean isDemoMode = Boolean.valueOf(PrefsUtils.getPreference(getApplicationContext(),
                        "DEMO_MODE", false).toString());
                // Set before any check so that onDestroy keeps the thread reference for the whole
                // run; state 9 is the first state posted.
                isUploading = true;
                uiHandler.sendEmptyMessage(9);
                // Without a network the run ends as state 6 before the URL is validated.
                if (!UnitConverter.isNetworkAvailable(getApplicationContext())) {
                    throw new NoInternetException();
                } else {
                    // Any status other than NoError becomes an UploadException, which is reported
                    // as state 7 with its errorMessage as the object.
                    final UploadStatus status = RecordUploader.validateUrl(params);
                    if (!status.equals(UploadStatus.NoError)) {
                        throw new UploadException(status);
                    }
                    // Gets uiHandler so it can post its own progress states; exceptions thrown
                    // from it choose the catch branch below.
                    uploadRepository.uploadRecords(params, uiHandler, isDemoMode, getApplicationContext());
                    if (RecordUploader.unmappedDeviceIds != null && RecordUploader.unmappedDeviceIds.size() > 0) {
                        final Message message = uiHandler.obtainMessage(8);
                    }
                }
            } catch (NoInternetException e) {
                uiHandler.sendEmptyMessage(6);
            } catch (UploadException e) {
                uiHandler.obtainMessage(7, 0, 0,
                        e.errorMessage).sendToTarget();
            } catch (UploadFailedException e) {
                // Both branches send state 8 with errorCode as arg1, which UiHandler compares with
                // HTTP 200; only the object text differs.
                Message message;
                if (RecordUploader.unmappedDeviceIds != null
                        && RecordUploader.unmappedDeviceIds.size() > 0) {
                    message = uiHandler.obtainMessage(8,
                            e.errorCode, 0, e.getMessage());
                } else {
                    message = uiHandler.obtainMessage(8,
                            e.errorCode, 0, e.errorMessage);
                }
                message.sendToTarget();
            } catch (IllegalArgumentException e) {
                // Caught before the general Exception so it keeps its own state 11; every other
                // exception becomes state 4.
                uiHandler.sendEmptyMessage(11);
                Log.e("UploadRecordService", "connect web stie fail", e);
            } catch (Exception e) {
                uiHandler.sendEmptyMessage(4);
                Log.e("UploadRecordService", "upload fail", e);
            } finally {
                // State 10 is sent on every exit path, and isUploading is cleared only after it
                // has been queued.
                uiHandler.sendEmptyMessage(10);
                isUploading = false;
            }
        }
    }
}
