/*
 * Finds, opens and reads one of two USB serial adapter kinds, told apart by vendor and product ID,
 * with useExar choosing the matching driver, read thread and permission intent. The constructor
 * asks permission for the first supported device already attached, and usbReceiver then answers
 * permission, attach and detach broadcasts by calling openDevice or by tearing the connection
 * down. openDevice writes a fixed configuration, starts the driver's read thread and reports the
 * connection state. Data messages posted to usbHandler, which both drivers are given, are unpacked
 * into receivedBytes on the main thread before the listener is told, and sendBytes frames outgoing
 * bytes per driver for a bulk transfer.
 */
package app.bluetooth;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.bluetooth.BleManager.UsbEventListener;
import app.usb.ExarDriver;
import app.usb.ExarReadThread;
import app.usb.HoltekDriver;
import app.usb.HoltekReadThread;
import app.usb.SerialSettings;

import java.util.ArrayList;
import java.util.Objects;

public final class UsbDeviceManager {
    public final Context context;
    /**
     * Always the UsbEventListener passed to the constructor, so the casts to UsbEventListener in
     * the handler and the receiver succeed.
     */
    public final UsbStateListener callback;
    public UsbManager usbManager = null;
    public HoltekDriver holtekDriver = null;
    public ExarDriver exarDriver = null;
    /**
     * openDevice starts at most one of these two threads; either being non-null counts as an open
     * port, and the detach branch clears it.
     */
    public HoltekReadThread holtekReadThread = null;
    public ExarReadThread exarReadThread = null;
    public PendingIntent holtekPermissionIntent = null;
    public PendingIntent exarPermissionIntent = null;
    public final IntentFilter permissionFilter;
    /**
     * Chooses the driver, read thread and permission intent; it is reset by every permission
     * broadcast and by the attach or detach of a recognised device.
     */
    public boolean useExar = false;
    public final SerialSettings serialSettings = new SerialSettings();
    /**
     * Received payload bytes as Integers from 0 to 255, appended on the main thread; this class
     * never removes any.
     */
    public final ArrayList receivedBytes = new ArrayList<>();
    public final BroadcastReceiver usbReceiver;

    public UsbDeviceManager(Context context, UsbEventListener listener) {
        Handler usbHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only message 5 carries data; 3, 4 and any other code are ignored.
                switch (msg.what) {
                    case 3:
                    case 4:
                    default:
                        break;
                    case 5:
                        byte[] readOneTime = (byte[]) msg.obj;
                        // Byte 0 is the payload length, read as a signed byte, so a length of 128
                        // or more is negative and adds nothing; the array bound stops a length
                        // larger than the message from overrunning.
                        int dataLen = readOneTime[0];
                        if (useExar) {
                            for (int i = 1; i <= dataLen && i < readOneTime.length; i++) {
                                // Masking gives unsigned values: a message {3, 65, -1, 16} appends
                                // 65, 255 and 16.
                                receivedBytes.add(readOneTime[i] & 255);
                            }
                        } else {
                            for (int i = 1; i <= dataLen && i < readOneTime.length; i++) {
                                receivedBytes.add(readOneTime[i] & 255);
                            }
                        }
                        ((UsbEventListener) callback).onBytesReceived();
                        break;
                }
            }
        };
        // Answers the two permission actions first, then attach and detach; any other action
        // matches no branch and does nothing.
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                UsbDevice device;
                if (!"com.holtek.usb_cdc.USB_PERMISSION".equals(action) && !"com.exarusb.android.exarusb.USB_PERMISSION".equals(action)) {
                    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                        synchronized (this) {
                            device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            // Only this vendor/product pair selects holtekDriver, and only a
                            // device on which it finds an interface is passed to openDevice, which
                            // asks permission if needed; the permission broadcast then retries the
                            // open.
                            if (device != null && device.getVendorId() == 1241 && device.getProductId() == 46436) {
                                useExar = false;
                                if (holtekDriver.findInterface(device) != null) {
                                    UsbDeviceManager.openDevice(UsbDeviceManager.this, device);
                                }
                            } else if (device != null && device.getVendorId() == 1250 && device.getProductId() == 5136) {
                                useExar = true;
                                if (exarDriver.findInterface(device) != null) {
                                    UsbDeviceManager.openDevice(UsbDeviceManager.this, device);
                                }
                            }
                        }
                    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        synchronized (this) {
                            device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            // Teardown runs only if a read thread exists: it interrupts and drops
                            // the thread, releases the interface, closes the connection and
                            // notifies the listener, so detaching a device that was never opened
                            // changes only useExar.
                            if (device != null && device.getVendorId() == 1241 && device.getProductId() == 46436) {
                                useExar = false;
                                if (holtekReadThread != null) {
                                    holtekReadThread.interrupt();
                                    holtekReadThread = null;
                                    System.out.println("Closing ....");
                                    if (holtekDriver.usbInterface != null) {
                                        holtekDriver.connection.releaseInterface(holtekDriver.usbInterface);
                                    }
                                    holtekDriver.connection.close();
                                    holtekDriver.usbInterface = null;
                                    ((UsbEventListener) callback).onDisconnected();
                                }
                            } else if (device != null && device.getVendorId() == 1250 && device.getProductId() == 5136) {
                                useExar = true;
                                if (exarReadThread != null) {
                                    exarReadThread.interrupt();
                                    exarReadThread = null;
                                    if (exarDriver.usbInterface != null) {
                                        exarDriver.connection.releaseInterface(exarDriver.usbInterface);
                                    }
                                    exarDriver.connection.close();
                                    exarDriver.usbInterface = null;
                                    ((UsbEventListener) callback).onDisconnected();
                                }
                            }
                        }
                    }
                } else {
                    synchronized (this) {
                        // Here the action alone picks the driver, matching the intent that the
                        // permission request used.
                        useExar = "com.exarusb.android.exarusb.USB_PERMISSION".equals(action);
                        device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // A denial or a missing device does nothing; a grant whose open then fails
                        // reports state 9.
                        if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (!UsbDeviceManager.openDevice(UsbDeviceManager.this, device)) {
                                callback.setConnectionState(9);
                            }
                        }
                    }
                }
            }
        };
        this.context = context;
        this.callback = listener;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.holtekDriver = new HoltekDriver(usbHandler);
        this.exarDriver = new ExarDriver(usbHandler);
        // From Android 12 a PendingIntent must declare its mutability; FLAG_MUTABLE lets the
        // system add the device and grant extras, and setPackage keeps the broadcast inside this
        // app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent intent = new Intent("com.holtek.usb_cdc.USB_PERMISSION");
            intent.setPackage(context.getPackageName());
            holtekPermissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
            Intent intentEx = new Intent("com.exarusb.android.exarusb.USB_PERMISSION");
            intentEx.setPackage(context.getPackageName());
            this.exarPermissionIntent = PendingIntent.getBroadcast(context, 0, intentEx, PendingIntent.FLAG_MUTABLE);
        } else {
            Intent intent = new Intent("com.holtek.usb_cdc.USB_PERMISSION");
            holtekPermissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent intentEx = new Intent("com.exarusb.android.exarusb.USB_PERMISSION");
            this.exarPermissionIntent = PendingIntent.getBroadcast(context, 0, intentEx, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Holds exactly the four actions that usbReceiver tests.
        this.permissionFilter = new IntentFilter();
        this.permissionFilter.addAction("com.holtek.usb_cdc.USB_PERMISSION");
        this.permissionFilter.addAction("com.exarusb.android.exarusb.USB_PERMISSION");
        this.permissionFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        this.permissionFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");

        // Requests permission for the first attached device a driver accepts, then stops;
        // usbReceiver opens it when the answer arrives, with useExar taken from the answer's
        // action. Vendor 1241 is tried only with holtekDriver and any other vendor with
        // exarDriver, which also needs vendor 1250; product IDs are not checked here.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            PendingIntent intentBroadcast = null;
            if (device.getVendorId() == 1241) {
                if (holtekDriver.findInterface(device) != null && device.getVendorId() == 1241) {
                    intentBroadcast = holtekPermissionIntent;
                }
            } else {
                if (exarDriver.findInterface(device) != null && device.getVendorId() == 1250) {
                    intentBroadcast = exarPermissionIntent;
                }
            }
            if (intentBroadcast != null) {
                usbManager.requestPermission(device, intentBroadcast);
                break;
            }
        }

        loadSettings(context);
    }

    /**
     * Loads the saved serial options from the private "cdc_settings" preferences, defaulting to
     * 38400 baud, 8 data bits, parity and handshaking "None", 1 stop bit and 3 for both
     * line-ending values; this class reads back only enableFileLogging, when it starts a read
     * thread.
     */
    private void loadSettings(Context context) {
        SharedPreferences sp = context.getSharedPreferences("cdc_settings", Context.MODE_PRIVATE);
        serialSettings.isCustomBaudrate = sp.getBoolean("IsCustomBaudrate", false);
        serialSettings.baudrate = sp.getInt("Baudrate", 38400);
        serialSettings.dataBits = sp.getInt("DataBits", 8);
        serialSettings.parity = sp.getString("Parity", "None");
        serialSettings.stopBits = sp.getFloat("StopBits", 1.0f);
        serialSettings.handShaking = sp.getString("HandShaking", "None");
        serialSettings.enableFileLogging = sp.getBoolean("enableFileLogging", false);
        serialSettings.charset = sp.getString("charset", "");
        serialSettings.rxCrlf = sp.getInt("rxCRLF", 3);
        System.out.println("rxCRLF:" + serialSettings.rxCrlf);

        serialSettings.txCrlf = sp.getInt("txCRLF", 3);
        System.out.println("txCRLF:" + serialSettings.txCrlf);
    }

    /**
     * Returns true if a port is already open or this call opens one, and false when it only asked
     * permission or the driver's open failed. The driver, intent and thread all follow
     * manager.useExar, which the caller must set first.
     */
    public static boolean openDevice(UsbDeviceManager manager, UsbDevice device) {
        // A second permission answer (MainActivity asks too) finds the port open: keep it.
        if (manager.holtekReadThread != null || manager.exarReadThread != null) {
            return true;
        }
        UsbManager usbManager = manager.usbManager;
        PendingIntent intentBroadcast = null;
        if (manager.useExar) {
            if (!usbManager.hasPermission(device)) {
                intentBroadcast = manager.exarPermissionIntent;
            }
        } else {
            if (!usbManager.hasPermission(device)) {
                intentBroadcast = manager.holtekPermissionIntent;
            }
        }

        // Nothing opens yet; the user's answer reaches usbReceiver, which calls back in.
        if (intentBroadcast != null) {
            // apps need permission from the user to access the device
            usbManager.requestPermission(device, intentBroadcast);

        } else {
            SerialSettings sset = manager.serialSettings;

            Objects.toString(sset);

            boolean com_ok = false;
            if (manager.useExar) {
                com_ok = manager.exarDriver.open(usbManager, device);
            } else {
                com_ok = manager.holtekDriver.open(usbManager, device);
            }

            if (com_ok) {

                // fixed line configuration written after the leading report byte
                byte[] configString = new byte[]{(byte) 0, (byte) 75, (byte) 0, (byte) 0,
                        (byte) 0, (byte) 0, (byte) 8, (byte) 0};

                try {
                    if (manager.useExar) {
                        int index;
                        // The eight bytes are copied behind a zero byte, stopping early if the
                        // buffer is shorter than nine bytes, and applyConfig sends them.
                        byte[] buffer = manager.exarDriver.configBuffer;
                        buffer[0] = 0;
                        for (index = 0; index < 8 && index + 1 < buffer.length; index++) {
                            buffer[index + 1] = configString[index];
                        }

                        manager.exarDriver.applyConfig();
                    } else {
                        int index;

                        byte[] buffer = manager.holtekDriver.featureReport;
                        buffer[0] = 0;
                        for (index = 0; index < 8 && index + 1 < buffer.length; index++) {
                            buffer[index + 1] = configString[index];
                        }

                        // The first byte then becomes 1, so a nine-byte report reads {1, 0, 75, 0,
                        // 0, 0, 0, 8, 0} and is sent whole.
                        buffer[0] = (byte) (1);

                        // A control transfer to the driver's interface with a 100 ms timeout; a
                        // negative result is only logged, and any exception while configuring is
                        // ignored, so the read thread starts regardless.
                        int response = manager.holtekDriver.connection.controlTransfer(0x21, (int) (9), 0x0300, manager.holtekDriver.interfaceNumber,
                                buffer, buffer.length, 100);

                        if (response < 0) {
                            android.util.Log.d("USBDeviceManager", "Set feature Fail");
                        }
                    }

                } catch (Exception e) {
                }

                // Stores only the selected driver's thread, which is the field the early return
                // and the detach branch check.
                Thread tr = null;
                if (manager.useExar) {
                    manager.exarReadThread = new ExarReadThread(manager.exarDriver, sset.enableFileLogging);
                    tr = manager.exarReadThread;
                } else {
                    manager.holtekReadThread = new HoltekReadThread(manager.holtekDriver, sset.enableFileLogging);
                    tr = manager.holtekReadThread;
                }

                tr.start();

                manager.callback.setConnectionState(3);

                return true;
            }
        }
        return false;
    }

    /**
     * Sends one frame through the driver that useExar selects; nothing is sent without a
     * connection, and any exception, such as one from input too long for the frame, is swallowed.
     */
    public void sendBytes(byte[] buffer) {
        try {
            if (useExar) {
                // Empties receiveBuffer, then copies the input into 4096 bytes and sends only the
                // first 8: a 3-byte input goes out followed by five zero bytes, and a 12-byte
                // input loses its last four.
                exarDriver.receiveBuffer.clear();
                if (exarDriver.connection != null) {
                    int cmd_len = 8;
                    byte[] cmd_rp = new byte[4096];
                    int rp_tmpIndex = 0;
                    for (rp_tmpIndex = 0; rp_tmpIndex < buffer.length; rp_tmpIndex++) {
                        cmd_rp[rp_tmpIndex] = buffer[rp_tmpIndex];
                    }
                    exarDriver.connection.bulkTransfer(exarDriver.endpointOut, cmd_rp, cmd_len, 500);
                }
            } else {
                HoltekDriver serialDevice = this.holtekDriver;
                if (serialDevice.connection != null) {
                    // Builds one packet of the OUT endpoint's max size, with byte 0 holding the
                    // length's low 8 bits, the data after it and zeros for the rest. With 64-byte
                    // packets, {1, 2} is sent as {2, 1, 2, 0, ...}; input over 63 bytes throws
                    // before the transfer, so nothing is sent.
                    byte[] buffer2 = new byte[serialDevice.endpointOut.getMaxPacketSize()];
                    buffer2[0] = (byte) (buffer.length & 255);
                    for (int i = 0; i < buffer.length; i++) {
                        buffer2[i + 1] = buffer[i];
                    }

                    serialDevice.connection.bulkTransfer(serialDevice.endpointOut, buffer2, buffer2.length, 1000);
                }
            }
        } catch (Exception e) {

        }

    }
}
