package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import app.belrorex.MeasureController;
import app.belrorex.BelroRexController;
import app.belrorex.MeterManager;
import app.belrorex.ProCheckLogger;
import app.bluetooth.BluetoothConnection;
import app.database.DbHelper;
import app.settings.DemoDao;
import app.settings.ReadingStats;
import app.settings.RecordRepository;
import app.settings.SettingsStore;

import com.velveria.tdlink.hm2.ImportActivity;
import com.velveria.tdlink.hm2.ImportMeterRecordService;
import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.MonitorMeterConnectionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/*
 * The host's part of the app's start: the user has granted the runtime permissions, Android binds
 * the monitor service and launches MainActivity, and the main looper runs until idle.
 */
public final class Host {

    public static MainActivity startMainActivity() {
        freshProcess();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Services.bind(MonitorMeterConnectionService.class);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        idle();
        return activity;
    }

    /* The lifecycle of the MainActivity started last (e.g. paused while another app's activity is in front). */
    public static ActivityController<MainActivity> main;

    /* A new app process: the app's singletons that hold a Context or a database start empty again, */
    public static void freshProcess() {
        DbHelper.instance = null;
        SettingsStore.instance = null;
        RecordRepository.instance = null;
        DemoDao.instance = null;
        ReadingStats.instance = null;
        ProCheckLogger.instance = null;
        BluetoothConnection.current = null;
        MeterManager.current = null;
        MeterManager.lastRecord = null;
        BelroRexController.checking = false;
        BelroRexController.plugged = false;
        MeasureController.deviceFound = false;
        MeasureController.lastRecord = null;
        // and the import state the import screen and service share in statics starts over
        ImportMeterRecordService.importing = false;
        ImportMeterRecordService.bound = false;
        ImportMeterRecordService.lastErrorCode = 0;
        ImportMeterRecordService.lastError = "";
        ImportActivity.importFinished = false;
        ImportActivity.savedIntent = null;
        MainActivity.nfcTag = null;
        MainActivity.nfcAction = null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
