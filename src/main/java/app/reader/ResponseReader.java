/*
 * Collects a reading that the device pushes without a request: construction calls readRecord,
 * which starts one background ReaderThread and returns null at once. The thread polls the
 * connection's shared byte buffer and takes a 5-byte packet starting 0x33 into header. It then
 * takes a 12-byte packet starting 0x55 into data and stores both as int arrays in result. Callers
 * must read result, not the return value, and it stays null until both packets have arrived while
 * a GATT connection exists.
 */
package app.reader;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.ConnectionBase;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import lab.Measurement;
import lab.ScheduledSamples;
import measure.ResultSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class ResponseReader extends BaseReader {
    /**
     * Bytes 1 to 11 of the 0x55 packet, masked to 0-255.
     */
    public ArrayList data;
    /**
     * Bytes 1 to 4 of the latest 0x33 packet, masked to 0-255; a 0x55 packet is kept only once
     * this is set.
     */
    public ArrayList header;
    public ReaderThread reader;
    /**
     * Written once by the thread, which then exits.
     */
    public ScheduledSamples result;

    public ResponseReader(ConnectionBase connectionBase, int i) {
        super(connectionBase, i, 50, 5000, 3);
        // Starting here means reading begins as soon as the object exists.
        readRecord(0, ResultSource.User1);
    }

    @Override
    public final Measurement readRecord(int bodyLength, ResultSource source) {
        ensureSupported(source);
        // The null check keeps one thread per instance; once that thread finishes, reader stays
        // set and later calls start no new one.
        if (reader == null) {
            reader = new ReaderThread();
            reader.start();
        }
        return null;
    }

    public final class ReaderThread extends Thread {
        @Override
        public final void run() {
            // Gives the thread a Looper; Looper.myLooper at the end would return null without it.
            Looper.prepare();
            // Polls the receive buffer until a reading is assembled or the GATT link is gone
            while (true) {
                // Re-read on every pass, so the loop ends as soon as the current connection or its
                // gatt is null.
                BluetoothConnection current = BluetoothConnection.current;
                BluetoothGatt gatt = current != null ? current.gatt : null;
                ResponseReader outer = ResponseReader.this;
                if (gatt == null) {
                    break;
                }
                if (outer.transport.buffer.size() > 0) {
                    ConnectionBase conn = outer.transport;
                    // The buffer holds Byte objects; 0x33 and 0x55 fit in a signed byte, so
                    // comparing the cast byte works.
                    byte header = (Byte) conn.buffer.get(0);
                    if (header == 0x33) {
                        try {
                            // With fewer than five bytes the 0x33 byte stays in place and the loop
                            // waits for more; any exception in this block is swallowed.
                            if (conn != null && conn.buffer.size() >= 5) {
                                outer.header = new ArrayList<Integer>();
                                List<Byte> received = conn.buffer;
                                for (Byte b : received.subList(1, 5)) {
                                    outer.header.add(b & 0xFF);
                                }
                                // Removes the consumed packet, so the next pass starts at the
                                // following one.
                                conn.buffer.subList(0, 5).clear();
                            }
                        } catch (Exception ignored) {
                        }
                    } else if (header == 0x55 && conn.buffer.size() >= 12 && outer.header == null) {
                        // A 0x55 packet that arrives before any 0x33 header is dropped whole, all
                        // 12 bytes.
                        conn.buffer.subList(0, 12).clear();
                    } else if (header == 0x55 && conn.buffer.size() >= 12) {
                        // With a header present, bytes 1 to 11 become data; these 12 bytes stay in
                        // the buffer, since the thread stops after this reading.
                        outer.data = new ArrayList<Integer>();
                        List<Byte> received = conn.buffer;
                        for (Byte b : received.subList(1, 12)) {
                            outer.data.add(b & 0xFF);
                        }
                        // header and data become two int arrays, header first, as the samples of
                        // the result.
                        ArrayList arrays = new ArrayList();
                        arrays.add(outer.header);
                        arrays.add(outer.data);
                        ArrayList out = new ArrayList();
                        for (Object obj : arrays) {
                            List src = (List) obj;
                            int[] sub = new int[src.size()];
                            for (int i = 0; i < src.size(); i++) {
                                Object element = src.get(i);
                                sub[i] = (Integer) element;
                            }
                            out.add(sub);
                        }
                        // The reading is stamped with the current local time at decode, not a time
                        // sent by the device.
                        Date time = Calendar.getInstance().getTime();
                        ((Integer) outer.header.get(1)).intValue();
                        int height = (Integer) outer.header.get(3);
                        int high = ((Integer) outer.data.get(0)).intValue() * 256;
                        float weight = (float) ((high + ((Integer) outer.data.get(1)).intValue()) * 0.1f);
                        ((Integer) outer.header.get(2)).intValue();
                        if (height > 0) {
                            Math.round(weight / Math.pow(height / 100.0, 2.0) * 10.0);
                        }
                        if (((Integer) outer.data.get(4)).intValue() != 255 || ((Integer) outer.data.get(5)).intValue() != 255) {
                            ((Integer) outer.data.get(4)).intValue();
                            ((Integer) outer.data.get(5)).intValue();
                        }
                        if (((Integer) outer.data.get(2)).intValue() != 255 || ((Integer) outer.data.get(3)).intValue() != 255) {
                            ((Integer) outer.data.get(2)).intValue();
                            ((Integer) outer.data.get(3)).intValue();
                        }
                        ((Integer) outer.header.get(0)).intValue();
                        if (((Integer) outer.data.get(6)).intValue() != 255 || ((Integer) outer.data.get(7)).intValue() != 255) {
                            ((Integer) outer.data.get(6)).intValue();
                            ((Integer) outer.data.get(7)).intValue();
                        }
                        if (((Integer) outer.data.get(8)).intValue() != 255 || ((Integer) outer.data.get(9)).intValue() != 255) {
                            ((Integer) outer.data.get(8)).intValue();
                            ((Integer) outer.data.get(9)).intValue();
                        }
                        if (((Integer) outer.data.get(10)).intValue() != 255) {
                            ((Integer) outer.data.get(10)).intValue();
                        }
                        // Setting result ends the loop through the check below.
                        outer.result = new ScheduledSamples(out, time, 0);
                    } else if (header != 0x55) {
                        conn.buffer.remove(0);
                    }
                    if (outer.result != null) {
                        break;
                    }
                }
                // Yields instead of sleeping, so the thread keeps spinning while it waits for
                // bytes.
                Thread.yield();
            }
            Looper.myLooper().quitSafely();
            Looper.loop();
        }
    }
}
