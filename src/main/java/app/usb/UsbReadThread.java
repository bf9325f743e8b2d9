/*
 * Read loop shared by the USB cable's two bridges: until interrupted or stopped (running = false)
 * it queues a UsbRequest on the bridge's IN endpoint, waits for it in 100 ms steps so that a stop
 * is seen, and posts what arrived to the driver's handler as message 5 with byte[]{n, d1..dn}.
 * The bridge says how much one request reads and how the bytes that came in become {n, d1..dn}.
 */
package app.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public abstract class UsbReadThread extends Thread {
    public final boolean fileLogging;
    public boolean running;

    public UsbReadThread(String name, boolean fileLogging) {
        super(name);
        this.fileLogging = fileLogging;
        this.running = true;
    }

    public abstract UsbDeviceConnection connection();

    public abstract UsbEndpoint endpoint();

    public abstract Handler handler();

    /** Bytes one request reads from the endpoint. */
    public abstract int requestSize(UsbEndpoint endpoint);

    /** {n, d1..dn} of the count bytes that came in, or null when they carry no data. */
    public abstract byte[] received(byte[] bytes, int count);

    @Override
    public void run() {
        UsbDeviceConnection connection = connection();
        UsbEndpoint endpoint = endpoint();
        if (connection == null || endpoint == null) {
            running = false;
            return;
        }
        int size = requestSize(endpoint);
        UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, endpoint)) {
            running = false;
            return;
        }
        ByteBuffer buffer = ByteBuffer.allocate(size);
        try {
            while (running && !isInterrupted()) {
                buffer.clear();
                boolean queued = Build.VERSION.SDK_INT >= 26 ? request.queue(buffer) : request.queue(buffer, size);
                if (!queued) {
                    break;
                }
                UsbRequest done = waitFor(connection);
                if (done == null) {
                    break;
                }
                byte[] data = received(buffer.array(), buffer.position());
                if (data == null) {
                    continue;
                }
                if (fileLogging) {
                    Log.d(getName(), "rx " + toHex(data, 1, data.length - 1));
                }
                handler().obtainMessage(5, data).sendToTarget();
            }
        } finally {
            running = false;
            request.cancel();
            request.close();
        }
    }

    /** The finished request, or null when the connection failed or the thread was stopped. */
    public UsbRequest waitFor(UsbDeviceConnection connection) {
        while (running && !isInterrupted()) {
            if (Build.VERSION.SDK_INT < 26) {
                return connection.requestWait();
            }
            try {
                return connection.requestWait(100);
            } catch (TimeoutException e) {
                // nothing arrived yet: look at the stop flags again
            }
        }
        return null;
    }

    public static String toHex(byte[] data, int off, int len) {
        StringBuilder text = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            text.append(String.format("%02X ", data[i] & 255));
        }
        return text.toString().trim();
    }
}
