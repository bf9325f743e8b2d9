/*
 * What UsbDeviceManager reports about the USB-serial meter cable: the link state it reached
 * (3 = port open, 9 = the port could not be opened) and the loss of the device (detached).
 */
package app.bluetooth;

public interface UsbStateListener {
    void onDisconnected();

    void setConnectionState(int state);
}
