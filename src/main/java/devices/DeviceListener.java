/*
 * Receives the Bluetooth devices a scan sees appear (again) and those that have gone silent.
 */
package devices;

import android.bluetooth.BluetoothDevice;

public interface DeviceListener {
    void onDeviceFound(BluetoothDevice device);

    void onDeviceLost(BluetoothDevice device);
}
