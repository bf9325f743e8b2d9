/*
 * Lets the user manage up to ten paired meters, each held as a name and an address under the slot
 * keys BLE_PAIRED_METER_NAME_n and BLE_PAIRED_METER_ADDR_n. onStart loads the slots from
 * preferences into pairedNames and pairedAddresses, copies them as a snapshot, and shows them
 * through ContentAdapter. New slots come from a Bluetooth scan (savePairedDevice) or from a QR
 * scan, which onActivityResult stores and onResume applies. Rows can be renamed or deleted.
 * refreshMeterList pushes every change to the adapter and writes the count to preferences. The
 * back handler compares the maps with the snapshot before leaving, and onStop hands the Bluetooth
 * connection back to MainActivity's monitor service.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.velveria.tdlink.hm2.ImportActivity;
import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.MonitorMeterConnectionService;
import com.velveria.tdlink.hm2.R;
import com.velveria.tdlink.hm2.widget.edittext.AEditText;

import app.database.DbHelper;
import app.database.PrefsUtils;
import app.database.UiUtils;
import app.meter.SearchMeterDialog;
import app.nfc.m24lr.DeviceScanner;
import app.settings.SettingsStore;
import devices.DeviceListener;
import prefs.PreferenceHelper;
import unit.UnitConverter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The searchButton tag holds the search state: "0" means idle and "1" means scanning. The back
 * handler, the search click, onStop and savePairedDevice all branch on it, so it must change
 * together with the button text and the progress bar.
 */
public final class MeterPreferenceDialog extends BaseFragment {

    /**
     * Opened as a writable database in onCreateView and passed to meterStore together with the
     * demo-mode flag.
     */
    public SQLiteDatabase database;
    public SettingsStore meterStore;
    /**
     * Used only by the help button, to show the first-run dialogs.
     */
    public SettingFragment activityController;

    /**
     * Devices from the current scan that passed the name filter in onDeviceFound. The list is
     * recreated on every onStart and cleared when a new search starts.
     */
    public ArrayList discoveredDevices;
    /**
     * The save-and-leave confirmation, kept so that onStop can dismiss it.
     */
    public AlertDialog dialog;
    /**
     * Built in the constructor around deviceListener, so every scan result reaches the filter
     * below.
     */
    public final DeviceScanner bluetoothScanner;
    /**
     * The 10-second search timeout stops the scan unless this fragment is present and added.
     * savePairedDevice and onStop clear it.
     */
    public SearchMeterDialog pendingFragment;
    public LinearLayout backgroundLayout;
    public Button searchButton;
    public Button scanButton;
    public ImageButton backButton;
    public ImageButton helpButton;
    public ProgressBar searchProgress;
    /**
     * When true, onStart calls startSearchIfEmpty.
     */
    public boolean autoStart;
    /**
     * Number of filled slots, which is also the index of the next free slot. Adding is refused
     * once it reaches 10.
     */
    public int pairedCount;
    /**
     * Written by onActivityResult and applied in onResume, which then resets it to "".
     */
    public String pendingScanResult;
    public RelativeLayout rootLayout;
    public static final int INITIAL_STATE = 0;

    /**
     * Both maps always hold all ten slot keys (0 to 9). Empty slots map to "". The back handler
     * compares them with the snapshot key by key.
     */
    public HashMap pairedNames;
    public HashMap pairedAddresses;
    public ContentAdapter contentAdapter;

    /**
     * Copies taken by snapshotPairedMeters right after a load. The back handler treats any
     * difference from them as an unsaved change.
     */
    public HashMap savedNames;
    public HashMap savedAddresses;

    public ListView listView = null;

    /**
     * The listener fields are final, so they are all built here. The scanner is also created and
     * initialised here, before any view exists.
     */
    public MeterPreferenceDialog()
    {
        DeviceListener deviceListener = new DeviceListener()
        {
            @Override
            public final void onDeviceLost(BluetoothDevice para1)
            {
                // Devices with an empty name are ignored, the same as in onDeviceFound. Only
                // removing a listed device triggers a redraw.
                if (!TextUtils.isEmpty(para1.getName()))
                {
                    if (discoveredDevices.contains(para1))
                    {
                        discoveredDevices.remove(para1);
                        // The redraw is posted only while MainActivity is resumed, because
                        // requireActivity throws once the fragment is detached.
                        if (MainActivity.resumed)
                        {
                            requireActivity().runOnUiThread(new SearchMeterRunnable(MeterPreferenceDialog.this));
                        }
                    }
                }
            }

            @Override
            public final void onDeviceFound(BluetoothDevice device)
            {
                // Filter order matters, because each later block overrides flag. The steps are:
                // the base check, then the exclusion list, then the inclusion list, then the
                // language-gated names. A name that matches both an exclusion and an inclusion
                // substring ends up accepted.
                if (device != null && !TextUtils.isEmpty(device.getName()))
                {
                    // The language code of the default locale, used only by the language-gated
                    // check below.
                    String tempApp = Locale.getDefault().getLanguage();
                    // Names are lower-cased with Locale.US so that the substring checks do not
                    // depend on the device locale's case rules.
                    boolean flag = UnitConverter.isMeterName(device.getName().toLowerCase(Locale.US));
                    if (device.getName().toLowerCase(Locale.US).contains("diamond")
                            || device.getName().toLowerCase(Locale.US).contains("fora")
                            || device.getName().toLowerCase(Locale.US).contains("test-")
                            || device.getName().toLowerCase(Locale.US).contains("tng"))
                    {
                        flag = false;
                    }
                    if (device.getName().toLowerCase(Locale.US).contains("tesi")
                            || device.getName().toLowerCase(Locale.US).contains("uright")
                            || device.getName().toLowerCase(Locale.US).contains("i care")
                            || device.getName().toLowerCase(Locale.US).contains("bruno")
                            || device.getName().equalsIgnoreCase("GlucoCheck Evolve")
                            || device.getName().equalsIgnoreCase("GlucoRx Q Blue"))
                    {
                        flag = true;
                    }
                    // These meters are only offered when the device language is Dutch
                    if (device.getName().toLowerCase(Locale.US).contains("td gluco-td4277")
                            || device.getName().toLowerCase(Locale.US).contains("diatesse xper"))
                    {
                        // This check overrides both earlier results. Outside that language such a
                        // device is dropped even if isMeterName accepted it.
                        flag = tempApp.equals((new Locale("nl", "")).getLanguage());
                    }
                    // A device is skipped if its address is already in a slot, and it is added
                    // only once. List membership uses BluetoothDevice equality, which compares
                    // addresses.
                    if (flag && !pairedAddresses.containsValue(device.getAddress())
                            && !discoveredDevices.contains(device))
                    {
                        discoveredDevices.add(device);
                        if (MainActivity.resumed)
                        {
                            requireActivity().runOnUiThread(new SearchMeterRunnable(MeterPreferenceDialog.this));
                        }
                    }
                }
            }
        };

        // When idle, back checks for unsaved edits. While scanning, back only stops the search and
        // keeps the dialog open.
        backClickListener = new View.OnClickListener()
        {

            @Override
            public final void onClick(View para1)
            {
                if (searchButton.getTag().toString().equals("0"))
                {
                    Log.e("setting ", "+++ mBackOnClickListener " );
                    boolean flag = false;
                    // Every key of pairedNames is compared with the snapshot. Both maps carry the
                    // same ten keys after a load, so this covers all slots. A null current map
                    // with a non-null snapshot also counts as changed.
                    if (pairedNames != null) {
                        Iterator keyIterator = pairedNames.keySet().iterator();
                        while (keyIterator.hasNext()) {
                            Object key = keyIterator.next();
                            if (!pairedNames.get(key).equals(savedNames.get(key))) {
                                flag = true;
                                break;
                            }
                        }
                    } else if (savedNames != null) {
                        flag = true;
                    }
                    // Addresses are compared only if no name differed, since one difference is
                    // enough to ask.
                    if (!flag) {
                        if (pairedAddresses != null) {
                            Iterator keyIterator = pairedAddresses.keySet().iterator();
                            while (keyIterator.hasNext()) {
                                Object key = keyIterator.next();
                                if (!pairedAddresses.get(key).equals(savedAddresses.get(key))) {
                                    flag = true;
                                    break;
                                }
                            }
                        } else if (savedAddresses != null) {
                            flag = true;
                        }
                    }

                    // Any difference opens a three-way dialog: yes, cancel and no, each with its
                    // own listener. The dialog is kept so onStop can dismiss it.
                    if (flag)
                    {
                        String msg = getString(R.string.saveandleave);
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

                        builder.setTitle(R.string.setting_home_meter)
                                .setMessage(msg)
                                .setPositiveButton(R.string.yes, new MeterSaveClickListener(MeterPreferenceDialog.this));

                        builder.setNegativeButton(R.string.cancel, new MeterSaveCancelListener(MeterPreferenceDialog.this));
                        builder.setNeutralButton(R.string.no, new SaveChangesNoListener(MeterPreferenceDialog.this));
                        dialog = builder.show();
                    }
                    else
                    {
                        // Nothing changed, so the dialog closes without asking.
                        dismiss();
                        return;
                    }
                }
                else
                {
                    stopSearch();
                    return;
                }
            }
        };
        helpClickListener = new View.OnClickListener()
        {

            @Override
            public final void onClick(View para1)
            {
                // The cast requires the host activity to be MainActivity.
                activityController.showFirstRunDialogs((MainActivity) requireActivity(), true);
            }
        };
        scanClickListener = new View.OnClickListener()
        {

            @Override
            public final void onClick(View para1)
            {
                // The permission result is reused as a flag: 1 means granted and 0 means not
                // granted.
                int hasCameraPermission = ContextCompat.checkSelfPermission(requireContext(), "android.permission.CAMERA");
                if (hasCameraPermission == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    hasCameraPermission = 1;
                }
                else
                {
                    hasCameraPermission = 0;
                }
                if (hasCameraPermission == 0)
                {
                    // Without permission, this click only requests it (request code 2) and shows a
                    // message. The scan starts only on a later click.
                    requestPermissions(new String[] {
                            "android.permission.CAMERA"
                    }, 2);
                    UiUtils.showMessageDialog(requireActivity(), getString(R.string.msg_camera_framework_bug));
                    return;
                }
                try
                {
                    // Request code 0 is what onActivityResult checks. If no activity handles this
                    // action, the exception is swallowed and the click does nothing.
                    Intent localIntent = new Intent("com.google.zxing.client.android.SCAN.TDLink_HM2");
                    localIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                    localIntent.putExtra("MAX_ZOOM", true);
                    startActivityForResult(localIntent, 0);
                    return;
                }
                catch (ActivityNotFoundException e)
                {
                    return;
                }
            }
        };
        searchClickListener = new View.OnClickListener()
        {

            @Override
            public final void onClick(View para1)
            {
                // Returns quietly when the fragment is no longer attached.
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity == null)
                {
                    return;
                }
                if (BluetoothAdapter.getDefaultAdapter() != null)
                {
                    // Message 1 goes to MainActivity's Bluetooth handler when the adapter is off
                    // and no enable request is already pending.
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled() && !mainActivity.enableRequestPending)
                    {
                        mainActivity.bluetoothEnableHandler.sendEmptyMessage(1);
                    }
                    LocationManager locationManager = (LocationManager) mainActivity.getSystemService(Context.LOCATION_SERVICE);
                    boolean enableLoc = false;
                    boolean enableNet = false;
                    try
                    {
                        // isProviderEnabled can throw. A provider whose check fails is treated as
                        // off.
                        enableLoc = locationManager.isProviderEnabled("gps");
                    }
                    catch(Exception e) {}
                    try
                    {
                        enableNet = locationManager.isProviderEnabled("network");
                    }
                    catch(Exception e) {}

                    int i;
                    // Location counts as on only when both the gps and network providers are
                    // enabled.
                    if (enableLoc && enableNet)
                    {
                        i = 1;
                    }
                    else
                    {
                        i = 0;
                    }
                    if (i == 0)
                    {
                        i = MainActivity.connectionState;
                        // This is true for every connectionState except 1, because the i == 2 case
                        // is already included in i != 1. So location settings are requested unless
                        // the state is exactly 1.
                        if (i == 2 || i != 1)
                        {
                            mainActivity.requestLocationSettings();
                        }
                    }
                }
                int i = MainActivity.connectionState;
                // Starting or stopping a search happens only when connectionState is exactly 1. In
                // any other state the click ends after the Bluetooth and location prompts.
                if (i != 2 && i == 1)
                {
                    if (searchButton.getTag().toString().equals("0"))
                    {
                        // Without Bluetooth permissions the click requests them and leaves the tag
                        // at "0", so nothing is half-started.
                        if (!mainActivity.checkBluetoothPermissions())
                        {
                            mainActivity.requestBluetoothPermissions();
                            return;
                        }
                        searchButton.setTag("1");
                        searchButton.setText(R.string.setting_meter_stop);
                        // The progress bar must become visible here, because stopSearch treats a
                        // hidden bar as "not searching" and returns early.
                        searchProgress.setVisibility(View.VISIBLE);

                        if (discoveredDevices.size() > 0) {
                            discoveredDevices.clear();
                        }
                        // After 10 s the search stops unless pendingFragment is showing.
                        // stopSearch does nothing if the search was already stopped or the
                        // fragment is detached.
                        new android.os.Handler().postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (pendingFragment == null || pendingFragment.isRemoving() || !pendingFragment.isAdded()) {
                                    stopSearch();
                                }
                            }
                        }, 10000L);
                        if (bluetoothScanner != null) {
                            bluetoothScanner.setScanning(true);
                            return;
                        }
                    }
                    else
                    {
                        stopSearch();
                        return;
                    }
                }
            }
        };

        BluetoothAdapter t = UnitConverter.getBluetoothAdapter();
        bluetoothScanner = new DeviceScanner(t, deviceListener);
        bluetoothScanner.init();
    }

    @Override
    public final void onPause() {
        super.onPause();
        Log.e("NPD", "+++ onPause");
    }

    @Override
    public final void onResume() {
        int tempIndex;
        String str;
        super.onResume();
        Log.d("MeterPreferenceDialog", "OnResume");
        // onActivityResult only stores the scan value; it is applied here, after the fragment has
        // resumed.
        if (!TextUtils.isEmpty(this.pendingScanResult)) {
            // 17 characters is the length of the colon-separated form built in onActivityResult:
            // 12 hex digits plus 5 colons. Any other 17-character value is also accepted as an
            // address.
            if (this.pendingScanResult.length() == 17) {
                String tempAddForQRCode = this.pendingScanResult;
                if (!TextUtils.isEmpty(tempAddForQRCode)) {
                    // The scanned address fills slot pairedCount and is used as both the name and
                    // the address. For example, with 3 meters it goes into the _3 keys and the
                    // count becomes 4.
                    tempIndex = this.pairedCount;
                    str = "BLE_PAIRED_METER_NAME_" + tempIndex;
                    tempAddForQRCode = "BLE_PAIRED_METER_ADDR_" + tempIndex;
                    if (tempIndex >= 10) { // all 10 meter slots are used
                        UiUtils.showMessageDialog(requireActivity(), getString(R.string.setting_meter_full));
                    } else
                    if (!this.pairedAddresses.containsValue(this.pendingScanResult)) {
                        this.pairedNames.put(str, this.pendingScanResult);
                        this.pairedAddresses.put(tempAddForQRCode, this.pendingScanResult);
                        this.pairedCount = tempIndex + 1;
                        refreshMeterList();
                        updateListHeight();
                    }
                }
            } else if (!this.pendingScanResult.equals("keycode_back")) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        UiUtils.showMessageDialog(requireActivity(), requireActivity().getString(R.string.setting_barcode_error));
                    }
                }, 500L);
            }
            // Cleared so that the same result is not applied again on the next resume.
            this.pendingScanResult = "";
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        Log.e("NPD", "+++ onStart");
        // Replaces the in-memory slots with those stored in preferences and takes a new snapshot.
        // Edits still held only in the maps are lost at this point.
        RefreshTdPSeriesMeterList();
        if (autoStart) {
            startSearchIfEmpty();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // With MainActivity resumed and its service present, a missing connection is created if
        // the service is bound. Any existing connection is then disconnected on both LE and
        // classic paths.
        if (MainActivity.resumed && ((MainActivity) requireActivity()).monitorService != null) {
            if (((MainActivity) requireActivity()).monitorService.bluetoothConnection == null) {
                MainActivity mainActivity = (MainActivity) requireActivity();
                if (mainActivity.serviceBound) {
                    MonitorMeterConnectionService monitorService = mainActivity.monitorService;
                    if (monitorService != null) {
                        monitorService.setupBluetoothConnection();
                    }
                }
            }
            if (((MainActivity) requireActivity()).monitorService.bluetoothConnection != null) {
                ((MainActivity) requireActivity()).monitorService.bluetoothConnection.disconnectLe();
                ((MainActivity) requireActivity()).monitorService.bluetoothConnection.disconnect();
            }
        }
        // The save dialog is dismissed only when ImportActivity reports itself resumed.
        if (ImportActivity.resumed) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        // dismissAllowingStateLoss is used because onStop may run after the state has been saved,
        // when a plain dismiss would throw.
        if (pendingFragment != null) {
            pendingFragment.dismissAllowingStateLoss();
            pendingFragment = null;
        }
        if (searchButton.getTag().toString().equals("1")) {
            stopSearch();
        }
        UnitConverter.getBluetoothAdapter();
        // The reconnect below runs only when Bluetooth is on and MainActivity is resumed.
        if (!UnitConverter.getBluetoothAdapter().isEnabled()) {
            return;
        }
        if (!MainActivity.resumed) {
            return;
        }
        if (((MainActivity) requireActivity()).monitorService != null && ((MainActivity) requireActivity()).monitorService.bluetoothConnection != null) {
            int state = ((MainActivity) requireActivity()).monitorService.bluetoothConnection.getState();
            // For any connection state other than 3 or 4, the service is rebuilt, reloads the
            // paired meters and returns to listening.
            if (state != 3 && state != 4) {
                // listen again, with the meter pairs as edited here
                ((MainActivity) requireActivity()).monitorService.setupBluetoothConnection();
                ((MainActivity) requireActivity()).monitorService.loadPairedMeters();
                ((MainActivity) requireActivity()).monitorService.switchToListenMode();
            }
        }
    }

    /**
     * Cached on each row view through setTag so recycled rows skip the findViewById calls.
     */
    public final class ViewHolder {
        public AEditText nameField;
        public Button deleteButton;
    }

    /**
     * Reads all ten slots from preferences. A slot that exists fills both maps; a missing slot
     * gets "" in both. pairedCount becomes one more than the highest index with a non-empty name,
     * so gaps are counted. For example, names at 0, 1 and 3 give pairedCount 4. Only the name key
     * is tested for existence; the address is read either way.
     */
    private void RefreshTdPSeriesMeterList()
    {
        pairedCount = INITIAL_STATE;
        discoveredDevices = new ArrayList();
        pairedNames = new HashMap();
        pairedAddresses = new HashMap();
        int i_k = 0;
        while (i_k < 10)
        {
            String str1 = new StringBuilder()
                    .append("BLE_PAIRED_METER_NAME_").append(i_k).toString();
            String str2 = new StringBuilder()
                    .append("BLE_PAIRED_METER_ADDR_").append(i_k).toString();
            // Both reads default to "". toString expects the stored value to be non-null.
            String tempMeterName = PrefsUtils.getPreference(requireActivity(), str1, "").toString();
            String tempAddress = PrefsUtils.getPreference(requireActivity(), str2, "").toString();
            if (PrefsUtils.hasPreference(requireActivity(), str1))
            {
                pairedNames.put(str1, tempMeterName);
                pairedAddresses.put(str2, tempAddress);
                if (!TextUtils.isEmpty(tempMeterName)) {
                    pairedCount = (1 + i_k);
                }
            } else {
                pairedNames.put(str1, "");
                pairedAddresses.put(str2, "");
            }
            i_k += 1;
        }
        // The list is refreshed before the snapshot, so the snapshot matches what is on screen.
        // The back handler relies on that.
        refreshMeterList();
        snapshotPairedMeters();

        // Any service connection is dropped while this dialog is open. onStop sets it up again.
        if (((MainActivity) requireActivity()).monitorService != null &&
                ((MainActivity) requireActivity()).monitorService.bluetoothConnection != null) {
            ((MainActivity) requireActivity()).monitorService.bluetoothConnection.disconnectLe();
            ((MainActivity) requireActivity()).monitorService.bluetoothConnection.disconnect();
        }
    }

    /**
     * Holds its own copies of the slot maps. It shows the first count slots, with the row position
     * used directly as the slot index.
     */
    public final class ContentAdapter extends BaseAdapter
    {

        public LayoutInflater inflater = null;
        public int count;
        /**
         * refreshMeterList overwrites these copies with putAll. Because the outer maps always hold
         * all ten keys, every slot value is replaced.
         */
        public final HashMap pairedNames = new HashMap();
        public final HashMap pairedAddresses = new HashMap();

        /**
         * A tap on a name field that is not focused makes it focusable, focuses it and calls
         * handleSoftInput with mode 0. onImeBack reverses this with mode 4.
         */
        public final View.OnClickListener focusListener = new View.OnClickListener()
        {

            @Override
            public final void onClick(View para1)
            {
                if (!para1.isFocused())
                {
                    para1.setFocusable(true);
                    para1.setFocusableInTouchMode(true);
                    para1.requestFocus();
                    UiUtils.handleSoftInput(requireActivity(), (EditText) para1, 0);
                }
            }
        };

        public ContentAdapter(FragmentActivity context, Map para1, Map para2, int para3)
        {
            pairedNames.putAll(para1);
            pairedAddresses.putAll(para2);
            count = para3;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final int getCount()
        {
            // Equals pairedCount, so trailing empty slots are never shown.
            return count;
        }

        @Override
        public final Object getItem(int para1)
        {
            // The item is just its position, which doubles as the slot number.
            return para1;
        }

        @Override
        public final long getItemId(int para1)
        {
            return para1;
        }

        @Override
        public final View getView(final int position, View view, ViewGroup para3)
        {
            final ViewHolder holder;
            final String name;
            String tempPre;
            String tempKey;
            // Recycled rows reuse their ViewHolder. Listeners are set again below on every call,
            // so they always capture the current position and name.
            if (view == null)
            {
                view = inflater.inflate(R.layout.listview_content_delete, null);
                holder = new ViewHolder();
                holder.nameField = (AEditText) view.findViewById(R.id.tv_title);
                holder.deleteButton = (Button) view.findViewById(R.id.btn_del);
                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) view.getTag();
            }
            tempPre = "BLE_PAIRED_METER_NAME_";

            tempKey = new StringBuilder()
                    .append(tempPre)
                    .append(position).toString();

            // Captured as final for the listeners: onImeBack uses it to restore an emptied field
            // and to detect a real change.
            name = (String) pairedNames.get(tempKey);

            holder.nameField.setText(name);
            // Deleting shifts every later slot up by one and empties slot 9. For example, with
            // meters in slots 0 to 2, deleting position 0 moves slot 1 to 0 and slot 2 to 1, and
            // pairedCount drops from 3 to 2.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View para1) {
                    final String delPre = "BLE_PAIRED_METER_NAME_";
                    final int delPosition = position;
                    final String delKey = new StringBuilder()
                            .append(delPre)
                            .append(delPosition).toString();
                    final String delNextPre = "BLE_PAIRED_METER_ADDR_";
                    final int delNextPosition = position;
                    final String delNextKey = new StringBuilder()
                            .append(delNextPre)
                            .append(delNextPosition).toString();
                    // The keys removed here are written back by the shift loop, or for position 9
                    // by the two puts after it, so the maps keep all ten keys.
                    MeterPreferenceDialog.this.pairedNames.remove(delKey);
                    MeterPreferenceDialog.this.pairedAddresses.remove(delNextKey);
                    pairedCount--;

                    // Shift the following meters up by one slot
                    for (int i = position + 1; i < 10; i++) {
                        final String tempPre3 = "BLE_PAIRED_METER_NAME_";
                        final String tempKey3 = new StringBuilder()
                                .append(tempPre3)
                                .append(i).toString();
                        final String delPre1 = "BLE_PAIRED_METER_ADDR_";
                        final int delPosition1 = i;
                        final String delKey1 = new StringBuilder()
                                .append(delPre1)
                                .append(delPosition1).toString();
                        final String tempPre1 = "BLE_PAIRED_METER_NAME_";
                        final int tempI1 = i - 1;
                        final String tempKey1 = new StringBuilder()
                                .append(tempPre1)
                                .append(tempI1).toString();
                        final String prevAddrPre = "BLE_PAIRED_METER_ADDR_";
                        final int prevPosition = i - 1;
                        final String prevAddrKey = new StringBuilder()
                                .append(prevAddrPre)
                                .append(prevPosition).toString();
                        // Slot i is copied into slot i-1. Going upward, each source is read before
                        // it is overwritten.
                        final String next = (String) MeterPreferenceDialog.this.pairedNames.get(tempKey3);
                        final String nextAddress = (String) MeterPreferenceDialog.this.pairedAddresses.get(delKey1);

                        MeterPreferenceDialog.this.pairedNames.put(tempKey1, next);
                        MeterPreferenceDialog.this.pairedAddresses.put(prevAddrKey, nextAddress);
                    }

                    // Without this, slot 9 would keep a duplicate of the meter that moved into
                    // slot 8.
                    MeterPreferenceDialog.this.pairedNames.put("BLE_PAIRED_METER_NAME_9", "");
                    MeterPreferenceDialog.this.pairedAddresses.put("BLE_PAIRED_METER_ADDR_9", "");
                    // This pushes the shifted maps and the smaller count into the adapter, and
                    // updates the list height for the new count.
                    refreshMeterList();
                    updateListHeight();
                }

            });

            // The IME back key ends editing: the field becomes non-focusable and the keyboard call
            // runs with mode 4. An emptied field goes back to the old name. A different non-empty
            // text replaces only the slot's name; its address is left unchanged.
            holder.nameField.setOnEditTextImeBackListener(new AEditText.ImeBackListener() {

                            @Override
                            public final void onImeBack(AEditText ctl, String text) {
                                ctl.setFocusable(false);
                                ctl.setFocusableInTouchMode(false);
                                UiUtils.handleSoftInput(getOuter().requireActivity(), (EditText) ctl, 4);
                                // The text argument is overwritten with the field's current
                                // contents.
                                text = ctl.getText().toString();
                                if (TextUtils.isEmpty(text)) {
                                    ctl.setText(name);
                                } else if (!text.equals(name)) {
                                    MeterPreferenceDialog outer = getOuter();

                                    final String namePre = "BLE_PAIRED_METER_NAME_";
                                    final String nameKey = new StringBuilder()
                                            .append(namePre)
                                            .append(position).toString();
                                    outer.pairedNames.put(nameKey, text);
                                    outer.refreshMeterList();
                                }
                            }
                        }
            );
            holder.nameField.setOnClickListener(focusListener);

            return view;
        }

        final MeterPreferenceDialog getOuter()
        {
            return MeterPreferenceDialog.this;
        }
    }

    /**
     * Delegates to MainActivity.requestLocationSettings, the same call the search click makes.
     */
    private void enableLoc() {
        Log.e("MeterPreferenceDialog", "enableLoc ");
        ((MainActivity) requireActivity()).requestLocationSettings();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Opens the database, builds meterStore with the DEMO_MODE flag, binds the views and
        // attaches the listeners built in the constructor.
        View tempView = inflater.inflate(R.layout.setting_meter, container, false);
        database = DbHelper.getInstance(requireActivity()).getWritableDatabase();
        boolean demo = PreferenceHelper.getBoolean(requireActivity(), "DEMO_MODE", Boolean.FALSE);
        meterStore = new app.settings.SettingsStore(database, demo);
        backButton = (ImageButton) tempView.findViewById(R.id.btn_back);
        helpButton = (ImageButton) tempView.findViewById(R.id.btn_help);
        searchProgress = (ProgressBar) tempView.findViewById(R.id.pb_search);
        searchButton = (Button) tempView.findViewById(R.id.btn_search);
        scanButton = (Button) tempView.findViewById(R.id.btn_scan);
        listView = (ListView) tempView.findViewById(R.id.lv_content);
        rootLayout = ((RelativeLayout) tempView.findViewById(R.id.root));
        backgroundLayout = ((LinearLayout) tempView.findViewById(R.id.lv_background));
        // The list height depends on backgroundLayout's measured size, so it is set from a
        // one-shot layout listener.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        backButton.setOnClickListener(backClickListener);
        helpButton.setOnClickListener(helpClickListener);
        searchButton.setOnClickListener(searchClickListener);
        scanButton.setOnClickListener(scanClickListener);
        // Not cancelable, so leaving the dialog always goes through the key listener and the back
        // handler's unsaved-change check.
        setCancelable(false);
        searchProgress.setIndeterminate(false);
        searchProgress.setProgressDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.progress));
        searchProgress.setIndeterminateDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.progress));
        searchProgress.setMinimumHeight(20);
        Locale localeTemp = getResources().getConfiguration().locale;
        requireDialog().setOnKeyListener(
                new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only a non-DOWN event of the back key runs the back handler, so one press acts
                // once. Every other key event returns false.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
                    Log.e("setting ", "+++ onKey ");

                    backClickListener.onClick(backButton);
                    return true;
                }else {

                    return false;
                }

            }
        }
        );
        return tempView;
    }

    /**
     * Waits until backgroundLayout has a non-zero height. It then removes itself, so the sizing
     * runs once per view.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            if (backgroundLayout != null && backgroundLayout.getHeight() > 0) {
                rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(MeterPreferenceDialog.this.layoutListener);
                updateListHeight();
            }
        }
    };
    public final View.OnClickListener backClickListener;
    public final View.OnClickListener helpClickListener;
    public final View.OnClickListener scanClickListener;
    public final View.OnClickListener searchClickListener;

    /**
     * More than 5 meters gives a fixed height of 5.5 rows of 45 dp; for example, at 2 px per dp
     * that is 90 × 5.5 = 495 px. No meters gives one row of 45 dp. Otherwise the layout uses
     * MATCH_PARENT (-1) by WRAP_CONTENT (-2).
     */
    public final void updateListHeight() {
        LinearLayout.LayoutParams localLayoutParams = null;
        if (pairedCount > 5) {
            localLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (((int) UiUtils.toPixels(45.0F, TypedValue.COMPLEX_UNIT_DIP, requireActivity())) * 5.5));
        } else if (pairedCount == 0) {
            localLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) UiUtils.toPixels(45.0F, TypedValue.COMPLEX_UNIT_DIP, requireActivity()));
        } else {
            localLayoutParams = new LinearLayout.LayoutParams(-1, -2);
        }
        backgroundLayout.setLayoutParams(localLayoutParams);
    }

    /**
     * The first call creates and attaches the adapter. Later calls overwrite its map copies and
     * count, then notify the list. Either way PAIRED_METER_COUNT is saved, and a non-zero count
     * also saves APP_DISPALY_PARAMS as 7.
     */
    public final void refreshMeterList() {
        if (contentAdapter == null) {
            contentAdapter = new ContentAdapter(requireActivity(), (Map) pairedNames, (Map) pairedAddresses, pairedCount);
            listView.setAdapter(contentAdapter);
        } else {
            contentAdapter.pairedNames.putAll(pairedNames);
            contentAdapter.pairedAddresses.putAll(pairedAddresses);
            contentAdapter.count = pairedCount;
            contentAdapter.notifyDataSetChanged();
        }

        PrefsUtils.savePreference(requireActivity(), "PAIRED_METER_COUNT", pairedCount);
        if (pairedCount != 0) {
            PrefsUtils.savePreference(requireActivity(), "APP_DISPALY_PARAMS", 7);
        } else {
            PrefsUtils.savePreference(requireActivity(), "PAIRED_METER_COUNT", 0);
        }

        Integer integerDemoID = (Integer) PrefsUtils.getPreference(requireActivity(),
                "PAIRED_METER_COUNT", 0);
        int intDemoID = integerDemoID.intValue();
    }

    /**
     * Copies the current maps key by key into new maps, so later edits to pairedNames or
     * pairedAddresses do not change the snapshot. A null map gives a null snapshot.
     */
    public final void snapshotPairedMeters() {
        if (pairedNames != null) {
            savedNames = new HashMap();
            Iterator localIterator1 = pairedNames.keySet().iterator();
            while (localIterator1.hasNext()) {
                Object key = localIterator1.next();
                savedNames.put(key, pairedNames.get(key));
            }
        } else {
            savedNames = null;
        }

        if (pairedAddresses != null) {
            savedAddresses = new HashMap();
            Iterator localIterator2 = pairedAddresses.keySet().iterator();
            while (localIterator2.hasNext()) {
                Object key = localIterator2.next();
                savedAddresses.put(key, pairedAddresses.get(key));
            }
        } else {
            savedAddresses = null;
        }
    }

    /**
     * Uses the static SettingFragment.setupStep. Step 2 is advanced to 3, and at step 2 or 3 with
     * no paired meters the search button is clicked automatically. For example, step 2 becomes 3
     * and the search starts. A later onStart at step 3 starts it again if the list is still empty.
     * Other steps do nothing.
     */
    public final void startSearchIfEmpty() {
        if (getActivity() == null)
            return;
        boolean flag1 = SettingFragment.setupStep == 2;

        if (flag1) {
            SettingFragment.setupStep++;
        }

        if ((flag1 || SettingFragment.setupStep == 3)
                    && pairedCount == 0) {
                searchButton.performClick();
        }
    }

    public final void stopSearch() {
        if (getActivity() == null)
            return;
        // The progress bar's visibility acts as the running flag, so extra calls after the search
        // has stopped do nothing.
        if (searchProgress.getVisibility() != View.VISIBLE) {
            return;
        }
        if (bluetoothScanner != null) {
            bluetoothScanner.setScanning(false);
        }
        searchButton.setTag("0");
        searchButton.setText(R.string.setting_meter_search);
        searchProgress.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 with a non-null intent is handled, and only when the result is
        // RESULT_OK.
        if (data != null && requestCode == 0) { // the QR scan (its result may carry no action)
            Log.e("MeterPreferenceDialog", "+++ data.getAction() " + data.getAction());
            Log.e("MeterPreferenceDialog", "+++ resultCode " + resultCode);
            if (resultCode == Activity.RESULT_OK) {
                Log.e("MeterPreferenceDialog", "+++ Activity.RESULT_OK ");
                String tempAddress = data.getStringExtra("SCAN_RESULT");
                try {
                    // A 12-character value becomes colon-separated pairs, and the trailing colon
                    // is removed. For example, "0123456789AB" becomes "01:23:45:67:89:AB", which
                    // is 17 characters and passes the length check in onResume. Any other value is
                    // stored unchanged.
                    if (!tempAddress.equals("keycode_back") && tempAddress.length() == 12) {
                        Log.e("MeterPreferenceDialog", "+++ keycode_back ");
                        // Turn the 12 hex digits into a colon separated address
                        StringBuilder stringbuilder = new StringBuilder();
                        for (int i = 0; i < tempAddress.length(); i += 2) {
                            stringbuilder.append(tempAddress.substring(i, i + 2));
                            stringbuilder.append(":");
                        }
                        tempAddress = stringbuilder.deleteCharAt(stringbuilder.length() - 1).toString();
                    } else {
                        Log.e("MeterPreferenceDialog", "+++ keycode_back ESLE");
                    }
                    pendingScanResult = tempAddress;
                } catch (Exception exception) {
                    pendingScanResult = tempAddress;
                }
            }
        }
    }

    /**
     * Clears pendingFragment. A null device only stops the search. When all ten slots are filled,
     * the device is dropped after the message. Otherwise it fills slot pairedCount with its name
     * and address, and the list and its height are refreshed.
     */
    public final void savePairedDevice(BluetoothDevice param) {
        pendingFragment = null;
        if (param != null && pairedCount >= 10) { // all 10 meter slots are used: refuse the 11th
            UiUtils.showMessageDialog(requireActivity(), getString(R.string.setting_meter_full));
            param = null;
        }
        if (param != null) {
            String str_1 = new StringBuilder()
                    .append("BLE_PAIRED_METER_NAME_")
                    .append(pairedCount).toString();
            String str_2 = new StringBuilder()
                    .append("BLE_PAIRED_METER_ADDR_")
                    .append(pairedCount).toString();
            String str_3 = param.getName();
            String str_4 = param.getAddress();
            pairedNames.put(str_1, str_3);
            pairedAddresses.put(str_2, str_4);
            pairedCount++;
            refreshMeterList();
            updateListHeight();
        }

        // A running search ends once a device has been chosen or refused.
        if (searchButton.getTag().toString().equals("1"))
        {
            stopSearch();
        }
    }

}
