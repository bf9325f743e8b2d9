/*
 * Stand-in for the NFC tag of a TD-4206 meter: an ISO 15693 (NfcV)
 * M24LR-like memory of 512 blocks x 4 bytes. It is the INfcTag that Android's NFC service puts
 * behind a discovered Tag, so NfcV.connect/close/isConnected/transceive reach it; transceive
 * answers read single block (0x20), read multiple blocks (0x23, N+1 blocks) and write single block
 * (0x21) from the memory, out-of-range blocks with 01 0F. The memory: settings
 * header 0-47, serial digits 48-55, model 56-57, count 58-59, read/write index 60-63, 8-byte
 * record slots from 64. tap() does what the NFC service does when the tag enters the field: it
 * sends the foreground-dispatch PendingIntent with the Tag in the extras. Once
 * a set number of commands is answered, the tag is out of the field: it no longer connects and
 * transceive reports the tag lost.
 */
package stub.nfc;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Arrays;

public final class M24lrTag extends INfcTag.Stub {
    public static final int BLOCKS = 512;
    private static final int SUCCESS = ErrorCodes.SUCCESS;
    private static final int ERROR_CONNECT = ErrorCodes.ERROR_CONNECT;

    /** The tag memory, blocks 0..511. */
    public final byte[] memory = new byte[BLOCKS * 4];
    private final byte[] id = {(byte) 0xE0, 0x02, 0x26, 0x11, 0x42, 0x06, 0x00, 0x01};
    private final Tag tag;
    private volatile boolean inField = true;
    private volatile int answersLeft = Integer.MAX_VALUE;
    private int records;

    /** A meter memory with the meter clock, a serial of 16 digits, model 4206 and no records. */
    public M24lrTag(String serial, int... clock) {
        Arrays.fill(memory, (byte) 0xFF);
        int[] header = {0xFF, 0xFF, 0xA3, 0xFF, 21, clock[0] - 2000, clock[1], clock[2], clock[3], clock[4], 0x84, 0x0F, 0, 0, 0, 0,
                7, 0, 12, 0, 18, 0, 22, 0, 70, 130, 70, 180, 70, 140};
        for (int i = 0; i < header.length; i++) {
            memory[i] = (byte) header[i];
        }
        int sum = 0;
        for (int i = 0; i < 46; i++) {
            sum += memory[i] & 0xFF;
        }
        memory[46] = (byte) (sum % 256);
        memory[47] = (byte) (sum / 256);
        for (int i = 0; i < 8; i++) {
            memory[48 + i] = (byte) Integer.parseInt(serial.substring(2 * i, 2 * i + 2));
        }
        memory[56] = 0x06;
        memory[57] = 0x42;
        setWord(58, 0);
        setWord(60, 0xFFFF);
        setWord(62, 0xFFFF);
        Bundle extras = new Bundle();
        extras.putByte("respflags", (byte) 0);
        extras.putByte("dsfid", (byte) 0);
        // as the NFC service builds a discovered tag: id, technologies with their extras, handle, cookie, service
        tag = new Tag(id, new int[]{TagTechnology.NFC_V}, new Bundle[]{extras}, 1, 1L, this);
    }

    /** Stores a record in the next slot (newer than those before): date, value, kind (0 General, 1 AC, 2 PC, 3 QC), test type. */
    public M24lrTag record(int year, int month, int day, int hour, int minute, int value, int kind, int type) {
        int at = 64 + 8 * records;
        int[] slot = {day | (month & 7) << 5, (month >> 3) | (year - 2000) << 1, minute, hour, value & 0xFF, value >> 8, 0,
                kind << 6 | type << 2};
        for (int i = 0; i < 8; i++) {
            memory[at + i] = (byte) slot[i];
        }
        records++;
        setWord(58, records);
        setWord(60, records - 1);
        setWord(62, records - 1);
        return this;
    }

    public Tag tag() {
        return tag;
    }

    /** The tag enters the field: the NFC service sends the foreground dispatch with the tag. */
    public void tap(Context context) throws PendingIntent.CanceledException {
        inField = true;
        PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(context)).getIntent();
        Intent discovered = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        discovered.putExtra(NfcAdapter.EXTRA_TAG, tag);
        discovered.putExtra(NfcAdapter.EXTRA_ID, id);
        dispatch.send(context, 0, discovered);
    }

    /** The tag leaves the field after answering this many more commands. */
    public void leaveAfter(int commands) {
        answersLeft = commands;
    }

    public boolean inField() {
        return inField;
    }

    public void enter() {
        inField = true;
        answersLeft = Integer.MAX_VALUE;
    }

    /** Byte of the memory, 0..255. */
    public int at(int offset) {
        return memory[offset] & 0xFF;
    }

    private void setWord(int offset, int value) {
        memory[offset] = (byte) value;
        memory[offset + 1] = (byte) (value >> 8);
    }

    @Override
    public int connect(int handle, int technology) {
        return inField ? SUCCESS : ERROR_CONNECT;
    }

    @Override
    public int reconnect(int handle) {
        return inField ? SUCCESS : ERROR_CONNECT;
    }

    @Override
    public boolean isPresent(int handle) {
        return inField;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public void resetTimeouts() {
    }

    @Override
    public synchronized TransceiveResult transceive(int handle, byte[] request, boolean raw) {
        if (inField && answersLeft-- <= 0) {
            inField = false;
        }
        if (!inField) {
            return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
        }
        int block = (request[2] & 0xFF) | (request[3] & 0xFF) << 8;
        int count = request[1] == 0x23 ? (request[4] & 0xFF) + 1 : 1;
        if (block + count > BLOCKS) {
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[]{1, 0x0F});
        }
        byte[] answer;
        switch (request[1]) {
            case 0x20:
            case 0x23:
                answer = new byte[1 + 4 * count];
                System.arraycopy(memory, block * 4, answer, 1, 4 * count);
                break;
            case 0x21:
                System.arraycopy(request, 4, memory, block * 4, 4);
                answer = new byte[]{0};
                break;
            default:
                answer = new byte[]{1, 0x01};
        }
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer);
    }

    // not used by the app's NfcV calls
    @Override
    public int[] getTechList(int handle) {
        return new int[]{TagTechnology.NFC_V};
    }

    @Override
    public boolean isNdef(int handle) {
        return false;
    }

    @Override
    public NdefMessage ndefRead(int handle) {
        return null;
    }

    @Override
    public int ndefWrite(int handle, NdefMessage message) {
        return ERROR_CONNECT;
    }

    @Override
    public int ndefMakeReadOnly(int handle) {
        return ERROR_CONNECT;
    }

    @Override
    public boolean ndefIsWritable(int handle) {
        return false;
    }

    @Override
    public int formatNdef(int handle, byte[] key) {
        return ERROR_CONNECT;
    }

    @Override
    public Tag rediscover(int handle) {
        return null;
    }

    @Override
    public int setTimeout(int technology, int timeout) {
        return SUCCESS;
    }

    @Override
    public int getTimeout(int technology) {
        return 0;
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        return false;
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return 253;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }
}
