package host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/*
 * Host setting: Robolectric's AudioTrack plays byte[] and ByteBuffer writes (to its audio data
 * listeners) but leaves write(short[]) to an empty native stub, so 16-bit samples written as shorts
 * are lost. Android plays both: this shadow hands the shorts on as the same little-endian PCM bytes.
 */
@Implements(AudioTrack.class)
public class PcmAudioTrack extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        byte[] bytes = new byte[size * 2];
        for (int i = 0; i < size; i++) {
            bytes[2 * i] = (byte) data[offset + i];
            bytes[2 * i + 1] = (byte) (data[offset + i] >> 8);
        }
        int written = native_write_byte(bytes, 0, bytes.length, format, blocking);
        return written < 0 ? written : written / 2;
    }
}
