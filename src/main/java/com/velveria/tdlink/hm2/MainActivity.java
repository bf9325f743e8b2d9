/*
 * Runs the app's main screen. It builds five tabs whose fragments TabNavigator swaps in and out of
 * one content container, binds MonitorMeterConnectionService and reconnects the meter through it,
 * and drives a permission chain in which each result asks for the next permission. A Timer posts
 * message 1 to usbHandler on resume and on location-provider changes. That handler starts
 * BluetoothWatchThread, which feeds BluetoothEnableHandler, and asks for USB permission for two
 * known adapters. NFC intents on the NFC settings screen become a checksummed settings frame
 * handed to ImportActivity. Static flags such as resumed and connectionState are shared between
 * the UI, timer and watch threads.
 */
package com.velveria.tdlink.hm2;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.media.AudioTrack;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import app.ui.AboutFragment;
import app.ui.AnalysisFragment;
import app.ui.RecordListFragment;
import app.ui.BolusCalcFragment;
import app.ui.ExportFragment;
import app.ui.HealthTargetFragment;
import app.ui.HomeFragment;
import app.ui.HomeSummaryFragment;
import app.ui.MessageFragment;
import app.ui.StringCallback;
import app.ui.MeterPreferenceDialog;
import app.ui.NfcSettingFragment;
import app.ui.NoDataFragment;
import app.ui.PagerFragment;
import app.ui.ProfileFragment;
import app.ui.QuestionFragment;
import app.ui.SettingFragment;
import app.ui.SettingHostFragment;
import app.ui.StackHostFragment;
import app.ui.UploadServiceFragment;
import app.ui.PartnerHostFragment;

import app.belrorex.MeasureController;
import app.belrorex.MeterManager;
import app.belrorex.BelroRexController;
import app.belrorex.InitThread;

import app.bluetooth.BleManager;
import app.bluetooth.UsbDeviceManager;

import app.database.DbHelper;
import app.database.UiUtils;
import app.database.IntroVideoUrlLoader;
import app.database.PrefsUtils;
import app.database.ServiceUtils;

import app.settings.RecordRepository;
import app.settings.SettingsStore;

import app.telehealth.DefaultSettings;

import db.RecordDao;

import format.DateFormatter;

import unit.UnitConverter;

import prefs.PreferenceHelper;

import exceptions.BluetoothException;

import audio.AudioLink;

import app.meter2.DemoDataLoader;
import app.meter2.DisplayParamsUpdater;
import callback.ActivityAccessor;

import chart.ChartController;

import ui.ActivityHost;

/**
 * Implements StringCallback, so a component holding this activity can pass a meter MAC address to
 * onValue, which starts an import only while serviceBound is set.
 */
public class MainActivity extends FragmentActivity implements StringCallback {
    /**
     * Shared by all instances and threads. onCreate sets 1 when GPS is on, or 3 after asking for
     * location settings while it was 0. onStop sets 1 or 0 from the GPS state, and usbHandler
     * moves 0 to 3 when GPS is off.
     */
    public static int connectionState;
    /**
     * When true, BluetoothWatchThread keeps asking to enable Bluetooth even if
     * bluetoothRetryPending is false. It is reset in onStart, onStop and after a Bluetooth enable
     * result.
     */
    public static boolean bluetoothEnableRequested;
    /**
     * Set by each poll message after resume and cleared in onStop. BluetoothWatchThread loops only
     * while it is true, and BluetoothEnableHandler ignores message 2 while it is false.
     */
    public static boolean resumed;
    /**
     * Starts true until checkBluetoothPermissions or the request-code-125 result runs. After code
     * 125 its value is also stored as PERMISSIONS_CONFIRMED.
     */
    public static boolean bluetoothPermissionDenied = true;
    /**
     * Holds the action and the Tag of the last NFC intent handled in onNewIntent; both are set
     * just before startNfcImport.
     */
    public static String nfcAction;
    public static Tag nfcTag;
    /**
     * Created in onCreate. Its monitor link is released and that link's receiver unregistered in
     * onDestroy.
     */
    public BelroRexController dataCoordinator;
    /**
     * Reports plug and unplug events through bluetoothCallback. Its receiver is unregistered in
     * onDestroy.
     */
    public AudioLink plugLink;
    /**
     * Set to null in onPause after its BLE manager is disconnected. The next usbHandler message 1
     * then builds a fresh MeasureController.
     */
    public MeasureController meterConnection;
    /**
     * When non-empty, handleReturnFromImport opens the meter preference dialog on the settings
     * screen with this value as the scan result, then clears the field to an empty string.
     */
    public String pendingSettingMeterAddress;
    /**
     * Set to 1 after RECORD_AUDIO is refused (code 123), which makes the next fine-location grant
     * press the meter dialog's scan button. Set to 2 once that step is done; it is also set to 2
     * before finishing on a refused storage permission.
     */
    public int permissionStage;
    /**
     * Live only while loadStoredSettings runs, which sets it back to null at the end.
     */
    public SettingsStore settingsRepository;
    /**
     * True while the system Bluetooth enable dialog opened by BluetoothEnableHandler is showing.
     * It stops the watch thread and the handler from opening a second request.
     */
    public boolean enableRequestPending;
    /**
     * Lets the watch thread prompt for Bluetooth. Poll messages set it to the inverse of
     * bluetoothDisabled, and a cancelled enable dialog clears it.
     */
    public boolean bluetoothRetryPending;
    /**
     * Set when the user refuses the Bluetooth enable dialog; reset in onStart and onStop.
     */
    public boolean bluetoothDisabled;
    /**
     * Set by the watch thread whenever it sees the adapter off. While it stays set and the adapter
     * is on, the thread sends message 2 every second until onStart or onStop clears it.
     */
    public boolean bluetoothWasDisabled;
    /**
     * Polled once a second by BluetoothWatchThread.
     */
    public BluetoothAdapter bluetoothAdapter;
    public TabNavigator tabNavigator;
    public TabHost tabHost;
    /**
     * Started by usbHandler only when null. onStop drops the reference, and the thread itself ends
     * once resumed turns false.
     */
    public BluetoothWatchThread bluetoothWatchThread;
    public BluetoothEnableHandler bluetoothEnableHandler;
    public MonitorMeterConnectionService monitorService;
    /**
     * Left false when onCreate catches BluetoothException; BluetoothWatchThread loops only while
     * it is true.
     */
    public boolean initialized = false;
    /**
     * Set true in onStart as soon as bindService is called, before onServiceConnected fills
     * monitorService, which is why callers test monitorService for null as well.
     */
    public boolean serviceBound = false;

    /**
     * Stores the service instance taken from the local binder. The cast holds only because the
     * bound service is MonitorMeterConnectionService running in this process.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            MainActivity.this.monitorService = ((MonitorMeterConnectionService.LocalBinder) service).getService();
            MainActivity.this.serviceBound = true;
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            MainActivity.this.monitorService = null;
            MainActivity.this.serviceBound = false;
        }
    };

    /**
     * Passed to plugLink. On plug, two UI refreshes run on the main thread in order: display
     * parameters first, then the home tab runnable.
     */
    public final AudioLink.Listener bluetoothCallback = new AudioLink.Listener() {
        @Override
        public final void onPlugged() {
            MainActivity.this.runOnUiThread(new DisplayParamsUpdater(MainActivity.this));
            MainActivity.this.runOnUiThread(new HomeTabRunnable(MainActivity.this));
        }

        @Override
        public final void onUnplugged() {
            // Nothing to do on disconnect
        }
    };

    /**
     * Given to every MeasureController built in usbHandler; a measurement start needs no reaction
     * here.
     */
    public final ActivityHost deviceListener = new ActivityHost() {
        @Override
        public final void onMeasurementStart() {
        }
    };

    /**
     * Daemon timer that drives ScheduledPollTask. A cancelled Timer cannot be reused, so every
     * reschedule replaces it with a new instance.
     */
    public Timer pollTimer = new Timer(true);

    /**
     * Created during activity construction without a Looper argument, so it runs on the main
     * thread. Only message 1, sent by ScheduledPollTask, does any work.
     */
    public final Handler usbHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            // Message 1 is the resume poll. It restores the connection flags and makes sure the
            // watch thread and the service session exist. It then either reinitialises an existing
            // BLE connection or looks for a USB meter.
            if (msg.what == 1) {
                if (meterConnection != null) {
                    meterConnection.pendingAction = false;
                }
                // GPS off with state 0 means location was off at the last stop; 3 marks that case.
                if (!isGpsEnabled() && connectionState == 0) {
                    connectionState = 3;
                }
                MainActivity.resumed = true;
                // A refused Bluetooth enable dialog keeps the watch thread from prompting again
                // after this poll.
                if (bluetoothDisabled) {
                    bluetoothRetryPending = false;
                } else {
                    bluetoothRetryPending = true;
                }
                // The thread ends on its own when resumed goes false, and onStop nulls this field,
                // so each resume after a stop starts a new thread.
                if (bluetoothWatchThread == null) {
                    bluetoothWatchThread = new BluetoothWatchThread();
                    bluetoothWatchThread.start();
                }
                if (serviceBound && monitorService != null) {
                    monitorService.setupBluetoothConnection();
                }
                MainActivity.this.refreshMonitorConnection();
                // Only the import return flag triggers this here; onStart calls
                // handleReturnFromImport unconditionally.
                if (getIntent().getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY",
                        false)) {
                    MainActivity.this.handleReturnFromImport();
                }
                // Only the home tab may rotate with the sensor; every other tab is locked to
                // portrait, the same rule onTabChanged applies.
                MainActivity.this.setRequestedOrientation("TAB_HOME".equals(MainActivity.this.tabHost
                        .getCurrentTabTag()) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // A null connection means the first poll, or the first one after onPause; a new
                // MeasureController is built and the USB check below runs.
                if (meterConnection == null) {
                    meterConnection = new MeasureController(MainActivity.this,
                            deviceListener);
                } else {
                    BleManager bleManager = meterConnection.bleManager;
                    if (bleManager != null) {
                        synchronized (bleManager) {
                        }
                    }
                    BleManager currentBleManager = meterConnection.bleManager;
                    int state;
                    if (currentBleManager != null) {
                        synchronized (currentBleManager) {
                            state = currentBleManager.state;
                        }
                    } else {
                        state = 0;
                    }
                    // BLE state 3 sends the existing connection through InitThread and skips the
                    // USB lookup. Any other state, including no manager (read as 0), falls through
                    // to it.
                    if (state == 3) {
                        new InitThread(meterConnection).start();
                        super.handleMessage(msg);
                        return;
                    }
                }
                UsbManager usbManager = (UsbManager) MainActivity.this
                        .getSystemService(USB_SERVICE);
                // Only the case of exactly one attached USB device is checked; zero or several
                // devices skip the permission request.
                if (usbManager.getDeviceList().size() == 1) {
                    UsbDevice usbDevice = usbManager.getDeviceList().values()
                            .iterator().next();
                    Log.e("0901", String.valueOf(usbDevice.getVendorId()));
                    Log.e("0901", String.valueOf(usbDevice.getProductId()));
                    // Each recognised vendor and product pair requests USB permission with its own
                    // broadcast action; any other single device is ignored.
                    boolean holtek = usbDevice.getVendorId() == 1241
                            && usbDevice.getProductId() == 46436; // 0x04D9 & 0xB564
                    boolean exaru = usbDevice.getVendorId() == 1250
                            && usbDevice.getProductId() == 5136; // 0x04E2 & 0x1410
                    if (holtek) {
                        PendingIntent pi;
                        // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE
                        // is added there. FLAG_UPDATE_CURRENT reuses the request-code-0 broadcast
                        // for the same action.
                        if (Build.VERSION.SDK_INT < 31) {
                            pi = PendingIntent
                                    .getBroadcast(
                                            MainActivity.this,
                                            0,
                                            new Intent("com.holtek.usb_cdc.USB_PERMISSION"),
                                            PendingIntent.FLAG_UPDATE_CURRENT);
                        } else {
                            pi = PendingIntent
                                    .getBroadcast(
                                            MainActivity.this,
                                            0,
                                            new Intent("com.holtek.usb_cdc.USB_PERMISSION"),
                                            PendingIntent.FLAG_UPDATE_CURRENT
                                                    | PendingIntent.FLAG_IMMUTABLE);
                        }
                        usbManager.requestPermission(usbDevice, pi);
                    } else if (exaru) {
                        PendingIntent pi;
                        // Same API 31 mutability rule as above, applied to the second adapter's
                        // action.
                        if (Build.VERSION.SDK_INT < 31) {
                            pi = PendingIntent
                                    .getBroadcast(
                                            MainActivity.this,
                                            0,
                                            new Intent(
                                                    "com.exarusb.android.exarusb.USB_PERMISSION"),
                                            PendingIntent.FLAG_UPDATE_CURRENT);
                        } else {
                            pi = PendingIntent
                                    .getBroadcast(
                                            MainActivity.this,
                                            0,
                                            new Intent(
                                                    "com.exarusb.android.exarusb.USB_PERMISSION"),
                                            PendingIntent.FLAG_UPDATE_CURRENT
                                                    | PendingIntent.FLAG_IMMUTABLE);
                        }
                        usbManager.requestPermission(usbDevice, pi);
                    }
                }
            }
            // Reached on every path except the early InitThread return, which calls it itself.
            super.handleMessage(msg);
        }
    };

    /**
     * Checked one by one in requestMissingPermissions; requestStoragePermissions asks for the same
     * two directly.
     */
    public final String[] storagePermissions = new String[]{
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};

    /**
     * Rebuilt from scratch on every requestMissingPermissions call.
     */
    public final ArrayList<String> missingPermissions = new ArrayList<>();

    /**
     * Registered in onCreate for location-provider change broadcasts, not USB ones. Each broadcast
     * restarts polling, so message 1 runs 200 ms later.
     */
    public final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ScheduledPollTask task = new ScheduledPollTask();

            // A Timer that was cancelled, including by ScheduledPollTask itself, throws when
            // scheduled again, so it is replaced first.
            MainActivity.this.pollTimer.cancel();
            MainActivity.this.pollTimer = new Timer(true);

            // ScheduledPollTask cancels pollTimer when it runs, so this yields a single message
            // and the 10 s period never repeats.
            MainActivity.this.pollTimer.schedule(task, 200, 10000);
        }
    };

    /**
     * Launches ImportActivity in classic Bluetooth mode, with no listen mode and no stack-failure
     * flag, for the given meter address. handleReturnFromImport passes null here when
     * ImportActivity.importFinished is set.
     */
    public final void startImport(String address) {
        Intent intent = new Intent(this, ImportActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("METER_MAC_ADDRESS", address);
        intent.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
        intent.putExtra("BLE_MODE", false);
        intent.putExtra("BLUETOOTH_STACK_FAIL", false);
        startActivity(intent);
    }

    /**
     * Ends the service's Bluetooth session before handing the NFC exchange to ImportActivity.
     * write selects NFC_MODE 2, otherwise 1. The encoded frame, the original NFC intent and the
     * clock-sync choice travel as extras.
     */
    public final void startNfcImport(boolean write, byte[] frameData,
                                     Intent nfcTagIntent, boolean syncClockToDevice) {
        if (monitorService != null) {
            monitorService.stopBluetoothSession();
        }
        Intent intent = new Intent(this, ImportActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        int nfcMode = write ? 2 : 1;
        intent.putExtra("NFC_MODE", nfcMode);
        intent.putExtra("NFC_PAYLOAD", frameData);
        intent.putExtra("NFC_INTENT", nfcTagIntent);
        intent.putExtra("NFC_CLOCK_SYNC", syncClockToDevice);
        startActivity(intent);
    }

    /**
     * Picks one action by priority: a return from import, a finished-import flag, a return from
     * upload, an upload still in progress, a pending meter address, or else re-showing the current
     * tab. Each return flag is cleared after use, so a later call with the same intent does not
     * repeat it.
     */
    public final void handleReturnFromImport() {
        boolean fromImport = getIntent().getBooleanExtra(
                "BACK_FROM_IMPORT_ACTIVITY", false);
        boolean fromUpload = getIntent().getBooleanExtra(
                "BACK_FROM_UPLOAD_ACTIVITY", false);
        if (fromImport) {
            // Cancels the notification posted under this id during the import.
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(13872013);
            TabNavigator.switchTab(tabNavigator, "TAB_HOME", false);
            getIntent().putExtra("BACK_FROM_IMPORT_ACTIVITY", false);
        } else if (ImportActivity.importFinished) {
            startImport(null);
        } else if (fromUpload) {
            TabNavigator.switchTab(tabNavigator, "TAB_HOME", false);
            getIntent().putExtra("BACK_FROM_UPLOAD_ACTIVITY", false);
        } else if (UploadActivity.uploadInProgress) {
            Intent intent = new Intent(this, UploadActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        } else if (!TextUtils.isEmpty(pendingSettingMeterAddress)) {
            Fragment settingHost = getSupportFragmentManager().findFragmentByTag("h2");
            if (settingHost != null) {
                Fragment settingFragment = settingHost.getChildFragmentManager()
                        .findFragmentByTag("SettingFragment");
                if (settingFragment != null) {
                    SettingFragment setting = (SettingFragment) settingFragment;
                    String address = pendingSettingMeterAddress;
                    MeterPreferenceDialog meterDialog = new MeterPreferenceDialog();
                    meterDialog.activityController = setting;
                    meterDialog.autoStart = true;
                    meterDialog.pendingScanResult = address;
                    setting.meterDialog = meterDialog;
                    meterDialog.show(setting.getChildFragmentManager(), "FRAGMENT_SETTING_METER");
                }
            }
            pendingSettingMeterAddress = "";
        } else {
            // With forceReload false, switchTab reruns onTabChanged for the current tab only when
            // returning from import or when that tab is not home.
            String currentTab = tabHost.getCurrentTabTag();
            TabNavigator.switchTab(tabNavigator, currentTab, false);
        }
    }

    /**
     * The result arrives as code 2, and that case requests RECORD_AUDIO next.
     */
    public final void requestCameraPermission() {
        requestPermissions(new String[]{"android.permission.CAMERA"}, 2);
    }

    /**
     * True when PERMISSIONS_CONFIRMED is absent or stored as false. Code 125 stores
     * bluetoothPermissionDenied under that key, so after a refusal this returns false and case 1
     * stops asking for Bluetooth.
     */
    public final boolean needsPermissionPrompt() {
        if (PrefsUtils.hasPreference(
                this, "PERMISSIONS_CONFIRMED")) {
            return !Boolean.valueOf(PrefsUtils.getPreference(this,
                    "PERMISSIONS_CONFIRMED", Boolean.FALSE).toString());
        }
        return true;
    }

    /**
     * Called only on paths that run from API 31; the result is handled as code 125.
     */
    @TargetApi(31)
    public final void requestBluetoothPermissions() {
        String[] permissions = new String[]{"android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT"};
        requestPermissions(permissions, 125);
    }

    /**
     * Asks for both storage permissions whatever their current state; the result is handled as
     * code 124.
     */
    public final void requestStoragePermissions() {
        String[] permissions = new String[]{
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE"};
        requestPermissions(permissions, 124);
    }

    /**
     * Does nothing until onCreate has set tabHost.
     */
    public final void setTabWidgetVisibility(int visibility) {
        TabHost tabs = this.tabHost;
        if (tabs != null) {
            tabs.getTabWidget().setVisibility(visibility);
        }
    }

    /**
     * Registers five tabs in the order that fixes their widget index: home 0, data 1, analysis 2,
     * partner 3, settings 4. onTouch, onTabChanged and onConfigurationChanged rely on that order.
     * Each tab maps a lookup key to a fragment tag, a class and null arguments. The data tab has
     * two keys, so onTabChanged can pick either the list or the empty view.
     */
    public final void setupTabs() {
        tabHost.setup();
        tabNavigator = new TabNavigator(this, tabHost);
        TabNavigator navigator = tabNavigator;

        HashMap mainTags = new HashMap();
        mainTags.put("p0", "p0");
        HashMap mainFragments = new HashMap();
        mainFragments.put("p0", HomeFragment.class);
        HashMap mainArgs = new HashMap();
        mainArgs.put("p0", null);
        navigator.addTab(tabHost, "TAB_HOME", mainTags, mainFragments, mainArgs);

        HashMap dataTags = new HashMap();
        dataTags.put("NoDataFragment", "NoDataFragment");
        dataTags.put("x", "x");
        HashMap dataFragments = new HashMap();
        dataFragments.put("NoDataFragment", NoDataFragment.class);
        dataFragments.put("x", RecordListFragment.class);
        HashMap dataArgs = new HashMap();
        dataArgs.put("NoDataFragment", null);
        dataArgs.put("x", null);
        navigator.addTab(tabHost, "TAB_DATA", dataTags, dataFragments, dataArgs);

        HashMap analysisTags = new HashMap();
        analysisTags.put("i", "i");
        HashMap analysisFragments = new HashMap();
        analysisFragments.put("i", StackHostFragment.class);
        HashMap analysisArgs = new HashMap();
        analysisArgs.put("i", null);
        navigator.addTab(tabHost, "TAB_ANALYSIS", analysisTags, analysisFragments, analysisArgs);

        HashMap partnerTags = new HashMap();
        partnerTags.put("v1", "v1");
        HashMap partnerFragments = new HashMap();
        partnerFragments.put("v1", PartnerHostFragment.class);
        HashMap partnerArgs = new HashMap();
        partnerArgs.put("v1", null);
        navigator.addTab(tabHost, "TAB_PARTNER", partnerTags, partnerFragments, partnerArgs);

        HashMap settingTags = new HashMap();
        settingTags.put("h2", "h2");
        HashMap settingFragments = new HashMap();
        settingFragments.put("h2", SettingHostFragment.class);
        HashMap settingArgs = new HashMap();
        settingArgs.put("h2", null);
        navigator.addTab(tabHost, "TAB_SETTING", settingTags, settingFragments, settingArgs);
    }

    /**
     * Puts the service into listen mode only when Bluetooth permissions are granted (always the
     * case below API 31) and the service instance is connected.
     */
    public final void refreshMonitorConnection() {
        if (!checkBluetoothPermissions()) {
            return;
        }
        if (serviceBound && monitorService != null) {
            monitorService.switchToListenMode();
        }
    }

    @Override
    public final void onValue(String macAddress) {
        if (serviceBound) {
            startImport(macAddress);
        }
    }

    /**
     * Handles only request code 1, the Bluetooth enable dialog. The code 2 result from the
     * location settings resolution is not acted on here.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode,
                                       Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            enableRequestPending = false;
            // On accept, when no explicit enable was requested, the session is set up and the
            // early return leaves bluetoothEnableRequested untouched.
            if (resultCode == RESULT_OK) {
                bluetoothDisabled = false;
                if (!bluetoothEnableRequested) {
                    if (serviceBound && monitorService != null) {
                        monitorService.setupBluetoothConnection();
                    }
                    refreshMonitorConnection();
                    return;
                }
            } else {
                // On refusal the adapter is switched off. Both flags then keep the watch thread
                // from prompting until onStart or onStop resets them.
                Log.d("MainActivity", "BT not enabled");
                UnitConverter.getBluetoothAdapter();
                UnitConverter.getBluetoothAdapter().disable();
                bluetoothDisabled = true;
                bluetoothRetryPending = false;
            }
            bluetoothEnableRequested = false;
        }
    }

    /**
     * Lets the current tab consume back first. Data swallows it when neither data fragment exists.
     * Analysis pops its pager or bolus screen, or closes an open trend panel. Settings hands it to
     * the open sub-screen with mode 1. Only when nothing consumed it does the default back run.
     */
    @Override
    public final void onBackPressed() {
        String currentTab = tabHost.getCurrentTabTag();
        if ("TAB_DATA".equals(currentTab)) {
            RecordListFragment recordFragment = (RecordListFragment) getSupportFragmentManager()
                    .findFragmentByTag("x");
            NoDataFragment noDataFragment = (NoDataFragment) getSupportFragmentManager()
                    .findFragmentByTag("NoDataFragment");
            if (recordFragment == null && noDataFragment == null) {
                return;
            }
        } else if ("TAB_ANALYSIS".equals(currentTab)) {
            Fragment stackHost = getSupportFragmentManager().findFragmentByTag("i");
            if (stackHost == null) {
                return;
            }
            FragmentManager stackChild = stackHost.getChildFragmentManager();
            // Checks go from the deepest screens outward; the first match pops one entry at once
            // and stops.
            if (stackChild.findFragmentByTag("BGAnalysisPager") != null) {
                Fragment pager2 = stackChild.findFragmentByTag("BGAnalysisPager");
                pager2.getParentFragment().getChildFragmentManager().popBackStackImmediate();
                return;
            }
            if (stackChild.findFragmentByTag("HBA1CPager") != null) {
                Fragment pager = stackChild.findFragmentByTag("HBA1CPager");
                pager.getParentFragment().getChildFragmentManager().popBackStackImmediate();
                return;
            }
            if (stackChild.findFragmentByTag("BolCalFragment") != null) {
                ((BolusCalcFragment) stackChild.findFragmentByTag("BolCalFragment")).getParentFragmentManager().popBackStackImmediate();
                return;
            }
            if (stackChild.findFragmentByTag("f") != null) {
                AnalysisFragment analysis = (AnalysisFragment) stackChild.findFragmentByTag("f");
                if (analysis.trendLayout.getVisibility() == View.VISIBLE) {
                    analysis.closeButton.performClick();
                    return;
                }
            }
        } else if ("TAB_SETTING".equals(currentTab)) {
            Fragment settingHost = getSupportFragmentManager().findFragmentByTag("h2");
            if (settingHost == null) {
                return;
            }
            Fragment settingFragment = settingHost.getChildFragmentManager().findFragmentByTag("SettingFragment");
            if (settingFragment == null) {
                return;
            }
            // The sub-screens sit in the manager that holds SettingFragment, so the lookups below
            // go through it; the first sub-screen found decides what back does.
            FragmentManager settingChild = settingFragment.getParentFragmentManager();
            if (settingChild.findFragmentByTag("UploadServiceFragment") != null) {
                ((UploadServiceFragment) settingChild.findFragmentByTag("UploadServiceFragment")).handleBackPressed(1, null);
                return;
            }
            if (settingChild.findFragmentByTag("k1") != null) {
                ((NfcSettingFragment) settingChild.findFragmentByTag("k1")).confirmUnsavedThen(1, null);
                return;
            }
            if (settingChild.findFragmentByTag("QuestionFragment") != null) {
                ((QuestionFragment) settingChild.findFragmentByTag("QuestionFragment")).confirmLeave(1, null);
                return;
            }
            if (settingChild.findFragmentByTag("z") != null) {
                ((ExportFragment) settingChild.findFragmentByTag("z")).getParentFragment().getChildFragmentManager().popBackStackImmediate();
                return;
            }
            if (settingChild.findFragmentByTag("ProfileFragment") != null) {
                ((ProfileFragment) settingChild.findFragmentByTag("ProfileFragment")).requestLeave(1, null);
                return;
            }
            if (settingChild.findFragmentByTag("HealthTargetFragment") != null) {
                ((HealthTargetFragment) settingChild.findFragmentByTag("HealthTargetFragment")).confirmLeave(1, null);
                return;
            }
            if (settingChild.findFragmentByTag("AboutFragment") != null) {
                ((AboutFragment) settingChild.findFragmentByTag("AboutFragment")).confirmOrNavigate(1, null);
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        TabNavigator nav = tabNavigator;
        if (nav != null) {
            TabNavigator.TabState active = nav.currentTab;
            if (active != null) {
                // Clears the active tab's child back stack, so a configuration change always
                // returns the tab to its root screen.
                FragmentManager childManager = active.fragment.getChildFragmentManager();
                if (childManager != null) {
                    TabNavigator.popBackStackEntries(childManager);
                }
            }
        }

        TabHost tabs = tabNavigator.tabHost;
        // Titles are reloaded from resources so a locale change shows up; the five-child check
        // matches the tab count from setupTabs.
        if (tabs.getTabWidget().getChildCount() == 5) {
            if (tabs.getTabWidget().getChildAt(0).findViewById(R.id.title) != null) {
                TextView tab0Title = tabs.getTabWidget().getChildAt(0).findViewById(R.id.title);
                tab0Title.setText(R.string.tab_home);
            }
            if (tabs.getTabWidget().getChildAt(1).findViewById(R.id.title) != null) {
                TextView tab1Title = tabs.getTabWidget().getChildAt(1).findViewById(R.id.title);
                tab1Title.setText(R.string.tab_data);
            }
            if (tabs.getTabWidget().getChildAt(2).findViewById(R.id.title) != null) {
                TextView tab2Title = tabs.getTabWidget().getChildAt(2).findViewById(R.id.title);
                tab2Title.setText(R.string.tab_analysis);
            }
            if (tabs.getTabWidget().getChildAt(3).findViewById(R.id.title) != null) {
                TextView tab3Title = tabs.getTabWidget().getChildAt(3).findViewById(R.id.title);
                tab3Title.setText(R.string.tab_partner);
            }
            if (tabs.getTabWidget().getChildAt(4).findViewById(R.id.title) != null) {
                TextView tab4Title = tabs.getTabWidget().getChildAt(4).findViewById(R.id.title);
                tab4Title.setText(R.string.tab_setting);
            }
        }

        String currentTab = tabHost.getCurrentTabTag();
        // Orientation 2 is landscape. On the home tab with no meter found, the summary dialog is
        // shown, replacing any existing one under tag q0, so two never stack.
        if (newConfig.orientation == 2 && !MeasureController.deviceFound
                && currentTab.equals("TAB_HOME")) {
            Fragment existingSummary = getSupportFragmentManager().findFragmentByTag("q0");
            if (existingSummary != null) {
                ((HomeSummaryFragment) existingSummary).dismiss();
            }
            new HomeSummaryFragment().show(getSupportFragmentManager(), "q0");
        }
    }

    /**
     * Sets up the layout, tabs, controllers, service and location receiver. A BluetoothException
     * anywhere in the try block leaves initialized false and shows the unsupported dialog instead.
     * The upload-switch check after the try runs in both cases.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            Log.e("0911", "tttt");
            // Asks for location settings after 3 seconds, separately from onStart's own delayed
            // request.
            new Handler().postDelayed(new StartupRunnable(), 3000L);
            setContentView(R.layout.main);
            NotificationPublisher.createChannel(this);
            // Copies stored settings into preferences before any tab fragment is created.
            loadStoredSettings();
            // First start: the Settings tab walks through the meter setup
            if (!PrefsUtils.hasPreference(this, "HELP_DIALOG_CONFIRMED")) {
                SettingFragment.setupStep = 1;
            }
            int sdkVersion = Build.VERSION.SDK_INT;
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            tabHost = (TabHost) findViewById(android.R.id.tabhost);
            setupTabs();
            this.dataCoordinator = new BelroRexController(this);
            this.plugLink = new AudioLink(this, this.bluetoothCallback, null);
            ServiceUtils.startMonitorService(this);
            this.bluetoothAdapter = UnitConverter.getBluetoothAdapter();
            this.initialized = true;
            this.bluetoothEnableHandler = new BluetoothEnableHandler(this);

            // A restored home tab keeps its fragment; any other restored tab is rebuilt with
            // forceReload.
            if (savedInstanceState != null) {
                String oldTab = savedInstanceState.getString("TAB");
                if (oldTab.equals("TAB_HOME")) {
                    TabNavigator.switchTab(tabNavigator, oldTab, false);
                } else {
                    TabNavigator.switchTab(tabNavigator, oldTab, true);
                }
            }

            IntentFilter intentFilter = new IntentFilter(
                    "android.location.PROVIDERS_CHANGED");
            intentFilter.addAction("android.intent.action.PROVIDER_CHANGED");
            // The registerReceiver overload that takes an export flag exists from API 33; older
            // versions use the plain call.
            if (sdkVersion >= 33) {
                registerReceiver(this.usbReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(this.usbReceiver, intentFilter);
            }

            // GPS off with state 0 prompts once for location settings and marks state 3, so later
            // creates skip the prompt until onStop sets 0 again.
            if (!isGpsEnabled()) {
                if (connectionState == 0) {
                    requestLocationSettings();
                    connectionState = 3;
                }
            } else {
                connectionState = 1;
            }
        } catch (BluetoothException e) {
            this.initialized = false;
            new BluetoothUnsupportedDialog()
                    .show(getSupportFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        }

        // Without a telehealth upload switch, auto upload stays off
        String uploadSwitch = (String) PrefsUtils
                .getPreference(getApplicationContext(), "UPLOAD_SWITCH", "0");
        if (uploadSwitch.equals("0")) {
            PrefsUtils.savePreference(getApplicationContext(),
                    "AUTO_UPLOAD", Boolean.FALSE);
        }
    }

    /**
     * Tears down in order. The service session and the service go first, then the location
     * receiver and plugLink's receiver. Next the home meter manager's link is released, then the
     * coordinator's link, so a link shared by both is released only once.
     */
    @Override
    public final void onDestroy() {
        if (this.monitorService != null) {
            this.monitorService.stopBluetoothSession();
        }
        if (ServiceUtils.isServiceRunning(this)) {
            Log.d("ServiceUtils", "Starting Service: ".concat("MonitorMeterConnectionService"));
            Intent serviceIntent = new Intent(this,
                    MonitorMeterConnectionService.class);
            stopService(serviceIntent);
        } else {
            Log.i("ServiceUtils",
                    "Service: MonitorMeterConnectionService not running !!!!!");
        }
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example when onCreate stopped before registering it; that case is
            // ignored.
            unregisterReceiver(this.usbReceiver);
        } catch (IllegalArgumentException e) {
        }
        if (this.plugLink != null) {
            unregisterReceiver(this.plugLink.receiver);
        }
        if (this.dataCoordinator != null) {
            Fragment homeFragment = getSupportFragmentManager().findFragmentByTag("p0");
            if (homeFragment != null) {
                MeterManager meterManager = ((HomeFragment) homeFragment).meterManager;
                if (meterManager != null) {
                    if (meterManager.listening) {
                        meterManager.listening = false;
                    }
                    if (meterManager.audioLink != null) {
                        meterManager.stopMeasure();
                        // the link taken from the controller is released with it below
                        if (meterManager.audioLink != this.dataCoordinator.monitor) {
                            meterManager.audioLink.release();
                        }
                        meterManager.audioLink = null;
                        meterManager.started = false;
                    }
                }
            }
            BelroRexController coordinator = this.dataCoordinator;
            // The coordinator's link is released, its receiver unregistered through the link's own
            // context, and the reference cleared.
            AudioLink coordinatorSession = coordinator.monitor;
            if (coordinatorSession != null) {
                coordinatorSession.release();
                coordinatorSession.context.unregisterReceiver(coordinatorSession.receiver);
                coordinator.monitor = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Keeps the new intent as the activity's intent, so the return flags read by
     * handleReturnFromImport and usbHandler see it. NFC discovery while the NFC settings screen is
     * open builds a settings frame from the screen's controls and the stored targets, then starts
     * an NFC write import.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if ("android.nfc.action.NDEF_DISCOVERED".equals(intent.getAction())
                || "android.nfc.action.TAG_DISCOVERED".equals(intent.getAction())
                || "android.nfc.action.TECH_DISCOVERED".equals(intent.getAction())) {
            Fragment settingHost = getSupportFragmentManager().findFragmentByTag("h2");
            if (settingHost != null) {
                Fragment settingFragment = settingHost.getChildFragmentManager()
                        .findFragmentByTag("SettingFragment");
                if (settingFragment != null) {
                    FragmentManager settingChild = settingFragment.getParentFragmentManager();
                    if (settingChild.findFragmentByTag("k1") != null) {
                        NfcSettingFragment nfc = (NfcSettingFragment) settingChild.findFragmentByTag("k1");
                        // Pending edits on the screen are saved before the frame is built.
                        if (nfc.hasUnsavedChanges()) {
                            nfc.saveChanges();
                        }
                        Calendar cal = Calendar.getInstance();
                        // Works on a copy, so the screen's defaultValues array is left unchanged.
                        int[] frame = nfc.defaultValues.clone();
                        frame[10] &= 0xB6; // clear bits 0, 3 and 6 (unit, 24 h, buzzer off) before applying
                        frame[2] = 163;
                        // Only with time sync on do entries 5 to 9 receive the current time. The
                        // year is stored minus 2000, and the month plus one because Calendar
                        // months start at 0.
                        if (nfc.syncToggle.isChecked()) {
                            frame[5] = cal.get(Calendar.YEAR) - 2000;
                            frame[6] = cal.get(Calendar.MONTH) + 1;
                            frame[7] = cal.get(Calendar.DAY_OF_MONTH);
                            frame[8] = cal.get(Calendar.HOUR_OF_DAY);
                            frame[9] = cal.get(Calendar.MINUTE);
                        }
                        int acTargetLow = (Integer) PrefsUtils.getPreference(
                                nfc.requireActivity(), "AC_TARGET_LOW",
                                DefaultSettings.AC_TARGET_LOW_DEFAULT);
                        int acTargetHigh = (Integer) PrefsUtils.getPreference(
                                nfc.requireActivity(), "AC_TARGET_HIGH",
                                DefaultSettings.AC_TARGET_HIGH_DEFAULT);
                        int pcTargetLow = (Integer) PrefsUtils.getPreference(
                                nfc.requireActivity(), "PC_TARGET_LOW",
                                DefaultSettings.PC_TARGET_LOW_DEFAULT);
                        int pcTargetHigh = (Integer) PrefsUtils.getPreference(
                                nfc.requireActivity(), "PC_TARGET_HIGH",
                                DefaultSettings.PC_TARGET_HIGH_DEFAULT);
                        int genTargetLow = (Integer) PrefsUtils.getPreference(
                                nfc.requireActivity(), "GEN_TARGET_LOW",
                                DefaultSettings.GEN_TARGET_LOW_DEFAULT);
                        int genTargetHigh = (Integer) PrefsUtils.getPreference(
                                nfc.requireActivity(), "GEN_TARGET_HIGH",
                                DefaultSettings.GEN_TARGET_HIGH_DEFAULT);
                        // Each target is capped at 250 before encoding; for example, a stored 300
                        // is written as 250.
                        if (acTargetLow > 250) {
                            acTargetLow = 250;
                        }
                        if (acTargetHigh > 250) {
                            acTargetHigh = 250;
                        }
                        if (pcTargetLow > 250) {
                            pcTargetLow = 250;
                        }
                        if (pcTargetHigh > 250) {
                            pcTargetHigh = 250;
                        }
                        if (genTargetLow > 250) {
                            genTargetLow = 250;
                        }
                        if (genTargetHigh > 250) {
                            genTargetHigh = 250;
                        }
                        String glucoseUnitSetting = String
                                .valueOf(PrefsUtils
                                        .getPreference(nfc.requireActivity(),
                                                "GLUCOSE_UNIT", "0"));
                        if (!glucoseUnitSetting.equals("0")) {
                            UnitConverter.toDisplayUnit(UnitConverter
                                    .toStorageUnit(acTargetLow));
                        }
                        if (!glucoseUnitSetting.equals("0")) {
                            UnitConverter.toDisplayUnit(UnitConverter
                                    .toStorageUnit(acTargetHigh));
                        }
                        if (!glucoseUnitSetting.equals("0")) {
                            UnitConverter.toDisplayUnit(UnitConverter
                                    .toStorageUnit(pcTargetLow));
                        }
                        if (!glucoseUnitSetting.equals("0")) {
                            UnitConverter.toDisplayUnit(UnitConverter
                                    .toStorageUnit(pcTargetHigh));
                        }
                        if (!glucoseUnitSetting.equals("0")) {
                            UnitConverter.toDisplayUnit(UnitConverter
                                    .toStorageUnit(genTargetLow));
                        }
                        if (!glucoseUnitSetting.equals("0")) {
                            UnitConverter.toDisplayUnit(UnitConverter
                                    .toStorageUnit(genTargetHigh));
                        }
                        // With GLUCOSE_UNIT other than "0", each capped target passes through
                        // toStorageUnit and then toDisplayUnit before going into entries 24 to 29.
                        // With "0" the capped value goes in unchanged.
                        frame[24] = !glucoseUnitSetting.equals("0") ? UnitConverter
                                .toDisplayUnit(UnitConverter
                                        .toStorageUnit(acTargetLow))
                                : acTargetLow;
                        frame[25] = !glucoseUnitSetting.equals("0") ? UnitConverter
                                .toDisplayUnit(UnitConverter
                                        .toStorageUnit(acTargetHigh))
                                : acTargetHigh;
                        frame[26] = !glucoseUnitSetting.equals("0") ? UnitConverter
                                .toDisplayUnit(UnitConverter
                                        .toStorageUnit(pcTargetLow))
                                : pcTargetLow;
                        frame[27] = !glucoseUnitSetting.equals("0") ? UnitConverter
                                .toDisplayUnit(UnitConverter
                                        .toStorageUnit(pcTargetHigh))
                                : pcTargetHigh;
                        frame[28] = !glucoseUnitSetting.equals("0") ? UnitConverter
                                .toDisplayUnit(UnitConverter
                                        .toStorageUnit(genTargetLow))
                                : genTargetLow;
                        frame[29] = !glucoseUnitSetting.equals("0") ? UnitConverter
                                .toDisplayUnit(UnitConverter
                                        .toStorageUnit(genTargetHigh))
                                : genTargetHigh;
                        int unitGroupChecked = nfc.unitGroup
                                .getCheckedRadioButtonId();
                        // Entry 10 had its option bits cleared above, so each choice below only
                        // needs to OR in its bit: bit 0 when the second unitGroup button is
                        // checked, bit 6 when the buzzer is off, bit 3 for 24-hour time.
                        if (unitGroupChecked == R.id.rb_unit1) {
                            frame[10] |= 0x0 << 0;
                        } else {
                            frame[10] |= 0x1 << 0;
                        }
                        int cholGroupChecked = nfc.cholGroup
                                .getCheckedRadioButtonId();
                        // Bit 0 of entries 36 and 34 is cleared first. It is then set when the
                        // second cholGroup or uaGroup button is checked.
                        frame[36] &= 0xFE; // clear bit0
                        frame[34] &= 0xFE; // clear bit0
                        if (cholGroupChecked == R.id.rb_chol1) {
                            frame[36] |= 0x0 << 0;
                        } else {
                            frame[36] |= 0x1 << 0;
                        }
                        int uaGroupChecked = nfc.uaGroup
                                .getCheckedRadioButtonId();
                        if (uaGroupChecked == R.id.rb_ua1) {
                            frame[34] |= 0x0 << 0;
                        } else {
                            frame[34] |= 0x1 << 0;
                        }
                        if (!nfc.buzzerToggle.isChecked()) {
                            frame[10] |= 0x1 << 6;
                        }
                        if (nfc.timeFormat24Toggle.isChecked()) {
                            frame[10] |= 0x1 << 3;
                        }
                        if (nfc.clearMemoryToggle.isChecked()) {
                            frame[11] &= 0xd;
                        }
                        // Entries 14 and 15 start from zero before the four applyClockBits calls
                        // update the frame.
                        frame[14] = 0;
                        frame[15] = 0;
                        NfcSettingFragment.applyClockBits(
                                nfc.clock1Toggle.isChecked(), 1, frame,
                                nfc.clock1Label.getText().toString());
                        NfcSettingFragment.applyClockBits(
                                nfc.clock2Toggle.isChecked(), 2, frame,
                                nfc.clock2Label.getText().toString());
                        NfcSettingFragment.applyClockBits(
                                nfc.clock3Toggle.isChecked(), 3, frame,
                                nfc.clock3Label.getText().toString());
                        NfcSettingFragment.applyClockBits(
                                nfc.clock4Toggle.isChecked(), 4, frame,
                                nfc.clock4Label.getText().toString());
                        // Sums entries 0 to 45 and stores the low byte in entry 46 and the higher
                        // part in entry 47. For example, a sum of 700 gives 700 % 256 = 188 and
                        // 700 / 256 = 2.
                        int checksum = 0;
                        for (int i = 0; i < 46; i++) {
                            checksum += frame[i];
                        }
                        frame[46] = checksum % 256;
                        frame[47] = checksum / 256;
                        // Each int is narrowed to its low 8 bits, so a value of 300 would be
                        // written as 44.
                        byte[] bytes = new byte[frame.length];
                        for (int i = 0; i < frame.length; i++) {
                            bytes[i] = (byte) frame[i];
                        }
                        boolean syncClock = nfc.syncToggle.isChecked();
                        nfcAction = intent.getAction();
                        intent.getByteArrayExtra("android.nfc.extra.ID");
                        nfcTag = (Tag) intent
                                .getParcelableExtra("android.nfc.extra.TAG");
                        startNfcImport(true, bytes, intent, syncClock);
                    }
                }
            }
        }
        // Runs for every new intent, NFC or not.
        boolean leftAppinHereisImport = getIntent().getBooleanExtra(
                "BACK_FROM_IMPORT_ACTIVITY", false);
        boolean leftAppinHereisUpload = getIntent().getBooleanExtra(
                "BACK_FROM_UPLOAD_ACTIVITY", false);
        if (leftAppinHereisImport || leftAppinHereisUpload) {
            handleReturnFromImport();
        }
    }

    /**
     * Marks the connection as pending, disconnects its BLE manager, unregisters its USB receiver
     * and drops it. It also stops polling, so onResume starts fresh.
     */
    @Override
    public final void onPause() {
        super.onPause();
        MeasureController connection = this.meterConnection;
        if (connection != null) {
            connection.pendingAction = true;
        }

        // The BLE manager is disconnected under its own lock, so the state change does not
        // interleave with other code holding that lock. Its listener is dropped, so no further
        // callback reaches this activity.
        if (connection != null) {
            BleManager bleManager = connection.bleManager;
            if (bleManager != null) {
                synchronized (bleManager) {
                    Log.d("TD4143Connection", "disconnect");
                    if (bleManager.listener != null) {
                        bleManager.listener = null;
                    }
                    bleManager.setState(0);
                }
            }
            // The USB receiver is unregistered through the device manager's own context, and the
            // connection is dropped so the next poll builds a new one.
            MeasureController current = this.meterConnection;
            UsbDeviceManager usbDeviceManager = current.bleManager != null ? current.bleManager.usbDeviceManager : null;
            if (usbDeviceManager != null) {
                BroadcastReceiver receiver = usbDeviceManager.usbReceiver;
                usbDeviceManager.context.unregisterReceiver(receiver);
            }
            this.meterConnection = null;
        }

        // Stops any pending poll; onResume creates a new Timer.
        this.pollTimer.cancel();
    }

    /**
     * Drives the permission chain. Fine location (1) leads to Bluetooth (125) on API 31 and later.
     * Then comes storage (124) below API 33, or the camera (2) from 33, and the camera result
     * leads to RECORD_AUDIO (123). Each case requests the next permission from inside the previous
     * result.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults) {

        String permission;
        switch (requestCode) {
            case 125:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        bluetoothPermissionDenied = false;
                        if (serviceBound && monitorService != null) {
                            monitorService.setupBluetoothConnection();
                        }
                        if (Build.VERSION.SDK_INT >= 33) {
                            requestCameraPermission();
                        } else if (!requestMissingPermissions()) {
                            requestStoragePermissions();
                        }
                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        bluetoothPermissionDenied = true;
                        // When no rationale should be shown, a dialog reports the missing
                        // Bluetooth permission and the chain stops there. Otherwise the chain
                        // continues as it would after a grant.
                        boolean showRationale = shouldShowRequestPermissionRationale("android.permission.BLUETOOTH_CONNECT");
                        if (!showRationale) {
                            String permissionMsg = getResources().getString(
                                    R.string.error_bluetooth_not_granted);
                            DialogInterface.OnClickListener onClick = null;
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.confirm)
                                    .setMessage(permissionMsg)
                                    .setPositiveButton(R.string.ok, onClick)
                                    .show();

                        } else {
                            if (Build.VERSION.SDK_INT >= 33) {
                                requestCameraPermission();
                            } else if (!requestMissingPermissions()) {
                                requestStoragePermissions();
                            }
                        }
                    }
                    // Stores the denial flag under PERMISSIONS_CONFIRMED, true after a refusal and
                    // false after a grant; needsPermissionPrompt reads it back.
                    PrefsUtils.savePreference(this,
                            "PERMISSIONS_CONFIRMED",
                            bluetoothPermissionDenied);
                }
                break;
            case 124:
                // Any granted entry asks for the camera, and a refused storage permission ends the
                // activity, so with both refused the activity finishes.
                for (int index = 0; index < permissions.length; index++) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        permission = permissions[index];
                        if (permission
                                .equals("android.permission.READ_EXTERNAL_STORAGE")
                                || permission
                                .equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
                            this.permissionStage = 2;
                            finish();
                        }
                    } else {
                        requestCameraPermission();
                    }
                }
                break;
            case 1:
                for (int index = 0; index < permissions.length; index++) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        permission = permissions[index];
                        if (permission
                                .equals("android.permission.ACCESS_FINE_LOCATION")) {
                            // Stage 1, set after RECORD_AUDIO was refused, turns this grant into a
                            // press of the meter dialog's scan button instead of continuing the
                            // chain.
                            if (this.permissionStage == 1) {
                                Fragment settingHost = getSupportFragmentManager().findFragmentByTag(
                                        "h2");
                                if (settingHost != null) {
                                    MeterPreferenceDialog meterDialog = ((SettingFragment) settingHost
                                            .getChildFragmentManager().findFragmentByTag("SettingFragment")).meterDialog;
                                    if (meterDialog != null) {
                                        meterDialog.scanButton.performClick();
                                    }
                                }
                                this.permissionStage = 2;
                                continue;
                            }
                            // If Bluetooth needs no prompt, the chain moves on: to storage below
                            // API 33, to the camera from 33. Otherwise control falls through to
                            // requestBluetoothPermissions.
                            if (!needsPermissionPrompt()
                                    || checkBluetoothPermissions()) {
                                if (Build.VERSION.SDK_INT < 33) {
                                    if (!requestMissingPermissions()) {
                                        requestStoragePermissions();
                                    }
                                    continue;
                                }
                                requestCameraPermission();
                                continue;
                            }
                        } else if (!needsPermissionPrompt()
                                || checkBluetoothPermissions()) {
                            continue;
                        }
                        requestBluetoothPermissions();
                    } else {
                        // A refused permission in this request finishes the activity.
                        finish();
                    }
                }
                break;
            case 123:
                for (int index = 0; index < permissions.length; index++) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        permission = permissions[index];
                        if (permission
                                .equals("android.permission.RECORD_AUDIO")) {
                            this.permissionStage = 2;
                        }
                    } else {
                        // A refused RECORD_AUDIO stores PERMISSIONS_CONFIRMED as true and sets
                        // stage 1.
                        PrefsUtils.savePreference(this,
                                "PERMISSIONS_CONFIRMED",
                                Boolean.TRUE);
                        this.permissionStage = 1;
                    }
                }
                break;
            // Whatever the camera result, RECORD_AUDIO is requested next.
            case 2:
                requestPermissions(new String[]{"android.permission.RECORD_AUDIO"},
                        123);
                break;
            default:
                break;
        }
    }

    /**
     * Restarts polling. When returning from import the poll runs at once, otherwise after 200 ms.
     */
    @Override
    public final synchronized void onResume() {
        super.onResume();

        boolean returningFromImport = getIntent().getBooleanExtra(
                "BACK_FROM_IMPORT_ACTIVITY", false);

        this.pollTimer.cancel();
        this.pollTimer = new Timer(true);
        ScheduledPollTask task = new ScheduledPollTask();
        long initialDelay = returningFromImport ? 0 : 200;
        this.pollTimer.schedule(task, initialDelay, 10000);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // onCreate reads this tag back to restore the selected tab.
        super.onSaveInstanceState(outState);
        String mainTag = tabHost.getCurrentTabTag();
        outState.putString("TAB", mainTag);
    }

    /**
     * Binds the monitor service, resets the Bluetooth flags to their starting values and handles
     * any return from import or upload. Location settings and the intro video URL load are
     * scheduled 3 seconds later.
     */
    @Override
    public final void onStart() {
        super.onStart();
        Handler tabHandler = new Handler();

        class TabHandlerRunnable implements Runnable {
            @Override
            public void run() {
                MainActivity.this.requestLocationSettings();
            }
        }

        TabHandlerRunnable handlerRunnable = new TabHandlerRunnable();
        tabHandler.postDelayed(handlerRunnable, 3000);

        // The result arrives as code 1 and starts the permission chain.
        requestPermissions(new String[]{
                "android.permission.ACCESS_FINE_LOCATION"}, 1);
        requestPermissions(new String[]{
                "android.permission.ACCESS_FINE_LOCATION"}, 1);
        Intent bindIntent = new Intent(this,
                MonitorMeterConnectionService.class);
        bindService(bindIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        this.serviceBound = true;
        this.bluetoothRetryPending = true;
        bluetoothEnableRequested = false;
        this.enableRequestPending = false;
        this.bluetoothWasDisabled = false;
        this.bluetoothDisabled = false;
        handleReturnFromImport();
        if (this.meterConnection != null) {
            this.meterConnection.pendingAction = false;
        }
        String cloudURL = String.valueOf(PrefsUtils
                .getPreference(getApplicationContext(), "TELEHEALTH_URL", ""));
        // Rewrites one specific stored telehealth endpoint to a fixed replacement; any other URL
        // is kept.
        if (cloudURL.contains("203.0.113.23/demo/DeliverData/GatewayAPI.aspx")) {
            PrefsUtils.savePreference(
                    this.getApplicationContext(),
                    "TELEHEALTH_URL",
                    "https://oauth.vendor.example/demo/DeliverData/GatewayAPI.aspx");
        }
        Handler tdHandler = new Handler();
        tdHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The loader reports its result through an ActivityAccessor that wraps this
                // activity.
                IntroVideoUrlLoader lister = new IntroVideoUrlLoader();
                ActivityAccessor config = new ActivityAccessor(MainActivity.this);
                lister.listener = config;
                lister.new LoadUrlTask().execute();
            }
        }, 3000);
    }

    /**
     * Records the GPS state, clears resumed, dismisses dialogs, stops demo generation and unbinds
     * the service. It then resets the Bluetooth flags and ends the service session.
     */
    @Override
    public final void onStop() {
        super.onStop();
        if (isGpsEnabled()) {
            connectionState = 1;
        } else {
            connectionState = 0;
        }
        // Clearing resumed ends BluetoothWatchThread's loop within about a second and makes
        // message 2 do nothing.
        MainActivity.resumed = false;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        UiUtils.dismissDialogFragment(this.getSupportFragmentManager(),
                "FRAGMENT_ALERT_DIALOG");
        DemoDataLoader demo = this.tabNavigator.demoDataLoader;
        // Only a live generator thread is interrupted, and its reference is then dropped.
        if (DemoDataLoader.isGenerating) {
            Thread demoThread = demo.generatorThread;
            if (demoThread != null && demoThread.isAlive()) {
                demo.generatorThread.interrupt();
                demo.generatorThread = null;
            }
        }
        // The same chart dialog teardown that onTabChanged performs on each tab switch.
        ChartController controller = PagerFragment.sharedController;
        if (controller != null) {
            synchronized (controller) {
                controller.dialog.dismiss();
                if (controller.listener != null) {
                    controller.listener = null;
                }
            }
        }
        PagerFragment.sharedController = null;
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
        }
        this.bluetoothRetryPending = true;
        bluetoothEnableRequested = false;
        this.enableRequestPending = false;
        this.bluetoothWasDisabled = false;
        this.bluetoothDisabled = false;
        if (this.bluetoothWatchThread != null) {
            this.bluetoothWatchThread = null;
        }
        if (this.monitorService != null) {
            this.monitorService.stopBluetoothSession();
        }
    }

    /**
     * Any exception from the provider query is treated as GPS off.
     */
    public final boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean gpsEnabled = false;
        try {
            gpsEnabled = locationManager.isProviderEnabled("gps");
        } catch (Exception err) {
        }
        return gpsEnabled;
    }

    /**
     * Copies user settings from the settings database into preferences in three groups, read with
     * 1, 0 and 2. Before that, on devices whose locale country is CA, each of the four unit keys
     * still at "0" is switched to "1" in both preferences and the database; switching TG_UNIT also
     * rescales the TG limits.
     */
    public final void loadStoredSettings() {
        this.settingsRepository = SettingsStore.getInstance(
                DbHelper.getInstance(this).getWritableDatabase(),
                Boolean.valueOf(PrefsUtils.getPreference(this, "DEMO_MODE", Boolean.FALSE).toString()));
        boolean isEnCA = getResources().getConfiguration().locale
                .getCountry().equals("CA");
        if (isEnCA) {
            float tgHigh = (Float) PrefsUtils.getPreference(this,
                    "TG_HIGH",
                    DefaultSettings.TG_HIGH_DEFAULT);
            float tgLow = (Float) PrefsUtils.getPreference(this,
                    "TG_LOW",
                    DefaultSettings.TG_LOW_DEFAULT);
            ArrayList keyUnit = new ArrayList();
            keyUnit.add("GLUCOSE_UNIT");
            keyUnit.add("TG_UNIT");
            keyUnit.add("UA_UNIT");
            keyUnit.add("CHOL_UNIT");
            ArrayList defaultUnit = new ArrayList();
            defaultUnit.add("0");
            defaultUnit.add("0");
            defaultUnit.add("1");
            defaultUnit.add("0");
            HashMap unit = new HashMap();
            for (int i = 0; i < defaultUnit.size(); i++) {
                String prefs = (String) keyUnit.get(i);
                String pref = String.valueOf(PrefsUtils.getPreference(this,
                        prefs, (String) defaultUnit.get(i)));
                // Example: when TG_UNIT moves from "0" to "1", a TG_HIGH of 150 becomes 150 /
                // 88.574, about 1.69.
                if (pref.equals("0")) {
                    PrefsUtils.savePreference(this, prefs, "1");
                    unit.put(prefs, "1");
                    if (i == 1) {
                        tgHigh = (float) (tgHigh / 88.574);
                        tgLow = (float) (tgLow / 88.574);
                        PrefsUtils.savePreference(this,
                                "TG_HIGH", tgHigh);
                        PrefsUtils.savePreference(this,
                                "TG_LOW", tgLow);
                    }
                }
            }
            // Only units that changed are written back, and nothing is written when all four were
            // already non-zero.
            if (unit.size() > 0) {
                this.settingsRepository.writeSettings(unit);
            }
        }

        SettingsStore settingsRepository = this.settingsRepository;
        ArrayList keys = new ArrayList<>();
        keys.add("GENDER_TYPE");
        keys.add("GLUCOSE_UNIT");
        keys.add("HBA1C_UNIT");
        keys.add("CHOL_UNIT");
        keys.add("UA_UNIT");
        keys.add("INIT_EMAIL");
        keys.add("INIT_PHONE");
        keys.add("INIT_FIRSTNAME");
        keys.add("INIT_LASTNAME");
        keys.add("SHEALTH_SW");
        keys.add("SHEALTH_AUTO_SW");
        keys.add("TIME_SYNC");
        keys.add("CLOCK1");
        keys.add("CLOCK2");
        keys.add("CLOCK3");
        keys.add("CLOCK4");
        // Group 1 holds profile, unit, health-sync and clock keys; each read value is saved under
        // the same preference name.
        HashMap map = settingsRepository.readSettings(1, keys);
        PrefsUtils.savePreference(this, "GENDER_TYPE", map.get("GENDER_TYPE"));
        PrefsUtils.savePreference(this, "GLUCOSE_UNIT", map.get("GLUCOSE_UNIT"));
        PrefsUtils.savePreference(this, "HBA1C_UNIT", map.get("HBA1C_UNIT"));
        PrefsUtils.savePreference(this, "CHOL_UNIT", map.get("CHOL_UNIT"));
        PrefsUtils.savePreference(this, "UA_UNIT", map.get("UA_UNIT"));
        PrefsUtils.savePreference(this, "INIT_EMAIL", map.get("INIT_EMAIL"));
        PrefsUtils.savePreference(this, "INIT_PHONE", map.get("INIT_PHONE"));
        PrefsUtils.savePreference(this, "INIT_FIRSTNAME", map.get("INIT_FIRSTNAME"));
        PrefsUtils.savePreference(this, "INIT_LASTNAME", map.get("INIT_LASTNAME"));
        PrefsUtils.savePreference(this, "SHEALTH_SW", map.get("SHEALTH_SW"));
        PrefsUtils.savePreference(this, "SHEALTH_AUTO_SW", map.get("SHEALTH_AUTO_SW"));
        PrefsUtils.savePreference(this, "TIME_SYNC", map.get("TIME_SYNC"));
        PrefsUtils.savePreference(this, "CLOCK1", map.get("CLOCK1"));
        PrefsUtils.savePreference(this, "CLOCK2", map.get("CLOCK2"));
        PrefsUtils.savePreference(this, "CLOCK3", map.get("CLOCK3"));
        PrefsUtils.savePreference(this, "CLOCK4", map.get("CLOCK4"));
        keys.clear();
        keys.add("HEIGHT");
        keys.add("AC_TARGET_LOW");
        keys.add("AC_TARGET_HIGH");
        keys.add("PC_TARGET_LOW");
        keys.add("PC_TARGET_HIGH");
        keys.add("GEN_TARGET_LOW");
        keys.add("GEN_TARGET_HIGH");
        map.clear();
        map = settingsRepository.readSettings(0, keys);
        PrefsUtils.savePreference(this, "HEIGHT", map.get("HEIGHT"));
        PrefsUtils.savePreference(this, "AC_TARGET_LOW", map.get("AC_TARGET_LOW"));
        PrefsUtils.savePreference(this, "AC_TARGET_HIGH", map.get("AC_TARGET_HIGH"));
        PrefsUtils.savePreference(this, "PC_TARGET_LOW", map.get("PC_TARGET_LOW"));
        PrefsUtils.savePreference(this, "PC_TARGET_HIGH", map.get("PC_TARGET_HIGH"));
        PrefsUtils.savePreference(this, "GEN_TARGET_LOW", map.get("GEN_TARGET_LOW"));
        PrefsUtils.savePreference(this, "GEN_TARGET_HIGH", map.get("GEN_TARGET_HIGH"));
        keys.clear();
        keys.add("HBA1C_HIGH");
        keys.add("KT_HIGH");
        keys.add("KT_LOW");
        keys.add("HB_LOW");
        keys.add("HB_HIGH");
        keys.add("LACTATE_HIGH");
        keys.add("UA_HIGH");
        keys.add("CHOL_HIGH");
        keys.add("CORR_FACTOR");
        keys.add("CAR_FACTOR");
        map.clear();
        map = settingsRepository.readSettings(2, keys);
        PrefsUtils.savePreference(this, "HBA1C_HIGH", map.get("HBA1C_HIGH"));
        PrefsUtils.savePreference(this, "KT_HIGH", map.get("KT_HIGH"));
        PrefsUtils.savePreference(this, "KT_LOW", map.get("KT_LOW"));
        PrefsUtils.savePreference(this, "HB_LOW", map.get("HB_LOW"));
        PrefsUtils.savePreference(this, "HB_HIGH", map.get("HB_HIGH"));
        PrefsUtils.savePreference(this, "LACTATE_HIGH", map.get("LACTATE_HIGH"));
        PrefsUtils.savePreference(this, "UA_HIGH", map.get("UA_HIGH"));
        PrefsUtils.savePreference(this, "CHOL_HIGH", map.get("CHOL_HIGH"));
        PrefsUtils.savePreference(this, "CORR_FACTOR", map.get("CORR_FACTOR"));
        PrefsUtils.savePreference(this, "CAR_FACTOR", map.get("CAR_FACTOR"));
        // Released once copying is done; no other method here uses the repository.
        this.settingsRepository = null;
    }

    /**
     * Below API 31 there is no runtime Bluetooth permission, so this returns true. From 31, both
     * scan and connect must be granted. Either way it updates bluetoothPermissionDenied.
     */
    @TargetApi(31)
    public final boolean checkBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= 31 && (checkSelfPermission("android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED)) {
            bluetoothPermissionDenied = true;
            return false;
        }
        bluetoothPermissionDenied = false;
        return true;
    }

    /**
     * Requests only the storage permissions not yet granted and returns true. It returns false
     * when all are granted, and callers then fall back to requestStoragePermissions.
     */
    @TargetApi(23)
    public final boolean requestMissingPermissions() {
        this.missingPermissions.clear();
        int index = 0;
        while (true) {
            String[] strArr = this.storagePermissions;
            if (index >= strArr.length) {
                break;
            }
            if (ContextCompat.checkSelfPermission(this, strArr[index]) != PackageManager.PERMISSION_GRANTED) {
                this.missingPermissions.add(strArr[index]);
            }
            index++;
        }
        if (!this.missingPermissions.isEmpty()) {
            ArrayList<String> arrayList = this.missingPermissions;
            String[] permissions = arrayList.toArray(new String[arrayList.size()]);
            requestPermissions(permissions, 124);
            return true;
        }
        return false;
    }

    /**
     * Asks Play services whether high-accuracy location (10 s interval, 5 s minimum) is satisfied.
     * On success nothing happens. A resolvable failure opens the system dialog with request code
     * 2, and a failure to send it is ignored.
     */
    public final void requestLocationSettings() {
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000)
                .setMinUpdateIntervalMillis(5000).build();
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest).setAlwaysShow(true).build();
        LocationServices.getSettingsClient(this).checkLocationSettings(settingsRequest)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        return;
                    }
                    // Failures other than a resolvable status 6 are dropped without a prompt.
                    Exception apiException = task.getException();
                    // Status code 6: the settings can be fixed by showing a resolution dialog
                    if (apiException instanceof ResolvableApiException
                            && ((ApiException) apiException).getStatusCode() == 6) {
                        try {
                            ((ResolvableApiException) apiException).startResolutionForResult(this, 2);
                        } catch (IntentSender.SendIntentException | ClassCastException e) {
                        }
                    }
                });
    }

    /**
     * Returns the home fragment only while home is the current tab; otherwise it returns null,
     * even if a detached home fragment exists.
     */
    public final HomeFragment getHomeFragment() {
        if (tabNavigator.currentTab.tabTag.equals("TAB_HOME")) {
            Fragment homeFragment = getSupportFragmentManager().findFragmentByTag("p0");
            if (homeFragment != null) {
                return (HomeFragment) homeFragment;
            }
        }
        return null;
    }

    /**
     * Posted from onCreate with a 3 s delay.
     */
    public final class StartupRunnable implements Runnable {
        @Override
        public final void run() {
            MainActivity.this.requestLocationSettings();
        }
    }

    /**
     * Checks the adapter once a second while resumed and initialized hold. With the adapter off,
     * it asks the handler to open the enable dialog unless one is already pending. Once Bluetooth
     * is back on, it asks for a connection refresh. An interrupt ends the loop.
     */
    public final class BluetoothWatchThread extends Thread {
        @Override
        public final void run() {
            MainActivity host = MainActivity.this;
            try {
                while (MainActivity.resumed && host.initialized) {
                    if (!host.bluetoothAdapter.isEnabled()) {
                        // Prompting needs either a retry permission from the poll or an explicit
                        // request, and no dialog already open.
                        if ((host.bluetoothRetryPending || MainActivity.bluetoothEnableRequested)
                                && !host.enableRequestPending) {
                            host.bluetoothEnableHandler.sendEmptyMessage(1);
                        }
                        host.bluetoothWasDisabled = true;
                    } else if (host.bluetoothWasDisabled) {
                        // wasDisabled is never cleared here, so this message repeats every second
                        // until onStart or onStop clears it.
                        host.bluetoothEnableHandler.sendEmptyMessage(2);
                    }
                    Thread.sleep(1000);
                }
            } catch (InterruptedException ie) {
                Log.d("MainActivity", "EnabledBluetoothThread sleep fail");
            }
        }
    }

    /**
     * Message 1 opens the system Bluetooth enable dialog (result code 1) when permissions allow.
     * Message 2 refreshes the service connection while resumed. Messages that arrive after the
     * activity was collected are dropped.
     */
    public static final class BluetoothEnableHandler extends Handler {
        public final WeakReference<MainActivity> mainActivityRef;

        public BluetoothEnableHandler(MainActivity activity) {
            // Weak reference so the handler does not keep the activity alive
            this.mainActivityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(Message message) {
            MainActivity activity = this.mainActivityRef.get();
            if (activity != null) {
                switch (message.what) {
                    case 1:
                        if (!activity.enableRequestPending
                                && activity.checkBluetoothPermissions()) {
                            Intent enableBtIntent = new Intent(
                                    "android.bluetooth.adapter.action.REQUEST_ENABLE");
                            // Marking the request pending right after starting it keeps the next
                            // watch tick from opening a second dialog.
                            activity.startActivityForResult(enableBtIntent, 1);
                            activity.enableRequestPending = true;
                        }
                        break;
                    case 2:
                        if (MainActivity.resumed) {
                            activity.refreshMonitorConnection();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Keeps one TabState per tab tag and swaps that tab's fragment into the realtabcontent
     * container on every tab change; the TabHost's own content is only a placeholder. It also
     * watches taps on the tab widgets to reset a tab that is tapped while already current. After
     * each tab change it checks whether demo data needs generating.
     */
    public static final class TabNavigator implements TabHost.OnTabChangeListener,
            View.OnTouchListener {
        /**
         * Assigned only near the end of onTabChanged, so earlier in that method it still names the
         * tab being left.
         */
        public TabState currentTab;
        /**
         * True only inside switchTab, which lets onTabChanged rebuild a tab even when it is
         * already current.
         */
        public boolean tabChanging = false;
        public final HashMap<String, TabState> tabStates = new HashMap<>();
        public final FragmentActivity activity;
        public final TabHost tabHost;
        public final int contentViewId;
        public SQLiteDatabase database;
        public RecordRepository tabRepository;
        public final DemoDataLoader demoDataLoader;

        public TabNavigator(FragmentActivity host, TabHost tabs) {
            activity = host;
            tabHost = tabs;
            contentViewId = R.id.realtabcontent;
            // DEMO_MODE decides which record set the repository serves; the data tab's count query
            // uses the same flag.
            database = DbHelper.getInstance(host).getWritableDatabase();
            boolean isDemo = PreferenceHelper.getBoolean(host, "DEMO_MODE", Boolean.FALSE);
            tabRepository = RecordRepository.getInstance(database, isDemo);
            tabs.setOnTabChangedListener(this);
            demoDataLoader = new DemoDataLoader(host);
        }

        /**
         * TabHost does not call its listener when the selected tab is selected again, so in that
         * case onTabChanged is called directly, but for home only when returning from import.
         * forceReload removes the tab's fragment and executes the removal at once, so onTabChanged
         * creates a new instance.
         */
        public static void switchTab(TabNavigator navigator, String tabTag, boolean forceReload) {
            navigator.tabChanging = true;
            FragmentActivity activity = navigator.activity;
            // The removal is committed and executed before the tab switch, so the new fragment
            // never meets the old one in the container.
            if (forceReload) {
                HashMap<String, TabState> states = navigator.tabStates;
                if (states.get(tabTag).fragment != null) {
                    FragmentManager manager = activity.getSupportFragmentManager();
                    FragmentTransaction tx = manager.beginTransaction();
                    tx.remove(states.get(tabTag).fragment);
                    states.get(tabTag).fragment = null;
                    tx.commit();
                    FragmentManager tabManager = activity.getSupportFragmentManager();
                    tabManager.executePendingTransactions();
                }
            }

            TabHost tabHost = navigator.tabHost;
            // Selecting the tab that is already shown would not reach the listener, hence the
            // direct call.
            if (tabTag.equals(tabHost.getCurrentTabTag())) {
                boolean returningFromImport = activity.getIntent().getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false);
                if (returningFromImport || !navigator.currentTab.tabTag.equals("TAB_HOME")) {
                    navigator.onTabChanged(tabTag);
                }
            } else {
                tabHost.setCurrentTabByTag(tabTag);
            }
            navigator.tabChanging = false;
        }

        /**
         * Pops up to and including the first entry, which empties the whole stack; the pop is
         * queued, not immediate. An empty stack is left alone.
         */
        public static void popBackStackEntries(FragmentManager fragmentManager) {
            int count = fragmentManager.getBackStackEntryCount();
            if (count > 0) {
                fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }

        /**
         * Builds the tab indicator from the tag, a placeholder content view and the TabState.
         * After a recreation, fragments already in the manager under the tab's tags are detached,
         * so only onTabChanged attaches them.
         */
        public final void addTab(TabHost host, String tabTag, HashMap<String, String> tags,
                                 HashMap<String, Class<?>> fragments,
                                 HashMap<String, Bundle> args) {
            TabHost.TabSpec spec = host.newTabSpec(tabTag);
            FragmentActivity context = activity;
            View tabView = LayoutInflater.from(context).inflate(
                    R.layout.tab_indicator, null);
            int titleRes;
            int iconRes;

            if ("TAB_HOME".equals(tabTag)) {
                titleRes = R.string.tab_home;
                iconRes = R.drawable.tab_home;
            } else if ("TAB_DATA".equals(tabTag)) {
                titleRes = R.string.tab_data;
                iconRes = R.drawable.tab_data;
            } else if ("TAB_ANALYSIS".equals(tabTag)) {
                titleRes = R.string.tab_analysis;
                iconRes = R.drawable.tab_analysis;
            } else if ("TAB_PARTNER".equals(tabTag)) {
                titleRes = R.string.tab_partner;
                iconRes = R.drawable.tab_partner;
            } else if ("TAB_SETTING".equals(tabTag)) {
                titleRes = R.string.tab_setting;
                iconRes = R.drawable.tab_setting;
            } else {
                titleRes = 0;
                iconRes = 0;
            }
            TextView title = tabView.findViewById(R.id.title);
            title.setText(titleRes);
            ImageView icon = tabView.findViewById(R.id.icon);
            icon.setImageResource(iconRes);
            spec.setIndicator(tabView);
            spec.setContent(new PlaceholderTabContentFactory(context));
            TabState state = new TabState(args, fragments, tags, tabTag);
            Set<String> tagKeys = tags.keySet();
            for (String tagKey : tagKeys) {
                // state.fragment ends up as the lookup for the last key the HashMap yields, which
                // may be null for the two-key data tab.
                Fragment fragment = context.getSupportFragmentManager().findFragmentByTag(tags.get(tagKey));
                state.fragment = fragment;
                if (fragment != null && !fragment.isDetached()) {
                    FragmentManager tabManager = context.getSupportFragmentManager();
                    FragmentTransaction transaction = tabManager.beginTransaction();
                    transaction.detach(state.fragment);
                    transaction.commit();
                }
            }

            this.tabStates.put(tabTag, state);
            host.addTab(spec);
            // The new indicator is the last widget child; the touch listener lets onTouch see taps
            // on a tab that is already selected.
            int lastIndex = host.getTabWidget().getChildCount() - 1;
            host.getTabWidget().getChildAt(lastIndex).setOnTouchListener(this);
        }

        /**
         * Detaches or removes the fragment of the tab being left, then adds or re-attaches the new
         * tab's fragment and commits at once. It then sets orientation and title colours, and
         * finally checks demo data.
         */
        @Override
        public final void onTabChanged(String tabTag) {
            TabState newTab = this.tabStates.get(tabTag);
            // Reselecting the current tab outside switchTab skips the fragment swap but still
            // reaches the demo check below.
            if (this.currentTab == newTab && !this.tabChanging) {
                // Tab unchanged; no action needed
            } else {
                // A chart dialog shared through PagerFragment is dismissed on every switch, and
                // the shared reference is cleared.
                ChartController controller = PagerFragment.sharedController;
                if (controller != null) {
                    synchronized (controller) {
                        controller.dialog.dismiss();
                        if (controller.listener != null) {
                            controller.listener = null;
                        }
                    }
                }
                PagerFragment.sharedController = null;
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                TabState previousTab = this.currentTab;
                if (previousTab != null && previousTab.fragment != null) {
                    // Leaving analysis empties its inner stack, so it reopens on its root screen.
                    if ("TAB_ANALYSIS".equals(previousTab.tabTag)) {
                        popBackStackEntries(this.currentTab.fragment.getChildFragmentManager());
                    }
                    // Leaving home also clears the static current meter manager and last record.
                    if (this.currentTab.tabTag.equals("TAB_HOME")) {
                        TabState homeTab = this.currentTab;
                        if (tabTag != homeTab.tabTag) {
                            transaction.detach(homeTab.fragment);
                            if (MeterManager.current != null) {
                                MeterManager.current = null;
                            }
                            if (MeasureController.lastRecord != null) {
                                MeasureController.lastRecord = null;
                            }
                        }
                    } else if (this.currentTab.tabTag.equals("TAB_SETTING")) {
                        Fragment settingHost = activity.getSupportFragmentManager().findFragmentByTag("h2");
                        if (settingHost != null) {
                            Fragment settingFragment = settingHost.getChildFragmentManager().findFragmentByTag("SettingFragment");
                            if (settingFragment != null) {
                                FragmentManager settingChild = settingFragment.getParentFragmentManager();
                                boolean leftAppinHereisImport = activity
                                        .getIntent().getBooleanExtra(
                                                "BACK_FROM_IMPORT_ACTIVITY",
                                                false);
                                boolean leftAppinHereisUpload = activity
                                        .getIntent().getBooleanExtra(
                                                "BACK_FROM_UPLOAD_ACTIVITY",
                                                false);
                                boolean exportActive = settingChild.findFragmentByTag("z") != null
                                        && ExportFragment.chartPending;
                                // Unless the activity is back from import or upload with no export
                                // pending, an open settings sub-screen may block the switch. An
                                // open meter dialog blocks it outright. A sub-screen whose flag is
                                // unset or that has unsaved changes puts the widget back on
                                // settings and is asked, with mode 2 and the target tag, to
                                // confirm.
                                if (!leftAppinHereisImport
                                        && !leftAppinHereisUpload
                                        || exportActive) {
                                    Fragment meterDialog = ((SettingFragment) settingFragment).meterDialog;
                                    if (meterDialog != null
                                            && meterDialog.isAdded()) {
                                        return;
                                    }
                                    if (settingChild.findFragmentByTag("z") != null) {
                                        if (tabTag == this.currentTab.tabTag) {
                                            return;
                                        }
                                    } else if (settingChild.findFragmentByTag("UploadServiceFragment") != null) {
                                        UploadServiceFragment upload = (UploadServiceFragment) settingChild
                                                .findFragmentByTag("UploadServiceFragment");
                                        if (tabTag == this.currentTab.tabTag) {
                                            return;
                                        }
                                        if (!upload.switchingTab
                                                || upload.hasUnsavedChanges()) {
                                            // The widget is set back to settings before the
                                            // sub-screen asks, and the requested tag is passed
                                            // along with mode 2.
                                            tabHost.setCurrentTabByTag("TAB_SETTING");
                                            upload.handleBackPressed(2, tabTag);
                                            return;
                                        }
                                    } else if (settingChild.findFragmentByTag("k1") != null) {
                                        NfcSettingFragment nfc = (NfcSettingFragment) settingChild.findFragmentByTag("k1");
                                        if (tabTag == this.currentTab.tabTag) {
                                            return;
                                        }
                                        if (!nfc.tabSwitching
                                                || nfc.hasPendingChanges) {
                                            tabHost.setCurrentTabByTag("TAB_SETTING");
                                            nfc.confirmUnsavedThen(2, tabTag);
                                            return;
                                        }
                                    } else if (settingChild.findFragmentByTag("QuestionFragment") != null) {
                                        QuestionFragment qx = (QuestionFragment) settingChild
                                                .findFragmentByTag("QuestionFragment");
                                        if (tabTag == this.currentTab.tabTag) {
                                            return;
                                        }
                                        if (!qx.suppressTabChange
                                                || qx.hasUnsavedChanges()) {
                                            tabHost.setCurrentTabByTag("TAB_SETTING");
                                            qx.confirmLeave(2, tabTag);
                                            return;
                                        }
                                    } else if (settingChild.findFragmentByTag("ProfileFragment") != null) {
                                        ProfileFragment profile = (ProfileFragment) settingChild
                                                .findFragmentByTag("ProfileFragment");
                                        if (tabTag == this.currentTab.tabTag) {
                                            return;
                                        }
                                        if (!profile.suppressSave
                                                || profile.hasUnsavedChanges()) {
                                            tabHost.setCurrentTabByTag("TAB_SETTING");
                                            profile.requestLeave(2, tabTag);
                                            return;
                                        }
                                    } else if (settingChild.findFragmentByTag("QuestionFragment") != null) {
                                        QuestionFragment q = (QuestionFragment) settingChild
                                                .findFragmentByTag("QuestionFragment");
                                        if (tabTag == this.currentTab.tabTag) {
                                            return;
                                        }
                                        if (!q.suppressTabChange
                                                || q.hasUnsavedChanges()) {
                                            tabHost.setCurrentTabByTag("TAB_SETTING");
                                            q.confirmLeave(2, tabTag);
                                            return;
                                        }
                                    } else if (settingChild.findFragmentByTag("HealthTargetFragment") != null) {
                                        HealthTargetFragment target = (HealthTargetFragment) settingChild
                                                .findFragmentByTag("HealthTargetFragment");
                                        if (tabTag == this.currentTab.tabTag) {
                                            return;
                                        }
                                        if (!target.switchingTab
                                                || target.hasUnsavedChanges()) {
                                            tabHost.setCurrentTabByTag("TAB_SETTING");
                                            target.confirmLeave(2, tabTag);
                                            return;
                                        }
                                    } else if (settingChild.findFragmentByTag("AboutFragment") != null) {
                                        AboutFragment about = (AboutFragment) settingChild
                                                .findFragmentByTag("AboutFragment");
                                        if (tabTag == this.currentTab.tabTag) {
                                            return;
                                        }
                                        if (!about.dialogShowing
                                                || about.hasUnsavedChanges()) {
                                            tabHost.setCurrentTabByTag("TAB_SETTING");
                                            about.confirmOrNavigate(2, tabTag);
                                            return;
                                        }
                                    }
                                } else {
                                    // Back from import or upload, the top settings sub-screen is
                                    // popped at once before the host is detached.
                                    settingChild.popBackStackImmediate();
                                }
                                transaction.detach(this.currentTab.fragment);
                            }
                        }
                    } else {
                        transaction.detach(this.currentTab.fragment);
                    }
                }

                String lookupKey;
                // Home, analysis and settings are always rebuilt from scratch; the partner tab
                // keeps its fragment and re-attaches it.
                if ("TAB_HOME".equals(tabTag)) {
                    if (newTab != null && newTab.fragment != null) {
                        transaction.remove(newTab.fragment);
                        newTab.fragment = null;
                    }
                    lookupKey = "p0";
                } else if ("TAB_DATA".equals(tabTag)) {
                    boolean isDemo = PreferenceHelper.getBoolean(activity, "DEMO_MODE", Boolean.FALSE);
                    RecordDao records = (RecordDao) tabRepository.dataSource;
                    ArrayList queryArgs = new ArrayList<>();
                    // Counts records whose isdemo matches demo mode. With null arguments the three
                    // optional filters are never added, so the count covers the whole set.
                    StringBuilder query = new StringBuilder(" SELECT COUNT(*) AS _count FROM medical_record WHERE 1 = 1  AND isdemo = ? ");
                    queryArgs.add(isDemo ? "1" : "0");
                    if (!TextUtils.isEmpty(null)) {
                        query.append(" AND m_type = ? ");
                        queryArgs.add(null);
                    }
                    if (!TextUtils.isEmpty(null)) {
                        query.append(" AND m_datetime >= ? ");
                        queryArgs.add(null);
                    }
                    if (!TextUtils.isEmpty(null)) {
                        query.append(" AND m_datetime <= ? ");
                        queryArgs.add(null);
                    }
                    Cursor cursor = records.query(query.toString(), queryArgs);
                    cursor.moveToFirst();
                    int recordCount = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
                    cursor.close();
                    if (newTab != null && newTab.fragment != null) {
                        Fragment dataFragment = newTab.fragment;
                        // The data fragment is removed when it no longer fits the count. A record
                        // list is also removed when records exist, so it is rebuilt with fresh
                        // data. Example: a count of 5 with NoDataFragment shown removes it and
                        // adds a list under tag x. A count of 0 with a list shown removes the list
                        // and adds NoDataFragment.
                        if (recordCount <= 0 || !(dataFragment instanceof NoDataFragment)) {
                            if (recordCount > 0 && dataFragment instanceof RecordListFragment && "TAB_DATA".equals(tabTag)) {
                                transaction.remove(newTab.fragment);
                                newTab.fragment = null;
                            }
                        } else {
                            transaction.remove(dataFragment);
                            newTab.fragment = null;
                        }
                        if (recordCount == 0) {
                            Fragment remaining = newTab.fragment;
                            if (remaining instanceof RecordListFragment) {
                                transaction.remove(remaining);
                                newTab.fragment = null;
                            }
                        }
                    }
                    lookupKey = recordCount > 0 ? "x" : "NoDataFragment";
                } else if ("TAB_ANALYSIS".equals(tabTag)) {
                    if (newTab != null && newTab.fragment != null) {
                        transaction.remove(newTab.fragment);
                        newTab.fragment = null;
                    }
                    lookupKey = "i";
                } else if ("TAB_PARTNER".equals(tabTag)) {
                    lookupKey = "v1";
                } else if ("TAB_SETTING".equals(tabTag)) {
                    if (newTab != null && newTab.fragment != null) {
                        transaction.remove(newTab.fragment);
                        newTab.fragment = null;
                    }
                    lookupKey = "h2";
                } else {
                    lookupKey = "";
                }
                // A missing fragment is created from the class and arguments under the lookup key
                // and added with its tag. An existing one, either partner's or a data fragment
                // that still fits, is re-attached.
                Fragment existing = newTab.fragment;
                if (existing == null) {
                    Fragment created = newTab.fragment = Fragment.instantiate(activity,
                            newTab.fragmentClasses.get(lookupKey).getName(),
                            newTab.fragmentArguments.get(lookupKey));
                    String fragmentTag = newTab.fragmentTags.get(lookupKey);
                    transaction.add(this.contentViewId, created, fragmentTag);
                } else {
                    transaction.attach(existing);
                }
                this.currentTab = newTab;
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // Allowing state loss keeps a switch after onSaveInstanceState from throwing.
                // Executing at once makes the new fragment findable by tag right away.
                transaction.commitAllowingStateLoss();

                FragmentManager contentManager = activity.getSupportFragmentManager();
                contentManager.executePendingTransactions();

                String tag = newTab.tabTag;
                activity.setRequestedOrientation("TAB_HOME"
                        .equals(tag) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // The index follows the widget order from setupTabs; the selected title gets
                // tab_selected and the rest white.
                int tab = "TAB_DATA".equals(tag) ? 1
                        : "TAB_ANALYSIS".equals(tag) ? 2
                        : "TAB_PARTNER".equals(tag) ? 3
                        : "TAB_SETTING".equals(tag) ? 4 : 0;
                for (int k = 0; k < tabHost.getTabWidget().getChildCount(); k++) {
                    int color;
                    TextView tabText = (TextView) tabHost.getTabWidget()
                            .getChildAt(k).findViewById(R.id.title);
                    if (tab == k) {
                        color = activity.getResources().getColor(
                                R.color.tab_selected);
                    } else {
                        color = android.graphics.Color.WHITE;
                    }
                    tabText.setTextColor(color);
                }
            }
            // AUTO Demo
            if (!DemoDataLoader.isGenerating) {
                // Example: with no DEMO_UPDATED_DATE (-1) the start is 30 days back, so days is 30
                // and generation starts. A saved date from today gives 0, and nothing runs unless
                // DEMO_CREATE_TG was still unset.
                DemoDataLoader demoController = this.demoDataLoader;
                Context demoContext = demoController.context;
                Long defaultDate = -1L;
                long timeMillis = Long.valueOf(PrefsUtils.getPreference(demoContext, "DEMO_UPDATED_DATE", defaultDate).toString());
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                if (timeMillis == -1L) {
                    start.add(Calendar.DATE, -30);
                    PrefsUtils.savePreference(demoController.context, "DEMO_CREATE_DATE", start.getTimeInMillis());
                } else {
                    start.setTimeInMillis(timeMillis);
                }

                long days = DateFormatter.daysBetween(start.getTime(), end.getTime());
                // A one-day result on the same day of the month is counted as 0, so it does not
                // trigger generation.
                if (days == 1L && start.get(Calendar.DAY_OF_MONTH) == end.get(Calendar.DAY_OF_MONTH)) {
                    days = 0L;
                }

                boolean demoCreated;
                // The very first check resets demo state, sets DEMO_CREATE_TG, stores -1 as the
                // update date and forces a generation.
                if (!(Boolean) PrefsUtils.getPreference(demoController.context, "DEMO_CREATE_TG", Boolean.FALSE)) {
                    demoController.resetDemoState(demoController.context);
                    PrefsUtils.savePreference(demoController.context, "DEMO_CREATE_TG", Boolean.TRUE);
                    PrefsUtils.savePreference(demoController.context, "DEMO_UPDATED_DATE", defaultDate);
                    demoCreated = true;
                } else {
                    demoCreated = false;
                }

                // A new refresh handler and generator thread are created each time; the thread
                // runs with the loader's context.
                if (demoCreated || days > 0L) {
                    // 1. Generate demo record
                    demoController.handler = new DemoDataLoader.TabRefreshHandler(demoController.context);
                    demoController.generatorThread = demoController.new DemoDataThread(demoController.context);
                    demoController.generatorThread.start();
                }
            }
        }

        /**
         * Handles only ACTION_DOWN and always returns false, so TabHost still performs the switch.
         * Tapping the tab that is already current resets it. Analysis clears its stack and closes
         * the trend panel. Partner closes the message panel. Settings asks the open sub-screen to
         * leave, or clears the stack.
         */
        @Override
        public final boolean onTouch(View v, MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                FragmentActivity host = this.activity;
                Boolean.valueOf(PrefsUtils.getPreference(host, "DEMO_MODE", Boolean.FALSE).toString()).booleanValue();
                int widgetIdx = this.tabHost.getTabWidget().indexOfChild(v);
                String clickedTag;
                switch (widgetIdx) {
                    case 0:
                        clickedTag = "TAB_HOME";
                        break;
                    case 1:
                        clickedTag = "TAB_DATA";
                        break;
                    case 2:
                        clickedTag = "TAB_ANALYSIS";
                        break;
                    case 3:
                        clickedTag = "TAB_PARTNER";
                        break;
                    // Any index past 3 maps to settings.
                    default:
                        clickedTag = "TAB_SETTING";
                        break;
                }
                TabState clickedTab = this.tabStates.get(clickedTag);
                if (this.currentTab == clickedTab) {
                    if (clickedTag.equals("TAB_ANALYSIS")) {
                        FragmentManager fragManager = this.currentTab.fragment.getChildFragmentManager();
                        popBackStackEntries(fragManager);
                        if (fragManager.findFragmentByTag("f") != null) {
                            AnalysisFragment analysis = (AnalysisFragment) fragManager.findFragmentByTag("f");
                            if (analysis.trendLayout.getVisibility() == View.VISIBLE) {
                                analysis.closeButton.performClick();
                            }
                        }
                    } else if (clickedTag.equals("TAB_PARTNER")) {
                        Fragment partnerHost = host.getSupportFragmentManager().findFragmentByTag("v1");
                        if (partnerHost != null) {
                            FragmentManager child = partnerHost.getChildFragmentManager();
                            if (child.findFragmentByTag("r1") != null) {
                                MessageFragment message = (MessageFragment) child.findFragmentByTag("r1");
                                if (message.extraPanel.getVisibility() == View.VISIBLE) {
                                    message.closeButton.performClick();
                                }
                            }
                        }
                    } else if (clickedTag.equals("TAB_SETTING")) {
                        Fragment settingHost = host.getSupportFragmentManager().findFragmentByTag("h2");
                        if (settingHost != null) {
                            Fragment settingRoot = settingHost.getChildFragmentManager().findFragmentByTag("SettingFragment");
                            if (settingRoot != null) {
                                FragmentManager child = settingRoot.getParentFragmentManager();
                                if (child.findFragmentByTag("UploadServiceFragment") != null) {
                                    ((UploadServiceFragment) child.findFragmentByTag("UploadServiceFragment")).handleBackPressed(1, null);
                                } else if (child.findFragmentByTag("k1") != null) {
                                    ((NfcSettingFragment) child.findFragmentByTag("k1")).confirmUnsavedThen(2, null);
                                } else if (child.findFragmentByTag("QuestionFragment") != null) {
                                    ((QuestionFragment) child.findFragmentByTag("QuestionFragment")).confirmLeave(4, null);
                                } else if (child.findFragmentByTag("z") != null) {
                                    ((ExportFragment) child.findFragmentByTag("z")).getParentFragment().getChildFragmentManager().popBackStackImmediate();
                                } else if (child.findFragmentByTag("ProfileFragment") != null) {
                                    ((ProfileFragment) child.findFragmentByTag("ProfileFragment")).requestLeave(1, null);
                                } else if (child.findFragmentByTag("HealthTargetFragment") != null) {
                                    ((HealthTargetFragment) child.findFragmentByTag("HealthTargetFragment")).confirmLeave(2, null);
                                } else if (child.findFragmentByTag("AboutFragment") != null) {
                                    ((AboutFragment) child.findFragmentByTag("AboutFragment")).confirmOrNavigate(1, null);
                                } else {
                                    popBackStackEntries(this.currentTab.fragment.getChildFragmentManager());
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }

        /**
         * fragment is the tab's live fragment, or null after removal; the three maps share the
         * lookup keys set in setupTabs.
         */
        public static final class TabState {
            public Fragment fragment;
            public final Map<String, Bundle> fragmentArguments;
            public final Map<String, Class<?>> fragmentClasses;
            public final Map<String, String> fragmentTags;
            public final String tabTag;

            public TabState(HashMap<String, Bundle> args,
                            HashMap<String, Class<?>> fragments,
                            HashMap<String, String> tags, String tag) {
                this.fragmentArguments = args;
                this.fragmentClasses = fragments;
                this.fragmentTags = tags;
                this.tabTag = tag;
            }
        }

        /**
         * Real tab content lives in the realtabcontent container, managed by fragment
         * transactions, so TabHost only gets an empty zero-size view.
         */
        public static final class PlaceholderTabContentFactory implements
                TabHost.TabContentFactory {
            public final Context context;

            public PlaceholderTabContentFactory(FragmentActivity activity) {
                this.context = activity;
            }

            @Override
            public final View createTabContent(String tag) {
                View view = new View(this.context);
                view.setMinimumWidth(0);
                view.setMinimumHeight(0);
                return view;
            }
        }
    }

    /**
     * Shown from onCreate when BluetoothException is thrown; OK finishes the activity.
     */
    public static final class BluetoothUnsupportedDialog extends DialogFragment {
        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

            builder.setTitle(R.string.confirm)
                    .setMessage(R.string.android_device_not_support_bluetooth)
                    .setPositiveButton(android.R.string.ok, new OkListener());

            return builder.create();
        }

        public final class OkListener implements DialogInterface.OnClickListener {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                requireActivity().finish();
            }
        }
    }

    /**
     * Runs on the Timer thread, so it only cancels the timer and hands message 1 to usbHandler on
     * the main thread. Cancelling first means each scheduling fires once.
     */
    public final class ScheduledPollTask extends TimerTask {
        @Override
        public final void run() {
            MainActivity.this.pollTimer.cancel();
            Message message = new Message();
            message.what = 1;
            MainActivity.this.usbHandler.sendMessage(message);
        }
    }
}
