/*
 * Stand-in for the TD-4143's USB cable: a Holtek HID-CDC bridge (VID 0x04D9,
 * PID 0xB564, one HID interface with interrupt endpoints; reports {length, data...} padded to 64
 * bytes both ways) or an Exar UART bridge (VID 0x04E2, PID 0x1410, CDC control + data interfaces
 * with bulk endpoints; raw bytes, the app reads 8 at a time). Plugged in through host.UsbHost; once
 * the app has opened and claimed the device, the cable carries the app's OUT transfers
 * (ShadowUsbDeviceConnection's outgoing stream) to the meter and the meter's frames back as IN
 * data (ShadowUsbDeviceConnection.writeIncomingData, read by the app's UsbRequest).
 */
package stub.meter;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;

import host.UsbHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A background pump thread, started by plugIn and stopped once pullOut clears the pump field,
 * watches the volatile connection set by opened and takes the app's outgoing stream whenever that
 * connection changes. It keeps OUT bytes until a whole 64-byte Holtek report is in, unpacks its
 * length-prefixed payload (Exar bytes go one by one), skips bytes up to a MeterFrames.START byte
 * and hands each 8 bytes to meter.receive. Replies queued by send wait for a connection, gain a
 * length byte and padding on Holtek, and stay queued while writeIncomingData throws
 * IllegalStateException; idle passes sleep 2 ms.
 */
public final class UsbMeterCable implements UsbHost.Peer, Td4143Meter.Link {
    private static final int PACKET = 64;

    public final Td4143Meter meter;
    public final boolean holtek;
    public final UsbDevice device;
    private final LinkedBlockingQueue<byte[]> toPhone = new LinkedBlockingQueue<>();
    private volatile UsbDeviceConnection connection;
    private volatile Thread pump;

    public UsbMeterCable(Td4143Meter meter, boolean holtek) {
        this.meter = meter;
        this.holtek = holtek;
        meter.link = this;
        UsbConfiguration config = new UsbConfiguration(1, "", 0x80, 50);
        if (holtek) {
            config.setInterfaces(new UsbInterface[]{usbInterface(0, UsbConstants.USB_CLASS_HID, 0x81, 0x01, UsbConstants.USB_ENDPOINT_XFER_INT)});
        } else {
            UsbInterface control = new UsbInterface(0, 0, "", UsbConstants.USB_CLASS_COMM, 2, 1);
            control.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)});
            config.setInterfaces(new UsbInterface[]{control,
                    usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, 0x82, 0x02, UsbConstants.USB_ENDPOINT_XFER_BULK)});
        }
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", holtek ? 0x04D9 : 0x04E2, holtek ? 0xB564 : 0x1410,
                0, 0, 0, "", "TD-4143 cable", "1.0", new UsbConfiguration[]{config}, "", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    private static UsbInterface usbInterface(int id, int cls, int in, int out, int type) {
        UsbInterface intf = new UsbInterface(id, 0, "", cls, 0, 0);
        intf.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(in, type, PACKET, 1), new UsbEndpoint(out, type, PACKET, 1)});
        return intf;
    }

    public void plugIn() {
        pump = new Thread(this::pump, "UsbMeterCable");
        pump.setDaemon(true);
        pump.start();
        UsbHost.attach(device, this);
    }

    public void pullOut() {
        pump = null;
        connection = null;
        UsbHost.detach(device);
    }

    @Override
    public void opened(UsbDeviceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void send(byte[] frame) {
        toPhone.add(frame);
    }

    private void pump() {
        UsbDeviceConnection current = null;
        InputStream in = null;
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        while (pump == Thread.currentThread()) {
            try {
                if (connection != current) {
                    current = connection;
                    in = outgoing(current);
                    if (in == null) {
                        current = null;
                    }
                }
                boolean idle = true;
                if (in != null && in.available() > 0) {
                    idle = false;
                    byte[] chunk = new byte[in.available()];
                    pending.write(chunk, 0, in.read(chunk));
                    byte[] data = pending.toByteArray();
                    int used = 0;
                    while (data.length - used >= (holtek ? PACKET : 1)) {
                        int len = holtek ? Math.min(data[used] & 255, PACKET - 1) : 1;
                        int off = holtek ? used + 1 : used;
                        for (int i = off; i < off + len; i++) {
                            if (frame.size() > 0 || (data[i] & 255) == MeterFrames.START) {
                                frame.write(data[i]);
                            }
                            if (frame.size() == 8) {
                                meter.receive(frame.toByteArray());
                                frame.reset();
                            }
                        }
                        used += holtek ? PACKET : 1;
                    }
                    pending.reset();
                    pending.write(data, used, data.length - used);
                }
                byte[] reply = toPhone.peek();
                if (reply != null && current != null) {
                    idle = false;
                    byte[] report = reply;
                    if (holtek) {
                        report = new byte[PACKET];
                        report[0] = (byte) reply.length;
                        System.arraycopy(reply, 0, report, 1, reply.length);
                    }
                    try {
                        shadowOf(current).writeIncomingData(report);
                        toPhone.poll();
                    } catch (IllegalStateException e) {
                        idle = true; // the app has not queued its first read yet
                    }
                }
                if (idle) {
                    Thread.sleep(2);
                }
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    /** The app's OUT data of this connection; null until the app has claimed the interface. */
    private static InputStream outgoing(UsbDeviceConnection connection) {
        if (connection == null) {
            return null;
        }
        try {
            InputStream in = shadowOf(connection).getOutgoingDataStream();
            in.available();
            return in;
        } catch (NullPointerException | IOException e) {
            return null;
        }
    }
}
