/*
 * Stand-in for a BLE meter: advertises its name and the meter service UUID to the
 * phone's LE scans (ShadowBluetoothLeScanner) and, when the phone connects its GATT
 * (ShadowBluetoothDevice/ShadowBluetoothGatt), offers the service with the RX characteristic
 * (phone -> meter, write without response) and the TX characteristic (meter -> phone, notify,
 * CCCD). Each frame written to RX goes to the meter's responder; its reply is notified on TX from
 * the meter's own thread, as a radio would deliver it.
 */
package stub.meter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public final class BleMeter {
    public static final UUID SERVICE = UUID.fromString("1f6b0001-2c4d-4e8a-9b3a-5d7e0c1a2b3c");
    public static final UUID RX = UUID.fromString("1f6b0002-2c4d-4e8a-9b3a-5d7e0c1a2b3c");
    public static final UUID TX = UUID.fromString("1f6b0003-2c4d-4e8a-9b3a-5d7e0c1a2b3c");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final BluetoothDevice device;
    public final Function<byte[], byte[]> responder;
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BleMeter radio");
        t.setDaemon(true);
        return t;
    });

    /** A BLE meter that answers with the memory meter's replies; a link wakes it up. */
    public BleMeter(MemoryMeter memory) {
        this(memory.name, memory.address, memory::answer);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            memory.poweredOff = false;
            accept(gatt);
        });
    }

    public BleMeter(String name, String address, Function<byte[], byte[]> responder) {
        this.name = name;
        this.responder = responder;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** One advertisement, seen by every LE scan the phone runs now. */
    public void advertise() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData()), -50, System.nanoTime());
        for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private byte[] advertisingData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01); // flags
        out.write(0x06);
        out.write(17);
        out.write(0x07); // complete list of 128-bit service UUIDs
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        out.write(uuid.array(), 0, 16);
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        out.write(n.length + 1);
        out.write(0x09); // complete local name
        out.write(n, 0, n.length);
        return out.toByteArray();
    }

    /** The phone connected its GATT client: offer the service and report the link up. */
    private void accept(final BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(tx);
        final BluetoothGattCallback phone = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                phone.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                final byte[] request = characteristic.getValue();
                if (!RX.equals(characteristic.getUuid()) || request == null) {
                    return;
                }
                radio.execute(() -> {
                    byte[] reply = responder.apply(request.clone());
                    if (reply != null) {
                        phone.onCharacteristicChanged(g, tx, reply);
                    }
                });
            }
        });
        radio.execute(() -> phone.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }
}
