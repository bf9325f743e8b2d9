/*
 * Driver of the Exar UART bridge (VID 0x04E2, PID 0x1410) in the TD-4143 USB cable. open() claims
 * the data interface (bulk IN and OUT) and keeps the number of the CDC control interface for the
 * line coding: applyConfig() sends configBuffer[1..7] (19200 baud, 1 stop bit, no parity, 8 data
 * bits once UsbDeviceManager has filled it) as SET_LINE_CODING. Data travels raw both ways;
 * ExarReadThread posts what arrives to handler and keeps it in receiveBuffer.
 */
package app.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ExarDriver {
    public static final int VENDOR_ID = 0x04E2;
    public static final int PRODUCT_ID = 0x1410;

    public final Handler handler;
    public UsbDeviceConnection connection;
    public UsbInterface usbInterface;
    public int interfaceNumber;
    public final byte[] configBuffer = new byte[9];
    public UsbEndpoint endpointOut;
    public UsbEndpoint endpointIn;
    public final List<Byte> receiveBuffer = Collections.synchronizedList(new ArrayList<Byte>());

    public ExarDriver(Handler handler) {
        this.handler = handler;
    }

    /** The data interface (bulk IN and OUT) of an Exar bridge, or null for any other device. */
    public UsbInterface findInterface(UsbDevice device) {
        if (device == null || device.getVendorId() != VENDOR_ID || device.getProductId() != PRODUCT_ID) {
            return null;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (findBulkEndpoint(intf, UsbConstants.USB_DIR_IN) != null && findBulkEndpoint(intf, UsbConstants.USB_DIR_OUT) != null) {
                return intf;
            }
        }
        return null;
    }

    /** Opens the device and claims the data interface; false when that is not possible. */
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
        // SET_LINE_CODING goes to the communication interface when the bridge has one
        int control = intf.getId();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                control = device.getInterface(i).getId();
                break;
            }
        }
        this.connection = conn;
        this.usbInterface = intf;
        this.interfaceNumber = control;
        this.endpointIn = findBulkEndpoint(intf, UsbConstants.USB_DIR_IN);
        this.endpointOut = findBulkEndpoint(intf, UsbConstants.USB_DIR_OUT);
        this.receiveBuffer.clear();
        return true;
    }

    /** Sends the line coding held in configBuffer[1..7]; returns the transfer's result (< 0 on failure). */
    public int applyConfig() {
        if (connection == null) {
            return -1;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            return connection.controlTransfer(0x21, 0x20, 0, interfaceNumber, configBuffer, 1, 7, 100);
        }
        return connection.controlTransfer(0x21, 0x20, 0, interfaceNumber, Arrays.copyOfRange(configBuffer, 1, 8), 7, 100);
    }

    public static UsbEndpoint findBulkEndpoint(UsbInterface intf, int direction) {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint endpoint = intf.getEndpoint(i);
            if (endpoint.getDirection() == direction && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                return endpoint;
            }
        }
        return null;
    }
}
