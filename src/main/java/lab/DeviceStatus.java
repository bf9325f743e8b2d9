/*
 * Meter status reply (command 0x20) as DeviceInfoReader reads it: data bytes 2, 3 and 4.
 */
package lab;

public final class DeviceStatus {

    public final int first;

    public final int second;

    public final int third;

    public DeviceStatus(int first, int second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

}
