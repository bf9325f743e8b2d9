/*
 * Bundles unrelated jobs, each chosen by a constructor: compacting the a2.b passed in by dropping
 * the border row and column around each region, recycling wheel item views, and reading and
 * writing meter profiles and medical records through two tables. Each method casts the untyped
 * fields meterStore, store and target to what its own constructor put there. On an instance built
 * by another constructor, it fails with a cast or null-pointer exception. readCodeword calls
 * readModule eight times over the two a2.b values the first constructor leaves in store and
 * meterStore. The save methods build each record with buildRecord before inserting it through
 * store.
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
import wheel.ItemRange;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.widget.wheel.WheelView;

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
     * Accepts only an even row count from 8 to 144 and an even column count. It then needs an
     * entry in e2.b.h whose b and c equal those counts exactly. Any other input throws the
     * exception from l1.e_2.a().
     */
    public RecordDatabase(a2.b matrix) throws l1.e_2 {
        int rows = matrix.b;
        if (rows >= 8 && rows <= 144 && (rows & 1) == 0) {
            e2.b[] versions = e2.b.h;
            if ((rows & 1) == 0) {
                int columns = matrix.a;
                if ((columns & 1) == 0) {
                    e2.b[] candidates = e2.b.h;
                    // The first entry that matches both dimensions wins, and later entries are not
                    // examined.
                    for (e2.b version : candidates) {
                        int versionRows = version.b;
                        if (versionRows == rows) {
                            int versionColumns = version.c;
                            if (versionColumns == columns) {
                                this.target = version;
                                if (rows != versionRows) {
                                    throw new IllegalArgumentException("Dimension of bitMarix must match the version size");
                                }
                                int regionRows = ((e2.b)this.target).d;
                                // Integer division gives the region count per axis. For example,
                                // rows 36 with d 16 gives 2 regions, each taking d plus two rows
                                // of the source.
                                int regionsY = versionRows / regionRows;
                                int regionColumns = ((e2.b)this.target).e;
                                int regionsX = versionColumns / regionColumns;
                                // Copies the data regions without their alignment patterns
                                a2.b mapping = new a2.b(regionsX * regionColumns, regionsY * regionRows);
                                for (int y = 0; y < regionsY; ++y) {
                                    int rowOffset = y * regionRows;
                                    for (int x = 0; x < regionsX; ++x) {
                                        int columnOffset = x * regionColumns;
                                        int i = 0;
                                        while (i < regionRows) {
                                            // Each source region is regionRows + 2 rows tall and
                                            // its first row is skipped. With regionRows 16, y 1
                                            // and i 0, row 1 + 18 = 19 is read and row 16 is
                                            // written.
                                            int readRow = (i + 1) + (regionRows + 2) * y;
                                            int writeRow = rowOffset + i;
                                            int j;
                                            for (j = 0; j < regionColumns; ++j) {
                                                // Columns use the same stride of regionColumns + 2
                                                // with a one-cell offset. mapping.g runs only where
                                                // matrix.c is true at the source cell, so other
                                                // destination cells keep what the new a2.b starts
                                                // with.
                                                if (matrix.c((j + 1) + (x * (regionColumns + 2)), readRow)) {
                                                    mapping.g(columnOffset + j, writeRow);
                                                }
                                            }
                                            ++i;
                                        }
                                    }
                                }
                                this.store = mapping;
                                // This second a2.b has the same width and height, and readModule
                                // passes every visited position to it through g.
                                this.meterStore = new a2.b(mapping.a, mapping.b);
                                return;
                            }
                        }
                    }
                    // Reached when no entry in e2.b.h matches both dimensions.
                    throw l1.e_2.a();
                }
            }
            throw l1.e_2.a();
        }
        throw l1.e_2.a();
    }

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
     * Leaves store and meterStore null; recycleItems creates LinkedLists for them on first use.
     */
    public RecordDatabase(WheelView view) {
        this.target = view;
    }

    /**
     * Removes the child views outside the given range and keeps them for reuse.
     */
    public final int recycleItems(LinearLayout layout, int firstItem, ItemRange itemsRange) {
        // current is the item index of the child at position q. It advances on every pass, while q
        // advances only when a child is kept, because removing a child shifts the next one into
        // position q.
        int current = firstItem;
        int q = 0;
        while (q < layout.getChildCount()) {
            int first = itemsRange.start;
            // Kept children have an index from start through start + count - 1; a count of 0 or
            // less keeps none.
            if (!(current >= first && current <= first + itemsRange.count - 1)) {
                View view = layout.getChildAt(q);
                WheelView wheel = (WheelView) this.target;
                final int itemsCount = wheel.getViewAdapter().getItemsCount();
                // On a non-cyclic wheel, a view whose index is outside 0 to itemsCount - 1 goes to
                // meterStore; every other removed view goes to store.
                if ((current < 0 || current >= itemsCount) && !wheel.cyclic) {
                    List<View> list = (List<View>) this.meterStore;
                    if (list == null) {
                        list = new LinkedList<View>();
                    }
                    list.add(view);
                    this.meterStore = list;
                } else {
                    int count2 = current;
                    // Adding itemsCount until the index is non-negative, then taking the
                    // remainder, brings a cyclic index into range; for example, -3 with 10 items
                    // gives 7.
                    while (count2 < 0) {
                        count2 += itemsCount;
                    }
                    int index = count2 % itemsCount;
                    List<View> list = (List<View>) this.store;
                    if (list == null) {
                        list = new LinkedList<View>();
                    }
                    list.add(view);
                    this.store = list;
                }
                layout.removeViewAt(q);
                // Only removals at position 0 move the first item forward. For example, firstItem
                // 3 with children 3 to 7 and range start 5, count 2 removes 3 and 4 here, removes
                // 7 at position 2, and returns 5.
                if (q == 0) {
                    firstItem++;
                }
            } else {
                q++;
            }
            current++;
        }
        return firstItem;
    }

    /**
     * Wraps a row or column that falls before the first one onto the opposite edge, with a shift.
     * It then gives the final position to meterStore.g and returns store.c at that position, so it
     * needs the matrix constructor's fields.
     */
    public final boolean readModule(int row, int column, int numRows, int numColumns) {
        int adjustedColumn;
        if (row < 0) {
            int wrappedRow = row + numRows;
            // Addition binds tighter than &, so this is 4 - ((numRows + 4) & 7). With numRows 10,
            // row -1 and column 3, the result is row 9 and column 4 - 6 + 3 = 1.
            adjustedColumn = 4 - (numRows + 4 & 7) + column;
            row = wrappedRow;
        } else {
            adjustedColumn = column;
        }
        if (adjustedColumn < 0) {
            int wrappedColumn = adjustedColumn + numColumns;
            // A negative column wraps by numColumns and moves the row by the same formula; with
            // numColumns 10 and column -2, the column becomes 8 and the row drops by 2.
            int rowShift = 4 - (numColumns + 4 & 7);
            column = wrappedColumn;
            row = row + rowShift;
        } else {
            column = adjustedColumn;
        }
        ((a2.b)this.meterStore).g(column, row);
        // The g call on meterStore has already run for this position, whatever this read returns.
        return ((a2.b)this.store).c(column, row);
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
            record.profileId = profile.id;
        }
        // formattedValues is set only when the measurement carries at least one data entry.
        if (measurement.data.size() > 0) {
            record.formattedValues = measurement.formatValues();
        }
        record.syncState = 0;
        if (measurement instanceof GlucoseMeasurement) {
            GlucoseMeasurement glucose = (GlucoseMeasurement)measurement;
            record.timestamp = glucose.date.getTime();
            record.type = 1;
            // The same code from unit2 fills both unitCode and stripCode; saveRecord later
            // overwrites the category, and for glucose also stripCode.
            StripType unit = glucose.unit2;
            record.unitCode = unit.code;
            record.displayUnit = glucose.displayUnit.code;
            record.value = glucose.value;
            record.stripCode = unit.code;
            record.lowLimit = glucose.lowLimit;
            record.highLimit = glucose.highLimit;
            record.status = glucose.status;
            record.confirmed = glucose.confirmed;
            // The EAT_TIME preference, read with DefaultSettings.DEFAULT_ONE_FLOAT as its default,
            // becomes the offset classify uses along with the timestamp and map.
            int eatOffset = UnitConverter.toEatOffset((Float) PrefsUtils.getPreference(context, "EAT_TIME", DefaultSettings.DEFAULT_ONE_FLOAT));
            int[] classification = UnitConverter.classify(unit, record.timestamp, map, eatOffset);
            // classify returns the meal context first and the category second.
            record.mealContext = classification[0];
            record.category = classification[1];
            // The category overrides the meal context: 2, 4 and 6 give 1; 3, 5 and 7 give 2; 8
            // gives 3; 9 gives 4; any other category keeps the classified value. For example,
            // category 5 hits case 3 and gives meal context 2.
            switch (record.category - 2) {
                case 0:
                case 2:
                case 4: {
                    record.mealContext = 1;
                    break;
                }
                case 1:
                case 3:
                case 5: {
                    record.mealContext = 2;
                    break;
                }
                case 6: {
                    record.mealContext = 3;
                    break;
                }
                default:
                    break;
                case 7: {
                    record.mealContext = 4;
                    break;
                }
            }
        } else {
            // Each non-glucose kind has its own type code from 90 to 96 and takes its unit from
            // measureUnit.
            if (measurement instanceof HematocritMeasurement) {
                HematocritMeasurement m = (HematocritMeasurement)measurement;
                record.timestamp = m.date.getTime();
                record.type = 90;
                record.unitCode = m.measureUnit.code;
                // Hematocrit and cholesterol values are truncated with an int cast; the other
                // kinds are assigned as they are.
                record.value = (int)m.value;
                record.lowLimit = m.lowLimit;
                record.highLimit = m.highLimit;
                record.status = m.status;
                record.confirmed = m.confirmed;
            } else if (measurement instanceof KetoneMeasurement) {
                KetoneMeasurement m = (KetoneMeasurement)measurement;
                record.timestamp = m.date.getTime();
                record.type = 92;
                record.unitCode = m.measureUnit.code;
                record.value = m.value;
                record.lowLimit = m.lowLimit;
                record.highLimit = m.highLimit;
                record.status = m.status;
                record.confirmed = m.confirmed;
            } else if (measurement instanceof HemoglobinMeasurement) {
                HemoglobinMeasurement m = (HemoglobinMeasurement)measurement;
                record.timestamp = m.date.getTime();
                record.type = 91;
                record.unitCode = m.measureUnit.code;
                record.value = m.value;
                record.lowLimit = m.lowLimit;
                record.highLimit = m.highLimit;
                record.status = m.status;
                record.confirmed = m.confirmed;
            } else if (measurement instanceof LactateMeasurement) {
                LactateMeasurement m = (LactateMeasurement)measurement;
                record.timestamp = m.date.getTime();
                record.type = 93;
                record.unitCode = m.measureUnit.code;
                record.value = m.value;
                record.lowLimit = m.lowLimit;
                record.highLimit = m.highLimit;
                record.status = m.status;
                record.confirmed = m.confirmed;
            } else if (measurement instanceof UricAcidMeasurement) {
                UricAcidMeasurement m = (UricAcidMeasurement)measurement;
                record.timestamp = m.date.getTime();
                record.type = 94;
                record.unitCode = m.measureUnit.code;
                record.value = m.value;
                record.lowLimit = m.lowLimit;
                record.highLimit = m.highLimit;
                record.status = m.status;
                record.confirmed = m.confirmed;
            } else if (measurement instanceof CholesterolMeasurement) {
                CholesterolMeasurement m = (CholesterolMeasurement)measurement;
                record.timestamp = m.date.getTime();
                record.type = 95;
                record.unitCode = m.measureUnit.code;
                record.value = (int)m.value;
                record.lowLimit = m.lowLimit;
                record.highLimit = m.highLimit;
                record.status = m.status;
                record.confirmed = m.confirmed;
            } else if (measurement instanceof TriglycerideMeasurement) {
                TriglycerideMeasurement m = (TriglycerideMeasurement)measurement;
                record.timestamp = m.date.getTime();
                record.type = 96;
                record.unitCode = m.measureUnit.code;
                record.value = m.value;
                record.lowLimit = m.lowLimit;
                record.highLimit = m.highLimit;
                record.status = m.status;
                record.confirmed = m.confirmed;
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
                found.mac = cursor.getString(cursor.getColumnIndexOrThrow("device_mac"));
                found.type = cursor.getString(cursor.getColumnIndexOrThrow("device_type"));
                found.lastImport = cursor.getBlob(cursor.getColumnIndexOrThrow("last_import"));
                profile = found;
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
        return profile;
    }

    /**
     * Builds the record, then replaces its category with type.code and sets origin to 1. The meal
     * context stays as buildRecord derived it from the classified category.
     */
    public final void saveRecord(MainActivity activity, Measurement measurement, StripType type,
                           MeterProfile meterProfile, HashMap difs, boolean confirmedOnSave) {
        MedicalRecord record = buildRecord(activity, meterProfile, measurement, difs);
        record.category = type.code;
        record.confirmedOnSave = confirmedOnSave ? 1 : 0;
        record.origin = 1;
        // For glucose, the strip code is also replaced with type.code.
        if (measurement instanceof GlucoseMeasurement) {
            record.stripCode = type.code;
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
                record.confirmedOnSave = confirmedOnSave ? 1 : 0;
                record.origin = origin;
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
            profile.type = type;
            profile.deviceId = deviceId;
            profile.mac = mac;
            RecordDao table = (MeterProfileTable)this.meterStore;
            HashMap<String, Object> values = new HashMap<String, Object>();
            values.put("device_id", profile.deviceId);
            values.put("device_mac", profile.mac);
            values.put("device_type", profile.type);
            // lastImport is whatever a new MeterProfile holds, since nothing sets it here.
            values.put("last_import", profile.lastImport);
            table.insert(values);
        }
    }

    /**
     * Packs eight readModule results into an int from 0 to 255, the first in bit 7 and the last in
     * bit 0. They read columns column-2 and column-1 of row-2, then columns column-2 to column of
     * row-1 and of row. For example, only the first and last being true gives 128 + 1 = 129.
     */
    public final int readCodeword(int row, int column, int numRows, int numColumns) {
        // Each step shifts the bits read so far left by one before the next result is ORed into
        // bit 0.
        int value = (readModule(row - 2, column - 2, numRows, numColumns) ? 1 : 0) << 1;
        value = (readModule(row - 2, column - 1, numRows, numColumns) ? value | 1 : value) << 1;
        value = (readModule(row - 1, column - 2, numRows, numColumns) ? value | 1 : value) << 1;
        value = (readModule(row - 1, column - 1, numRows, numColumns) ? value | 1 : value) << 1;
        value = (readModule(row - 1, column, numRows, numColumns) ? value | 1 : value) << 1;
        value = (readModule(row, column - 2, numRows, numColumns) ? value | 1 : value) << 1;
        value = (readModule(row, column - 1, numRows, numColumns) ? value | 1 : value) << 1;
        return readModule(row, column, numRows, numColumns) ? value | 1 : value;
    }

}
