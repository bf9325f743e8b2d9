/*
 * Reads the bulk IN endpoint of an ExarDriver (UsbReadThread). The bridge passes the meter's bytes
 * on raw; each request asks for one meter frame (8 bytes), and what arrives is added to the
 * driver's receiveBuffer and posted as byte[]{n, d1..dn}.
 */
package app.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Handler;

public final class ExarReadThread extends UsbReadThread {
    /** Length of one meter frame, the unit the meter answers in. */
    public static final int FRAME_LENGTH = 8;

    public final ExarDriver driver;

    public ExarReadThread(ExarDriver driver, boolean fileLogging) {
        super("ExarReadThread", fileLogging);
        this.driver = driver;
    }

    @Override
    public UsbDeviceConnection connection() {
        return driver.connection;
    }

    @Override
    public UsbEndpoint endpoint() {
        return driver.endpointIn;
    }

    @Override
    public Handler handler() {
        return driver.handler;
    }

    @Override
    public int requestSize(UsbEndpoint endpoint) {
        return FRAME_LENGTH;
    }

    @Override
    public byte[] received(byte[] bytes, int count) {
        if (count <= 0) {
            return null;
        }
        byte[] data = new byte[count + 1];
        data[0] = (byte) count;
        System.arraycopy(bytes, 0, data, 1, count);
        for (int i = 1; i <= count; i++) {
            driver.receiveBuffer.add(data[i]);
        }
        return data;
    }
}
