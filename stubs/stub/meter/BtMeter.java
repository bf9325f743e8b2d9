/*
 * Stand-in for a classic Bluetooth (SPP/RFCOMM) meter: a MemoryMeter behind the streams of
 * Robolectric's ShadowBluetoothSocket. The meter reads each 8-byte request the app writes to the
 * socket and writes its reply into the socket's input. Listen mode: the meter
 * connects to the app's RFCOMM server (ShadowBluetoothServerSocket.deviceConnected). Connect mode:
 * the meter serves the socket the app opened to it. After 0x50 (power off) it ends the link.
 */
package stub.meter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BtMeter {
    public final MemoryMeter memory;
    public final BluetoothDevice device;

    /** Makes the meter known to the phone's adapter under its name and address. */
    public BtMeter(MemoryMeter memory) {
        this.memory = memory;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(memory.address);
        shadowOf(device).setName(memory.name);
    }

    /** Listen mode: the meter connects to the phone's RFCOMM server. */
    public void connectTo(BluetoothServerSocket server) {
        serve(shadowOf(server).deviceConnected(device));
    }

    /** Answers the requests that arrive on the socket until the meter powers off. */
    public void serve(BluetoothSocket socket) {
        memory.poweredOff = false; // a link wakes the meter up
        final InputStream requests = shadowOf(socket).getOutputStreamSink();
        final OutputStream replies = shadowOf(socket).getInputStreamFeeder();
        Thread thread = new Thread("BtMeter " + memory.name) {
            @Override
            public void run() {
                try {
                    byte[] request;
                    while (!memory.poweredOff && (request = MeterFrames.readFrame(requests)) != null) {
                        byte[] reply = memory.answer(request);
                        if (reply != null) {
                            replies.write(reply);
                            replies.flush();
                        }
                    }
                    replies.close();
                } catch (IOException e) {
                    // the phone closed the link
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }
}
