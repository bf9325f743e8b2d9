/*
 * Builds summary statistics over stored health readings for a date range. loadReadings queries the
 * record table through dao and turns each row into a glucose or chemistry item, and both
 * getGlucoseStats and getLabStats start from that list. Each stats method makes one AnalysisResult
 * per group and feeds accepted readings to tally, which tracks min, max and the low, normal and
 * high counts. A separate running sum per group then gives that group's average through
 * roundRatio. Target limits come from stored preferences read through the caller's activity, and
 * getInstance hands out one shared instance.
 */
package app.settings;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.health.db.MedicalRecordTable;
import app.telehealth.DefaultSettings;
import app.telehealth.TargetFilter;
import format.DateFormatter;
import measure.MeasureType;
import model.AnalysisResult;
import model.MedicalRecord;
import record.BgRecord;
import record.ChemRecord;
import record.RecordItem;
import unit.UnitConverter;
import app.database.NumberUtils;
import app.database.PrefsUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public final class ReadingStats {

    /**
     * Shared instance, created on the first getInstance call; it is a plain public static field,
     * so it can also be read or replaced directly.
     */
    public static ReadingStats instance;
    /**
     * Table access object that loadReadings uses for the range query; it is built once per
     * instance from the database given to the constructor.
     */
    public final MedicalRecordTable dao;

    /**
     * Divides d by d2 and rounds half up to the given number of decimals, e.g. 100 / 3 with digits
     * 1 gives round(333.33) = 333, then 33.3; digits of 0 or less round to a whole number. Callers
     * check that d2 is above 0 before calling.
     */
    public static double roundRatio(double d, double d2, int digits) {
        double quotient = d / d2;
        return digits > 0 ? (Math.round(Math.pow(10.0, (double) digits) * quotient) / Math.pow(10.0, (double) digits)) : (double) Math.round(quotient);
    }

    // Updates min/max and counts the value as low, normal or high; a bound of -1 is not checked.
    public static void tally(double low, double high, double value, AnalysisResult row) {

        // A max or min of 0 counts as not yet set, so the first value always replaces it;
        // comparisons run in float precision.
        if (row.max == 0.0d || (float) value > (float) row.max) {
            row.max = (float) value;
        }
        if (row.min == 0.0d || (float) value < (float) row.min) {
            row.min = (float) value;
        }

        // Low is checked before high and both bounds are strict: with low 70 and high 180, 65
        // counts as low, 70 and 180 count as normal, and 181 counts as high.
        if (low != -1.0d && (float) value < (float) low) {
            row.lowCount += 1.0;
        } else if (high != -1.0d && (float) value > (float) high) {
            row.highCount += 1.0;
        } else {
            row.normalCount += 1.0;
        }
        // totalCount rises by one per call, so for a row fed only through tally it equals lowCount
        // + normalCount + highCount.
        row.totalCount += 1.0;
    }

    /**
     * getInstance calls this only when no shared instance exists yet.
     */
    public ReadingStats(SQLiteDatabase sqLiteDatabase) {
        this.dao = new MedicalRecordTable(sqLiteDatabase, 0);
    }

    /**
     * Creates the shared instance under the class lock; after the first call, the database and
     * flag arguments are ignored and the same instance comes back.
     */
    public static synchronized ReadingStats getInstance(SQLiteDatabase sqLiteDatabase, boolean flag) {
        if (instance == null) {
            instance = new ReadingStats(sqLiteDatabase);
        }
        return instance;
    }

    /**
     * Returns BgRecord or ChemRecord items for records from startDate through the last millisecond
     * of endDate. Both dates are sent as epoch-millisecond strings; a null date is sent as an
     * empty string, and flag goes straight to the query.
     */
    public final ArrayList loadReadings(Date startDate, Date endDate, boolean flag) {
        String startMs;
        if (startDate == null) {
            startMs = "";
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            // DateFormatter.setStartOfDay adjusts the calendar in place before its millisecond
            // value is taken.
            DateFormatter.setStartOfDay(calendar);
            startMs = String.valueOf(calendar.getTimeInMillis());
        }

        String endMs;
        if (endDate == null) {
            endMs = "";
        } else {
            // Last millisecond of the end day
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endDate);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            endMs = String.valueOf(calendar.getTimeInMillis());
        }

        // The first argument is left empty; the start and end bounds are the strings built above.
        ArrayList rows = this.dao.queryRecordsInRange("", startMs, endMs, flag);

        ArrayList out = new ArrayList();
        for (MedicalRecord rec : (ArrayList<MedicalRecord>) rows) {
            // Records with type 1 become glucose items and every other type becomes a chemistry
            // item; the casts in both stats methods rely on this split.
            RecordItem item = rec.type == 1 ? new BgRecord() : new ChemRecord();
            item.id = rec.id;
            item.date = new Date(rec.datetime);
            if (item instanceof BgRecord) {
                BgRecord bg = (BgRecord) item;
                bg.value1 = rec.value1;
                // The integer tag is converted with UnitConverter.toTag, and getGlucoseStats later
                // groups readings by the ordinal of this value.
                bg.value4 = UnitConverter.toTag((int) rec.value4);
                // measureType comes from the record type; getGlucoseStats keeps only BG items and
                // getLabStats switches on this ordinal.
                bg.measureType = UnitConverter.convertType(rec.type);
                bg.type1 = UnitConverter.toTag(rec.type1);
                bg.supportMeterSpecRange = rec.supportMeterSpecRange;
                bg.value8 = rec.value8;
            } else {
                ChemRecord chem = (ChemRecord) item;
                chem.value1 = rec.value1;
                chem.measureType = UnitConverter.convertType(rec.type);
                chem.type1 = UnitConverter.toTag(rec.type1);
                // value6 and value7 act as the lower and upper accept limits in getLabStats when
                // supportMeterSpecRange is 1.
                chem.value6 = rec.value6;
                chem.value7 = rec.value7;
                int v = rec.value8;
                chem.supportMeterSpecRange = rec.supportMeterSpecRange;
                chem.value8 = v;
            }
            out.add(item);
        }
        return out;
    }

    /**
     * Returns null when the range has no readings; otherwise it returns a map from TargetFilter
     * AC, PC, Gen and All to their rows. The limits for each meal group are integer preferences,
     * with defaults from DefaultSettings.
     */
    public final HashMap getGlucoseStats(Date startDate, Date endDate, FragmentActivity context, boolean z) {
        ArrayList loadReadings = loadReadings(startDate, endDate, z);

        if (loadReadings.size() == 0) {
            return null;
        }

        int acLow = ((Integer) PrefsUtils.getPreference(context, "AC_TARGET_LOW", DefaultSettings.AC_TARGET_LOW_DEFAULT)).intValue();
        int acHigh = ((Integer) PrefsUtils.getPreference(context, "AC_TARGET_HIGH", DefaultSettings.AC_TARGET_HIGH_DEFAULT)).intValue();
        int pcLow = ((Integer) PrefsUtils.getPreference(context, "PC_TARGET_LOW", DefaultSettings.PC_TARGET_LOW_DEFAULT)).intValue();
        int pcHigh = ((Integer) PrefsUtils.getPreference(context, "PC_TARGET_HIGH", DefaultSettings.PC_TARGET_HIGH_DEFAULT)).intValue();
        int genLow = ((Integer) PrefsUtils.getPreference(context, "GEN_TARGET_LOW", DefaultSettings.GEN_TARGET_LOW_DEFAULT)).intValue();
        int genHigh = ((Integer) PrefsUtils.getPreference(context, "GEN_TARGET_HIGH", DefaultSettings.GEN_TARGET_HIGH_DEFAULT)).intValue();

        AnalysisResult allRow = new AnalysisResult();
        AnalysisResult genRow = new AnalysisResult();
        AnalysisResult acRow = new AnalysisResult();
        AnalysisResult pcRow = new AnalysisResult();

        double genSum = 0.0d;
        double sum = 0.0d;
        double pcSum = 0.0d;
        double acSum = 0.0d;
        for (RecordItem item : (ArrayList<RecordItem>) loadReadings) {
            // The ternary casts by runtime class, relying on loadReadings producing only BgRecord
            // or ChemRecord items.
            MeasureType type = item instanceof BgRecord ? ((BgRecord) item).measureType : ((ChemRecord) item).measureType;

            if (type == MeasureType.BG) {
                BgRecord bgRec = (BgRecord) item;
                // With the range flag set, only readings whose value8 is 1 are kept. Otherwise
                // readings outside 20 to 600 inclusive are skipped, e.g. 19.9 and 600.1 are
                // dropped while 20 and 600 stay.
                if (bgRec.supportMeterSpecRange == 1) {
                    if (bgRec.value8 != 1) {
                        continue;
                    }
                } else {
                    if (bgRec.value1 < 20.0d || bgRec.value1 > 600.0d) {
                        continue;
                    }
                }
                sum += bgRec.value1;
                // Meal tag: 0 general, 1 before meal, 2 after meal
                int ordinal = bgRec.value4.ordinal();
                if (ordinal == 0) {
                    genSum += bgRec.value1;
                    tally((double) genLow, (double) genHigh, bgRec.value1, genRow);
                } else if (ordinal == 1) {
                    acSum += bgRec.value1;
                    tally((double) acLow, (double) acHigh, bgRec.value1, acRow);
                } else if (ordinal == 2) {
                    pcSum += bgRec.value1;
                    tally((double) pcLow, (double) pcHigh, bgRec.value1, pcRow);
                }
            }
        }
        // The All row is built from the three meal rows rather than tallied itself, so its min and
        // max keep their defaults; e.g. 3 AC, 2 PC and 5 general readings give totalAll 10.
        double totalAll = (double) ((int) (acRow.totalCount + pcRow.totalCount + genRow.totalCount));
        double totalLow = (double) ((int) (acRow.lowCount + pcRow.lowCount + genRow.lowCount));
        double totalNormal = (double) ((int) (acRow.normalCount + pcRow.normalCount + genRow.normalCount));
        double totalHigh = (double) ((int) (acRow.highCount + pcRow.highCount + genRow.highCount));
        allRow.totalCount = totalAll;
        allRow.lowCount = totalLow;
        allRow.normalCount = totalNormal;
        allRow.highCount = totalHigh;
        // An average is computed only for rows that have readings, which avoids dividing by zero;
        // empty rows report 0. Example: acSum 330 over 3 readings gives 110.0.
        acRow.average = acRow.totalCount > 0.0d ? roundRatio(acSum, acRow.totalCount, 1) : 0.0d;
        pcRow.average = pcRow.totalCount > 0.0d ? roundRatio(pcSum, pcRow.totalCount, 1) : 0.0d;
        genRow.average = genRow.totalCount > 0.0d ? roundRatio(genSum, genRow.totalCount, 1) : 0.0d;
        allRow.average = totalAll > 0.0d ? roundRatio(sum, totalAll, 1) : 0.0d;
        HashMap outMap = new HashMap();
        outMap.put(TargetFilter.AC, acRow);
        outMap.put(TargetFilter.PC, pcRow);
        outMap.put(TargetFilter.Gen, genRow);
        outMap.put(TargetFilter.All, allRow);
        return outMap;
    }

    /**
     * Returns null when the range has no readings; otherwise it returns a map from six MeasureType
     * keys to their rows. Each chemistry reading is routed by its measureType ordinal and
     * range-checked against the record's value6 and value7 or against fixed bounds. Where a
     * display unit applies it is then converted, summed and tallied against its preference limits.
     */
    public final HashMap getLabStats(Date startDate, Date endDate, FragmentActivity context, boolean z) {
        ArrayList loadReadings = loadReadings(startDate, endDate, z);

        if (loadReadings.size() == 0) {
            return null;
        }

        ((Float) PrefsUtils.getPreference(context, "HBA1C_HIGH", DefaultSettings.HBA1C_HIGH_DEFAULT)).floatValue();

        AnalysisResult all = new AnalysisResult();
        AnalysisResult kt = new AnalysisResult();
        AnalysisResult ua = new AnalysisResult();
        AnalysisResult chol = new AnalysisResult();
        AnalysisResult hb = new AnalysisResult();
        AnalysisResult lactate = new AnalysisResult();
        AnalysisResult tg = new AnalysisResult();

        // Hemoglobin display unit, used for every hb conversion and for the number of decimals in
        // the hb average.
        int unitType = UnitConverter.getHbUnit(context.getApplicationContext());

        double sumTg = 0.0d;
        double sumKt = 0.0d;
        double sumAll = 0.0d;
        double sumChol = 0.0d;
        double hbSum = 0.0d;
        double sumLactate = 0.0d;
        double sumUa = 0.0d;

        for (RecordItem rawItem : (ArrayList<RecordItem>) loadReadings) {
            // Glucose items carry no chemistry values and are skipped here.
            if (rawItem instanceof BgRecord) {
                continue;
            }
            ChemRecord rec2 = (ChemRecord) rawItem;
            switch (rec2.measureType.ordinal()) {
                // Ordinal 12 readings go to the all row unless value8 is 4; without the range
                // flag, the accepted range is 10 to 70 inclusive.
                case 12:
                    if (rec2.value8 != 4) {
                        double actualValue = rec2.value1;

                        if (rec2.supportMeterSpecRange == 1) {
                            if (actualValue < rec2.value6 || actualValue > rec2.value7) {
                                break;
                            }
                        } else if (actualValue < 10.0d || actualValue > 70.0d) {
                            break;
                        }

                        // Sets min and max directly, with 0 meaning unset, before tally runs the
                        // same check; passing -1 for both bounds makes tally count the value as
                        // normal.
                        double currentMin = all.min;
                        if (currentMin == 0.0d) {
                            all.max = actualValue;
                            all.min = actualValue;
                        } else if (actualValue > all.max) {
                            all.max = actualValue;
                        } else if (actualValue < currentMin) {
                            all.min = actualValue;
                        }

                        tally(-1.0d, -1.0d, actualValue, all);
                        sumAll += actualValue;
                    }
                    break;
                // Ordinal 13 feeds hb, and value1 is divided by 10, e.g. 145 becomes 14.5. The
                // fixed range check uses that value converted with unit 1 and multiplied back by
                // 10, which must lie within 68 to 240 inclusive. With the range flag set, a value8
                // of 2 or 3 rejects the reading instead.
                case 13: {
                    double hbScaled = rec2.value1 / 10.0d;
                    context.getResources();
                    double hbRaw = UnitConverter.convertHb(hbScaled, 1);
                    if (hbRaw > 0.0d) {
                        if (rec2.supportMeterSpecRange == 1) {
                            if (rec2.value8 == 2 || rec2.value8 == 3) {
                                break;
                            }
                        } else {
                            if (hbRaw * 10.0d < 68.0d) {
                                break;
                            }
                            if (hbRaw * 10.0d > 240.0d) {
                                break;
                            }
                        }

                        double actualValue2 = rec2.value1 / 10.0d;
                        context.getResources();
                        // The same scaled value is converted again into the user's hb unit for the
                        // sum and tally, and both preference limits pass through convertHbLimit
                        // with that unit, so all three compare in one unit.
                        double hbValue = UnitConverter.convertHb(actualValue2, unitType);
                        hbSum += hbValue;
                        Float hbLow = (Float) PrefsUtils.getPreference(context, "HB_LOW", DefaultSettings.HB_LOW_DEFAULT);
                        Float hbHigh = (Float) PrefsUtils.getPreference(context, "HB_HIGH", DefaultSettings.HB_HIGH_DEFAULT);

                        float hbLowConv = UnitConverter.convertHbLimit(unitType, hbLow.floatValue());
                        float hbHighConv = UnitConverter.convertHbLimit(unitType, hbHigh.floatValue());

                        tally((double) hbLowConv, (double) hbHighConv, hbValue, hb);
                    }
                    break;
                }
                // Ordinal 14 feeds kt: the range is checked on the raw value1 (3 to 240 inclusive,
                // or value6 to value7), while the sum and tally use the value from convertKetone.
                case 14: {
                    double ktValue = UnitConverter.convertKetone(rec2.value1);
                    double actualValue3 = rec2.value1;

                    if (rec2.supportMeterSpecRange == 1) {
                        if (actualValue3 < rec2.value6 || actualValue3 > rec2.value7) {
                            break;
                        }
                    } else {
                        if (actualValue3 < 3.0d) {
                            break;
                        }
                        if (actualValue3 > 240.0d) {
                            break;
                        }
                    }

                    sumKt += ktValue;
                    float ktLow = ((Float) PrefsUtils.getPreference(context, "KT_LOW", DefaultSettings.KT_LOW_DEFAULT)).floatValue();

                    // Only an upper bound is passed, the stored KT_LOW preference, so readings
                    // above it count as high and none count as low.
                    tally(-1.0d, (double) ktLow, ktValue, kt);
                    break;
                }
                // Ordinal 15 feeds lactate and skips non-positive values before conversion. The
                // range check uses raw value1, 3 to 198 inclusive unless the range flag applies,
                // while the sum and tally use the converted value.
                case 15: {
                    double actualValue4 = rec2.value1;
                    if (actualValue4 > 0.0d) {
                        double lactateValue = UnitConverter.convertLactate(actualValue4);
                        Log.e("0901", "tmpVal=" + String.valueOf(lactateValue));

                        if (rec2.supportMeterSpecRange == 1) {
                            if (rec2.value1 < rec2.value6 || rec2.value1 > rec2.value7) {
                                break;
                            }
                        } else if (rec2.value1 < 3.0d || rec2.value1 > 198.0d) {
                            break;
                        }

                        sumLactate += lactateValue;

                        Float lactateHigh = (Float) PrefsUtils.getPreference(context, "LACTATE_HIGH", DefaultSettings.LACTATE_HIGH_DEFAULT);

                        tally(-1.0d, (double) lactateHigh.floatValue(), lactateValue, lactate);
                    }
                    break;
                }
                // Ordinal 16 feeds ua and range-checks value1 times 10, e.g. 5.5 becomes 55 and
                // passes the fixed 30 to 200 check. The unscaled value1 is then converted to the
                // user's unit, and UA_HIGH is converted with the same unit so the high comparison
                // matches.
                case 16: {
                    double actualValue5 = rec2.value1;
                    if (rec2.supportMeterSpecRange == 1) {
                        if (actualValue5 * 10.0d < rec2.value6 || actualValue5 * 10.0d > rec2.value7) {
                            break;
                        }
                    } else if (actualValue5 * 10.0d < 30.0d || actualValue5 * 10.0d > 200.0d) {
                        break;
                    }

                    if (actualValue5 > 0.0d) {
                        int uaUnit = UnitConverter.getUaUnit(context);
                        double uaValue = (double) ((float) UnitConverter.convertUa(actualValue5, uaUnit));
                        sumUa += uaValue;
                        tally(-1.0d, (double) ((float) UnitConverter.convertUa(((Float) PrefsUtils.getPreference(context, "UA_HIGH", DefaultSettings.UA_HIGH_DEFAULT)).floatValue(), uaUnit)), uaValue, ua);
                    }
                    break;
                }
                case 17: {
                    double actualValue6 = rec2.value1;
                    // Ordinal 17 feeds chol and folds the positive check and the range check into
                    // one condition: with the range flag, value1 must lie within value6 to value7,
                    // otherwise within 100 to 400, both inclusive.
                    if (actualValue6 > 0.0d && (rec2.supportMeterSpecRange == 1
                            ? !(actualValue6 < rec2.value6) && !(actualValue6 > rec2.value7)
                            : !(actualValue6 < 100.0d) && !(actualValue6 > 400.0d))) {
                        int cholUnit = UnitConverter.getCholUnit(context);

                        // The reading and the CHOL_HIGH limit are both converted with cholUnit and
                        // narrowed to float, so tally compares them in the same unit.
                        double cholValue = (double) ((float) UnitConverter.convertChol(actualValue6, cholUnit));

                        float cholHigh = ((Float) PrefsUtils.getPreference(context, "CHOL_HIGH", DefaultSettings.CHOL_HIGH_DEFAULT)).floatValue();
                        float cholHighConv = (float) UnitConverter.convertChol(cholHigh, cholUnit);

                        tally(-1.0d, (double) cholHighConv, cholValue, chol);
                        sumChol += cholValue;
                    }
                    break;
                }
                // Ordinal 18 feeds tg and accepts positive values within 70 to 600 inclusive, or
                // within value6 to value7 with the range flag, then tallies the raw value1 against
                // both TG limits.
                case 18: {
                    double actualValue7 = rec2.value1;
                    if (actualValue7 > 0.0d) {
                        if (rec2.supportMeterSpecRange == 1) {
                            if (actualValue7 < rec2.value6 || actualValue7 > rec2.value7) {
                                break;
                            }
                        } else {
                            if (actualValue7 < 70.0d) {
                                break;
                            }
                            if (actualValue7 > 600.0d) {
                                break;
                            }
                        }
                        sumTg += actualValue7;

                        float tgHigh = (Float) PrefsUtils.getPreference(context, "TG_HIGH", DefaultSettings.TG_HIGH_DEFAULT);
                        float tgLow = (Float) PrefsUtils.getPreference(context, "TG_LOW", DefaultSettings.TG_LOW_DEFAULT);

                        // Limits are stored in mmol/L; unit 2 compares in mg/dL
                        if (UnitConverter.getTgUnit(context) == 2) {
                            // Each limit is floored after scaling, e.g. a limit of 1.7 becomes
                            // floor(150.58) = 150.
                            tgHigh = (float) Math.floor(tgHigh * 88.574);
                            tgLow = (float) Math.floor(tgLow * 88.574);
                        }

                        tally((double) tgLow, (double) tgHigh, rec2.value1, tg);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // Each average is computed only for rows that have readings and is 0 otherwise. hb uses
        // one decimal for unit type 1 and two for any other unit, e.g. hbSum 41.25 over 3 readings
        // gives 13.75.
        all.average = all.totalCount > 0.0d ? roundRatio(sumAll, all.totalCount, 1) : 0.0d;
        kt.average = kt.totalCount > 0.0d ? roundRatio(sumKt, kt.totalCount, 1) : 0.0d;
        ua.average = ua.totalCount > 0.0d ? roundRatio(sumUa, ua.totalCount, 1) : 0.0d;
        chol.average = chol.totalCount > 0.0d ? roundRatio(sumChol, chol.totalCount, 1) : 0.0d;
        hb.average = hb.totalCount > 0.0d ? roundRatio(hbSum, hb.totalCount, unitType == 1 ? 1 : 2) : 0.0d;
        lactate.average = lactate.totalCount > 0.0d ? roundRatio(sumLactate, lactate.totalCount, 1) : 0.0d;
        tg.average = tg.totalCount > 0.0d ? roundRatio(sumTg, tg.totalCount, 1) : 0.0d;

        // Unlike getGlucoseStats, the returned map is keyed by MeasureType rather than
        // TargetFilter.
        HashMap outMap = new HashMap();
        outMap.put(MeasureType.KT, kt);
        outMap.put(MeasureType.UA, ua);
        outMap.put(MeasureType.CHOL, chol);
        outMap.put(MeasureType.HB, hb);
        outMap.put(MeasureType.LACTATE, lactate);
        outMap.put(MeasureType.TG, tg);
        return outMap;
    }
}
