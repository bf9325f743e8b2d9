package model;

/**
 * One row of the setting table; valueType 0 int, 1 string, 2 float, 3 blob.
 */
public class SettingRow {

    public String name;
    public int valueType;
    public int intValue;
    public String strValue;
    public float floatValue;
    public byte[] byteValue;

    public SettingRow() {
    }
}
