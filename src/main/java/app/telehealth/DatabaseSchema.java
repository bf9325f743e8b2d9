/*
 * Holds SQL text for a SQLite database as constants: table definitions, the default rows for the
 * key-value setting table, and smaller insert and update statements that add single setting rows
 * on their own. It also holds four parallel arrays that describe remote sites. Numeric defaults
 * are not written inline but concatenated from DefaultSettings, so changing a constant there
 * changes the SQL text when the class initializes. Nothing here runs SQL. The setting table must
 * exist before any setting insert or the update can apply, and every setting row relies on
 * conf_name being unique.
 */
package app.telehealth;

import java.util.Arrays;
import java.util.List;

/**
 * Final class made only of public static constants, so callers read its fields directly.
 */
public final class DatabaseSchema {
    /**
     * Eight CREATE TABLE statements, each with IF NOT EXISTS, so running the list again leaves
     * existing tables untouched; a column added to a statement here would therefore never reach a
     * table that already exists. Defaults come from Integer constants, so DEFAULT_ZERO
     * concatenates as 0 and DEFAULT_ONE as 1, which gives extension_id and
     * tele_health_system_url.encryption a default of 1. In medical_record, value_1 to value_4 are
     * NOT NULL while value_5 to value_8 accept NULL despite their default. setting.conf_name and
     * the device_mac of both meter profile tables are UNIQUE, and those two profile tables share
     * one layout.
     */
    public static final String[] CREATE_TABLE_STATEMENTS = new String[] {
            " CREATE TABLE IF NOT EXISTS medical_record ( _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, m_type INTEGER          NOT NULL DEFAULT " + DefaultSettings.DEFAULT_ZERO + ",                        m_datetime INTEGER          NOT NULL,                                  value_1 REAL             NOT NULL DEFAULT " + DefaultSettings.DEFAULT_ZERO + ",                        value_2 REAL             NOT NULL DEFAULT " + DefaultSettings.DEFAULT_ZERO + ",                        value_3 REAL             NOT NULL DEFAULT " + DefaultSettings.DEFAULT_ZERO + ",                        value_4 REAL             NOT NULL DEFAULT " + DefaultSettings.DEFAULT_ZERO + ",                        value_5 REAL             DEFAULT " + DefaultSettings.DEFAULT_ZERO + ",                                 value_6 REAL             DEFAULT " + DefaultSettings.DEFAULT_ZERO + ",                                 value_7 REAL             DEFAULT " + DefaultSettings.DEFAULT_ZERO + ",                                 value_8 REAL             DEFAULT " + DefaultSettings.DEFAULT_ZERO + ",                                 type1 INTEGER          NOT NULL,                                  type2 INTEGER          NOT NULL,                                  measure_slot INTEGER,                                                    meter_profile_id INTEGER          NOT NULL,                                  raw_data TEXT,                                                       rec_status INTEGER          NOT NULL DEFAULT " + DefaultSettings.DEFAULT_ZERO + ",\t\t                   rec_status2 INTEGER          NOT NULL DEFAULT " + DefaultSettings.DEFAULT_ZERO + ",\t\t                   data_sys_id TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   gid TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   pid TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   isdemo INTEGER          NOT NULL DEFAULT " + DefaultSettings.DEFAULT_ZERO + ",\t\t                   extension_id INTEGER          NOT NULL DEFAULT " + DefaultSettings.DEFAULT_ONE + ",\t\t                   support_meter_specrange INTEGER          NOT NULL DEFAULT " + DefaultSettings.DEFAULT_ZERO + ",\t\t                   content TEXT);",
            " CREATE TABLE IF NOT EXISTS hba1c ( _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, m_datetime INTEGER          NOT NULL,                                  value REAL             NOT NULL DEFAULT " + DefaultSettings.DEFAULT_ZERO + ",\t\t\t\t\t\tisdemo INTEGER          NOT NULL DEFAULT " + DefaultSettings.DEFAULT_ZERO + ");",
            " CREATE TABLE IF NOT EXISTS message ( _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, m_datetime INTEGER          NOT NULL,                                  value TEXT             NOT NULL,\t\t\t\t\t\tres_id INTEGER          NOT NULL DEFAULT " + DefaultSettings.DEFAULT_ZERO + ",                                  sender INTEGER          NOT NULL DEFAULT " + DefaultSettings.DEFAULT_ZERO + ",                                  logic INTEGER          NOT NULL DEFAULT " + DefaultSettings.DEFAULT_ZERO + ",                                  url TEXT,                                  shown INTEGER          NOT NULL DEFAULT " + DefaultSettings.DEFAULT_ZERO + ",                                  viewed INTEGER          NOT NULL DEFAULT " + DefaultSettings.DEFAULT_ZERO + ");",
            " CREATE TABLE IF NOT EXISTS setting ( _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, conf_name TEXT             NOT NULL UNIQUE,                           conf_value_type INTEGER          NOT NULL,                                  conf_int_value INTEGER,                                                    conf_str_value TEXT,                                                       conf_ft_value REAL,                                                       conf_byte_value BLOB );                                                     ",
            " CREATE TABLE IF NOT EXISTS medical_record_note ( _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, medical_record_id INTEGER          NOT NULL,                                  category INTEGER          NOT NULL,                                  isdemo INTEGER          NOT NULL DEFAULT " + DefaultSettings.DEFAULT_ZERO + ",\t\t                content TEXT             NOT NULL );\t                            ",
            " CREATE TABLE IF NOT EXISTS meter_profile ( _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, device_type TEXT             NOT NULL,                                  device_id TEXT             NOT NULL,                                  device_mac TEXT             NOT NULL UNIQUE,                           last_import BLOB );                                                     ",
            " CREATE TABLE IF NOT EXISTS demo_meter_profile ( _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, device_type TEXT             NOT NULL,                                  device_id TEXT             NOT NULL,                                  device_mac TEXT             NOT NULL UNIQUE,                           last_import BLOB );                                                     ",
            " CREATE TABLE IF NOT EXISTS tele_health_system_url ( _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, site_name TEXT             NOT NULL,                                  url TEXT             NOT NULL,                                  encryption INTEGER          NOT NULL DEFAULT " + DefaultSettings.DEFAULT_ONE + ",                        encryption_key BLOB );" };

    /**
     * Thirty-six INSERT statements joined into one string with semicolons, so whatever runs it
     * must execute every statement; one that stops after the first would store only HEIGHT.
     * conf_value_type follows the column that is filled: 0 goes with conf_int_value, 1 with
     * conf_str_value and 2 with conf_ft_value. Values are quoted text, which SQLite's INTEGER and
     * REAL affinity stores as numbers; for example, KT_LOW_DEFAULT 0.6F concatenates to '0.6'.
     * Because conf_name is UNIQUE, running this against a table that already holds any of these
     * names violates the constraint.
     */
    public static final String INSERT_DEFAULT_SETTINGS =
            " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES(  'HEIGHT', 0, '170'); INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GENDER_TYPE', 1, '0'); INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GLUCOSE_UNIT', 1, '0'); INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('HBA1C_UNIT', 1, '0');" +
                    " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('CHOL_UNIT', 1, '0'); INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('UA_UNIT', 1, '1'); INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('INIT_EMAIL', 1, ''); INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('INIT_PHONE', 1, ''); INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('INIT_FIRSTNAME', 1, ''); INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('INIT_LASTNAME', 1, '');" +
                    " INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('HBA1C_HIGH', 2, '" + DefaultSettings.HBA1C_HIGH_DEFAULT + "'); INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('KT_HIGH', 2, '" + DefaultSettings.KT_HIGH_DEFAULT + "'); INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('KT_LOW', 2, '" + DefaultSettings.KT_LOW_DEFAULT + "'); INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('HB_LOW', 2, '" + DefaultSettings.HB_LOW_DEFAULT + "'); INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('HB_HIGH', 2, '" + DefaultSettings.HB_HIGH_DEFAULT + "');" +
                    " INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('LACTATE_HIGH', 2, '" + DefaultSettings.LACTATE_HIGH_DEFAULT + "'); INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('CHOL_HIGH', 2, '" + DefaultSettings.CHOL_HIGH_DEFAULT + "'); INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('UA_HIGH', 2, '" + DefaultSettings.UA_HIGH_DEFAULT + "');" +
                    " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('AC_TARGET_LOW', 0, '" + DefaultSettings.AC_TARGET_LOW_DEFAULT + "'); INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('AC_TARGET_HIGH', 0, '" + DefaultSettings.AC_TARGET_HIGH_DEFAULT + "'); INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('PC_TARGET_LOW', 0, '" + DefaultSettings.PC_TARGET_LOW_DEFAULT + "'); INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('PC_TARGET_HIGH', 0, '" + DefaultSettings.PC_TARGET_HIGH_DEFAULT + "'); INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('GEN_TARGET_LOW', 0, '" + DefaultSettings.GEN_TARGET_LOW_DEFAULT + "');" +
                    " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('GEN_TARGET_HIGH', 0, '" + DefaultSettings.GEN_TARGET_HIGH_DEFAULT + "'); INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('SHEALTH_SW', 1, '0'); INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('SHEALTH_AUTO_SW', 1, '0');" +
                    " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('TIME_SYNC', 1, '1'); INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('CLOCK1', 1, '00:00'); INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('CLOCK2', 1, '00:00'); INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('CLOCK3', 1, '00:00'); INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('CLOCK4', 1, '00:00');" +
                    " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('CLEARMEMORY_SYNC', 0, '0'); INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('TIME_24_12_SYNC', 0, '0'); INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('BUZZER_SYNC', 0, '0');" +
                    " INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('CORR_FACTOR', 2, '" + DefaultSettings.CORR_FACTOR_DEFAULT + "'); INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('CAR_FACTOR', 2, '" + DefaultSettings.CAR_FACTOR_DEFAULT + "');";

    // Per-site encryption keys (placeholders), parallel to SITE_NAMES; null where the site is unencrypted.
    public static final List<byte[]> ENCRYPTION_KEYS = Arrays.asList(
            new byte[16],
            new byte[16],
            null,
            new byte[16],
            new byte[16],
            new byte[16],
            new byte[16],
            null,
            null,
            new byte[16],
            null,
            null,
            null,
            null,
            new byte[16],
            null);

    // 1 when the site at the same index uses encryption, 0 otherwise.
    public static final int[] SITE_ENCRYPTED = new int[]{1, 1, 0, 1, 1, 1, 1, 0, 0, 1, 0, 0, 0, 0, 1, 0};

    /**
     * Site display names. Index i lines up with SITE_URLS[i], SITE_ENCRYPTED[i] and
     * ENCRYPTION_KEYS[i], and all four arrays have sixteen entries. Their element types match the
     * site_name, url, encryption and encryption_key columns of tele_health_system_url. Adding or
     * removing a site means editing all four arrays at the same index, or later entries shift onto
     * the wrong site.
     */
    public static final String[] SITE_NAMES = new String[]{
            "Example Health US",
            "Example Health Suisse",
            "Example Health China",
            "Example Health China 2",
            "Example Health Hong Kong",
            "test_site",
            "Example Health Taiwan",
            "Example Health Taiwan 2",
            "Example Health Taiwan 3",
            "Example Health Taiwan 4",
            "Example Health Taiwan 5",
            "Example Health Taiwan 6",
            "Example Health Taiwan 7",
            "Example Health UAE",
            "Example Plan",
            "Example demo site"};

    /**
     * Endpoint for the site at the same index in SITE_NAMES; every entry except the last uses
     * plain http.
     */
    public static final String[] SITE_URLS = new String[]{
            "http://telehealth-us.example/DeliverData/GatewayAPI.aspx",
            "http://telehealth-ch.example/DeliverData/GatewayAPI.aspx",
            "http://203.0.113.1/DeliverData/GatewayAPI.aspx",
            "http://care.cn2.example/DeliverData/GetGatewayData.aspx",
            "http://telehealth-tw.example/DeliverData/GatewayAPI.aspx",
            "http://203.0.113.2/HealthTest/DeliverData/GatewayAPI.aspx",
            "http://telehealth-tw.example/DeliverData/GatewayAPI.aspx",
            "http://www.tw2.example/DeliverData/GetGatewayData.aspx",
            "http://www.tw2.example/branch/DeliverData/GetGatewayData.aspx",
            "http://tw4.example:82/DeliverData/GetGatewayData.aspx",
            "http://gw.tw5.example/BloodData/DeliverData/GetGatewayData.aspx",
            "http://203.0.113.3/DeliverData/GetGatewayData.aspx",
            "http://203.0.113.4/DeliverData/GetGatewayData.aspx",
            "http://telehealth-ae.example/DeliverData/GatewayAPI.aspx",
            "http://partner.example/DeliverData/GatewayAPI.aspx",
            "https://oauth.demo.example/demo/DeliverData/GatewayAPI.aspx"};

    /**
     * The TIME_SYNC and four CLOCK rows of INSERT_DEFAULT_SETTINGS, with the same values, split
     * into separate statements so they can be added to a setting table that lacks them. Each
     * element must be run on its own, and inserting a name that is already present violates the
     * UNIQUE conf_name constraint.
     */
    public static final String[] CLOCK_SETTING_INSERTS = new String[]{
            " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES(  'TIME_SYNC', 1, '1');",
            " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES(  'CLOCK1', 1, '00:00');",
            " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES(  'CLOCK2', 1, '00:00');",
            " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES(  'CLOCK3', 1, '00:00');",
            " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES(  'CLOCK4', 1, '00:00');"};

    /**
     * The same CORR_FACTOR row as in INSERT_DEFAULT_SETTINGS as a standalone statement;
     * CORR_FACTOR_DEFAULT 0.0F concatenates to '0.0'.
     */
    public static final String CORR_FACTOR_INSERT = " INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('CORR_FACTOR', 2, '" + DefaultSettings.CORR_FACTOR_DEFAULT + "');";

    /**
     * Standalone CAR_FACTOR row. CAR_FACTOR_DEFAULT aliases CORR_FACTOR_DEFAULT, so this row also
     * stores 0.0 and follows any change to that constant.
     */
    public static final String CAR_FACTOR_INSERT = " INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('CAR_FACTOR', 2, '" + DefaultSettings.CAR_FACTOR_DEFAULT + "');";

    /**
     * Standalone KT_LOW row that stores '0.6' from KT_LOW_DEFAULT; it fails on the UNIQUE
     * conf_name when a KT_LOW row already exists.
     */
    public static final String KT_LOW_INSERT = " INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('KT_LOW', 2, '" + DefaultSettings.KT_LOW_DEFAULT + "');";

    /**
     * Overwrites only conf_ft_value of the KT_HIGH row with '1.5' from KT_HIGH_DEFAULT. Unlike the
     * inserts it never conflicts on conf_name, and with no KT_HIGH row it changes zero rows
     * without error. The explicit toString gives the same text that plain concatenation would.
     */
    public static final String KT_HIGH_UPDATE = " UPDATE setting SET conf_ft_value='" + DefaultSettings.KT_HIGH_DEFAULT.toString() + "' WHERE conf_name='KT_HIGH';";

    /**
     * The CLEARMEMORY_SYNC, TIME_24_12_SYNC and BUZZER_SYNC rows as three separate statements,
     * each an integer-typed setting (type 0) that starts at 0, matching their entries in
     * INSERT_DEFAULT_SETTINGS.
     */
    public static final String[] MEMORY_SYNC_INSERTS = new String[]{
            " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('CLEARMEMORY_SYNC', 0, '0');",
            " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('TIME_24_12_SYNC', 0, '0');",
            " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('BUZZER_SYNC', 0, '0');"};
}
