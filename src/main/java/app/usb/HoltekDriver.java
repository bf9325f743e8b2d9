/*
 * Driver of the Holtek HID-CDC bridge (VID 0x04D9, PID 0xB564) in the TD-4143 USB cable. open()
 * claims the HID interface and finds its IN and OUT endpoints (interrupt or bulk). The line coding
 * is sent as a HID feature report (featureReport, see UsbDeviceManager); every OUT and IN report is
 * {length, data...} padded to the endpoint's packet size. HoltekReadThread reads the IN reports and
 * posts them to handler.
 */
package app.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

public final class HoltekDriver {
    public static final int VENDOR_ID = 0x04D9;
    public static final int PRODUCT_ID = 0xB564;

    public final Handler handler;
    public UsbDeviceConnection connection;
    public UsbInterface usbInterface;
    public int interfaceNumber;
    public final byte[] featureReport = new byte[9];
    public UsbEndpoint endpointOut;
    public UsbEndpoint endpointIn;

    public HoltekDriver(Handler handler) {
        this.handler = handler;
    }

    /** The interface to claim on a Holtek bridge (the HID one), or null for any other device. */
    public UsbInterface findInterface(UsbDevice device) {
        if (device == null || device.getVendorId() != VENDOR_ID || device.getProductId() != PRODUCT_ID) {
            return null;
        }
        UsbInterface other = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (findEndpoint(intf, UsbConstants.USB_DIR_IN) == null || findEndpoint(intf, UsbConstants.USB_DIR_OUT) == null) {
                continue;
            }
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                return intf;
            }
            if (other == null) {
                other = intf;
            }
        }
        return other;
    }

    /** Opens the device and claims its interface; false when that is not possible. */
    public boolean open(UsbManager usbManager, UsbDevice device) {
        UsbInterface intf = findInterface(device);
        if (intf == null) {
            return false;
        }
        UsbDeviceConnection conn = usbManager.openDevice(device);
        if (conn == null) {
            return false;
        }
        if (!conn.claimInterface(intf, true)) {
            conn.close();
            return false;
        }
        this.connection = conn;
        this.usbInterface = intf;
        this.interfaceNumber = intf.getId();
        this.endpointIn = findEndpoint(intf, UsbConstants.USB_DIR_IN);
        this.endpointOut = findEndpoint(intf, UsbConstants.USB_DIR_OUT);
        return true;
    }

    /** First interrupt or bulk endpoint of the interface in the given direction. */
    public static UsbEndpoint findEndpoint(UsbInterface intf, int direction) {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint endpoint = intf.getEndpoint(i);
            int type = endpoint.getType();
            if (endpoint.getDirection() == direction
                    && (type == UsbConstants.USB_ENDPOINT_XFER_INT || type == UsbConstants.USB_ENDPOINT_XFER_BULK)) {
                return endpoint;
            }
        }
        return null;
    }
}
