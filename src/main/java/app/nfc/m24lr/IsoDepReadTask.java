/*
 * Reads 256 bytes from an ISO-DEP tag in commands of at most 255 bytes each, copying each response
 * without its status word into one buffer. Only a failure is passed on: the import service reached
 * through the callback gets retryCount -1 when the buffer is not a full read.
 */
package app.nfc.m24lr;

import android.app.Activity;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;


/**
 * Reads 256 bytes from an ISO-DEP tag.
 */
public final class IsoDepReadTask implements Runnable {

    public final Tag tag;

    public final NfcUtil.NfcResultCallback callback;

    public IsoDepReadTask(Activity activity, Tag tag, NfcUtil.NfcResultCallback callback) {
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    public final void run() {

        byte[] result = null;
        IsoDep isoDep = null;
        try {

            final int maxLength = 256;

            isoDep = IsoDep.get(tag);
            isoDep.connect();

            int offset = 0;
            int remaining = maxLength;
            while (remaining > 0) {
                // 256 bytes take two commands: 255 bytes at offset 0, then 1 byte at offset 255,
                // with the offset sent as a high byte and a low byte.
                int thisLen = remaining > 255 ? 255 : remaining;
                byte addr1 = (byte) ((offset & 0xff00) >> 8);
                byte addr2 = (byte) ( offset & 0x00ff);
                byte size = (byte) (thisLen & 0xff);

                final byte READ = (byte) 0xA2;
                final byte STMNFCM24LRCommand = (byte) 0xB0;

                final byte[] CMD1 = { READ, STMNFCM24LRCommand, addr1, addr2, size };
                final byte[] CMD = CMD1;

                byte[] response;
                try {
                    response = isoDep.transceive(CMD);
                } catch (Exception e) {
                    e.printStackTrace();
                    // This 1-byte placeholder gives a copy length of -1, so the length check throws
                    // and the outer catch turns result into {0}.
                    response = new byte[]{0};
                }
                if (result == null) {
                    result = new byte[maxLength];
                }
                // the last two bytes of the response are the status word
                if (response.length - 2 < thisLen) {
                    throw new IllegalStateException("Short read response");
                }
                System.arraycopy(response, 0, result, offset, response.length - 2);

                remaining -= thisLen;
                offset += thisLen;
            }            
        } catch (Exception e) {
            result = new byte[]{0};
        } finally {
            if (isoDep != null) {
                try {
                    isoDep.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // result is either the 256-byte buffer or the 1-byte {0} from the catch, so this length
        // test separates success from failure.
        if (result.length >= 255) {
            // a complete read needs no further handling
        } else {
            callback.getService().retryCount = -1;
        }
    }
}
