/*
 * Runs a bitwise CRC over four fixed bytes, least significant bit first. Each byte is XORed into
 * c, then eight right shifts each XOR in 0x8C whenever the bit shifted out was 1.
 */
package com.velveria.tdlink.hm2;

public final class ChecksumRunnable implements Runnable {
    @Override
    public final void run() {
        byte[] data = new byte[]{-66, -80, 1, -80};
        int state = MainActivity.connectionState;
        long poly = 0x8CL;
        long c = 0;
        for (int i = 0; i < 4; i++) {
            c ^= (long) (data[i] & 0xFF);
            for (int j = 0; j < 8; j++) {
                long lsb = c & 1L;
                c >>= 1;
                if ((lsb != 0)) {
                    c ^= poly;
                }
            }
        }
    }
}
