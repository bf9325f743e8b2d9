/*
 * Reads the IN reports of a HoltekDriver (UsbReadThread). A report is {length, data...}, one report
 * (the endpoint's packet size) per request; each one with data is posted as byte[]{n, d1..dn}.
 */
package app.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Handler;

public final class HoltekReadThread extends UsbReadThread {
    public final HoltekDriver driver;

    public HoltekReadThread(HoltekDriver driver, boolean fileLogging) {
        super("HoltekReadThread", fileLogging);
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
        return Math.max(endpoint.getMaxPacketSize(), 9);
    }

    @Override
    public byte[] received(byte[] report, int count) {
        if (count < 2) {
            return null;
        }
        int length = Math.min(report[0] & 255, count - 1);
        if (length == 0) {
            return null;
        }
        byte[] data = new byte[length + 1];
        data[0] = (byte) length;
        System.arraycopy(report, 1, data, 1, length);
        return data;
    }
}
