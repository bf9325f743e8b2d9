/*
 * Runs meter sessions one after another: loop calls runSession, which sends a fixed framed
 * command, follows the meter's status codes through runStateMachine, sets the meter clock and
 * reads firmware, serial code and strip information. It may then check strip expiry, and it polls
 * until the meter offers a measurement, which it decodes into a MeasureResult. Each step is
 * reported to the Handler: sendStatus posts status minus one as the message code, sendError posts
 * code 8, and data messages use fixed codes. RetryWatcher and TimeoutWatcher run on their own
 * threads and share busy, retries, connected, timedOut and stopped with this class. Loops end when
 * stopped is set, and the expiry waits also end when waiting turns false.
 */
package meter;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.bluetooth.ConnectionBase;
import exceptions.MeterException;
import exceptions.ConnectionException;
import format.DateFormatter;
import lab.NamedMeasurement;
import measure.MeasureType;
import measure.StripType;
import exceptions.CommunicationTimeoutException;
import exceptions.LinkException;
import exceptions.ReadException;
import app.reader.BaseReader;
import util.FlagUtils;

import java.util.Date;
import java.util.List;

public final class MeasureTask {
    /**
     * Set once runStateMachine sees any of the first six status ordinals; RetryWatcher counts its
     * checks only while this is true.
     */
    public boolean busy;
    public String deviceCode = "";
    public boolean errorReported;
    public boolean fastMode = false;
    public boolean flagged = false;
    public String firmware = "";
    public final Handler handler;
    /**
     * When true, a status ordinal 0 in runStateMachine cancels the exchange instead of retrying;
     * prepareLink clears it and the measurement step sets it.
     */
    public boolean inRetry;
    public final MeterConnection link;
    public StripType meterType;
    public final OuterRef outerRef = new OuterRef(this);
    /**
     * Number of status-0 retries in the current runStateMachine call; RetryWatcher writes -1 when
     * it gives up, which turns the next status 0 into error 40.
     */
    public int retries = 0;
    public boolean running = false;
    /**
     * Volatile so that a change made from another thread is seen by the watcher threads and by
     * every polling loop here.
     */
    public volatile boolean stopped = false;
    public boolean timedOut = false;
    public boolean validCode = false;
    /**
     * Set true before each expiry wait; those loops sleep until it turns false or stopped is set,
     * and nothing in this class clears it.
     */
    public volatile boolean waiting = false;
    public boolean connected = false;

    public MeasureTask(MeterConnection transport, Handler messageHandler) {
        this.busy = false;
        this.link = transport;
        this.handler = messageHandler;
        this.meterType = StripType.General;
    }

    /**
     * Maps each status code through FlagUtils.ordinal. Ordinals 2, 4 and 5 return true after
     * posting statuses 3, 5 and 6, and 5 also sets flagged. Ordinals 1, 3 and 6 post statuses 2, 4
     * and 7 and then send the meter's error code, ordinal 0 means another retry, and other
     * ordinals just read again. It returns false on cancel, error, give-up or stop, and wraps
     * unexpected failures in MeterException.
     */
    public final boolean runStateMachine() {
        MeterConnection link = this.link;
        this.errorReported = false;
        this.retries = 0;
        boolean reportError = false;
        boolean cancelled = false;

        while(!this.stopped) {
            try {
                switch(FlagUtils.ordinal(link.readStatusCode())) {
                case 0:
                    this.busy = true;
                    // Outside a retry exchange the first check is for a give-up by the previous
                    // RetryWatcher.
                    if(!this.inRetry) {
                        if(this.retries == -1) {
                            this.sendError(40);
                            return false;
                        }

                        // Posts status 1 (message code 0), counts the retry and starts a new
                        // RetryWatcher, which returns quietly if another status 0 arrives before
                        // it gives up.
                        this.sendStatus(1);
                        ++this.retries;
                        (new Thread(new RetryWatcher(this))).start();
                        break;
                    }

                    cancelled = true;
                    break;
                case 1:
                    this.busy = true;
                    this.sendStatus(2);
                    reportError = true;
                    break;
                case 2:
                    this.busy = true;
                    this.sendStatus(3);
                    return true;
                case 3:
                    this.busy = true;
                    this.sendStatus(4);
                    reportError = true;
                    break;
                case 4:
                    this.busy = true;
                    this.sendStatus(5);
                    return true;
                case 5:
                    this.busy = true;
                    this.flagged = true;
                    this.sendStatus(6);
                    return true;
                case 6:
                    this.sendStatus(7);
                    reportError = true;
                    break;
                default:
                    break;
                }
            } catch (CommunicationTimeoutException e) {
            } catch (Exception e) {
                this.busy = false;
                throw new MeterException();
            }

            // A CommunicationTimeoutException skips the switch with both flags unchanged, so the
            // loop reads the status again; a cancel posts status 17 and clears busy.
            if(cancelled) {
                this.busy = false;
                this.sendStatus(17);
                return false;
            }

            // A LinkException from reading the error code passes through unchanged and any other
            // failure becomes ConnectionException; errorReported tells runSession to wait for the
            // error to clear.
            if(reportError) {
                try {
                    this.errorReported = true;
                    this.sendError(link.readErrorCode());
                    return false;
                } catch (LinkException e) {
                    throw e;
                } catch (Exception e) {
                    throw new ConnectionException();
                }
            }
        }

        return false;
    }

    /**
     * Clears the per-session flags and sends the frame built from bytes 81, 49, four zeros and
     * 163; the reply is ignored, so true only means transceive did not throw.
     */
    public final boolean prepareLink() {
        boolean result = false;
        this.inRetry = false;
        this.connected = false;
        this.flagged = false;
        BaseReader baseReader = this.link;
        try {
            ConnectionBase channel = baseReader.transport;
            int[] packet = DateFormatter.frame(new int[]{81, 49, 0, 0, 0, 0, 163});
            channel.transceive(packet, packet.length);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Posts message code 8 with the error in arg1.
     */
    public final synchronized void sendError(int error) {
        if(this.handler != null) {
            this.handler.obtainMessage(8, error, -1).sendToTarget();
        }

    }

    /**
     * The message code is status minus one, so sendStatus(11) posts 10; a status of 0 is refused
     * with NullPointerException, but only when a handler is set.
     */
    public final synchronized void sendStatus(int status) {
        if(this.handler != null) {
            if(status == 0) {
                throw new NullPointerException();
            }
            this.handler.obtainMessage(status - 1, -1, -1).sendToTarget();
        }

    }

    public final void runSession() throws InterruptedException {
        boolean complete = false;
        this.validCode = false;
        this.timedOut = false;
        (new Thread(new TimeoutWatcher(this))).start();
        // TimeoutWatcher, started just before, sends error 992 and sets timedOut unless connected
        // is set within five seconds; a link that answers only after that ends the session here.
        if(this.prepareLink() && !this.timedOut) {
            this.connected = true;
            // After a reported error the frame is resent every 500 ms until the meter's error code
            // reads 0, so the next session starts with the error cleared; other failures return at
            // once.
            if(!this.runStateMachine()) {
                if(this.errorReported) {
                    do {
                        Thread.sleep(500L);
                        this.prepareLink();
                    } while(this.link.readErrorCode() != 0);
                }
                return;
            }

            boolean timeSet;
            if(!this.stopped) {
                try {
                    // The clock is set only when not stopped, and the outcome goes out as message
                    // 18 with a Boolean.
                    this.link.setClock(new Date());
                    timeSet = true;
                } catch (LinkException e) {
                    timeSet = false;
                }
            } else {
                timeSet = false;
            }

            NamedMeasurement firmwareInfo = null;
            synchronized(this) {
                if(this.handler != null) {
                    this.handler.obtainMessage(18, -1, -1, Boolean.valueOf(timeSet)).sendToTarget();
                }
            }

            try {
                firmwareInfo = this.link.readStatus();
            } catch (Exception e) {
            }

            this.firmware = "";
            this.deviceCode = "";
            // Failed reads of status or serial number leave firmware and deviceCode empty, and
            // both values are still posted, as messages 21 and 20.
            this.firmware = firmwareInfo == null ? "" : firmwareInfo.name;
            String code = "";
            try {
                code = this.link.readSerialNumber().label;
            } catch (Exception e) {
            }
            this.deviceCode = code;
            String firmwareName = this.firmware;
            synchronized(this) {
                if(this.handler != null) {
                    this.handler.obtainMessage(20, -1, -1, code).sendToTarget();
                    this.handler.obtainMessage(21, -1, -1, firmwareName).sendToTarget();
                }
            }

            boolean flaggedMode = this.flagged;
            int stripCode = -1;
            StripInfo stripInfo = null;
            // Asks for the strip reading again while its code is -1; a null reading, a
            // LinkException or stopped ends the loop. A LinkException after a -1 reply keeps that
            // earlier reading, so stripInfo can be non-null with code -1.
            while(!this.stopped && stripCode == -1) {
                stripCode = -1;
                try {
                    stripInfo = this.link.readTestResult(flaggedMode);
                    if(stripInfo == null) {
                        break;
                    }
                    stripCode = stripInfo.code;
                    if(stripCode == -1) {
                        continue;
                    }
                } catch (LinkException e) {
                }
                break;
            }

            // No strip reading (link failure, wrong echo or stopped): the session cannot go on.
            if(stripInfo == null) {
                throw new MeterException();
            }

            // A code still at -1 is marked UNKNOWN and posted as message 9 with arg1 -1.
            if(stripCode == -1) {
                stripInfo.type = StripType.UNKNOWN;
            }

            StripType detected = stripInfo.type;
            synchronized(this) {
                if(this.handler != null) {
                    this.handler.obtainMessage(9, stripCode, -1, detected).sendToTarget();
                }
            }

            StripType stripType = stripInfo.type;
            // Code 0 ends the session right after the strip message.
            if(stripInfo.code == 0) {
                return;
            }

            // In a flagged session the task waits 2 s, posts status 26 and polls isReady; only a
            // true answer posts status 25 and ends the session, while a LinkException or stop
            // falls through to the code check and measurement below.
            if(this.flagged) {
                Thread.sleep(2000L);
                this.sendStatus(26);
                boolean ready = false;
                while(!this.stopped) {
                    try {
                        if(!this.link.isReady()) {
                            continue;
                        }
                        ready = true;
                    } catch (LinkException e) {
                    }
                    break;
                }

                if(ready) {
                    this.sendStatus(25);
                    return;
                }
            }

            String currentCode = this.deviceCode;
            boolean codeValid;
            // The code counts as valid only with exactly 16 characters and anything but "1" at
            // index 4; for example, a 16-character code with '1' there is rejected.
            if(!TextUtils.isEmpty(currentCode) && currentCode != null && currentCode.length() == 16 && !currentCode.substring(4, 5).equals("1")) {
                codeValid = true;
            } else {
                codeValid = false;
            }

            this.validCode = codeValid;
            if(codeValid) {
                // Type codes 0 and 99 skip the expiry check entirely; the zero-length sleep does
                // not wait.
                int typeCode = stripType.code;
                if(typeCode == 0 || typeCode == 99) {
                    try {
                        Thread.sleep(0L);
                    } catch (InterruptedException e) {
                    }
                } else {
                    ExpiryChecker expiry = null;
                    // readValuePair is called until it returns non-null, and the continue re-tests
                    // the loop condition, which then exits; a LinkException or stop leaves expiry
                    // null.
                    while(!this.stopped && expiry == null) {
                        try {
                            expiry = this.link.readValuePair();
                            continue;
                        } catch (LinkException e) {
                        }
                        break;
                    }

                    // No expiry reading (link failure or stopped): the session cannot go on.
                    if(expiry == null) {
                        throw new MeterException();
                    }

                    synchronized(this) {
                        if(this.handler != null) {
                            // The expiry reading goes out as message 22.
                            this.handler.obtainMessage(22, -1, -1, expiry).sendToTarget();
                        }
                    }

                    // With status 0 or a past date the task waits in one-second steps for waiting
                    // to turn false. The second wait below runs in every case, so an expired or
                    // status-0 strip needs waiting cleared twice.
                    if(expiry.status == 0 || ExpiryChecker.checkExpiry(expiry).expired) {
                        this.waiting = true;
                        while(!this.stopped) {
                            try {
                                if(!this.waiting) {
                                    break;
                                }
                                Thread.sleep(1000L);
                            } catch (Exception e) {
                            }
                        }
                    }

                    this.waiting = true;
                    while(true) {
                        boolean stop = this.stopped;
                        try {
                            // Exceptions from sleep are swallowed and the loop checks the flags
                            // again.
                            if(!stop && this.waiting) {
                                Thread.sleep(1000L);
                                continue;
                            }
                            break;
                        } catch (Exception e) {
                        }
                    }
                }

                boolean codeConfirmed;
                // Whether the meter confirms the code is posted as message 19; a stop or
                // LinkException posts false.
                if(!this.stopped) {
                    try {
                        codeConfirmed = this.link.hasValidFlag();
                    } catch (LinkException e) {
                        codeConfirmed = false;
                    }
                } else {
                    codeConfirmed = false;
                }

                synchronized(this) {
                    if(this.handler != null) {
                        this.handler.obtainMessage(19, -1, -1, Boolean.valueOf(codeConfirmed)).sendToTarget();
                    }
                }
            }

            // A stop here skips measurement and goes straight to reporting the meter's error code.
            if(!this.stopped) {
                this.sendStatus(16);
                BaseReader baseReader = this.link;
                // Poll the meter until it answers the 0x42 status request.
                while(true) {
                    int answer;
                    try {
                        int[] response;
                        // Request 0x42 is resent until the reply echoes 66 in byte 1; byte 2 holds
                        // the meter's answer.
                        do {
                            ConnectionBase channel = baseReader.transport;
                            int[] request = DateFormatter.frame(new int[]{81, 66, 0, 0, 0, 0, 163});
                            response = channel.transceive(request, request.length);
                        } while(response[1] != 66);
                        answer = response[2];
                    } catch (ReadException e) {
                        // No reply: a stopped session (link gone) ends here instead of polling on.
                        if(this.stopped) {
                            return;
                        }
                        continue;
                    }

                    int state;
                    // Answer 26 becomes state 13, 45 becomes 12, 0 and 44 become 17, and any other
                    // value becomes 7.
                    if(answer != 0) {
                        if(answer == 26) {
                            state = 13;
                        } else if(answer != 44) {
                            state = answer != 45 ? 7 : 12;
                        } else {
                            state = 17;
                        }
                    } else {
                        state = 17;
                    }

                    // Only ordinal 12 leads to reading a result, after status 13. Ordinals 6, 16
                    // and 11 post statuses 7, 17 and 12, and any state that is not a measurement
                    // leaves the poll and reports the error code below.
                    int stateIndex = FlagUtils.ordinal(state);
                    boolean measured;
                    if(stateIndex == 6) {
                        this.sendStatus(7);
                        measured = false;
                    } else if(stateIndex == 16) {
                        this.sendStatus(17);
                        measured = false;
                    } else if(stateIndex == 11) {
                        this.sendStatus(12);
                        measured = false;
                    } else if(stateIndex == 12) {
                        this.sendStatus(13);
                        measured = true;
                    } else {
                        measured = false;
                    }

                    if(measured) {
                        // inRetry makes a status 0 during this second exchange cancel instead of
                        // retrying.
                        this.inRetry = true;
                        this.runStateMachine();
                        BaseReader resultReader = this.link;
                        // Request 0x26 fetches the result; a reply whose byte 1 is not 38 fails
                        // with LinkException.
                        int[] request = DateFormatter.frame(new int[]{81, 38, 0, 0, 0, 0, 163});
                        ConnectionBase resultChannel = resultReader.transport;
                        int[] response = resultChannel.transceive(request, request.length);
                        if(response[1] != 38) {
                            throw new LinkException(String.format("%s content incorrect.", DateFormatter.describe(response)));
                        }

                        // The value is little-endian in bytes 2 and 3, so bytes 44 and 1 give 1 *
                        // 256 + 44 = 300.
                        int value = response[3] * 256 + response[2];
                        int extraByte = response[4];
                        int modeByte = response[5];
                        // The top two bits of byte 5 pick the mode (1 AC, 2 PC, 3 QC, else
                        // General) and bits 2 to 5 pick the test type; for 220, 220 >> 6 = 3 gives
                        // QC and (220 & 0x3c) >> 2 = 7 gives KETONE.
                        int modeBits = modeByte >> 6;
                        StripType general = StripType.General;
                        StripType mode = modeBits != 1 ? modeBits != 2 ? modeBits != 3 ? general : StripType.QC : StripType.PC : StripType.AC;
                        int typeBits = (modeByte & 0x3c) >> 2;
                        StripType testType;
                        switch(typeBits) {
                        case 0:
                            testType = general;
                            break;
                        case 6:
                            testType = StripType.HEMATOCRIT;
                            break;
                        case 7:
                            testType = StripType.KETONE;
                            break;
                        case 8:
                            testType = StripType.UA;
                            break;
                        case 9:
                            testType = StripType.CHOL;
                            break;
                        case 11:
                            testType = StripType.HB;
                            break;
                        case 12:
                            testType = StripType.LACTATE;
                            break;
                        case 13:
                            testType = StripType.TG;
                            break;
                        default:
                            testType = StripType.UNKNOWN;
                            break;
                        }

                        MeasureResult result = new MeasureResult();
                        result.value = value;
                        result.mode = mode;
                        result.testType = testType;
                        MeasureType measureType;
                        // Each known strip type maps to one MeasureType, and UNKNOWN maps to null.
                        if(testType == general) {
                            measureType = MeasureType.BG;
                        } else if(testType == StripType.HEMATOCRIT) {
                            measureType = MeasureType.HEMATOCRIT;
                        } else if(testType == StripType.KETONE) {
                            measureType = MeasureType.KT;
                        } else if(testType == StripType.HB) {
                            measureType = MeasureType.HB;
                        } else if(testType == StripType.LACTATE) {
                            measureType = MeasureType.LACTATE;
                        } else if(testType == StripType.UA) {
                            measureType = MeasureType.UA;
                        } else if(testType == StripType.CHOL) {
                            measureType = MeasureType.CHOL;
                        } else if(testType == StripType.TG) {
                            measureType = MeasureType.TG;
                        } else {
                            measureType = null;
                        }

                        // A test type the app does not know is reported as a failed test (error
                        // 45); the session then waits for the strip to be taken out.
                        if(measureType == null) {
                            this.sendError(45);
                            while(!this.stopped) {
                                try {
                                    if(!this.link.isEnabled()) {
                                        continue;
                                    }
                                } catch (LinkException e) {
                                }
                                break;
                            }
                            return;
                        }

                        Log.e("0911", "4143 type" + measureType.code);
                        Log.e("0911", "4143 value" + result.value);
                        // readRange must return at least two entries, low then high; when both are
                        // 0, rangeFlag and valueState stay 0.
                        List<Integer> range = this.link.readRange(measureType);
                        Log.e("0911", "4143 getRange" + range.get(0) + ":" + range.get(1));
                        if(range.get(0).intValue() != 0 || range.get(1).intValue() != 0) {
                            result.rangeFlag = 1;
                            int low;
                            int high;
                            // UA bounds are divided by 10 with integer division, so bounds 5 and 9
                            // become 0 and 0 and give valueState 5.
                            if(measureType == MeasureType.UA) {
                                low = range.get(0).intValue() / 10;
                                high = range.get(1).intValue() / 10;
                            } else {
                                low = range.get(0);
                                high = range.get(1);
                            }

                            if(low == 0 && high == 0) {
                                result.valueState = 5;
                            } else {
                                int measuredValue = result.value;
                                // 65535 gives 4, a value below low gives 3, above high gives 2,
                                // otherwise 1; with low 70 and high 180 a value of 200 gives 2.
                                result.valueState = measuredValue != 65535 ? measuredValue < low ? 3 : measuredValue > high ? 2 : 1 : 4;
                            }
                            Log.e("0911", "4143 valueState:" + String.valueOf(result.valueState));
                        }

                        StripType qc = StripType.QC;
                        // meterType starts as General, so isQc holds only once it has been set to
                        // QC.
                        boolean isQc = this.meterType == qc;
                        boolean accepted;
                        // Readings above 75 are rejected outside QC mode.
                        if(!this.validCode) {
                            // Without a valid code an accepted reading is posted twice: message 13
                            // carries value, reading and isQc, and message 17 carries
                            // readMemoryCount and the result.
                            int reading = this.link.readResultCount();
                            int readValue = this.link.readMemoryCount();
                            if(isQc || reading == 65535 || reading <= 75) {
                                result.reading = reading;
                                synchronized(this) {
                                    if(this.handler != null) {
                                        this.handler.obtainMessage(13, result.value, result.reading, Boolean.valueOf(isQc)).sendToTarget();
                                        this.handler.obtainMessage(17, readValue, -1, result).sendToTarget();
                                    }
                                }
                                accepted = true;
                            } else {
                                accepted = false;
                            }
                        } else {
                            // With a valid code, QC replaces the value with readMemoryCount, a QC
                            // mode from the meter also counts as acceptable, and the result goes
                            // out as message 23.
                            int reading = this.link.readResultCount();
                            int readValue = this.link.readMemoryCount();
                            result.reading = reading;
                            if(isQc) {
                                result.value = readValue;
                            }
                            if(result.mode == qc || isQc || reading == 65535 || reading <= 75) {
                                synchronized(this) {
                                    if(this.handler != null) {
                                        this.handler.obtainMessage(23, -1, -1, result).sendToTarget();
                                    }
                                }
                                accepted = true;
                            } else {
                                accepted = false;
                            }
                        }

                        // A rejected reading posts only error 51, then still waits for the meter.
                        if(!accepted) {
                            this.sendError(51);
                        }

                        // Waits until isEnabled is true; only that sets complete and posts status
                        // 11, while a LinkException or stop ends without it.
                        while(!this.stopped) {
                            try {
                                if(!this.link.isEnabled()) {
                                    continue;
                                }
                                complete = true;
                            } catch (LinkException e) {
                            }
                            break;
                        }

                        if(complete) {
                            this.sendStatus(11);
                        }
                        return;
                    }
                    break;
                }
            }

            // Reached when stopped before polling or when the poll state was not a measurement:
            // the meter's error code is posted, then the same isEnabled wait runs.
            this.sendError(this.link.readErrorCode());
            while(!this.stopped) {
                try {
                    if(!this.link.isEnabled()) {
                        continue;
                    }
                    complete = true;
                } catch (LinkException e) {
                }
                break;
            }

            if(!complete) {
                return;
            }
            this.sendStatus(11);
        }
    }

    /**
     * Clears stopped at start, then runs sessions with a 100 ms pause before each until stopped;
     * an InterruptedException ends only the current pass, while any other exception leaves the
     * loop.
     */
    public final void loop() {
        this.stopped = false;
        this.running = false;

        // running is cleared in finally, also when a session ends with an exception, so that
        // measuring can start again.
        try {
        while(!this.stopped) {
            this.running = true;

            try {
                Thread.sleep(100L);
                this.runSession();
            } catch (InterruptedException e) {
            }
        }
        } finally {
        this.running = false;
        }
    }
}
