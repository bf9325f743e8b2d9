/*
 * Two ints read from one meter reply (settings word and timer word of DeviceInfoReader).
 */
package common;

public final class IntPair {
    public final int first;
    public final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
