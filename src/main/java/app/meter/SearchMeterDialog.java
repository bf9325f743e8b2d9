/*
 * Shows a dialog that lists Bluetooth devices by name and returns the user's choice to a
 * MeterPreferenceDialog. The list is loaded from selectionHandler.discoveredDevices when the view
 * is created and replaced by each later updateDevices call. The adapter reads the devices field by
 * position. Tapping a row's button passes that device to savePairedDevice, unless its address is
 * "N/A" or empty, then dismisses. Cancel passes null instead, and an empty update after the view
 * exists triggers cancel automatically. selectionHandler has to be assigned before the view is
 * created for the first list to appear.
 */
package app.meter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.velveria.tdlink.hm2.R;

import java.util.ArrayList;

import app.ui.MeterPreferenceDialog;

public final class SearchMeterDialog extends DialogFragment {

    // Implemented by the owner that supplies the discovered devices.
    public static interface SearchCallback {
    }

    /**
     * Refills the existing list instead of replacing it, so the adapter always reads the same
     * object. Before onCreateView the adapter is null, so the devices are only stored. After that,
     * an empty list clicks cancel, which passes null to savePairedDevice and closes the dialog.
     */
    public final void updateDevices(ArrayList paramArrayList) {
        if (this.devices == null) {
            this.devices = new ArrayList();
        } else {
            this.devices.clear();
        }
        this.devices.addAll(paramArrayList);
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
            if (paramArrayList.isEmpty()) {
                this.cancelButton.performClick();
            }
        }
    }

    /**
     * Raw list whose items getView casts to BluetoothDevice.
     */
    public ArrayList devices;
    public DeviceAdapter adapter;
    public ListView listView = null;
    public Button cancelButton;
    public SearchCallback searchListener;
    /**
     * Supplies the first device list and receives the chosen device; when it is null, choosing or
     * cancelling only dismisses.
     */
    public MeterPreferenceDialog selectionHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called in onCreate because a DialogFragment's style has to be set before its dialog is
        // built.
        setStyle(STYLE_NORMAL, R.style.Theme_NoBorderDialog);
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup,
            Bundle paramBundle) {
        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        View view = paramLayoutInflater.inflate(R.layout.search_meter, paramViewGroup, false);
        this.listView = (ListView)view.findViewById(R.id.lv_content);
        this.cancelButton = (Button)view.findViewById(R.id.btn_cancel);
        this.cancelButton.setOnClickListener(this.cancelClickListener);
        this.adapter = new DeviceAdapter(requireActivity());
        this.listView.setAdapter(this.adapter);
        // Runs after the adapter exists, so an empty discovered list here immediately cancels the
        // dialog.
        if (this.selectionHandler != null) {
            updateDevices(this.selectionHandler.discoveredDevices);
        }

        return view;
    }

    /**
     * Used both by the cancel button and by updateDevices through performClick.
     */
    public final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        public void onClick(View paramAnonymousView) {
            if (SearchMeterDialog.this.selectionHandler != null) {
                ((MeterPreferenceDialog)SearchMeterDialog.this.selectionHandler).savePairedDevice(null);
            }
            SearchMeterDialog.this.dismiss();
        }
    };

    public final class DeviceAdapter extends BaseAdapter {
        public LayoutInflater inflater = null;

        public DeviceAdapter(FragmentActivity paramContext) {
            this.inflater = ((LayoutInflater)paramContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        }

        public int getCount() {
            if (SearchMeterDialog.this.devices != null) {
                return SearchMeterDialog.this.devices.size();
            }
            return 0;
        }

        /**
         * Returns the boxed position rather than the device; callers that need the device read
         * devices directly.
         */
        public Object getItem(int paramInt) {
            return Integer.valueOf(paramInt);
        }

        public long getItemId(int paramInt) {
            return paramInt;
        }

        /**
         * Rows are recycled through the ViewHolder kept in the view's tag. The click listener is
         * set again on every bind so that a reused row acts on its current position and not on an
         * earlier one.
         */
        public View getView(final int position, View view, ViewGroup viewGroup) {
            SearchMeterDialog.ViewHolder viewHolder = null;
            if (view == null) {
                view = this.inflater.inflate(R.layout.listview_content_search, null);
                viewHolder = new SearchMeterDialog.ViewHolder();
                viewHolder.title = ((TextView)view.findViewById(R.id.tv_title));
                viewHolder.deleteButton = ((Button)view.findViewById(R.id.btn_del));
                view.setTag(viewHolder);
            } else {
                viewHolder = (SearchMeterDialog.ViewHolder)view.getTag();
            }
            viewHolder.title.setText(((BluetoothDevice)SearchMeterDialog.this.devices.get(position)).getName());
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View paramAnonymousView) {
                    BluetoothDevice localBluetoothDevice = (BluetoothDevice)SearchMeterDialog.this.devices.get(position);
                    String localAddress = localBluetoothDevice.getAddress();
                    // A device with an "N/A" or empty address is not passed on, but the dialog
                    // still closes.
                    if ((!localAddress.equals("N/A"))
                            && (!TextUtils.isEmpty(localAddress)) && (SearchMeterDialog.this.selectionHandler != null)) {
                        ((MeterPreferenceDialog)SearchMeterDialog.this.selectionHandler).savePairedDevice(localBluetoothDevice);
                    }
                    SearchMeterDialog.this.dismiss();
                }
            });
            return view;
        }
    }

    /**
     * Caches a row's title and the button whose click saves that row's device, so recycled rows
     * skip findViewById.
     */
    public final class ViewHolder {
        public Button deleteButton;
        public TextView title;
    }
}
