/*
 * Reads the bulk IN endpoint of an ExarDriver until interrupted or stopped (running = false). The
 * bridge passes the meter's bytes on raw; they are added to the driver's receiveBuffer and posted
 * to its handler as message 5 with byte[]{n, d1..dn}. Each UsbRequest asks for one meter frame
 * (8 bytes) and is waited for in 100 ms steps so that a stop is seen.
 */
package app.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public final class ExarReadThread extends Thread {
    /** Length of one meter frame, the unit the meter answers in. */
    public static final int FRAME_LENGTH = 8;

    public final ExarDriver driver;
    public final boolean fileLogging;
    public boolean running;

    public ExarReadThread(ExarDriver driver, boolean fileLogging) {
        super("ExarReadThread");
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
        UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, endpoint)) {
            running = false;
            return;
        }
        ByteBuffer buffer = ByteBuffer.allocate(FRAME_LENGTH);
        try {
            while (running && !isInterrupted()) {
                buffer.clear();
                boolean queued = Build.VERSION.SDK_INT >= 26 ? request.queue(buffer) : request.queue(buffer, FRAME_LENGTH);
                if (!queued) {
                    break;
                }
                UsbRequest done = waitFor(connection);
                if (done == null) {
                    break;
                }
                int count = buffer.position();
                if (count <= 0) {
                    continue;
                }
                byte[] data = new byte[count + 1];
                data[0] = (byte) count;
                System.arraycopy(buffer.array(), 0, data, 1, count);
                for (int i = 1; i <= count; i++) {
                    driver.receiveBuffer.add(data[i]);
                }
                if (fileLogging) {
                    Log.d("ExarReadThread", "rx " + HoltekReadThread.toHex(data, 1, count));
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
}
