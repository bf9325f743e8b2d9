/*
 * GATT side of a BLE meter link, shared by BleManager and BluetoothConnection: once the
 * link is up it discovers the meter's service, keeps the RX characteristic, switches the TX
 * notifications on through the CCCD and hands the notified bytes on. The link says what going up,
 * going down and the bytes mean for it.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

public abstract class MeterGattCallback extends BluetoothGattCallback {

    public abstract void linkUp(BluetoothGatt g);

    public abstract void linkLost(BluetoothGatt g);

    /** Keeps the RX characteristic of g; false when g is no longer the link's GATT. */
    public abstract boolean keepRx(BluetoothGatt g, BluetoothGattCharacteristic rx);

    public abstract void received(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value);

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            try {
                if (!g.discoverServices()) {
                    linkLost(g);
                }
            } catch (SecurityException e) {
                linkLost(g);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            linkLost(g);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? g.getService(BleManager.SERVICE_UUID) : null;
        BluetoothGattCharacteristic rx = service != null ? service.getCharacteristic(BleManager.RX_UUID) : null;
        BluetoothGattCharacteristic tx = service != null ? service.getCharacteristic(BleManager.TX_UUID) : null;
        if (rx == null || tx == null) {
            linkLost(g);
            return;
        }
        if (!keepRx(g, rx)) {
            return;
        }
        try {
            g.setCharacteristicNotification(tx, true);
            BluetoothGattDescriptor cccd = tx.getDescriptor(BleManager.CCCD_UUID);
            if (cccd == null) {
                // nothing to switch on: the meter notifies without being asked
                linkUp(g);
            } else if (!BleManager.writeDescriptor(g, cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                linkLost(g);
            }
        } catch (SecurityException e) {
            linkLost(g);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        if (!BleManager.CCCD_UUID.equals(descriptor.getUuid())) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            linkUp(g);
        } else {
            linkLost(g);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
        received(g, characteristic, value);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
        // From Android 13 on the call above brings the value; this one is only for older systems.
        if (Build.VERSION.SDK_INT < 33) {
            received(g, characteristic, characteristic.getValue());
        }
    }
}
