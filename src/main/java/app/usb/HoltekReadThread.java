/*
 * Reads the IN reports of a HoltekDriver until interrupted or stopped (running = false). A report
 * is {length, data...}; each one with data is posted to the driver's handler as message 5 with
 * byte[]{n, d1..dn}. The reads are queued as UsbRequests, one report (the endpoint's packet size)
 * at a time, and waited for in 100 ms steps so that a stop is seen.
 */
package app.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public final class HoltekReadThread extends Thread {
    public final HoltekDriver driver;
    public final boolean fileLogging;
    public boolean running;

    public HoltekReadThread(HoltekDriver driver, boolean fileLogging) {
        super("HoltekReadThread");
        this.driver = driver;
        this.fileLogging = fileLogging;
        this.running = true;
    }

    @Override
    public void run() {
        UsbDeviceConnection connection = driver.connection;
        UsbEndpoint endpoint = driver.endpointIn;
        if (connection == null || endpoint == null) {
            running = false;
            return;
        }
        int size = Math.max(endpoint.getMaxPacketSize(), 9);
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
                int count = buffer.position();
                if (count < 2) {
                    continue;
                }
                byte[] report = buffer.array();
                int length = Math.min(report[0] & 255, count - 1);
                if (length == 0) {
                    continue;
                }
                byte[] data = new byte[length + 1];
                data[0] = (byte) length;
                System.arraycopy(report, 1, data, 1, length);
                if (fileLogging) {
                    Log.d("HoltekReadThread", "rx " + toHex(data, 1, length));
                }
                driver.handler.obtainMessage(5, data).sendToTarget();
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
