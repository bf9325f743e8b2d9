/*
 * Talks to a meter over the connection inherited from ExtendedReader. Each read builds a
 * seven-value request, passes it through DateFormatter.encode, sends it with connection.exchange
 * and decodes the reply. A reply counts as valid only when index 1 echoes the command value that
 * was sent at index 1. Most methods throw LinkException, with the reply described, when the echo
 * is wrong, but readTestResult returns null and readValuePair returns an unfilled pair. Two-byte
 * numbers are little-endian, low byte first. The methods use only this.connection and need no
 * particular call order.
 */
package meter;

import android.util.Log;

import app.bluetooth.BleManager;
import app.bluetooth.ConnectionBase;
import format.DateFormatter;
import java.util.Date;
import exceptions.LinkException;
import measure.StripType;
import app.reader.ExtendedReader;

public final class MeterConnection extends ExtendedReader {

    public MeterConnection(BleManager manager) {
        super(manager);
    }

    /**
     * Sends command 46 and returns the byte at index 2. The whole reply is logged at error level
     * before the echo check, so malformed replies are logged too.
     */
    public final int readErrorCode() {
        int[] bytes = DateFormatter.frame(new int[]{81, 46, 0, 0, 0, 0, 163});
        ConnectionBase connectionBase = this.transport;
        int[] exchange = connectionBase.transceive(bytes, bytes.length);
        StringBuilder sb = new StringBuilder();
        sb.append("checkErrorCode:");
        sb.append(DateFormatter.describe(exchange));
        Log.e("0911", sb.toString());
        if (exchange[1] == 46) {
            return exchange[2];
        }
        throw new LinkException(String.format("%s content incorrect.", DateFormatter.describe(exchange)));
    }

    /**
     * Sends command 47 with 1 at index 4. Returns true only when the word at indexes 4 and 5
     * equals 42330, for example bytes 90 and 165 (165*256+90).
     */
    public final boolean hasValidFlag() {
        int[] bytes = DateFormatter.frame(new int[]{81, 47, 0, 0, 1, 0, 163});
        ConnectionBase connectionBase = this.transport;
        int[] exchange = connectionBase.transceive(bytes, bytes.length);
        if (exchange[1] == 47) {
            return ((exchange[5] * 256) + exchange[4]) == 42330;
        }
        throw new LinkException(String.format("%s content incorrect.", DateFormatter.describe(exchange)));
    }

    /**
     * Sends command 33 and maps the status byte at index 4 to a code. 1 and 3 give 1, 4 gives 2, 2
     * and 66 give 3, 64 and 68 give 4, 65 gives 5, 129 gives 6, 132 gives 7, and any other value
     * gives 8. This read does not check the echo at index 1.
     */
    public final int readStatusCode() {
        int[] bytes = DateFormatter.frame(new int[]{81, 33, 0, 0, 0, 0, 163});
        ConnectionBase connectionBase = this.transport;
        int[] exchange = connectionBase.transceive(bytes, bytes.length);
        StringBuilder sb = new StringBuilder();
        sb.append("check Status =");
        sb.append(exchange[4]);
        Log.e("0911", sb.toString());
        int status = exchange[4];
        if (status != 1) {
            if (status != 2) {
                if (status == 3) {
                    return 1;
                }
                if (status != 4) {
                    if (status != 68) {
                        if (status == 129) {
                            return 6;
                        }
                        if (status == 132) {
                            return 7;
                        }
                        // Value 64 breaks out of the switch and reaches the shared return 4, the
                        // same result as 68.
                        switch (status) {
                            default:
                                return 8;
                            case 64:
                                break;
                            case 65:
                                return 5;
                            case 66:
                                return 3;
                        }
                    }
                    return 4;
                }
                return 2;
            }
            return 3;
        }
        return 1;
    }

    /**
     * Sends command 44 and reads the word at indexes 2 and 3. With combinedCode the word packs
     * both type and value, so 3125 gives value 125 and type code 3, which is KETONE. Without it,
     * the word is the value and the byte at index 5 picks the type. The value goes into a and the
     * type into b.
     */
    public final StripInfo readTestResult(boolean combinedCode) {
        int[] bytes = DateFormatter.frame(new int[]{81, 44, 0, 0, 0, 0, 163});
        ConnectionBase connectionBase = this.transport;
        int[] exchange = connectionBase.transceive(bytes, bytes.length);
        // Any exception while decoding, such as a reply too short for the indexes read, is
        // rethrown as LinkException. A failure inside exchange is raised before this block.
        try {
            // A wrong echo returns null instead of throwing, so callers must check for null.
            if (exchange[1] != 44) {
                return null;
            }
            StripInfo result = new StripInfo();
            int raw = (exchange[3] * 256) + exchange[2];
            // With a combined code the thousands carry the strip type and the remainder the value
            result.code = combinedCode ? raw % 1000 : raw;
            StripType stripType = StripType.UNKNOWN;
            StripType chol = StripType.CHOL;
            StripType ua = StripType.UA;
            StripType ketone = StripType.KETONE;
            StripType tg = StripType.TG;
            StripType lactate = StripType.LACTATE;
            StripType general = StripType.General;
            if (combinedCode) {
                int typeCode = (int) Math.floor((double) (raw / 1000));
                // Codes 0, 1 and 2 all mean General. Codes not listed below leave UNKNOWN.
                if (typeCode != 0 && typeCode != 1 && typeCode != 2) {
                    if (typeCode == 3) {
                        stripType = ketone;
                    } else if (typeCode == 4) {
                        stripType = ua;
                    } else if (typeCode == 5) {
                        stripType = chol;
                    } else if (typeCode == 8) {
                        stripType = lactate;
                    } else if (typeCode == 11) {
                        stripType = tg;
                    }
                    result.type = stripType;
                    return result;
                }
                stripType = general;
                result.type = stripType;
                return result;
            }
            // 0 gives General, 54 HEMATOCRIT, 55 KETONE, 56 UA, 57 CHOL, 60 LACTATE and 61 TG. Any
            // other byte leaves UNKNOWN.
            int code = exchange[5];
            if (code != 0) {
                if (code != 60) {
                    if (code != 61) {
                        switch (code) {
                            case 54:
                                stripType = StripType.HEMATOCRIT;
                                break;
                            case 55:
                                stripType = ketone;
                                break;
                            case 56:
                                stripType = ua;
                                break;
                            case 57:
                                stripType = chol;
                                break;
                        }
                    } else {
                        stripType = tg;
                    }
                } else {
                    stripType = lactate;
                }
            } else {
                stripType = general;
            }
            result.type = stripType;
            return result;
        } catch (Exception e) {
            throw new LinkException(String.format("%s content incorrect.", DateFormatter.describe(exchange)));
        }
    }

    /**
     * Command 38 with selector 1 at index 2; readMemoryCount sends selector 2. The count is the
     * word at indexes 2 and 3, for example bytes 10 and 1 give 266.
     */
    public final int readResultCount() {
        int[] bytes = DateFormatter.frame(new int[]{81, 38, 1, 0, 0, 0, 163});
        ConnectionBase connectionBase = this.transport;
        int[] exchange = connectionBase.transceive(bytes, bytes.length);
        if (exchange[1] == 38) {
            return (exchange[3] * 256) + exchange[2];
        }
        throw new LinkException(String.format("%s content incorrect.", DateFormatter.describe(exchange)));
    }

    public final int readMemoryCount() {
        int[] bytes = DateFormatter.frame(new int[]{81, 38, 2, 0, 0, 0, 163});
        ConnectionBase connectionBase = this.transport;
        int[] exchange = connectionBase.transceive(bytes, bytes.length);
        if (exchange[1] == 38) {
            return (exchange[3] * 256) + exchange[2];
        }
        throw new LinkException(String.format("%s content incorrect.", DateFormatter.describe(exchange)));
    }

    /**
     * Sends command 44 with 1 at index 4. The word at indexes 2–3 goes into first and the word at
     * indexes 4–5 into second. A wrong echo returns the pair unfilled instead of throwing.
     */
    public final ExpiryChecker readValuePair() {
        ExpiryChecker pair = new ExpiryChecker();
        int[] bytes = DateFormatter.frame(new int[]{81, 44, 0, 0, 1, 0, 163});
        ConnectionBase connectionBase = this.transport;
        int[] exchange = connectionBase.transceive(bytes, bytes.length);
        try {
            if (exchange[1] == 44) {
                pair.status = (exchange[3] * 256) + exchange[2];
                pair.packedDate = (exchange[5] * 256) + exchange[4];
            }
            return pair;
        } catch (Exception e) {
            throw new LinkException(String.format("%s content incorrect.", DateFormatter.describe(exchange)));
        }
    }

    /**
     * Sends the frame from DateFormatter.encodeDate with a fixed length of 8, then passes the
     * reply to DateFormatter.writeClock twice. Any exception from those calls becomes
     * LinkException carrying the reply.
     */
    public final void setClock(Date date) {
        int[] encodeDate = DateFormatter.buildTimeCommand(date);
        ConnectionBase connectionBase = this.transport;
        int[] exchange = connectionBase.transceive(encodeDate, 8);
        try {
            DateFormatter.checkTimeSync(exchange);
            DateFormatter.checkTimeSync(exchange);
        } catch (Exception e) {
            throw new LinkException(String.format("%s content incorrect.", DateFormatter.describe(exchange)));
        }
    }

    /**
     * Expects echo 33, the value readStatusCode sends. The meter counts as ready unless the status
     * byte is 129 or 145.
     */
    public final boolean isReady() {
        int[] bytes = PacketCommands.buildCommandPacket();
        ConnectionBase connectionBase = this.transport;
        int[] exchange = connectionBase.transceive(bytes, bytes.length);
        if (exchange[1] == 33) {
            int status = exchange[4];
            return (status == 129 || status == 145) ? false : true;
        }
        throw new LinkException(String.format("%s content incorrect.", DateFormatter.describe(exchange)));
    }

    /**
     * True when bit 64 of the status byte is clear. A status of 65 gives false and a status of 1
     * gives true.
     */
    public final boolean isEnabled() {
        int[] bytes = PacketCommands.buildCommandPacket();
        ConnectionBase connectionBase = this.transport;
        int[] exchange = connectionBase.transceive(bytes, bytes.length);
        if (exchange[1] == 33) {
            return (exchange[4] & 64) == 0;
        }
        throw new LinkException(String.format("%s content incorrect.", DateFormatter.describe(exchange)));
    }
}
