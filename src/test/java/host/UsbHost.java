package host;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowUsbRequest;

/*
 * Host setting for USB: @Config(shadows = {UsbHost.class, UsbHost.Connection.class, UsbHost.Request.class}).
 * Robolectric's UsbManager keeps a device list but answers no permission request. As Android does
 * when the user accepts the permission dialog, requestPermission grants the device and (a moment
 * later, from the system) answers the app's PendingIntent with EXTRA_DEVICE and
 * EXTRA_PERMISSION_GRANTED. attach/detach plug a device in or out and send the system's
 * ACTION_USB_DEVICE_ATTACHED/DETACHED broadcast. openDevice hands each connection the app opens to
 * the device at the other end of the cable, which reads the app's OUT transfers from the
 * connection's shadow and sends IN data with writeIncomingData. Robolectric's IN pipe wakes a
 * queued UsbRequest only once a second; Connection/Request complete it as soon as the device has
 * sent the bytes, as the USB host controller does.
 */
@Implements(UsbManager.class)
public class UsbHost extends ShadowUsbManager {

    /** The device at the other end of the cable. */
    public interface Peer {
        void opened(UsbDeviceConnection connection);
    }

    private static final Map<String, Peer> peers = new ConcurrentHashMap<>();

    public static void attach(UsbDevice device, Peer peer) {
        peers.put(device.getDeviceName(), peer);
        manager().addOrUpdateUsbDevice(device, false);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public static void detach(UsbDevice device) {
        peers.remove(device.getDeviceName());
        manager().removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static UsbHost manager() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        grantPermission(device);
        Intent result = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                pi.send(RuntimeEnvironment.getApplication(), 0, result);
            } catch (PendingIntent.CanceledException e) {
                // the app dropped its request
            }
        });
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        Peer peer = peers.get(device.getDeviceName());
        if (peer != null) {
            peer.opened(connection);
        }
        return connection;
    }

    /** A connection whose IN data waits in a queue for the app's UsbRequest. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        final LinkedBlockingQueue<Byte> in = new LinkedBlockingQueue<>();
        UsbRequest request;

        @Override
        public void writeIncomingData(byte[] data) {
            for (byte b : data) {
                in.add(b);
            }
        }

        @Implementation
        @Override
        protected UsbRequest requestWait() {
            return request;
        }

        @Implementation
        @Override
        protected UsbRequest requestWait(long timeout) {
            return request;
        }
    }

    /** queue() completes (it blocks until then) once the device has sent the whole buffer. */
    @Implements(UsbRequest.class)
    public static class Request extends ShadowUsbRequest {
        @RealObject
        UsbRequest real;
        Connection connection;

        @Implementation
        @Override
        protected boolean initialize(UsbDeviceConnection c, UsbEndpoint endpoint) {
            connection = Shadow.extract(c);
            connection.request = real;
            return true;
        }

        @Implementation
        @Override
        protected boolean queue(ByteBuffer buffer) {
            return queue(buffer, buffer.remaining());
        }

        @Implementation
        @Override
        protected boolean queue(ByteBuffer buffer, int length) {
            try {
                for (int i = 0; i < length; i++) {
                    buffer.put(connection.in.take());
                }
                return true;
            } catch (InterruptedException e) {
                return false;
            }
        }

        @Implementation
        @Override
        protected void close() {
        }
    }
}
