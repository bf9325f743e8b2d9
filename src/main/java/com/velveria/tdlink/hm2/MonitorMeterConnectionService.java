/*
 * Keeps a Bluetooth meter connection listening while the main screen is in front, and turns
 * finished connections into an import screen. Start requests run through StartHandler on a
 * background looper. BluetoothConnection is given StateHandler, which runs on the main looper and
 * acts on state-change messages. State 6 starts a ConnectionThread for an LE link, and its paired
 * ImportHandler opens the BLE import; states 3 to 5 open the classic import directly. Adapter,
 * link and screen receivers either end the session or return to listening. serviceReady gates the
 * session methods, and importPending is shared between the state path and the import path.
 */
package com.velveria.tdlink.hm2;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.bluetooth.BluetoothConnection;
import app.database.PrefsUtils;
import exceptions.BluetoothException;
import app.belrorex.ProCheckLogger;
import unit.UnitConverter;

public class MonitorMeterConnectionService extends Service {

  public static final int NO_EXTRA = 0;

  public final LocalBinder binder = new LocalBinder();

  public BluetoothAdapter bluetoothAdapter;
  public BluetoothConnection bluetoothConnection;
  /**
   * Set only after onCreate has obtained the adapter; while false, setup, listen and stop calls
   * return at once.
   */
  public boolean serviceReady;
  /**
   * Set when state 6 starts an LE import and cleared by launchImportActivity; while it is set, a
   * state-3 message is ignored.
   */
  public boolean importPending;
  /**
   * Non-null from the state-6 start until ImportHandler or an ACL disconnect clears it, always
   * together with importHandler.
   */
  public ConnectionThread connectionThread;
  public ImportHandler importHandler;
  public StartHandler startHandler;
  public StateHandler stateHandler;
  public Looper serviceLooper;

  public BluetoothReceiver bluetoothReceiver;
  public ScreenReceiver screenReceiver;

  /**
   * Built in onCreate without a looper, so it binds to the main thread's looper. The weak
   * reference lets a destroyed service be collected, and later messages are then dropped.
   */
  public static final class StateHandler extends Handler {
    public final WeakReference<MonitorMeterConnectionService> serviceRef;

    public StateHandler(MonitorMeterConnectionService service) {
      serviceRef = new WeakReference<>(service);
    }

    @Override
    public final void handleMessage(Message msg) {
      MonitorMeterConnectionService service = serviceRef.get();

      if (service == null) {
        return;
      }

      switch (msg.what) {
        case 1:
          Log.i("MonitorMeterConnectionService", "MESSAGE_STATE_CHANGE: " + msg.arg1);
          switch (msg.arg1) {

            case 0:
              Log.e("MonitorMeterConnectionService","STATE_NONE...,switchToListenMode");
              service.switchToListenMode();
              break;
            // State 3 is ignored while an LE import is pending; otherwise it falls through to case
            // 4 and opens the classic import screen.
            case 3:
              {
                if (service.importPending) return;
              }
            case 4:
              {
                launchImportActivity(service, false);
                break;
              }
            case 5:
              {
                // State 5 opens the same screen but with BLUETOOTH_STACK_FAIL set to true.
                launchImportActivity(service, true);
                break;
              }

              case 6:
              {
                service.importPending = true;

                // A thread already exists, so the LE link is dropped and LE listening restarts.
                // Message 2 then makes ImportHandler open the BLE import and retire the thread.
                if(service.connectionThread!=null)
                {
                  service.bluetoothConnection.disconnectLe();
                  service.bluetoothConnection.listenLe();
                  if(service.importHandler!=null)
                  {
                    service.importHandler.sendEmptyMessage(2);
                  }
                  break;
                }

                if(service.connectionThread==null)
                {
                  // On the first state 6, the thread and its ImportHandler are created as a pair;
                  // ImportHandler is built here on the main thread and later clears both fields.
                  service.connectionThread = service.new ConnectionThread();
                  service.importHandler = service.new ImportHandler(service);
                  service.connectionThread.start();
                }
                break;
              }
          }
          break;
      }
    }
  }

  public static void launchImportActivity(
      MonitorMeterConnectionService service, boolean stackFailed) {
    // Cleared first so that a later state 3 is handled again; nothing else happens when there is
    // no connection or no connected name.
    service.importPending = false;

    if (service.bluetoothConnection != null) {

      String connectedName = service.bluetoothConnection.connectedName;
      // Matching lowercases with Locale.US, so the device locale cannot change the letters. For
      // example, "Test-01" becomes "test-01", which contains "test-", so that meter is sent back
      // to listening.
      if (connectedName != null) {
        // These meters go back to listening; any other meter opens the import screen
        if (connectedName.toLowerCase(Locale.US).contains("diamond")
            || connectedName.toLowerCase(Locale.US).contains("fora")
            || connectedName.toLowerCase(Locale.US).contains("test-")
            || connectedName.toLowerCase(Locale.US).contains("tng")) {

          service.bluetoothConnection.disconnect();
          service.bluetoothConnection.listen();

        } else {

          // A classic, non-BLE import started from listen mode, carrying the connected address;
          // NEW_TASK is required because a Service has no activity task of its own.
          Intent importIntent = new Intent(service, ImportActivity.class);
          importIntent.setFlags(
              Intent.FLAG_ACTIVITY_NEW_TASK
                  | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

          importIntent.putExtra("METER_MAC_ADDRESS", service.bluetoothConnection.connectedAddress);
          importIntent.putExtra("START_IMPORT_BY_LISTEN_MODE", true);
          importIntent.putExtra("BLE_MODE",false);
          importIntent.putExtra("BLUETOOTH_STACK_FAIL", stackFailed);
          service.startActivity(importIntent);

        }
      }
    }
  }

  /**
   * Runs on the background HandlerThread created in onCreate; message 0 comes from onStartCommand.
   */
  public static final class StartHandler extends Handler {

    public final WeakReference<MonitorMeterConnectionService> serviceRef;

    public StartHandler(Looper looper, MonitorMeterConnectionService service) {
      super(looper);
      this.serviceRef = new WeakReference<>(service);
    }

    @Override
    public final void handleMessage(Message msg) {
      MonitorMeterConnectionService service = serviceRef.get();

      if (service == null) {
        return;
      }

      switch (msg.what) {
        case 0:
          // Setup and listening happen only while the main activity is resumed. A start that
          // arrives while it is not resumed is dropped, and another start command, screen event or
          // adapter event is needed.
          if (!MainActivity.resumed) {
            return;
          }
          service.setupBluetoothConnection();
          service.switchToListenMode();
          break;
      }
    }
  }

  /**
   * Disconnects the classic link, and the LE link on devices with BLE, only when the connection
   * reports state 1; in any other state, or with the adapter off, it does nothing.
   */
  public final void stopBluetoothSession() {
    if (!serviceReady) {
      return;
    }
    if (bluetoothConnection != null && bluetoothAdapter.isEnabled()) {
      if (bluetoothConnection.getState() == 1) {
        bluetoothConnection.disconnect();
        if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
          bluetoothConnection.disconnectLe();
        }
      }
    }
  }

  /**
   * Prepares its own looper, connects over LE, then loops until quitConnectionThread stops it. A
   * name matching the list in launchImportActivity returns before connecting, so the thread ends
   * without looping.
   */
  public final class ConnectionThread extends Thread {
    /**
     * Volatile because it is written on this thread but read by quitConnectionThread on the main
     * thread.
     */
    private volatile Looper looper;

    @Override
    public final void run() {
      Looper.prepare();
      looper = Looper.myLooper();

      if (bluetoothConnection != null) {
        String connectedName = bluetoothConnection.connectedName;

        if (connectedName != null) {
          if (connectedName.toLowerCase(Locale.US).contains("diamond")
              || connectedName.toLowerCase(Locale.US).contains("fora")
              || connectedName.toLowerCase(Locale.US).contains("test-")
              || connectedName.toLowerCase(Locale.US).contains("tng")) {
            return;
          }

          String connectedAddr = bluetoothConnection.connectedAddress;
          String peredAddr = "";
          String peredName = "";

            // Paired meters occupy slots 0 to 9, and the scan stops at the first slot with a
            // missing or empty address. With slots 0 and 1 filled and slot 2 empty, at most two
            // are compared.
            for (int i = 0; i < 10; ++i) {
              String key = "BLE_PAIRED_METER_NAME_" + i;
              String key_addr = "BLE_PAIRED_METER_ADDR_" + i;

              if (!PrefsUtils.hasPreference(getApplicationContext(), key_addr)) break;

              peredAddr = PrefsUtils.getPreference(getApplicationContext(), key_addr, "").toString();

              if (TextUtils.isEmpty(peredAddr)) break;

              if (connectedAddr.equals(peredAddr)) {

                // A stored name that is still the address is replaced by the device name
                peredName = PrefsUtils.getPreference(getApplicationContext(), key, "").toString();
                if (peredName.equals(peredAddr)) {
                  PrefsUtils.savePreference(getApplicationContext(), key, connectedName);
                }

                break;
              }
            }

            // Connects whether or not the address was found among the paired slots.
            BluetoothDevice device =
                    UnitConverter.getRemoteDevice(bluetoothConnection.connectedAddress);
            bluetoothConnection.connectLe(getApplicationContext(), device);
        }
      }

      // Blocks until the looper is quit; only then does the thread finish.
      Looper.loop();
    }
  }

  /**
   * quitSafely lets messages that are already due run before the loop ends. If the thread has not
   * set its looper yet, nothing is quit.
   */
  private void quitConnectionThread() {
    ConnectionThread thread = connectionThread;
    if (thread != null && thread.looper != null) {
      thread.looper.quitSafely();
    }
  }

  /**
   * Synchronized because StartHandler calls it on the background thread while the receivers call
   * it on the main thread, so only one BluetoothConnection is built. If the constructor throws,
   * the field stays null and a later trigger tries again.
   */
  public final synchronized void setupBluetoothConnection() {
    if (!serviceReady) return;
    if (bluetoothConnection != null) return;

    Log.i("MonitorMeterConnectionService", "setupAndroidBluetoothConnection()");
    try {
      bluetoothConnection = new BluetoothConnection(stateHandler);
      bluetoothConnection.callback = connectionListener;
      // Must come after the assignment, because loadPairedMeters writes into bluetoothConnection.
      loadPairedMeters();
    } catch (Exception e) {
    }
  }

  /**
   * Created on the main thread alongside a ConnectionThread. Any message retires that thread and
   * clears both fields, so the next state 6 starts a fresh pair; only message 2 then opens the
   * import screen.
   */
  public final class ImportHandler extends Handler {
    public final WeakReference<MonitorMeterConnectionService> serviceRef;

    public ImportHandler(MonitorMeterConnectionService service) {
      this.serviceRef = new WeakReference<>(service);
    }

    @Override
    public final void handleMessage(Message msg) {
      quitConnectionThread();
      connectionThread = null;
      importHandler = null;

      if(msg==null)return;
      MonitorMeterConnectionService service = serviceRef.get();

      if (service == null) {
        return;
      }

      switch (msg.what) {
        case 2:
        {
          // The LE import starts with START_IMPORT_BY_LISTEN_MODE false and BLE_MODE true, the
          // reverse of the intent built in launchImportActivity.
          Intent importIntent =
                  new Intent(MonitorMeterConnectionService.this, ImportActivity.class);
          importIntent.setFlags(
                  Intent.FLAG_ACTIVITY_NEW_TASK
                          | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
          importIntent.putExtra(
                  "METER_MAC_ADDRESS", bluetoothConnection.connectedAddress);
          importIntent.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
          importIntent.putExtra("BLE_MODE",true);
          importIntent.putExtra("BLUETOOTH_STACK_FAIL", false);
          startActivity(importIntent);
        }
        break;
      }
    }
  }

  public final void switchToListenMode() {
    if (!serviceReady) {
      return;
    }
    if (bluetoothConnection != null && bluetoothAdapter.isEnabled()) {

      // From API 31 the BLUETOOTH_CONNECT runtime permission must be granted; older releases skip
      // the check.
      if (Build.VERSION.SDK_INT < 31
          || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
          == PackageManager.PERMISSION_GRANTED) {
        // Listening starts only from state 0, the value StateHandler logs as STATE_NONE, and LE
        // listening is added only on devices declaring the BLE feature.
        if (bluetoothConnection.getState() == 0) {
          bluetoothConnection.listen();
          if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bluetoothConnection.listenLe();
          }
        }
      }
    }
  }

  /**
   * Overrides nothing, so the callback's default behaviour applies.
   */
  public final BluetoothConnection.MeterCallback connectionListener =
          new BluetoothConnection.MeterCallback() {};

  /**
   * Screen off ends a connected session; screen on resumes listening only while the main activity
   * is resumed.
   */
  public final class ScreenReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        stopBluetoothSession();
      } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
        if (!MainActivity.resumed) {
          return;
        }
        setupBluetoothConnection();
        switchToListenMode();
      }
    }
  }

  public final class BluetoothReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
        final int state =
            intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        // Adapter on restores listening only with the main activity resumed, while both turning
        // off and off end the session.
        switch (state) {
          case BluetoothAdapter.STATE_ON:
            {
              if (!MainActivity.resumed) {
                return;
              }
              setupBluetoothConnection();
              switchToListenMode();
              break;
            }
          case BluetoothAdapter.STATE_OFF:
            stopBluetoothSession();
            break;
            case BluetoothAdapter.STATE_TURNING_OFF:
            {
              stopBluetoothSession();
              break;
            }
        }
      }
      else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
        // Any ACL disconnect retires a running connection thread, even a disconnect from another
        // device.
        if(connectionThread!=null)
        {
          quitConnectionThread();
          connectionThread = null;
          importHandler = null;
        }
        try {
          ProCheckLogger.getInstance(context).writeLog("Bluetooth Disconnect ok");
        } catch (IOException e) {
          Log.e("MonitorMeterConnectionService", "writeLog failed", e);
        }
        if (bluetoothConnection != null) {
          if (bluetoothConnection.connectedName != null) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Disconnects of other devices stop here, after the thread has been retired and the
            // log written.
            if (!device.getAddress().equals(bluetoothConnection.connectedAddress)) {
              return;
            }
            // The handler is created in onReceive on the main thread, so the reset runs there 500
            // ms later. It drops both links and calls switchToListenMode, which listens only once
            // the state is back to 0.
            new Handler()
                    .postDelayed(
                            new Runnable() {
                              @Override
                              public void run() {
                                if (bluetoothConnection != null) {
                                  bluetoothConnection.disconnect();
                                  if (getPackageManager()
                                          .hasSystemFeature(
                                                  PackageManager
                                                          .FEATURE_BLUETOOTH_LE)) {
                                    bluetoothConnection.disconnectLe();
                                  }
                                }
                                switchToListenMode();
                              }
                            },
                            500);
          }
        }
      }
      else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
        // An ACL connect only writes logs.
        try {
          ProCheckLogger.getInstance(context).writeLog("Bluetooth Connection ok");
        } catch (IOException e) {
          Log.e("MonitorMeterConnectionService", "writeLog failed", e);
        }
        Log.e("0911","123 ACTION_ACL_CONNECTED ");
    }
    }
  }

  /**
   * Copies the contiguous run of paired addresses into a map keyed by the same preference names.
   * With slots 0 and 1 set and slot 2 missing, slot 3 is never read and the count is 2;
   * bluetoothConnection must be non-null.
   */
  public final void loadPairedMeters() {
    List<String> nameList = new ArrayList<>();
    for (int i = 0; i < 10; ++i) {
      String key_addr = "BLE_PAIRED_METER_ADDR_" + i;

      if (!PrefsUtils.hasPreference(getApplicationContext(), key_addr)) break;

      String addrName =
              PrefsUtils.getPreference(getApplicationContext(), key_addr, "").toString();

      if (TextUtils.isEmpty(addrName)) break;

      nameList.add(addrName);
    }
    HashMap<String, String> pairedMeters = new HashMap<>();
    for (int i = 0; i < nameList.size(); ++i) {
      pairedMeters.put("BLE_PAIRED_METER_ADDR_" + i, nameList.get(i));
    }
      bluetoothConnection.pairedMeters = pairedMeters;
      bluetoothConnection.pairedMeterCount = nameList.size();
  }

  /**
   * For binding within the same process, getService returns the running instance itself.
   */
  public final class LocalBinder extends Binder {
    public MonitorMeterConnectionService getService() {
      return MonitorMeterConnectionService.this;
    }
  }

  @Override
  public final void onCreate() {
    try {
      // A background HandlerThread hosts StartHandler, so start requests run setup off the main
      // thread.
      HandlerThread thread =
          new HandlerThread(
              "MonitorMeterConnectionServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
      thread.start();

      serviceLooper = thread.getLooper();
      startHandler = new StartHandler(serviceLooper, this);
      stateHandler = new StateHandler(this);
      bluetoothAdapter = UnitConverter.getBluetoothAdapter();
      // Set only after the adapter is obtained. If a BluetoothException is thrown, serviceReady
      // stays false and the receivers are never created or registered, which the null checks in
      // onDestroy allow for.
      serviceReady = true;
      bluetoothReceiver = new BluetoothReceiver();

      IntentFilter bluetoothFilter = new IntentFilter();
      bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
      bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
      bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);

      screenReceiver = new ScreenReceiver();

      IntentFilter screenFilter = new IntentFilter();
      screenFilter.addAction(Intent.ACTION_SCREEN_ON);
      screenFilter.addAction(Intent.ACTION_SCREEN_OFF);

      // Context.RECEIVER_EXPORTED exists from API 33; older releases only have the two-argument
      // registerReceiver.
      if (Build.VERSION.SDK_INT >= 33) {
        registerReceiver(bluetoothReceiver, bluetoothFilter, Context.RECEIVER_EXPORTED);
        registerReceiver(screenReceiver, screenFilter, Context.RECEIVER_EXPORTED);
      } else {
        registerReceiver(bluetoothReceiver, bluetoothFilter);
        registerReceiver(screenReceiver, screenFilter);
      }
    } catch (BluetoothException ignored) {
      serviceReady = false;
    }
  }

  @Override
  public final IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    // Each start command queues message 0 for StartHandler; START_STICKY asks the system to
    // recreate the service after it is killed.
    Message msg = startHandler.obtainMessage();
    msg.arg1 = startId;
    msg.what = 0;
    startHandler.sendMessage(msg);
    return Service.START_STICKY;
  }

  @Override
  public final void onDestroy() {
    if (bluetoothReceiver != null) {
      unregisterReceiver(bluetoothReceiver);
    }
    if (screenReceiver != null) {
      unregisterReceiver(screenReceiver);
    }
    if (serviceLooper != null) {
      // quit, unlike quitSafely, discards any start messages still queued.
      serviceLooper.quit();
    }
  }
}
