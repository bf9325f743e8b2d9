/*
 * Builds the frame for bytes 'Q', '!', four zeros and 163 through DateFormatter.frame.
 */
package meter;

import format.DateFormatter;

public final class PacketCommands extends DateFormatter {
    public static int[] buildCommandPacket() {
        return frame(new int[]{'Q', '!', 0, 0, 0, 0, 163});
    }
}
