/*
 * Bundles unrelated jobs, each chosen by a constructor: compacting the a2.b passed in by dropping
 * the border row and column around each region, recycling wheel item views, and reading and
 * writing meter profiles and medical records through two tables. Each method casts the untyped
 * fields meterStore, store and target to what its own constructor put there. On an instance built
 * by another constructor, it fails with a cast or null-pointer exception. readCodeword calls
 * readModule eight times over the two a2.b values the first constructor leaves in store and
 * meterStore. The save methods build each record with buildRecord before inserting it through
 * store. The a2.b constructor with readModule and readCodeword now lives in RecordDatabaseResidue
 * (out of the build) and the wheel recycling in com.velveria.tdlink.hm2.widget.wheel.WheelRecycle.
 */
package flags;

import app.health.db.MedicalRecordTable;
import app.health.db.MeterProfileTable;
import app.telehealth.DefaultSettings;
import db.RecordDao;
import lab.CholesterolMeasurement;
import lab.GlucoseMeasurement;
import lab.HematocritMeasurement;
import lab.HemoglobinMeasurement;
import lab.KetoneMeasurement;
import lab.LactateMeasurement;
import lab.Measurement;
import lab.TriglycerideMeasurement;
import lab.UricAcidMeasurement;
import measure.StripType;
import model.MedicalRecord;
import model.MeterProfile;
import unit.UnitConverter;
import app.database.PrefsUtils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.velveria.tdlink.hm2.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public final class RecordDatabase {

    /**
     * Holds the meter table, an empty ArrayList, a second a2.b sized like store, or a lazily
     * created list of views recycled for out-of-range indices, depending on the constructor.
     */
    public Object meterStore;
    /**
     * Holds the record table, the list Tracked instances append to, the compacted a2.b, or a
     * lazily created list of recycled item views.
     */
    public Object store;
    /**
     * Holds the matched e2.b entry, the Context, an ArrayList, or the WheelView whose adapter and
     * cyclic flag recycleItems reads.
     */
    public final Object target;

    /**
     * Both tables share db, and only the meter table receives the demo flag.
     */
    public RecordDatabase(SQLiteDatabase db, boolean demo, Context context) {
        this.meterStore = new MeterProfileTable(db, demo);
        this.store = new MedicalRecordTable(db, 0);
        this.target = context;
    }

    /**
     * InstanceHolder builds this form; only store is used from it, as the list every Tracked
     * constructor appends to.
     */
    public RecordDatabase() {
        this.store = new ArrayList<>();
        this.meterStore = new ArrayList<>();
        this.target = new ArrayList<>();
    }

    /**
     * Copies the fields every measurement kind shares, then those of the one matching subtype.
     * measurement must not be null because its data list is read first. profile may be null, which
     * leaves profileId unset. An unmatched subtype leaves timestamp, type and the value fields at
     * their defaults.
     */
    public static MedicalRecord buildRecord(Context context, MeterProfile profile, Measurement measurement, HashMap map) {
        MedicalRecord record = new MedicalRecord();
        if (profile != null) {
            record.meterProfileId = profile.id;
        }
        // formattedValues is set only when the measurement carries at least one data entry.
        if (measurement.data.size() > 0) {
            record.rawData = measurement.formatValues();
        }
        record.recStatus = 0;
        if (measurement instanceof GlucoseMeasurement) {
            GlucoseMeasurement glucose = (GlucoseMeasurement)measurement;
            record.datetime = glucose.date.getTime();
            record.type = 1;
            // The same code from unit2 fills both value4 and type2; saveRecord later
            // overwrites measureSlot, and for glucose also type2.
            StripType unit = glucose.unit2;
            record.value4 = unit.code;
            record.type1 = glucose.displayUnit.code;
            record.value1 = glucose.value;
            record.type2 = unit.code;
            record.value6 = glucose.lowLimit;
            record.value7 = glucose.highLimit;
            record.value8 = glucose.status;
            record.supportMeterSpecRange = glucose.confirmed;
            // The EAT_TIME preference, read with DefaultSettings.DEFAULT_ONE_FLOAT as its default,
            // becomes the offset classify uses along with the timestamp and map.
            int eatOffset = UnitConverter.toEatOffset((Float) PrefsUtils.getPreference(context, "EAT_TIME", DefaultSettings.DEFAULT_ONE_FLOAT));
            int[] classification = UnitConverter.classify(unit, record.datetime, map, eatOffset);
            // classify returns the meal context first and the category second.
            record.value5 = classification[0];
            record.measureSlot = classification[1];
            // The category overrides the meal context: 2, 4 and 6 give 1; 3, 5 and 7 give 2; 8
            // gives 3; 9 gives 4; any other category keeps the classified value. For example,
            // category 5 hits case 3 and gives meal context 2.
            switch (record.measureSlot - 2) {
                case 0:
                case 2:
                case 4: {
                    record.value5 = 1;
                    break;
                }
                case 1:
                case 3:
                case 5: {
                    record.value5 = 2;
                    break;
                }
                case 6: {
                    record.value5 = 3;
                    break;
                }
                default:
                    break;
                case 7: {
                    record.value5 = 4;
                    break;
                }
            }
        } else {
            // Each non-glucose kind has its own type code from 90 to 96 and takes its unit from
            // measureUnit.
            if (measurement instanceof HematocritMeasurement) {
                HematocritMeasurement m = (HematocritMeasurement)measurement;
                record.datetime = m.date.getTime();
                record.type = 90;
                record.value4 = m.measureUnit.code;
                // Hematocrit and cholesterol values are truncated with an int cast; the other
                // kinds are assigned as they are.
                record.value1 = (int)m.value;
                record.value6 = m.lowLimit;
                record.value7 = m.highLimit;
                record.value8 = m.status;
                record.supportMeterSpecRange = m.confirmed;
            } else if (measurement instanceof KetoneMeasurement) {
                KetoneMeasurement m = (KetoneMeasurement)measurement;
                record.datetime = m.date.getTime();
                record.type = 92;
                record.value4 = m.measureUnit.code;
                record.value1 = m.value;
                record.value6 = m.lowLimit;
                record.value7 = m.highLimit;
                record.value8 = m.status;
                record.supportMeterSpecRange = m.confirmed;
            } else if (measurement instanceof HemoglobinMeasurement) {
                HemoglobinMeasurement m = (HemoglobinMeasurement)measurement;
                record.datetime = m.date.getTime();
                record.type = 91;
                record.value4 = m.measureUnit.code;
                record.value1 = m.value;
                record.value6 = m.lowLimit;
                record.value7 = m.highLimit;
                record.value8 = m.status;
                record.supportMeterSpecRange = m.confirmed;
            } else if (measurement instanceof LactateMeasurement) {
                LactateMeasurement m = (LactateMeasurement)measurement;
                record.datetime = m.date.getTime();
                record.type = 93;
                record.value4 = m.measureUnit.code;
                record.value1 = m.value;
                record.value6 = m.lowLimit;
                record.value7 = m.highLimit;
                record.value8 = m.status;
                record.supportMeterSpecRange = m.confirmed;
            } else if (measurement instanceof UricAcidMeasurement) {
                UricAcidMeasurement m = (UricAcidMeasurement)measurement;
                record.datetime = m.date.getTime();
                record.type = 94;
                record.value4 = m.measureUnit.code;
                record.value1 = m.value;
                record.value6 = m.lowLimit;
                record.value7 = m.highLimit;
                record.value8 = m.status;
                record.supportMeterSpecRange = m.confirmed;
            } else if (measurement instanceof CholesterolMeasurement) {
                CholesterolMeasurement m = (CholesterolMeasurement)measurement;
                record.datetime = m.date.getTime();
                record.type = 95;
                record.value4 = m.measureUnit.code;
                record.value1 = (int)m.value;
                record.value6 = m.lowLimit;
                record.value7 = m.highLimit;
                record.value8 = m.status;
                record.supportMeterSpecRange = m.confirmed;
            } else if (measurement instanceof TriglycerideMeasurement) {
                TriglycerideMeasurement m = (TriglycerideMeasurement)measurement;
                record.datetime = m.date.getTime();
                record.type = 96;
                record.value4 = m.measureUnit.code;
                record.value1 = m.value;
                record.value6 = m.lowLimit;
                record.value7 = m.highLimit;
                record.value8 = m.status;
                record.supportMeterSpecRange = m.confirmed;
            }
        }
        return record;
    }

    /**
     * Returns null for a null or empty mac without querying. Otherwise it returns the first row
     * whose device_mac equals mac, or null if there is none.
     */
    public final MeterProfile findMeterProfile(String mac) {
        MeterProfile profile = null;
        if (!TextUtils.isEmpty(mac)) {
            MeterProfileTable table = (MeterProfileTable) this.meterStore;
            ArrayList<Object> args = new ArrayList<Object>();
            ArrayList<String> columns = new ArrayList<String>();
            columns.add("_id");
            columns.add("device_id");
            columns.add("device_mac");
            columns.add("device_type");
            columns.add("last_import");
            String joinColumns = RecordDao.joinColumns(columns);
            StringBuilder sb = new StringBuilder();
            sb.append(" SELECT " + joinColumns);
            // isDemo chooses between the demo and the regular profile table.
            sb.append((" FROM " + (table.isDemo ? "demo_meter_profile" : "meter_profile")));
            // The always-true condition lets each filter be appended with AND, and mac is bound as
            // a parameter rather than joined into the text.
            sb.append(" WHERE 1 = 1 ");
            if (!TextUtils.isEmpty(mac)) {
                sb.append(" AND device_mac = ? ");
                args.add(mac);
            }
            String sql = sb.toString();
            Cursor cursor = table.query(sql, args);
            // mac is non-empty here, so the cursor always moves to the first row, and with several
            // matches only that row is read.
            if (!TextUtils.isEmpty(mac)) {
                cursor.moveToFirst();
            } else {
                cursor.moveToLast();
            }
            if (cursor.getCount() > 0) {
                MeterProfile found = new MeterProfile();
                found.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                found.deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
                found.deviceMac = cursor.getString(cursor.getColumnIndexOrThrow("device_mac"));
                found.deviceType = cursor.getString(cursor.getColumnIndexOrThrow("device_type"));
                found.lastImport = cursor.getBlob(cursor.getColumnIndexOrThrow("last_import"));
                profile = found;
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
        return profile;
    }

    /**
     * Builds the record, then replaces its measureSlot with type.code and sets extensionId to 1. The meal
     * context stays as buildRecord derived it from the classified category.
     */
    public final void saveRecord(MainActivity activity, Measurement measurement, StripType type,
                           MeterProfile meterProfile, HashMap difs, boolean confirmedOnSave) {
        MedicalRecord record = buildRecord(activity, meterProfile, measurement, difs);
        record.measureSlot = type.code;
        record.isDemo = confirmedOnSave ? 1 : 0;
        record.extensionId = 1;
        // For glucose, the strip code is also replaced with type.code.
        if (measurement instanceof GlucoseMeasurement) {
            record.type2 = type.code;
        }
        ((MedicalRecordTable)this.store).insertRecord(record);
    }

    /**
     * Inserts one record per non-null measurement, going from the last list element to the first,
     * so rows are inserted in reverse list order. Category and strip code keep buildRecord's
     * values, and origin is the caller's.
     */
    public final void saveRecords(Context context, ArrayList<Measurement> records, MeterProfile meterProfile,
                  HashMap map, boolean confirmedOnSave, int origin) {
        int i = records.size() - 1;
        while (i >= 0) {
            Measurement measurement = records.get(i);
            if (measurement != null) {
                MedicalRecord record = buildRecord(context, meterProfile, measurement, map);
                record.isDemo = confirmedOnSave ? 1 : 0;
                record.extensionId = origin;
                ((MedicalRecordTable)this.store).insertRecord(record);
            }
            --i;
        }
    }

    /**
     * Inserts a profile only when countProfiles reports none for mac, so repeated calls for one
     * device add a single row. The keys match the columns findMeterProfile reads.
     */
    public final void registerDevice(String mac, String type, String deviceId) {
        if (((MeterProfileTable)this.meterStore).countProfiles(mac) == 0) {
            MeterProfile profile = new MeterProfile();
            profile.deviceType = type;
            profile.deviceId = deviceId;
            profile.deviceMac = mac;
            RecordDao table = (MeterProfileTable)this.meterStore;
            HashMap<String, Object> values = new HashMap<String, Object>();
            values.put("device_id", profile.deviceId);
            values.put("device_mac", profile.deviceMac);
            values.put("device_type", profile.deviceType);
            // lastImport is whatever a new MeterProfile holds, since nothing sets it here.
            values.put("last_import", profile.lastImport);
            table.insert(values);
        }
    }

}
