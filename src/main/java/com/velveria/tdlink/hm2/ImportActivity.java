/*
 * Screen that runs a meter record import. onCreate places an ImportRecordFragment under the
 * FRAGMENT_IMPORT_DIALOG tag, carrying the settings from the launch intent. onStart binds
 * MonitorMeterConnectionService, and the bind callback tells that fragment to start importing.
 * Later NFC intents go to the fragment's NfcHelper and its ImportMeterRecordService. finishImport
 * resets the static import state shared with ImportMeterRecordService and MainActivity, unbinds,
 * and returns to MainActivity with the last error code.
 */
package com.velveria.tdlink.hm2;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.ImportRecordFragment;
import app.bluetooth.BluetoothConnection;
import nfc.NfcHelper;
import ui.ImportCallbacks;
import util.ActivityChecks;

public class ImportActivity extends FragmentActivity implements ImportCallbacks {
    /**
     * Set by markImportFinished and cleared in finishImport; being static, it is shared by all
     * instances.
     */
    public static boolean importFinished;

    /**
     * True from onResume until onStop, and reset in onCreate.
     */
    public static boolean resumed;

    /**
     * The last launch intent that carried import parameters. onCreate falls back to it when a new
     * intent has none, then clears it.
     */
    public static Intent savedIntent;

    /**
     * Import settings copied from the intent extras in onCreate and onStart, and passed to
     * startImport once the service connects.
     */
    public String meterAddress;

    public boolean listenMode;

    public boolean bleMode;

    public int nfcMode;

    public byte[] nfcPayload;

    public Intent nfcIntent;

    public boolean nfcClockSync;

    public MonitorMeterConnectionService monitorService;

    /**
     * Becomes true as soon as onStart calls bindService, before onServiceConnected sets
     * monitorService, so readers of the service also check monitorService.
     */
    public boolean serviceBound = false;

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            MonitorMeterConnectionService.LocalBinder binder = (MonitorMeterConnectionService.LocalBinder) service;
            monitorService = binder.getService();
            serviceBound = true;
            // An NFC import starts as soon as the service binds. A Bluetooth import starts here
            // only if the service already holds a bluetoothConnection.
            if (nfcMode != 0) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
                if (fragment != null) {
                    ImportRecordFragment recordFragment = (ImportRecordFragment) fragment;
                    recordFragment.startImport(meterAddress, listenMode, bleMode, nfcMode, nfcPayload, nfcIntent, nfcClockSync);
                }
            } else if (monitorService.bluetoothConnection != null) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
                if (fragment != null) {
                    ImportRecordFragment recordFragment = (ImportRecordFragment) fragment;
                    recordFragment.startImport(meterAddress, listenMode, bleMode, nfcMode, nfcPayload, nfcIntent, nfcClockSync);
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            monitorService = null;
            serviceBound = false;
        }
    };

    @Override
    public final void clearKeepScreen() {
        // Reverses the keep-screen-on flag that onCreate adds.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public final void markImportFinished() {
        importFinished = true;
    }

    @Override
    public final void finishImport() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
        if (fragment != null) {
            ImportRecordFragment recordFragment = (ImportRecordFragment) fragment;
            // Foreground dispatch is turned off only for an NFC import whose helper activity is
            // still open and whose adapter exists and is enabled. Any exception from turning it
            // off is ignored.
            if (recordFragment.nfcMode != 0) {
                NfcHelper nfcHelper = recordFragment.nfcHelper;
                if (nfcHelper != null && !ActivityChecks.isClosed(nfcHelper.activity)
                        && nfcHelper.adapter != null
                        && nfcHelper.adapter.isEnabled()) {
                    try {
                        nfcHelper.adapter.disableForegroundDispatch(nfcHelper.activity);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
        importFinished = false;
        // The error code is read before the reset below so it can be returned to MainActivity as
        // IMPORT_LAST_STATE.
        int state = ImportMeterRecordService.lastErrorCode;
        ImportMeterRecordService.lastErrorCode = 0;
        ImportMeterRecordService.lastError = "";
        ImportMeterRecordService.importing = false;
        MainActivity.nfcTag = null;
        // Unbinds whenever a binding was requested, even before the connection callback, the
        // same check onStop uses.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(13872013);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // These extras carry the return flag and the last state back to MainActivity.
        intent.putExtra("BACK_FROM_IMPORT_ACTIVITY", true);
        intent.putExtra("IMPORT_LAST_STATE", state);
        startActivity(intent);
        finish();
    }

    @Override
    public final BluetoothConnection getImportState() {
        // Null when no binding is active.
        if (serviceBound && monitorService != null) {
            return monitorService.bluetoothConnection;
        }
        return null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resumed = false;
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(13872013);
        Bundle extras = getIntent().getExtras();
        // A launch by the import service with STATE 19 ends the import at once. finish() only
        // marks the activity to close, so the setup below still runs.
        if (extras != null && extras.getBoolean("START_BY_IMPORT_SERVICE", false) && extras.getInt("STATE", 0) == 19) {
            finishImport();
        }
        setContentView(R.layout.fragment_stack);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        // When no fragment is stored under the tag, a new ImportRecordFragment is built with the
        // settings as its arguments. Otherwise the existing fragment is queued in the transaction
        // with op 7.
        if (fragment == null) {
            Bundle launchExtras = extras != null ? extras : new Bundle();
            boolean bleMode = launchExtras.getBoolean("BLE_MODE");
            String meterMacAddress = launchExtras.getString("METER_MAC_ADDRESS");
            int nfcMode = launchExtras.getInt("NFC_MODE");
            // An intent carrying BLE mode, a MAC address or an NFC mode is kept in savedIntent. An
            // intent with none of them is replaced by the saved one when there is one, and
            // savedIntent is then cleared.
            if (bleMode || !TextUtils.isEmpty(meterMacAddress) || nfcMode != 0) {
                ImportActivity.savedIntent = getIntent();
            } else {
                if (ImportActivity.savedIntent != null) {
                    setIntent(ImportActivity.savedIntent);
                }
                ImportActivity.savedIntent = null;
            }
            Bundle importExtras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
            // BLUETOOTH_STACK_FAIL only goes into the fragment arguments and is not kept in a
            // field.
            boolean showFail = importExtras.getBoolean("BLUETOOTH_STACK_FAIL");
            this.meterAddress = importExtras.getString("METER_MAC_ADDRESS");
            this.listenMode = importExtras.getBoolean("START_IMPORT_BY_LISTEN_MODE");
            this.bleMode = importExtras.getBoolean("BLE_MODE");
            this.nfcMode = importExtras.getInt("NFC_MODE");
            this.nfcPayload = importExtras.getByteArray("NFC_PAYLOAD");
            this.nfcIntent = (Intent) importExtras.getParcelable("NFC_INTENT");
            this.nfcClockSync = importExtras.getBoolean("NFC_CLOCK_SYNC");
            String meterAddrLocal = this.meterAddress;
            boolean listenModeLocal = this.listenMode;
            boolean bleModeLocal = this.bleMode;
            int nfcModeLocal = this.nfcMode;
            byte[] nfcPayloadLocal = this.nfcPayload;
            Intent nfcIntentLocal = this.nfcIntent;
            boolean nfcClockSyncLocal = this.nfcClockSync;
            fragment = new ImportRecordFragment();
            Bundle args = new Bundle();
            args.putString("METER_MAC_ADDRESS", meterAddrLocal);
            args.putBoolean("START_IMPORT_BY_LISTEN_MODE", listenModeLocal);
            args.putBoolean("BLE_MODE", bleModeLocal);
            args.putInt("NFC_MODE", nfcModeLocal);
            args.putByteArray("NFC_PAYLOAD", nfcPayloadLocal);
            args.putParcelable("NFC_INTENT", nfcIntentLocal);
            args.putBoolean("NFC_CLOCK_SYNC", nfcClockSyncLocal);
            args.putBoolean("BLUETOOTH_STACK_FAIL", showFail);
            fragment.setArguments(args);
            fragmentTransaction.add(R.id.fragment_stack, fragment, "FRAGMENT_IMPORT_DIALOG");
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        } else {
            fragmentTransaction.attach(fragment);
        }
        fragmentTransaction.commit();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Only the three NFC discovery actions are handled; any other intent just replaces the
        // activity's intent.
        if ("android.nfc.action.NDEF_DISCOVERED".equals(intent.getAction())
                || "android.nfc.action.TAG_DISCOVERED".equals(intent.getAction())
                || "android.nfc.action.TECH_DISCOVERED".equals(intent.getAction())) {
            ImportRecordFragment recordFragment = (ImportRecordFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
            if (recordFragment != null) {
                // The fragment's NfcHelper receives the tag only in NFC mode and only while its
                // activity is open.
                if (recordFragment.nfcMode != 0) {
                    NfcHelper nfcHelper = recordFragment.nfcHelper;
                    if (nfcHelper != null && !ActivityChecks.isClosed(nfcHelper.activity)) {
                        recordFragment.nfcHelper.onTagDiscovered();
                    }
                }
                int state = ImportMeterRecordService.lastErrorCode;
                // The service is driven only when its last error code is neither 19 nor 14 and
                // this activity is in NFC mode. It is also driven only once, since retryCount
                // becomes 1 after a mode is handled.
                if (state != 19 && state != 14 && nfcMode != 0) {
                    ImportMeterRecordService service = recordFragment.importService;
                    if (service.retryCount == 0 && !ActivityChecks.isClosed(service.importer.activity)
                            && service.retryCount == 0) {
                        int serviceNfcMode = service.nfcMode;
                        // Mode 1 posts message 17 and passes this new intent. Mode 3 switches to
                        // mode 2, posts message 18 and replays the stored nfcIntent unless active
                        // is set while enabled is not. Any other mode returns without changing
                        // retryCount.
                        if (serviceNfcMode == 1) {
                            service.handler.sendEmptyMessage(17);
                            service.importer.handleIntent(intent, service.nfcMode);
                        } else {
                            if (serviceNfcMode != 3) {
                                return;
                            }
                            service.nfcMode = 2;
                            service.handler.sendEmptyMessage(18);
                            if (!service.active || service.enabled) {
                                service.importer.handleIntent(service.intent, service.nfcMode);
                            }
                        }
                        service.retryCount = 1;
                    }
                }
            }
        }
    }

    @Override
    public final synchronized void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public final void onStart() {
        if (ImportMeterRecordService.importing) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onStart();
        // Settings are reloaded here because onCreate or onNewIntent may have replaced the intent.
        // Without extras, no binding is made.
        if (getIntent().getExtras() != null) {
            meterAddress = getIntent().getExtras().getString("METER_MAC_ADDRESS");
            listenMode = getIntent().getExtras().getBoolean("START_IMPORT_BY_LISTEN_MODE");
            bleMode = getIntent().getExtras().getBoolean("BLE_MODE");
            nfcMode = getIntent().getExtras().getInt("NFC_MODE");
            nfcPayload = getIntent().getExtras().getByteArray("NFC_PAYLOAD");
            nfcIntent = (Intent) getIntent().getExtras().getParcelable("NFC_INTENT");
            nfcClockSync = getIntent().getExtras().getBoolean("NFC_CLOCK_SYNC");
            Intent intent = new Intent(this, MonitorMeterConnectionService.class);
            // BIND_AUTO_CREATE creates the service if it is not running; the binding is released
            // in onStop or finishImport.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        resumed = false;
        // Drops the keep-screen-on flag and the service binding whenever the activity stops;
        // onStart binds again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }
}
