/*
 * Serial-port settings of the USB meter cable as kept in the "cdc_settings" preferences. The line
 * itself is always set to 19200 baud 8N1 by UsbDeviceManager; of these values only
 * enableFileLogging is acted on (the read threads then log every report they receive).
 */
package app.usb;

public final class SerialSettings {
    public boolean isCustomBaudrate = false;
    public int baudrate = 38400;
    public int dataBits = 8;
    public String parity = "None";
    public float stopBits = 1.0f;
    public String handShaking = "None";
    public boolean enableFileLogging = false;
    public String charset = "";
    public int rxCrlf = 3;
    public int txCrlf = 3;

    @Override
    public String toString() {
        return "baudrate=" + baudrate + (isCustomBaudrate ? " (custom)" : "") + ", dataBits=" + dataBits
                + ", parity=" + parity + ", stopBits=" + stopBits + ", handShaking=" + handShaking
                + ", fileLogging=" + enableFileLogging + ", charset=" + charset + ", rxCRLF=" + rxCrlf
                + ", txCRLF=" + txCrlf;
    }
}
