/*
 * Base of every meter link (BLE, Bluetooth classic, USB serial). A subclass writes raw bytes to its
 * carrier and hands what arrives to onBytes, which queues it in buffer. transceive sends one
 * 8-byte meter frame (0x51 ... checksum) and waits for the reply bytes: it clears the buffer,
 * writes, waits sendDelay ms, then looks every maxWait ms, for up to readTimeout ms, for replyLen
 * bytes starting with 0x51 (anything before a 0x51 is dropped). Without a reply the frame is sent
 * again, up to retryCount times, and then ReadException is thrown. A write failure becomes
 * LinkException. The reply is returned as unsigned ints (0..255) and taken out of the buffer.
 */
package app.bluetooth;

import exceptions.LinkException;
import exceptions.ReadException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ConnectionBase {
    public int sendDelay = 0;
    public int maxWait = 100;
    public int readTimeout = 1500;
    public int retryCount = 1;
    public final List<Byte> buffer = Collections.synchronizedList(new ArrayList<Byte>());

    /** Writes the bytes to the meter link. */
    protected abstract void write(byte[] data) throws IOException;

    /** Link state of the carrier (3 = connected for BleManager, 3/4 for BluetoothConnection). */
    public abstract int getState();

    /** Called by the carrier with the bytes it received from the meter. */
    protected void onBytes(byte[] data, int off, int len) {
        synchronized (this.buffer) {
            for (int i = off; i < off + len; i++) {
                this.buffer.add(data[i]);
            }
            this.buffer.notifyAll();
        }
    }

    /** Sends a frame and expects no reply. */
    public void send(int[] frame) {
        try {
            write(toBytes(frame));
        } catch (IOException e) {
            throw new LinkException("write failed: " + e.getMessage());
        }
    }

    /** Sends a frame and returns the replyLen reply bytes as unsigned ints. */
    public int[] transceive(int[] frame, int replyLen) {
        byte[] data = toBytes(frame);
        for (int attempt = 0; attempt <= this.retryCount; attempt++) {
            this.buffer.clear();
            try {
                write(data);
            } catch (IOException e) {
                throw new LinkException("write failed: " + e.getMessage());
            }
            try {
                if (this.sendDelay > 0) {
                    Thread.sleep(this.sendDelay);
                }
                long deadline = System.currentTimeMillis() + this.readTimeout;
                synchronized (this.buffer) {
                    while (true) {
                        // Bytes before the start byte 0x51 belong to no reply.
                        while (!this.buffer.isEmpty() && (this.buffer.get(0) & 255) != 81) {
                            this.buffer.remove(0);
                        }
                        if (this.buffer.size() >= replyLen) {
                            int[] reply = new int[replyLen];
                            for (int i = 0; i < replyLen; i++) {
                                reply[i] = this.buffer.remove(0) & 255;
                            }
                            return reply;
                        }
                        long left = deadline - System.currentTimeMillis();
                        if (left <= 0) {
                            break;
                        }
                        this.buffer.wait(Math.max(1, Math.min(left, this.maxWait)));
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new LinkException("interrupted");
            }
        }
        throw new ReadException();
    }

    private static byte[] toBytes(int[] frame) {
        byte[] data = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            data[i] = (byte) frame[i];
        }
        return data;
    }
}
