/*
 * The Bluetooth link used to import a meter's memory, classic RFCOMM (SPP) or BLE. listen() runs an
 * insecure RFCOMM server ("TDLink", SPP UUID) that a meter connects to (state 4); connect() is the
 * RFCOMM client (state 3). Both read the socket into the ConnectionBase buffer and write frames to
 * it. listenLe() scans for the paired BLE meters (pairedMeters) and reports each sighting
 * (message state 6, at most once a second per meter, connectedAddress/connectedName set to it);
 * connectLe() connects the meter's GATT server, enables notifications of its TX characteristic and
 * reaches state 3; frames then go out as write-without-response on the RX characteristic.
 * State changes go to stateHandler as message 1 with arg1: 0 none, 1 listening, 2 connecting,
 * 3 linked by connect()/connectLe(), 4 linked by an incoming connection, 5 Bluetooth stack failure,
 * 6 a paired BLE meter advertises. A link the meter ends is reported as 0; disconnect() and
 * disconnectLe() end the link quietly.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import unit.UnitConverter;

public final class BluetoothConnection extends ConnectionBase {
    /**
     * The well-known Serial Port Profile UUID. The server registers it and the client socket asks
     * for it, so both directions meet on the same RFCOMM service.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final String SERVICE_NAME = "TDLink";

    /** The connection made last, for code that only needs the current GATT link. */
    public static BluetoothConnection current;

    public final Handler stateHandler;
    public final BluetoothAdapter adapter;
    /**
     * Changed under this object's lock; setState also posts it, while disconnect() and
     * disconnectLe() write it directly so that they stay silent.
     */
    public int state = 0;
    public String connectedName;
    public String connectedAddress;
    public MeterCallback callback;
    /** The paired BLE meters; listenLe() matches their addresses (keys or values). */
    public HashMap<String, String> pairedMeters = new HashMap<>();
    public int pairedMeterCount;

    public AcceptThread acceptThread;
    public ConnectThread connectThread;
    public ConnectedThread connectedThread;

    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic rxCharacteristic;
    public BluetoothLeScanner scanner;
    /** True while the state (2 or 3) belongs to the BLE link. */
    public boolean leLinked;
    /**
     * Time in milliseconds of the last posted sighting for each address, used by onLeDevice to
     * post each meter at most once a second.
     */
    public final HashMap<String, Long> lastSeen = new HashMap<>();

    public BluetoothConnection(Handler stateHandler) {
        this.stateHandler = stateHandler;
        this.adapter = UnitConverter.getBluetoothAdapter();
        current = this;
    }

    public interface MeterCallback {
    }

    @Override
    public synchronized int getState() {
        return state;
    }

    /** Sets the state and tells stateHandler. */
    public synchronized void setState(int state) {
        this.state = state;
        // Called while holding the lock, so the state value and the order of posted messages
        // match.
        post(state);
    }

    public void post(int what) {
        Handler handler = stateHandler;
        if (handler != null) {
            // Message 1 with arg1 as the state; arg2 is always -1 here.
            handler.obtainMessage(1, what, -1).sendToTarget();
        }
    }

    // ---------------------------------------------------------------- classic RFCOMM

    /** Waits for a meter to connect to the phone's RFCOMM server. */
    public synchronized void listen() {
        // Any client attempt or open link ends first, so that the server is the only way in.
        cancelConnect();
        cancelConnected();
        // An accept thread that is already running is kept, so calling listen() again does not
        // open a second server socket.
        if (acceptThread == null) {
            BluetoothServerSocket serverSocket;
            try {
                serverSocket = adapter.listenUsingInsecureRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID);
            } catch (IOException | SecurityException e) {
                serverSocket = null;
            }
            if (serverSocket == null) {
                Log.e("BluetoothConnection", "RFCOMM server not available");
                // State 5 tells the owner that the Bluetooth stack could not give a server socket.
                setState(5);
                return;
            }
            acceptThread = new AcceptThread(serverSocket);
            acceptThread.start();
        }
        // While a BLE link owns the state, the server still starts but state 1 is not posted.
        if (!leLinked) {
            setState(1);
        }
    }

    /** Connects to the meter's RFCOMM service. */
    public synchronized void connect(BluetoothDevice device) {
        cancelConnect();
        cancelConnected();
        // An RFCOMM attempt replaces the BLE link, because write() would prefer the socket anyway
        // and the state must belong to one link.
        if (leLinked) {
            closeGatt();
            leLinked = false;
        }
        BluetoothSocket socket;
        try {
            socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException | SecurityException e) {
            socket = null;
        }
        if (socket == null) {
            setState(0);
            return;
        }
        connectThread = new ConnectThread(socket, device);
        connectThread.start();
        // State 2 is posted right after the thread starts; its result comes later as 3 through
        // connected() or as 0 through linkFailed.
        setState(2);
    }

    /** Ends the RFCOMM server and any RFCOMM link. */
    public synchronized void disconnect() {
        cancelConnect();
        cancelConnected();
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        // The cancel() calls set each thread's cancelled flag before closing its socket, so the
        // threads exit without calling linkFailed and nothing is posted.
        if (!leLinked) {
            state = 0;
        }
    }

    /**
     * linkState is 3 when the link comes from ConnectThread and 4 when it comes from AcceptThread.
     * The other threads are cancelled first, so only one socket stays open.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device, int linkState) {
        cancelConnect();
        cancelConnected();
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        try {
            // getName may throw SecurityException when the Bluetooth connect permission is
            // missing; the name then stays null.
            connectedName = device.getName();
        } catch (SecurityException e) {
            connectedName = null;
        }
        connectedAddress = device.getAddress();
        // The RFCOMM link now owns the state, so any GATT link is dropped and leLinked is cleared.
        closeGatt();
        leLinked = false;
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
        setState(linkState);
    }

    public synchronized void cancelConnect() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
    }

    public synchronized void cancelConnected() {
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    /** The RFCOMM link broke or could not be made (not by disconnect()). */
    public synchronized void linkFailed(Thread thread) {
        // A thread that was already replaced or cancelled reports nothing: only the current client
        // or link thread can reset the state.
        if (thread != connectThread && thread != connectedThread) {
            return;
        }
        connectThread = null;
        connectedThread = null;
        setState(0);
    }

    /** Accepts the first meter that connects to the RFCOMM server. */
    public final class AcceptThread extends Thread {
        public final BluetoothServerSocket serverSocket;
        public boolean cancelled;

        public AcceptThread(BluetoothServerSocket serverSocket) {
            super("BluetoothAcceptThread");
            this.serverSocket = serverSocket;
        }

        @Override
        public void run() {
            while (!cancelled) {
                BluetoothSocket socket;
                try {
                    // accept() blocks until a meter connects or cancel() closes the server socket.
                    // In that second case it throws with cancelled set, which ends the thread
                    // without a state 5.
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    if (!cancelled) {
                        Log.e("BluetoothConnection", "accept failed", e);
                        synchronized (BluetoothConnection.this) {
                            if (acceptThread == this) {
                                acceptThread = null;
                                setState(5);
                            }
                        }
                    }
                    return;
                }
                if (socket != null) {
                    synchronized (BluetoothConnection.this) {
                        // A second meter connecting while a link is open gets its socket closed,
                        // and the server keeps accepting.
                        if (cancelled || connectedThread != null) {
                            closeQuietly(socket);
                        } else {
                            // connected() runs under the same reentrant lock and cancels this
                            // thread, but the return ends it at once.
                            connected(socket, socket.getRemoteDevice(), 4);
                            return;
                        }
                    }
                }
            }
        }

        public void cancel() {
            cancelled = true;
            try {
                serverSocket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    /** Opens the RFCOMM socket to a meter. */
    public final class ConnectThread extends Thread {
        public final BluetoothSocket socket;
        public final BluetoothDevice device;
        public boolean cancelled;

        public ConnectThread(BluetoothSocket socket, BluetoothDevice device) {
            super("BluetoothConnectThread");
            this.socket = socket;
            this.device = device;
        }

        @Override
        public void run() {
            try {
                adapter.cancelDiscovery();
            } catch (SecurityException e) {
                // discovery only slows the connection down
            }
            try {
                // connect() blocks until the link is up or fails; cancel() from another thread
                // closes the socket and makes it fail.
                socket.connect();
            } catch (IOException | SecurityException e) {
                closeQuietly(socket);
                // A failure caused by cancel() posts nothing, so disconnect() and a newer
                // connect() stay quiet.
                if (!cancelled) {
                    linkFailed(this);
                }
                return;
            }
            synchronized (BluetoothConnection.this) {
                if (cancelled) {
                    closeQuietly(socket);
                    return;
                }
                // Cleared before connected(), so its cancelConnect() does not cancel this thread
                // and close the socket that was just opened.
                connectThread = null;
                connected(socket, device, 3);
            }
        }

        public void cancel() {
            cancelled = true;
            closeQuietly(socket);
        }
    }

    /** Reads the linked socket into the buffer and writes the frames to it. */
    public final class ConnectedThread extends Thread {
        public final BluetoothSocket socket;
        public final InputStream input;
        public final OutputStream output;
        public boolean cancelled;

        public ConnectedThread(BluetoothSocket socket) {
            super("BluetoothConnectedThread");
            this.socket = socket;
            InputStream in = null;
            OutputStream out = null;
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) {
                Log.e("BluetoothConnection", "no socket streams", e);
            }
            this.input = in;
            this.output = out;
        }

        @Override
        public void run() {
            // One 1024-byte buffer is reused for every read; onBytes gets only the count that was
            // read.
            byte[] data = new byte[1024];
            while (!cancelled && input != null) {
                int count;
                try {
                    count = input.read(data);
                } catch (IOException e) {
                    break;
                }
                // A negative count means the meter closed the stream.
                if (count < 0) {
                    break;
                }
                onBytes(data, 0, count);
            }
            // A link that ends while not cancelled is reported as state 0.
            if (!cancelled) {
                closeQuietly(socket);
                linkFailed(this);
            }
        }

        public void write(byte[] data) throws IOException {
            if (output == null) {
                throw new IOException("no output stream");
            }
            output.write(data);
            output.flush();
        }

        public void cancel() {
            cancelled = true;
            closeQuietly(socket);
        }
    }

    public static void closeQuietly(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    protected void write(byte[] data) throws IOException {
        ConnectedThread link;
        BluetoothGatt g;
        BluetoothGattCharacteristic rx;
        // The link objects are read under the lock, but the write happens outside it, so a slow
        // socket or GATT call does not block state changes.
        synchronized (this) {
            link = connectedThread;
            g = gatt;
            rx = rxCharacteristic;
        }
        // An open RFCOMM link takes priority over GATT.
        if (link != null) {
            link.write(data);
            return;
        }
        if (g == null || rx == null) {
            throw new IOException("meter not connected");
        }
        boolean sent;
        try {
            // From API 33 writeCharacteristic returns a status code; older releases take the value
            // set on the characteristic and return a boolean.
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

    // ---------------------------------------------------------------- BLE

    /** Scans for the paired BLE meters; each sighting is posted as state 6. */
    public synchronized void listenLe() {
        // A running scan is not started again; onScanFailed and disconnectLe() clear scanner.
        if (scanner != null) {
            return;
        }
        BluetoothLeScanner leScanner;
        try {
            leScanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        } catch (SecurityException e) {
            leScanner = null;
        }
        if (leScanner == null) {
            return;
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            // A null filter list delivers every advertisement; onLeDevice keeps only paired
            // meters.
            leScanner.startScan(null, settings, leScanCallback);
        } catch (SecurityException e) {
            Log.e("BluetoothConnection", "no permission to scan");
            return;
        }
        scanner = leScanner;
    }

    public final ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onLeDevice(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onLeDevice(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("BluetoothConnection", "LE scan failed " + errorCode);
            synchronized (BluetoothConnection.this) {
                scanner = null;
            }
        }
    };

    public synchronized void onLeDevice(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        // Sightings are ignored after the scan has stopped and while an RFCOMM link is open.
        if (scanner == null || device == null || !isPaired(device.getAddress()) || connectedThread != null) {
            return;
        }
        long now = System.currentTimeMillis();
        Long last = lastSeen.get(device.getAddress());
        // Example: sightings at 0, 400 and 1200 ms post twice, at 0 and 1200, because 400 − 0 is
        // under 1000.
        if (last != null && now - last < 1000L) {
            return;
        }
        lastSeen.put(device.getAddress(), now);
        String name = null;
        try {
            name = device.getName();
        } catch (SecurityException e) {
            // the advertised name below
        }
        if (name == null && result.getScanRecord() != null) {
            name = result.getScanRecord().getDeviceName();
        }
        connectedAddress = device.getAddress();
        // Name order: the device name, then the name in the advertisement, then the address.
        connectedName = name != null ? name : device.getAddress();
        post(6);
    }

    public boolean isPaired(String address) {
        if (address == null || pairedMeters == null) {
            return false;
        }
        for (Map.Entry<String, String> entry : pairedMeters.entrySet()) {
            // Addresses are compared without regard to letter case, against both the keys and the
            // values of pairedMeters.
            if (address.equalsIgnoreCase(entry.getKey()) || address.equalsIgnoreCase(entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    /** Connects a BLE meter; state 3 once its notifications are on. */
    public synchronized void connectLe(Context context, BluetoothDevice device) {
        if (device == null) {
            return;
        }
        // A repeated call for the meter that is already connecting or linked keeps the current
        // attempt instead of restarting it.
        if (gatt != null && leLinked && (state == 2 || state == 3)
                && device.getAddress().equals(gatt.getDevice().getAddress())) {
            return; // already linking to this meter
        }
        closeGatt();
        cancelConnected();
        BluetoothGatt g;
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                // autoConnect false asks for a direct connection; from API 23 the LE transport is
                // forced for devices that also support classic Bluetooth.
                g = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                g = device.connectGatt(context, false, gattCallback);
            }
        } catch (SecurityException e) {
            g = null;
        }
        if (g == null) {
            setState(0);
            return;
        }
        gatt = g;
        leLinked = true;
        connectedAddress = device.getAddress();
        try {
            String name = device.getName();
            // A null or unreadable device name keeps the name that the scan stored in
            // connectedName.
            if (name != null) {
                connectedName = name;
            }
        } catch (SecurityException e) {
            // keep the name from the scan
        }
        // State 3 follows in leLinkUp once the GATT callback reports the link ready.
        setState(2);
    }

    /** Start of the record transfer on the BLE link: asks for a short connection interval. */
    public void startLeConnectedThread() {
        BluetoothGatt g = gatt;
        if (g == null) {
            return;
        }
        try {
            g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        } catch (SecurityException e) {
            // the transfer works at any interval
        }
    }

    /** Stops the BLE scan and ends the BLE link. */
    public synchronized void disconnectLe() {
        BluetoothLeScanner leScanner = scanner;
        scanner = null;
        if (leScanner != null) {
            try {
                leScanner.stopScan(leScanCallback);
            } catch (SecurityException | IllegalStateException e) {
                // Bluetooth already off
            }
        }
        closeGatt();
        // The state is reset without a message, and only when the BLE link owned it.
        if (leLinked) {
            leLinked = false;
            state = 0;
        }
    }

    public synchronized void closeGatt() {
        BluetoothGatt g = gatt;
        gatt = null;
        rxCharacteristic = null;
        if (g != null) {
            try {
                // disconnect() ends the link and close() releases the client; gatt is already
                // null, so later callbacks for it count as stale.
                g.disconnect();
                g.close();
            } catch (SecurityException e) {
                // the system drops the link with the app
            }
        }
    }

    public synchronized void leLinkUp(BluetoothGatt g) {
        // Only the current GATT link can raise the state, and state 3 is posted once.
        if (g == gatt && state != 3) {
            setState(3);
        }
    }

    /** The GATT link ended or could not be made (not by disconnectLe()). */
    public synchronized void leLinkLost(BluetoothGatt g) {
        // Callbacks from a GATT link that was already replaced only close that object.
        if (g != gatt) {
            try {
                g.close();
            } catch (SecurityException e) {
                // closed anyway
            }
            return;
        }
        closeGatt();
        leLinked = false;
        setState(0);
    }

    public final BluetoothGattCallback gattCallback = new MeterGattCallback() {
        @Override
        public void linkUp(BluetoothGatt g) {
            BluetoothConnection.this.leLinkUp(g);
        }

        @Override
        public void linkLost(BluetoothGatt g) {
            BluetoothConnection.this.leLinkLost(g);
        }

        @Override
        public boolean keepRx(BluetoothGatt g, BluetoothGattCharacteristic rx) {
            synchronized (BluetoothConnection.this) {
                // The RX characteristic is kept only for the current GATT link; a stale link gets
                // false.
                if (g != gatt) {
                    return false;
                }
                rxCharacteristic = rx;
                return true;
            }
        }

        @Override
        public void received(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            BluetoothConnection.this.received(g, characteristic, value);
        }
    };

    public void received(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Only TX notifications from the current GATT link reach the reply buffer; BleManager's
        // UUID is used, so both managers read the same characteristic.
        if (g == gatt && value != null && BleManager.TX_UUID.equals(characteristic.getUuid())) {
            onBytes(value, 0, value.length);
        }
    }
}
