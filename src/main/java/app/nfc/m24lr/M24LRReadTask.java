/*
 * Reads a span of 4-byte blocks from an NfcV tag and feeds the bytes to the meter import service,
 * which it reaches through the callback. run() first pings the tag. It then picks one of three
 * ways to read, by block count: single-block reads for one block or fewer, one multi-block read
 * for fewer than 32 blocks, and 32-block chunks otherwise. In each response the first byte is a
 * flag (0 for success, 1 for error) and the data follows it. Depending on the service's nfcMode,
 * the data becomes a HistoryParser (its meter) or patches the service's buffer and its checksum,
 * and a failure sets retryCount to -1.
 */
package app.nfc.m24lr;

import android.app.Activity;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.util.Log;

import app.reader.HistoryParser;
import com.velveria.tdlink.hm2.ImportMeterRecordService;
import unit.UnitConverter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads blocks from an M24LR tag (NfcV) and hands the data to the meter import service.
 */
public final class M24LRReadTask implements Runnable {
    /**
     * The NFC M24LR IC
     */
    public final Tag tag;
    /**
     * The start block
     */
    public final int startBlock;
    /**
     * The number of bytes to read
     */
    public final int byteCount;
    /**
     * Gives the import service (getService) that run() feeds at the end of the read.
     */
    public final NfcUtil.NfcResultCallback callback;

    /**
     * activity is not stored, and startBlock is fixed at 0, so every read begins at the first
     * block.
     */
    public M24LRReadTask(Activity activity, Tag tag, int byteCount, NfcUtil.NfcResultCallback callback) {
        this.tag = tag;
        this.startBlock = 0;
        this.byteCount = byteCount;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Only whole 4-byte blocks are read: 160 bytes give 40 blocks, and 6 bytes give 1 block
        // with the 2 extra bytes never read.
        final int totalBlocks = this.byteCount / 4;
        byte[] adresseReadTemp = UnitConverter.toBytes(this.startBlock);
        byte[] adresseWriteTemp = UnitConverter.toBytes(totalBlocks);
        // hex text of the address limit, parsed again for the large reads below
        StringBuilder msbLsbOutputTag = new StringBuilder();
        // Each byte becomes two hex digits followed by two spaces, and the last space is removed
        // afterwards. 0x07 gives "07". 0xFF is -1 as a signed byte, so 256 is added and it gives
        // "ff". The result is "07  ff ", which the 32-block branch parses.
        byte[] tagId = { 0x07, (byte) 0xFF };
        for (int i = 0; i < 2; ++i) {
            int value = tagId[i];
            String msbLsbByteOne;
            if (value < 0) {
                msbLsbByteOne = "";
                value += 256;
            }
            else if (value <= 15) {
                msbLsbByteOne = "0";
            }
            else {
                msbLsbByteOne = "";
            }
            msbLsbOutputTag.append(msbLsbByteOne + Integer.toString(value, 16) + " ");
            msbLsbOutputTag.append(" ");
        }
        msbLsbOutputTag.deleteCharAt(msbLsbOutputTag.length() - 1);
        final String tagIdHex = msbLsbOutputTag.toString();
        long j = 0L;
        // Pings once, then up to 11 more times 10 ms apart while the tag does not answer; an
        // interrupted sleep does not count towards the 11.
        boolean flag = NfcUtil.pingTag(tag);

        while (!flag && j <= 10L) {
            try {
                Thread.sleep(10L);
                ++j;
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            flag = NfcUtil.pingTag(tag);
        }
        byte[] result;
        int status;
        if (flag) {
            Log.d("stnfcm24LRBasicOperation"," m24LRReadBasicOp Action");
            // break readDone leaves this whole if/else with the current result and skips the null
            // reset at the end of the else branch; only a loop that ends by its own condition
            // reaches that reset.
            readDone:
            if (UnitConverter.toInt(adresseWriteTemp) <= 1) {
                result = null;
                long nbAttemp = 0L;
                // This loop runs once, because result[0] always ends as 0, -1 or -81 and never as
                // 1, so the condition fails after the first pass.
                while ((result == null || result[0] == 1) && nbAttemp <= 10L) {
                    final int _readAdress = UnitConverter.toInt(adresseWriteTemp);
                    // Holds one flag byte followed by 4 data bytes per block.
                    result = new byte[_readAdress * 4 + 1];
                    int adresseBlock = UnitConverter.toInt(adresseReadTemp);
                    int j2 = 0;
                    int res = 1;
                    while (true) {
                        final byte[] adresseReadTemp6 = UnitConverter.toBytes(adresseBlock);
                        byte[] blockResult = null;
                        long nbAttemp2 = 0L;
                        // read single block, retried while the tag reports an error
                        while (blockResult == null || (blockResult[0] == 1 && nbAttemp2 <= 5L)) {
                            // 0x0A are the request flags (0x02 high data rate, 0x08 protocol
                            // extension for the two-byte block address), and 32 (0x20) is Read
                            // Single Block; index 1 of the converted address is sent before index
                            // 0.
                            byte[] mBuffer2 = { 10, 32, adresseReadTemp6[1], adresseReadTemp6[0] };
                            // The placeholder 10 survives when transceive throws, which ends the
                            // outer retry loop with a failed block.
                            blockResult = new byte[] { 10 };
                            byte nbTry = 1;
                            // Ends on any response, or after the first exception, since nbTry goes
                            // from 1 to 2; a first byte other than 0 or 1 ends it as a failed block.
                            while (nbTry != 0) {
                                try {
                                    NfcV nfcV = NfcV.get(tag);
                                    // The connection is closed before connect, so each attempt
                                    // starts a new connection to the tag.
                                    nfcV.close();
                                    nfcV.connect();
                                    blockResult = nfcV.transceive(mBuffer2);
                                    if (blockResult[0] == 0 || blockResult[0] == 1) {
                                        nbTry = 0;
                                    } else {
                                        break;
                                    }
                                }
                                catch (Exception ex2) {
                                    ++nbTry;
                                    if (nbTry == 2) {
                                        break;
                                    }
                                }
                            }
                            ++nbAttemp2;
                        }
                        // Any block whose flag is not 0 marks the whole read as failed through
                        // res.
                        if (blockResult[0] != 0) {
                            res = 0;
                        }
                        if (blockResult[0] == 0) {
                            // The first block also copies its flag byte into result[0]. Later
                            // blocks skip byte 0 of their response and land at j2 * 4 + 1, so
                            // block 2 fills result[9..12].
                            if (j2 == 0) {
                                for (int i3 = 0; i3 <= 4; ++i3) {
                                    result[i3] = blockResult[i3];
                                }
                            }
                            else {
                                for (int i3 = 1; i3 <= 4; ++i3) {
                                    result[j2 * 4 + i3] = blockResult[i3];
                                }
                            }
                        }
                        else if (j2 == 0) {
                            for (int i3 = 0; i3 <= 4; ++i3) {
                                result[i3] = -1;
                            }
                        }
                        else {
                            for (int i3 = 1; i3 <= 4; ++i3) {
                                result[j2 * 4 + i3] = -1;
                            }
                        }
                        ++adresseBlock;
                        ++j2;
                        if (j2 >= _readAdress) {
                            if (res == 0) {
                                // -81 in result[0] reports that at least one block failed, while
                                // the blocks that were read stay in place.
                                result[0] = -81;
                            }
                            break;
                        }
                    }
                    ++nbAttemp;
                }
            }
            else {
                // Fewer than 32 blocks: one Read Multiple Blocks command (35, 0x23) whose count
                // byte is the block total minus one.
                if (UnitConverter.toInt(adresseWriteTemp) < 32) {
                    result = null;
                    long nbAttemp = 0L;
                    do {
                        // A response not flagged 1 takes break readDone and keeps result. A
                        // 1-flagged response makes the while condition below false, so the loop
                        // ends normally and result is reset to null.
                        if ((result != null && result[0] != 1) || nbAttemp > 10L) {
                            break readDone;
                        }
                        // read multiple blocks
                        byte[] mBuffer = { 10, 35, adresseReadTemp[1], adresseReadTemp[0], (byte) (totalBlocks - 1) };
                        // Starts as an error flag, so a transceive that keeps throwing ends as a
                        // 1-flagged, failed read.
                        result = new byte[] { 1 };
                        byte nbTry = 1;
                        // Allows two attempts when transceive throws (nbTry goes 1, 2, 3); any
                        // answer ends the loop at once, one other than 0 or 1 as a failed read.
                        while (nbTry != 0) {
                            try {
                                final NfcV nfcV = NfcV.get(tag);
                                nfcV.close();
                                nfcV.connect();
                                final DateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
                                Log.e("???????0429_read block _Response Start", simpleDateFormat.format(new Date()));
                                result = nfcV.transceive(mBuffer);
                                Log.e("???????0429_read block _Response End", simpleDateFormat.format(new Date()));
                                if (result[0] == 0 || result[0] == 1) {
                                    nbTry = 0;
                                } else {
                                    result[0] = 1;
                                    break;
                                }
                            }
                            catch (Exception ex3) {
                                ++nbTry;
                                if (nbTry == 3) {
                                    break;
                                }
                            }
                        }
                        ++nbAttemp;
                    } while (result != null && result[0] != 1);
                }
                else {
                    // 32 blocks or more: whole 32-block chunks are read, and the requested span is
                    // cut out of them.
                    result = null;
                    long nbAttemp = 0L;
                    do {
                        // Together with the check below, this allows a single pass. A result not
                        // flagged 1 breaks out and is kept, and a 1-flagged one ends the do-while
                        // by its condition.
                        if (result != null && result[0] != 1) {
                            break readDone;
                        }
                        if (nbAttemp > 1L) {
                            break readDone;
                        }
                        final int data2 = UnitConverter.toInt(adresseWriteTemp);
                        // chunks of 32 blocks, starting at a multiple of 32
                        final int adresseRead1 = UnitConverter.toInt(adresseReadTemp) / 32 * 32;
                        int RemainValue;
                        // Rounds the block count up to whole chunks: 40 blocks need 2 chunks, and
                        // 64 blocks need exactly 2.
                        if (data2 % 32 == 0) {
                            RemainValue = data2 / 32;
                        }
                        else {
                            RemainValue = data2 / 32 + 1;
                        }
                        final byte[] chunkAdress = UnitConverter.toBytes(adresseRead1);
                        // Room for one flag byte plus 128 data bytes per chunk. With 2 chunks that
                        // is 257 bytes, while result holds 40 * 4 + 1 = 161 bytes for 40 blocks.
                        byte[] returnData = new byte[RemainValue * 128 + 1];
                        result = new byte[data2 * 4 + 1];
                        String limitHex;
                        if (tagIdHex == null) {
                            limitHex = "";
                        }
                        else {
                            limitHex = tagIdHex.replaceAll(" ", "");
                            while (limitHex.length() < 4) {
                                limitHex = "0".concat(limitHex);
                            }
                        }
                        // limitHex is "07FF" here. The loops below give limitMsb 0 * 16 + 7 = 7
                        // and limitLsb 15 * 16 + 15 = 255, and setting digit to 15 stops the digit
                        // search once a digit matches.
                        final char[] limitChars = limitHex.toUpperCase().replaceAll(" ", "").toCharArray();
                        final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
                        final byte[] limit = { 0, 0 };
                        int limitMsb = 0;
                        for (int pos = 0; pos <= 1; pos++) {
                            for (int digit = 0; digit <= 15; digit++) {
                                if (limitChars[pos] == hexDigits[digit]) {
                                    if (pos == 1) {
                                        limitMsb += digit;
                                    }
                                    else if (pos == 0) {
                                        limitMsb = digit * 16 + limitMsb;
                                    }
                                    digit = 15;
                                }
                            }
                        }
                        limit[0] = (byte) limitMsb;
                        int limitLsb = 0;
                        for (int pos = 2; pos <= 3; pos++) {
                            for (int digit = 0; digit <= 15; digit++) {
                                if (limitChars[pos] == hexDigits[digit]) {
                                    if (pos == 3) {
                                        limitLsb += digit;
                                    }
                                    else if (pos == 2) {
                                        limitLsb = digit * 16 + limitLsb;
                                    }
                                    digit = 15;
                                }
                            }
                        }
                        // 255 becomes -1 in the signed byte, so limit is {7, -1} in the chunk test
                        // below.
                        limit[1] = (byte) limitLsb;
                        int res = 1;
                        int y = 0;
                        while (true) {
                            if (y >= RemainValue) {
                                // all chunks read: keep only the requested blocks
                                final int blockTotal = UnitConverter.toInt(adresseWriteTemp);
                                // The start block's byte offset inside its first chunk. With
                                // startBlock 0 it is 0, so result gets returnData[1 .. blockTotal
                                // * 4].
                                final int _adresseStart = UnitConverter.toInt(adresseReadTemp) % 32 * 4;
                                for (int k = 1; k <= blockTotal * 4; ++k) {
                                    result[k] = returnData[k + _adresseStart];
                                }
                                // A 0 flag from the first chunk is kept only when every chunk was
                                // flagged 0.
                                result[0] = (res == 1) ? returnData[0] : -81;
                                break;
                            }
                            // Chunk y starts at block adresseRead1 + y * 32, split into a high
                            // byte xPlo and a low byte yPlo, with 8 chunks to each step of the
                            // high byte. If both chunkAdress bytes are 0, chunk 9 gives xPlo 1 and
                            // yPlo 288 - 256 = 32.
                            int xLimit = chunkAdress[0];
                            final int blockOffset = y / 8;
                            int xPlo = xLimit + blockOffset;
                            int yLow = chunkAdress[1];
                            final int blockStep = y * 32;
                            int yPlo = yLow + blockStep - xPlo * 256;
                            // The bytes are signed, so a value of 128 or more reads as negative;
                            // 256 is added and both address parts are worked out again.
                            if (xLimit < 0) {
                                xLimit += 256;
                                xPlo = xLimit + blockOffset;
                            }
                            if (yLow < 0) {
                                yLow += 256;
                                yPlo = yLow + blockStep - xPlo * 256;
                            }
                            // With limit {7, -1}, the int comparison passes when xPlo is at most 7
                            // or yPlo is -1 or below. A chunk that fails it is not read, and its
                            // part of returnData stays zero.
                            if (yPlo <= limit[1] || xPlo <= limit[0]) {
                                // read 32 blocks
                                final byte[] mBufferReadCmd2 = { 10, 35, (byte) yPlo, (byte) xPlo, 31 };
                                byte[] resultAddr = new byte[] { 1 };
                                byte nbTry3 = 1;
                                while (nbTry3 != 0) {
                                    try {
                                        NfcV nfcV = NfcV.get(tag);
                                        nfcV.close();
                                        nfcV.connect();
                                        Log.e("???????0429_Start write payload ", (new SimpleDateFormat("yyyy/MM/dd hh:mm:ss")).format(new Date()));
                                        resultAddr = nfcV.transceive(mBufferReadCmd2);
                                        if (resultAddr[0] == 0 || resultAddr[0] == 1) {
                                            nbTry3 = 0;
                                        } else {
                                            break;
                                        }
                                    }
                                    catch (Exception ex4) {
                                        ++nbTry3;
                                        if (nbTry3 == 3) {
                                            break;
                                        }
                                    }
                                }
                                // Any chunk not flagged 0 turns the final flag into -81 through
                                // res.
                                if (resultAddr[0] != 0) {
                                    res = 0;
                                }
                                // A 1-flagged chunk, or a response shorter than 129 bytes (caught
                                // below), ends the chunk loop with a 1-flagged result, which leads
                                // to the null reset.
                                if (resultAddr[0] == 1) {
                                    result = resultAddr;
                                    break;
                                }
                                try {
                                    // Chunk 0 also copies its flag byte; chunk y copies its 128
                                    // data bytes to returnData[y * 128 + 1] onwards.
                                    if (y == 0) {
                                        for (int y2 = 0; y2 <= 128; ++y2) {
                                            returnData[y2] = resultAddr[y2];
                                        }
                                    }
                                    else {
                                        for (int y2 = 1; y2 <= 128; ++y2) {
                                            returnData[y * 128 + y2] = resultAddr[y2];
                                        }
                                    }
                                }
                                catch (Exception ex5) {
                                    resultAddr[0] = 1;
                                    result = resultAddr;
                                    break;
                                }
                            }
                            ++y;
                        }
                        ++nbAttemp;
                    } while (result[0] != 1);
                }
                // Reached only when a do-while ends by its condition, that is on a 1-flagged
                // response, so that case is reported as a failure below.
                result = null;
            }
            try {
                NfcV.get(tag).close();
            }
            catch (Exception ex6) {
                ex6.printStackTrace();
            }
            // A null result, or -81 in result[0], counts as failure here.
            if (result != null && result[0] != -81) {
                Log.d("TAG", "Read Basic Op Sucessfull ");
                status = 0;
            }
            else {
                Log.d("TAG", "ERROR Read Basic Op (No tag answer) ");
                status = -1;
            }
        }
        else {
            Log.d("TAG", "Tag not on the field...");
            result = null;
            status = -1;
        }
        if (status == 0) {
            // The data starts after the flag byte, and each signed byte is widened to 0..255, so
            // -1 becomes 255.
            final int length = result.length - 1;
            final int[] values = new int[length];
            for (int k = 1; k < result.length; k++) {
                values[k - 1] = result[k] & 0xff;
            }
            // The read writes straight into the service's fields; the service is reached through
            // the callback.
            final ImportMeterRecordService service = callback.getService();
            if (length > 0) {
                // nfcMode 1 hands the whole dump to HistoryParser. A mode of 2 or more installs
                // an empty parser and, for 2, may patch the write buffer. Any other mode leaves
                // the parser and settings unchanged.
                if (service.nfcMode == 1) {
                    service.meter = new HistoryParser(values, length);
                }
                else if (service.nfcMode >= 2) {
                    service.meter = new HistoryParser(new int[0], 0);
                    if (service.nfcMode == 2) {
                        // Without clock sync, bytes 5 to 9 of the read are copied over the buffer,
                        // but only when at least 48 bytes were read.
                        if (!service.nfcClockSync) {
                            if (length >= 48) {
                                final byte[] settings = service.buffer;
                                for (int k = 5; k <= 9; k++) {
                                    settings[k] = (byte) values[k];
                                }
                                // checksum over bytes 0 to 45, stored low byte first
                                int checksum = 0;
                                for (int k = 0; k < 46; k++) {
                                    checksum += settings[k] & 0xff;
                                }
                                // For a sum of 1000, byte 46 gets 232 and byte 47 gets 3. The sum
                                // is at most 46 * 255 = 11730, so the high part fits in one byte.
                                settings[46] = (byte) (checksum % 256);
                                settings[47] = (byte) (checksum / 256);
                            }
                        }
                        else if (service.flagsEdited && length >= 48) {
                            final int newFlags10 = values[10];
                            final int newFlags36 = values[36];
                            final int newFlags34 = values[34];
                            // bit 0 keeps the old value where bit 5 of the new byte is clear
                            final boolean keepBit0At10 = (newFlags10 & 0x20) == 0;
                            final boolean keepBit0At36 = (newFlags36 & 0x20) == 0;
                            final boolean keepBit0At34 = (newFlags34 & 0x20) == 0;
                            final byte[] settings = service.buffer;
                            // The old bits are read before the buffer is overwritten below; moving
                            // these lines after the copies would capture the tag's bits instead.
                            final boolean oldBit1Clear = (settings[11] & 0x02) == 0;
                            final boolean oldBit3Set = (settings[10] & 0x08) != 0;
                            final boolean oldBit6Set = (settings[10] & 0x40) != 0;
                            final boolean oldBit0At10 = (settings[10] & 0x01) != 0;
                            final boolean oldBit0At36 = (settings[36] & 0x01) != 0;
                            final boolean oldBit0At34 = (settings[34] & 0x01) != 0;
                            settings[10] = (byte) newFlags10;
                            settings[36] = (byte) newFlags36;
                            settings[34] = (byte) newFlags34;
                            settings[38] = (byte) values[38];
                            settings[32] = (byte) values[32];
                            settings[11] = (byte) values[11];
                            settings[37] = (byte) values[37];
                            settings[35] = (byte) values[35];
                            settings[39] = (byte) values[39];
                            settings[33] = (byte) values[33];
                            // Example: old settings[10] 0x49 and tag byte 0x00 (bit 5 clear) give
                            // 0x01 here, then 0x09 after the bit 3 step and 0x49 after the bit 6
                            // step.
                            if (keepBit0At10) {
                                if (oldBit0At10) {
                                    settings[10] |= 0x01;
                                }
                                else {
                                    settings[10] &= 0xfe;
                                }
                            }
                            if (keepBit0At36) {
                                if (oldBit0At36) {
                                    settings[36] |= 0x01;
                                }
                                else {
                                    settings[36] &= 0xfe;
                                }
                            }
                            if (keepBit0At34) {
                                if (oldBit0At34) {
                                    settings[34] |= 0x01;
                                }
                                else {
                                    settings[34] &= 0xfe;
                                }
                            }
                            // the old bits 1, 3 and 6 are applied to all flag bytes
                            if (oldBit1Clear) {
                                settings[11] &= 0xfd;
                                settings[37] &= 0xfd;
                                settings[35] &= 0xfd;
                                settings[39] &= 0xfd;
                                settings[33] &= 0xfd;
                            }
                            else {
                                settings[11] |= 0x02;
                                settings[37] |= 0x02;
                                settings[35] |= 0x02;
                                settings[39] |= 0x02;
                                settings[33] |= 0x02;
                            }
                            if (oldBit3Set) {
                                settings[10] |= 0x08;
                                settings[36] |= 0x08;
                                settings[34] |= 0x08;
                                settings[38] |= 0x08;
                                settings[32] |= 0x08;
                            }
                            else {
                                settings[10] &= 0xf7;
                                settings[36] &= 0xf7;
                                settings[34] &= 0xf7;
                                settings[38] &= 0xf7;
                                settings[32] &= 0xf7;
                            }
                            if (oldBit6Set) {
                                settings[10] |= 0x40;
                                settings[36] |= 0x40;
                                settings[34] |= 0x40;
                                settings[38] |= 0x40;
                                settings[32] |= 0x40;
                            }
                            else {
                                settings[10] &= 0xbf;
                                settings[36] &= 0xbf;
                                settings[34] &= 0xbf;
                                settings[38] &= 0xbf;
                                settings[32] &= 0xbf;
                            }
                            // Recomputed because flag bytes inside 0..45 have changed.
                            int checksum = 0;
                            for (int k = 0; k < 46; k++) {
                                checksum += settings[k] & 0xff;
                            }
                            settings[46] = (byte) (checksum % 256);
                            settings[47] = (byte) (checksum / 256);
                        }
                    }
                }
            }
            else {
                // An empty payload marks the read as failed.
                service.retryCount = -1;
            }
            if (length > 0) {
                final StringBuilder dump = new StringBuilder();
                // Prints a log dump of 8 bytes per line with a four-digit hex offset; 10 bytes
                // give lines at 0000 and 0008, the second line holding 2 values.
                for (int addr = 0; addr < length; addr += 8) {
                    dump.append(String.format("Addr  %04x:", Integer.valueOf(addr)));
                    for (int k = 0; k < 8; k++) {
                        final int index = addr + k;
                        if (index >= length) {
                            break;
                        }
                        dump.append(String.format("  %02x", Integer.valueOf(values[index])));
                    }
                    dump.append(System.getProperty("line.separator"));
                }
                Log.i("h", dump.toString());
            }
        }
        else {
            callback.getService().retryCount = -1;
        }
    }
}
