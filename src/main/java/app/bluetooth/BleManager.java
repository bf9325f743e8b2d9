/*
 * The TD-4143 link used while measuring: either the USB cable (Holtek or Exar bridge, driven by
 * UsbDeviceManager) or BLE. connect() takes the cable when one is attached, else scans for a meter
 * that advertises the meter service, connects its GATT server, discovers the service and enables
 * notifications of the TX characteristic. Frames go out as write-without-response on the RX
 * characteristic (or through UsbDeviceManager.sendBytes); what the meter sends comes back through
 * onBytes into the ConnectionBase buffer. State changes (0 idle, 2 connecting, 3 connected, 9 USB
 * port not opened) go to listener as message 1 (arg1 state, arg2 1 after an automatic restart).
 * setState(0) also closes the link. After disconnect() a BLE manager whose listener is still set
 * scans again, so a meter that is switched off and on is found again.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import app.usb.ExarDriver;
import app.usb.HoltekDriver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class BleManager extends ConnectionBase {
    public static final UUID SERVICE_UUID = UUID.fromString("1f6b0001-2c4d-4e8a-9b3a-5d7e0c1a2b3c");
    public static final UUID RX_UUID = UUID.fromString("1f6b0002-2c4d-4e8a-9b3a-5d7e0c1a2b3c");
    public static final UUID TX_UUID = UUID.fromString("1f6b0003-2c4d-4e8a-9b3a-5d7e0c1a2b3c");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final Context context;
    public Handler listener;
    public int state = 0;
    public boolean autoRestart = false;
    public UsbDeviceManager usbDeviceManager;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic rxCharacteristic;
    public BluetoothLeScanner scanner;

    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onMeterFound(result.getDevice());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onMeterFound(result.getDevice());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d("TD4143Connection", "scan failed " + errorCode);
            synchronized (BleManager.this) {
                scanner = null;
                if (state == 2 && gatt == null) {
                    state = 0;
                }
            }
        }
    };

    public final BluetoothGattCallback gattCallback = new MeterGattCallback() {
        @Override
        public void linkUp(BluetoothGatt g) {
            BleManager.this.linkUp(g);
        }

        @Override
        public void linkLost(BluetoothGatt g) {
            BleManager.this.linkLost(g);
        }

        @Override
        public boolean keepRx(BluetoothGatt g, BluetoothGattCharacteristic rx) {
            synchronized (BleManager.this) {
                if (g != gatt) {
                    return false;
                }
                rxCharacteristic = rx;
                return true;
            }
        }

        @Override
        public void received(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            BleManager.this.received(g, characteristic, value);
        }
    };

    public BleManager(Context context, Handler listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Starts linking to the meter: over the USB cable when one is attached, else over BLE. */
    public void connect() {
        if (findUsbMeter() != null) {
            openUsb();
        } else {
            startScan();
        }
    }

    /** Closes the link; a BLE manager that still has a listener then looks for the meter again. */
    public void disconnect() {
        synchronized (this) {
            closeLink();
            state = 0;
        }
        if (listener != null) {
            autoRestart = true;
            if (usbDeviceManager == null) {
                startScan();
            }
            // a cable comes back through UsbDeviceManager's attach broadcast
        }
    }

    public synchronized void setState(int state) {
        this.state = state;
        if (state == 0) {
            closeLink();
        }
        Handler target = listener;
        if (target != null) {
            target.obtainMessage(1, state, autoRestart ? 1 : 0).sendToTarget();
        }
    }

    @Override
    public synchronized int getState() {
        return state;
    }

    @Override
    protected void write(byte[] data) throws IOException {
        UsbDeviceManager usb = usbDeviceManager;
        if (usb != null) {
            usb.sendBytes(data);
            return;
        }
        BluetoothGatt g;
        BluetoothGattCharacteristic rx;
        synchronized (this) {
            g = gatt;
            rx = rxCharacteristic;
        }
        if (g == null || rx == null) {
            throw new IOException("TD-4143 not connected");
        }
        boolean sent;
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                sent = g.writeCharacteristic(rx, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) == BluetoothStatusCodes.SUCCESS;
            } else {
                rx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                rx.setValue(data);
                sent = g.writeCharacteristic(rx);
            }
        } catch (SecurityException e) {
            throw new IOException(e.getMessage());
        }
        if (!sent) {
            throw new IOException("GATT write refused");
        }
    }

    /** The attached Holtek or Exar meter cable, or null. */
    public UsbDevice findUsbMeter() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return null;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            int vendor = device.getVendorId();
            int product = device.getProductId();
            if ((vendor == HoltekDriver.VENDOR_ID && product == HoltekDriver.PRODUCT_ID)
                    || (vendor == ExarDriver.VENDOR_ID && product == ExarDriver.PRODUCT_ID)) {
                return device;
            }
        }
        return null;
    }

    /** Creates the USB manager (it asks for the permission) and listens for its broadcasts. */
    public void openUsb() {
        synchronized (this) {
            state = 2;
        }
        UsbDeviceManager previous = usbDeviceManager;
        if (previous != null) {
            try {
                context.unregisterReceiver(previous.usbReceiver);
            } catch (IllegalArgumentException e) {
                // was not registered
            }
        }
        usbDeviceManager = new UsbDeviceManager(context, new UsbEventListener());
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(usbDeviceManager.usbReceiver, usbDeviceManager.permissionFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbDeviceManager.usbReceiver, usbDeviceManager.permissionFilter);
        }
    }

    /** Scans for a meter advertising the meter service; the first one found is connected. */
    public void startScan() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build());
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        synchronized (this) {
            if (scanner != null || gatt != null) {
                return;
            }
            try {
                leScanner.startScan(filters, settings, scanCallback);
            } catch (SecurityException e) {
                Log.d("TD4143Connection", "no permission to scan");
                return;
            }
            scanner = leScanner;
            state = 2;
        }
    }

    public synchronized void stopScan() {
        BluetoothLeScanner leScanner = scanner;
        scanner = null;
        if (leScanner != null) {
            try {
                leScanner.stopScan(scanCallback);
            } catch (SecurityException | IllegalStateException e) {
                // Bluetooth already off: the scan has ended with it
            }
        }
    }

    public void onMeterFound(BluetoothDevice device) {
        synchronized (this) {
            if (device == null || scanner == null || gatt != null) {
                return;
            }
            stopScan();
            try {
                if (Build.VERSION.SDK_INT >= 23) {
                    gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    gatt = device.connectGatt(context, false, gattCallback);
                }
            } catch (SecurityException e) {
                gatt = null;
            }
            if (gatt == null) {
                state = 0;
                return;
            }
            state = 2;
        }
    }

    public void linkUp(BluetoothGatt g) {
        synchronized (this) {
            if (g != gatt || state == 3) {
                return;
            }
            setState(3);
        }
    }

    /** The GATT link ended or failed: after a live link the owner is told; a failed attempt scans again. */
    public void linkLost(BluetoothGatt g) {
        boolean rescan;
        synchronized (this) {
            if (g != gatt) {
                try {
                    g.close();
                } catch (SecurityException e) {
                    // closed anyway
                }
                return;
            }
            if (state == 3) {
                setState(0);
                return;
            }
            closeLink();
            state = 0;
            rescan = listener != null;
        }
        if (rescan) {
            startScan();
        }
    }

    public void received(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (g == gatt && value != null && TX_UUID.equals(characteristic.getUuid())) {
            onBytes(value, 0, value.length);
        }
    }

    /** Stops the scan and closes the GATT link and the USB port (the USB receiver stays registered). */
    public synchronized void closeLink() {
        stopScan();
        BluetoothGatt g = gatt;
        gatt = null;
        rxCharacteristic = null;
        if (g != null) {
            try {
                g.disconnect();
                g.close();
            } catch (SecurityException e) {
                // no permission left: the system drops the link with the app
            }
        }
        UsbDeviceManager usb = usbDeviceManager;
        if (usb != null) {
            if (usb.holtekReadThread != null) {
                usb.holtekReadThread.running = false;
                usb.holtekReadThread.interrupt();
                usb.holtekReadThread = null;
                closeUsbPort(usb.holtekDriver.connection, usb.holtekDriver.usbInterface);
                usb.holtekDriver.usbInterface = null;
            }
            if (usb.exarReadThread != null) {
                usb.exarReadThread.running = false;
                usb.exarReadThread.interrupt();
                usb.exarReadThread = null;
                closeUsbPort(usb.exarDriver.connection, usb.exarDriver.usbInterface);
                usb.exarDriver.usbInterface = null;
            }
        }
    }

    public static void closeUsbPort(UsbDeviceConnection connection, UsbInterface usbInterface) {
        if (connection == null) {
            return;
        }
        if (usbInterface != null) {
            connection.releaseInterface(usbInterface);
        }
        connection.close();
    }

    public static boolean writeDescriptor(BluetoothGatt g, BluetoothGattDescriptor descriptor, byte[] value) {
        if (Build.VERSION.SDK_INT >= 33) {
            return g.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS;
        }
        descriptor.setValue(value);
        return g.writeDescriptor(descriptor);
    }

    /** Receives UsbDeviceManager's reports for this manager. */
    public final class UsbEventListener implements UsbStateListener {
        public final BleManager owner = BleManager.this;

        @Override
        public void onDisconnected() {
            owner.setState(0);
        }

        @Override
        public void setConnectionState(int state) {
            owner.setState(state);
        }

        /** Moves what the read thread delivered (UsbDeviceManager.receivedBytes) into the reply buffer. */
        public void onBytesReceived() {
            UsbDeviceManager usb = owner.usbDeviceManager;
            if (usb == null || usb.receivedBytes.isEmpty()) {
                return;
            }
            byte[] data = new byte[usb.receivedBytes.size()];
            for (int i = 0; i < data.length; i++) {
                data[i] = ((Number) usb.receivedBytes.get(i)).byteValue();
            }
            usb.receivedBytes.clear();
            owner.onBytes(data, 0, data.length);
        }
    }
}
