/*
 * Finds Bluetooth-paired devices whose names match meter patterns and lets the user pick one,
 * passing its address to the hosting activity through StringCallback. The first show() only starts
 * a DeviceSearchThread, which reads the paired list off the UI thread and reports progress,
 * results or errors as numbered messages to PairingHandler. On result message 0 the handler sets
 * pendingShow and calls show() again, which this time really displays the dialog; a single match
 * is chosen at once, several fill the list. Messages 1, 2 and 4 end the search with an error
 * dialog.
 */
package app.meter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import exceptions.BluetoothException;
import app.ui.StringCallback;
import unit.UnitConverter;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MeterPairingDialog extends Dialog {
    public ListView deviceList = null;
    public Button cancelButton;
    /**
     * Every paired device returned by the last scan, written by the search thread; the matched
     * meters are a subset of it.
     */
    public List<BluetoothDevice> devices;
    /** addresses of the listed meters, in row order */
    public CharSequence[] meterAddressList;
    /**
     * Cleared by the handler after messages 0 and 4 so the next show() builds a fresh thread,
     * since a Thread object can be started only once.
     */
    public DeviceSearchThread searchThread;
    public final FragmentActivity activity;
    /**
     * Created during construction, so its messages are handled on the Looper of the thread that
     * built the dialog, which is how the search thread's results reach the views.
     */
    public final PairingHandler handler = new PairingHandler(this);
    /**
     * Spinner created lazily by message 3 and reused across searches; dismissed by every result or
     * error message.
     */
    public ProgressDialog progressDialog;

    /**
     * True only between the handler's result handling and its second show() call; it tells show()
     * to display the dialog instead of starting a search.
     */
    public boolean pendingShow;

    public MeterPairingDialog(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void show() {
        // Layout and listeners are bound on every call, including the second call made from the
        // handler.
        setContentView(R.layout.listview_dialog);
        deviceList =  findViewById(R.id.lv_content);
        cancelButton =  findViewById(R.id.btn_cancel);
        deviceList.setOnItemClickListener(itemClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

        // With Bluetooth off nothing is shown or searched; the flag set here is left for
        // MainActivity to act on.
        if (!UnitConverter.getBluetoothAdapter().isEnabled()) {
            MainActivity.bluetoothEnableRequested = true;
            return;
        }
        // The first call starts the device search; the handler calls show() again once results arrive
        boolean prevPending = this.pendingShow;
        // Reset before branching so a later show() call starts a new search rather than merely
        // redisplaying.
        this.pendingShow = false;
        if (!prevPending) {
            if (searchThread == null) {
                searchThread = new DeviceSearchThread();
            }

            searchThread.start();
        } else {
            super.show();
        }
    }

    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()  {
        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
            CheckedTextView clickedTextView = view.findViewById(R.id.ctv_item);
            // The row index matches meterAddressList because the handler builds the display names
            // and the addresses in the same loop and order.
            String address = meterAddressList[index].toString();
            // A placeholder of N/A or an empty address is never passed on, but the dialog still
            // closes; the activity must implement StringCallback or the cast throws
            // ClassCastException.
            if (!address.equals("N/A") && !TextUtils.isEmpty(address)) {
                ((StringCallback) activity).onValue(address);
            }
            MeterPairingDialog.this.dismiss();
        }
    };

    public final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            MeterPairingDialog.this.dismiss();
        }
    };

    /**
     * Shows one display string per row; getItem returns the boxed position rather than the string.
     */
    public final class DeviceListAdapter extends BaseAdapter {
        public final List<String> items;
        public LayoutInflater inflater = null;

        public DeviceListAdapter(Context context, ArrayList<String> result) {
            this.items = result;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return Integer.valueOf(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int index, View convertView, ViewGroup parent) {
            // Reuses convertView when the list offers one, inflating the row layout only for new
            // rows.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_dialog_content, null);
            }
            ((CheckedTextView) convertView.findViewById(R.id.ctv_item)).setText(items.get(index).toString());
            return convertView;
        }
    }

    public final class PairingHandler extends Handler {
        /**
         * The owner is held weakly so a message arriving after the dialog is collected is dropped
         * at the null check in handleMessage.
         */
        public final WeakReference<MeterPairingDialog> ownerRef;

        public PairingHandler(MeterPairingDialog dialog) {
            this.ownerRef = new WeakReference<>(dialog);
        }

        /**
         * The text travels in the fragment's arguments bundle under MESSAGE, which
         * ErrorMessageDialogFragment reads back in onCreate.
         */
        public final void showMessage(String msg) {
            ErrorMessageDialogFragment alertDialog = new ErrorMessageDialogFragment();
            Bundle dialogArguments = new Bundle();
            dialogArguments.putSerializable("MESSAGE", msg);
            alertDialog.setArguments(dialogArguments);
            alertDialog.show(activity.getSupportFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        }

        @Override
        public final void handleMessage(Message msg) {
            MeterPairingDialog owner = ownerRef.get();
            if (owner == null) {
                return;
            }
            ArrayList<String> availableMeters;
            switch (msg.what) {
                case 0:
                    // Each entry has the form name/address as built by DeviceSearchThread; the
                    // list may be empty when paired devices exist but none matched.
                    availableMeters = msg.getData().getStringArrayList("PAIRED_METER");

                    CharSequence[] meterDevices = null;
                    CharSequence[] meterNames = null;

                    // With an empty list both arrays stay null, so control falls through to the
                    // pairing hint message below.
                    if (availableMeters.size() > 0) {
                        Locale locale = activity.getResources().getConfiguration().
                                locale;

                        ArrayList<String> meterDeviceNames = new ArrayList<>();
                        ArrayList<String> meterAddresses = new ArrayList<>();

                        for (String availableMeter : availableMeters) {
                            // Example: name/AA:BB:CC:DD:EE:FF splits into name and
                            // AA:BB:CC:DD:EE:FF, giving display text name/AA:BB:CC:DD:EE:FF and
                            // that address.
                            String[] meterInfo = availableMeter.split("/");
                            meterDeviceNames.add(meterInfo[0] + "/" + meterInfo[1]);

                            String address = meterInfo[1];
                            meterAddresses.add(address);
                        }

                        if (meterDeviceNames.size() > 0) {
                            meterDevices = new CharSequence[meterDeviceNames.size()];
                            meterDeviceNames.toArray(meterDevices);
                        }
                        if (meterAddresses.size() > 0) {
                            meterNames = new CharSequence[meterAddresses.size()];
                            meterAddresses.toArray(meterNames);
                        }
                    }

                    if (owner.progressDialog != null) {
                        owner.progressDialog.dismiss();
                    }

                    if (searchThread != null) {
                        searchThread = null;
                    }

                    if (meterDevices != null && meterNames != null) {
                        // Setting pendingShow before show() makes show() display the dialog
                        // instead of starting another search; show() clears the flag again.
                        owner.pendingShow = true;
                        owner.show();

                        final ListView listView = deviceList;
                        if (listView.getAdapter() != null) {
                            if (listView.getAdapter().getCount() > 0) {
                                listView.removeAllViews();
                            }
                        }

                        ArrayList<String> deviceNames = new ArrayList<>();
                        for (int i = 0; i < meterDevices.length; i++) {
                            deviceNames.add(meterDevices[i].toString());
                        }
                        // Addresses are stored before the single-device branch so item clicks on
                        // the list map back to them.
                        owner.meterAddressList = meterNames;
                        // A single paired device is selected without showing the list
                        if (deviceNames.size() == 1) {
                            String address = meterNames[0].toString();
                            if (!address.equals("N/A") && !TextUtils.isEmpty(address)) {
                                ((StringCallback) activity).onValue(address);
                            }
                            MeterPairingDialog.this.dismiss();
                        } else {
                            // Two or more matches: the list stays open with the first row selected
                            // until the user taps a row or cancel.
                            DeviceListAdapter adapter = new DeviceListAdapter(getContext(), deviceNames);
                            listView.setAdapter(adapter);
                            listView.setSelection(0);
                        }
                        return;
                    }

                    // Reached only when no paired device matched: the flag is cleared and the user
                    // is asked to pair and select a meter.
                    owner.pendingShow = false;
                    showMessage(activity.getString(R.string.confirm_pairing_and_selected_list));
                    break;
                // Messages 1 and 2 differ only in cause (any other exception versus
                // BluetoothException) and show the same unsupported-Bluetooth text.
                case 1:
                    owner.pendingShow = false;
                    if (owner.progressDialog != null) {
                        owner.progressDialog.dismiss();
                    }

                    showMessage(activity.getString(R.string.android_device_not_support_bluetooth));
                    break;
                case 2:
                    owner.pendingShow = false;
                    if (owner.progressDialog != null) {
                        owner.progressDialog.dismiss();
                    }

                    showMessage(activity.getString(R.string.android_device_not_support_bluetooth));
                    break;
                case 3:
                    // Message 3 is sent first by the search thread; the non-cancelable spinner
                    // blocks input until a result or error message dismisses it.
                    if (owner.progressDialog == null) {
                        owner.progressDialog = new ProgressDialog(activity);
                    }

                    owner.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    owner.progressDialog.setMessage(activity.getString(R.string.search_meter_please_wait));
                    owner.progressDialog.setCancelable(false);
                    owner.progressDialog.show();
                    break;
                // Message 4 means the device has no paired Bluetooth devices at all.
                case 4:
                    owner.pendingShow = false;
                    if (owner.progressDialog != null) {
                        owner.progressDialog.dismiss();
                    }

                    showMessage(activity.getString(R.string.confirm_pairing_and_selected_list));
                    if (searchThread != null) {
                        searchThread = null;
                    }
                    break;
            }
        }
    }

    /**
     * Runs the paired-device scan off the UI thread and reports only through handler messages 0 to
     * 4.
     */
    public final class DeviceSearchThread extends Thread {
        @Override
        public final void run() {
            int deviceCount;
            try {
                // Posted first so the spinner appears while the paired list is read.
                handler.sendEmptyMessage(3);
                ArrayList<String> pairedMeter;
                Bundle receivedMeter = new Bundle();
                devices = UnitConverter.getPairedDevices();
                pairedMeter = new ArrayList<>();
                Locale locale = getContext().getResources().getConfiguration().
                        locale;

                // Unnamed devices are skipped; a name is kept when isMeterName accepts its
                // lowercase form in the app locale, or when one of the US-locale substring or
                // exact-name rules matches, and it is stored as name/address.
                for (BluetoothDevice meter : devices) {
                    if (TextUtils.isEmpty(meter.getName())) {
                        continue;
                    }

                    if (UnitConverter.isMeterName(meter.getName().toLowerCase(locale))) {
                        pairedMeter.add(meter.getName() + "/" + meter.getAddress());
                        continue;
                    } else if (meter.getName().toLowerCase(Locale.US).contains("diamond") ||
                            meter.getName().toLowerCase(Locale.US).contains("fora") ||
                            meter.getName().toLowerCase(Locale.US).contains("test-") ||
                            meter.getName().toLowerCase(Locale.US).contains("tng") ||
                            meter.getName().toLowerCase(Locale.US).contains("tesi") ||
                            meter.getName().toLowerCase(Locale.US).contains("uright") ||
                            meter.getName().toLowerCase(Locale.US).contains("i care") ||
                            meter.getName().toLowerCase(Locale.US).contains("bruno") ||
                            meter.getName().equalsIgnoreCase("GlucoCheck Evolve") ||
                            meter.getName().equalsIgnoreCase("GlucoRx Q Blue")) {
                        pairedMeter.add(meter.getName() + "/" + meter.getAddress());
                    } else if (meter.getName().toLowerCase(Locale.US).contains("knv v125")) {
                        pairedMeter.add(meter.getName() + "/" + meter.getAddress());
                    } else if (meter.getName().toLowerCase(Locale.US).contains("diamond balance")) {
                        pairedMeter.add(meter.getName() + "/" + meter.getAddress());
                    }
                    // Logged for every named device not accepted by isMeterName, since that branch
                    // continues before reaching this line.
                    Log.e("1111", "Device Name=" + meter.getName());
                }
                // The count covers all paired devices, not only matches, so message 0 may carry an
                // empty list; message 4 is sent only when nothing is paired.
                deviceCount = devices.size();
                if (deviceCount > 0) {
                    Message message = handler.obtainMessage(0);

                    receivedMeter.clear();
                    receivedMeter.putStringArrayList("PAIRED_METER", pairedMeter);

                    message.setData(receivedMeter);
                    handler.sendMessage(message);
                    return;
                }
                handler.sendEmptyMessage(4);
            } catch (BluetoothException error) {
                Log.e(MeterPairingDialog.class.getName(), "not support bluetooth", error);
                handler.sendEmptyMessage(2);
            } catch (Exception error) {
                Log.e(MeterPairingDialog.class.getName(), "get paried meter error", error);
                handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Static nested fragment, so the framework can recreate it from its arguments without an
     * enclosing dialog instance.
     */
    public static final class ErrorMessageDialogFragment extends DialogFragment {
        // The OK button only closes the dialog
        public static final class OkClickListener implements
                DialogInterface.OnClickListener {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
            }
        }

        public String message;
        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());

            alertDialogBuilder.setTitle(R.string.import_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new OkClickListener());

            return alertDialogBuilder.create();
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // onCreate runs before onCreateDialog, so message is set by the time the alert is
            // built.
            message = requireArguments().getString("MESSAGE");
        }
    }
}
