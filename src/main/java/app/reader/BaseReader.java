/*
 * Base for meter readers that talk to a device over a ConnectionBase transport. Each call builds a
 * command frame with DateFormatter, sends it with transceive, and parses or verifies the reply.
 * The main constructor writes timing and retry settings onto the transport, so every later command
 * uses them; the BleManager constructor leaves the transport's settings alone. Subclasses supply
 * readRecord and may override the range, status and reset calls. ensureSupported gates
 * user-specific reads on the meter mode.
 */
package app.reader;

import android.util.Log;

import app.bluetooth.BleManager;
import app.bluetooth.ConnectionBase;

import format.DateFormatter;

import exceptions.ConnectionException;

import util.FlagUtils;

import lab.IndexedMeasurement;
import lab.LabelledMeasurement;
import lab.Measurement;
import lab.NamedMeasurement;

import measure.ResultSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class BaseReader {
    public final int mode;
    public final ConnectionBase transport;

    /**
     * These settings are written straight onto the transport object. They apply to every later
     * transceive on it, including calls made through other holders of the same transport.
     */
    public BaseReader(ConnectionBase transport, int mode, int sendDelay, int readTimeout, int maxRetryCount) {
        this.transport = transport;
        this.mode = mode;
        transport.sendDelay = sendDelay;
        transport.maxWait = 100;
        transport.readTimeout = readTimeout;
        transport.retryCount = maxRetryCount;
        Log.d("TD4143Connection", "Retry times777:" + maxRetryCount);
    }

    public BaseReader(BleManager bleManager) {
        this.transport = bleManager;
        this.mode = 2;
    }

    public NamedMeasurement readStatus() {
        try {
            ConnectionBase transport = this.transport;
            int[] buildInfoCommand = DateFormatter.buildInfoCommand();
            // Any failure while sending or parsing yields null instead of an exception.
            return DateFormatter.parseNamed(transport.transceive(buildInfoCommand, buildInfoCommand.length));
        } catch (Exception e) {
            return null;
        }
    }

    public abstract Measurement readRecord(int index, ResultSource user);

    public IndexedMeasurement readRecordRange(ResultSource user) {
        int[] buildIndexCommand = DateFormatter.buildIndexCommand(user);
        ConnectionBase connectionBase = this.transport;
        // Unlike readStatus, transport and parse failures propagate to the caller.
        return DateFormatter.parseIndexed(user, connectionBase.transceive(buildIndexCommand, buildIndexCommand.length), false);
    }

    public final void syncTime(Date measurementDate) {
        int[] commandBytes = DateFormatter.buildTimeCommand(measurementDate);
        ConnectionBase connectionBase = this.transport;
        DateFormatter.checkTimeSync(connectionBase.transceive(commandBytes, 8));
    }

    public void reset() {
        // Uses send rather than transceive, so no reply is read.
        int[] command = DateFormatter.frame(new int[]{81, 80, 0, 0, 0, 0, 163});
        this.transport.send(command);
    }

    public final void ensureSupported(ResultSource user) {
        boolean supported;
        // FlagUtils.decode maps the mode to a level. Levels 0 and 1 allow CurrentUser and User1.
        // Level 2 also allows User2. Level 3 allows any source except AllUser. Any other level
        // allows none, so the call throws.
        int i = FlagUtils.ordinal(this.mode);
        if (i == 0 || i == 1) {
            supported = user.equals(ResultSource.CurrentUser) || user.equals(ResultSource.User1);
        } else if (i == 2) {
            supported = user.equals(ResultSource.CurrentUser) || user.equals(ResultSource.User1) || user.equals(ResultSource.User2);
        } else {
            supported = i == 3 ? !user.equals(ResultSource.AllUser) : false;
        }
        if (!supported) {
            throw new ConnectionException("Meter is not support the function");
        }
    }

    /**
     * Sends two frames and verifies that the replies carry 39 and 40. It then builds a hex serial
     * from bytes 5 down to 2 of the second reply, followed by the same bytes of the first.
     * Example: rxB bytes 5..2 = 0x12, 0x34, 0x05, 0x06 and rxA bytes 5..2 = 0, 0, 0, 1 give
     * "1234050600000001".
     */
    public final LabelledMeasurement readSerialNumber() {
        int[] frameA = DateFormatter.frame(new int[]{81, 39, 0, 0, 0, 0, 163});
        ConnectionBase transport = this.transport;
        int[] rxA = transport.transceive(frameA, frameA.length);
        int[] frameB = DateFormatter.frame(new int[]{81, 40, 0, 0, 0, 0, 163});
        int[] rxB = transport.transceive(frameB, frameB.length);
        List<int[]> rxCmds = new ArrayList();
        rxCmds.add(rxA);
        rxCmds.add(rxB);
        List<Integer> expected = new ArrayList();
        expected.add(39);
        expected.add(40);
        DateFormatter.verifyResponses(rxCmds, expected);
        StringBuilder sn = new StringBuilder();
        for (int i = 5; i >= 2; i--) {
            // Pads values below 16 with a zero, so each byte in 0–255 takes exactly two hex
            // digits.
            if (rxB[i] < 16) {
                sn.append("0");
            }
            sn.append(Integer.toHexString(rxB[i]));
        }
        for (int i = 5; i >= 2; i--) {
            if (rxA[i] < 16) {
                sn.append("0");
            }
            sn.append(Integer.toHexString(rxA[i]));
        }
        Log.d("MeterCmdService", "Serial Number : " + sn);
        return new LabelledMeasurement(sn.toString().toUpperCase(Locale.US), rxCmds);
    }
}
