package model;

/**
 * One row of the (demo_)meter_profile table.
 */
public class MeterProfile {

    public int id;
    public String deviceId;
    public String deviceMac;
    public String deviceType;
    public byte[] lastImport;

    public MeterProfile() {
    }
}
