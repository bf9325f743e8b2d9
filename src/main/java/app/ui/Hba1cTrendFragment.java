/*
 * Builds glucose averages and estimated HbA1c values for six rolling windows from the last 270
 * days of readings. loadTrendData puts qualifying glucose readings into nine 30-day periods and
 * pools three neighbouring periods per window. It then applies a data-quality gate, reads the
 * stored HbA1c measurements and calibrates an offset from the newest one before convertToHba1c
 * writes the final values. onCreate must run first, because it opens the database and obtains the
 * two stores that loadTrendData queries.
 */
package app.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.database.DbHelper;
import app.database.NumberUtils;
import app.database.PrefsUtils;
import app.settings.DemoDao;
import app.settings.ReadingStats;
import db.RecordDao;
import format.DateFormatter;
import measure.MeasureType;
import measure.StripType;
import model.Hba1cRecord;
import prefs.PreferenceHelper;
import record.BgRecord;
import record.ChemRecord;
import record.RecordItem;
import unit.UnitConverter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Hba1cTrendFragment extends Fragment
{
  /**
   * Final estimate per window. There are nine slots, but only indices 0 to 5 are written, and 0
   * means no trusted estimate.
   */
  public ArrayList<Float> adjustedValues;
  public ReadingStats dataStore;
  public SQLiteDatabase database;
  public DemoDao hba1cStore;
  /**
   * Subtracted from every estimate. It is loaded from the HBA1C_OFFSET preference and calibrated
   * from the newest measurement when that preference is 0.
   */
  public float hba1cOffset;
  /**
   * Plain average per window, set for every window whether or not it passes the gate.
   */
  public ArrayList<Float> averages;
  public Hba1cRecord latestRecord = null;
  /**
   * Reading-count tier per window: 90, 65, 40 or 0.
   */
  public ArrayList<Integer> levels;
  public int glucoseUnit;
  public int hba1cUnit;
  /**
   * Holds the average only for windows that pass the gate, otherwise 0. convertToHba1c reads this
   * list, so windows that fail the gate end as 0.
   */
  public ArrayList rawValues;
  public ArrayList<Hba1cRecord> records;

  // Converts the 90-day glucose averages into estimated HbA1c values, corrected by the stored offset.
  public final void convertToHba1c()
  {
    // Only six entries are converted, one per window. adjustedValues must already hold at least
    // six entries, which loadTrendData provides.
    ArrayList firstEstimates = new ArrayList<>();
    ArrayList secondEstimates = new ArrayList<>();
    for (int i = 0; i < 6; i++)
    {
      if (this.rawValues != null)
      {
        firstEstimates.add(Double.valueOf(0.0D));
        secondEstimates.add(Double.valueOf(0.0D));
        float average = ((Float)this.rawValues.get(i)).floatValue();
        float result = 0.0F;
        // Example with a zero offset: an average of 154 gives (154 + 77.3) / 35.6 ≈ 6.50 and (154
        // + 46.7) / 28.7 ≈ 6.99, and their mean 6.75 is stored. A non-positive average leaves
        // result at 0, so the entry is cleared.
        if (average > 0.0F)
        {
          firstEstimates.set(i, Double.valueOf((((Float)this.rawValues.get(i)).floatValue() + 77.3D) / 35.6D));
          secondEstimates.set(i, Double.valueOf((((Float)this.rawValues.get(i)).floatValue() + 46.7D) / 28.7D));
          double first = ((Double)firstEstimates.get(i)).doubleValue();
          this.adjustedValues.set(i, Float.valueOf((float)((((Double)secondEstimates.get(i)).doubleValue() + first) / 2.0D)));
          result = ((Float)this.adjustedValues.get(i)).floatValue() - this.hba1cOffset;
        }
        this.adjustedValues.set(i, Float.valueOf(result));
      }
    }
  }

  // Index of the 30-day period that contains the given time, counted back from the end of today.
  public static int getPeriodIndex(long timeStamp)
  {
    // Measured against 23:59:59 today, the same anchor loadTrendData uses, so the indices agree.
    // For example, a daysBetween of 31 gives (31 - 1) / 30 = 1.
    Calendar endOfToday = Calendar.getInstance();
    endOfToday.set(Calendar.HOUR_OF_DAY, 23);
    endOfToday.set(Calendar.MINUTE, 59);
    endOfToday.set(Calendar.SECOND, 59);
    return ((int)DateFormatter.daysBetween(new Date(timeStamp), endOfToday.getTime()) - 1) / 30;
  }

  public void loadTrendData()
  {
    // Every list is rebuilt on each call, so calling it again replaces the earlier results instead
    // of adding to them.
    this.glucoseUnit = UnitConverter.getGlucoseUnit(getActivity());
    this.hba1cUnit = UnitConverter.getHba1cUnit(getActivity());
    this.averages = new ArrayList<>();
    this.rawValues = new ArrayList<>();
    this.levels = new ArrayList<>();
    this.adjustedValues = new ArrayList<>();
    ArrayList sums = new ArrayList<>();
    ArrayList counts = new ArrayList<>();
    ArrayList periodAverages = new ArrayList<>();
    ArrayList readingDays = new ArrayList<>();
    ArrayList dayCounts = new ArrayList<>();
    Integer zero = Integer.valueOf(0);
    // Nine 30-day periods cover 270 days. Each period keeps a sum, a count and a flag per day, so
    // the days with readings can be counted later.
    for (int i = 0; i < 9; i++)
    {
      this.averages.add(Float.valueOf(0.0F));
      this.rawValues.add(Float.valueOf(0.0F));
      this.levels.add(zero);
      this.adjustedValues.add(Float.valueOf(0.0F));
      sums.add(Double.valueOf(0.0D));
      counts.add(zero);
      periodAverages.add(Double.valueOf(0.0D));
      dayCounts.add(zero);
      ArrayList days = new ArrayList<>();
      for (int day = 0; day < 30; day++)
        days.add(Boolean.FALSE);
      readingDays.add(days);
    }
    boolean demoMode = PreferenceHelper.getBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);
    Calendar endOfToday = Calendar.getInstance();
    endOfToday.set(Calendar.HOUR_OF_DAY, 23);
    endOfToday.set(Calendar.MINUTE, 59);
    endOfToday.set(Calendar.SECOND, 59);
    Calendar rangeStart = Calendar.getInstance();
    rangeStart.setTime(endOfToday.getTime());
    // Going back 269 days and resetting to midnight spans 270 calendar days including today,
    // matching the nine periods.
    rangeStart.add(Calendar.DAY_OF_MONTH, -269);
    rangeStart.set(Calendar.HOUR_OF_DAY, 0);
    rangeStart.set(Calendar.MINUTE, 0);
    rangeStart.set(Calendar.SECOND, 0);
    ArrayList readings = this.dataStore.loadReadings(rangeStart.getTime(), endOfToday.getTime(), demoMode);
    if (readings.size() > 0)
    {
      for (RecordItem item : (ArrayList<RecordItem>)readings)
      {
        MeasureType type;
        double value;
        if (item instanceof BgRecord)
        {
          BgRecord bgRecord = (BgRecord)item;
          type = bgRecord.measureType;
          value = bgRecord.value1;
        } else
        {
          ChemRecord chemRecord = (ChemRecord)item;
          type = chemRecord.measureType;
          value = chemRecord.value1;
        }
        // Only glucose readings from 20 to 600 inclusive are counted.
        if ((type == MeasureType.BG) && !(value < 20.0D) && !(value > 600.0D))
        {
          // Day 0 is the most recent day. Day 45 lands in period 1 at slot 15.
          int day = (int)DateFormatter.daysBetween(item.date, endOfToday.getTime()) - 1;
          int period = day / 30;
          int dayInPeriod = day % 30;
          BgRecord bgRecord = (BgRecord)item;
          // A missing strip type is written back into the record as General before the ordinal
          // check.
          if (bgRecord.value4 == null)
            bgRecord.value4 = StripType.General;
          if (bgRecord.value4.ordinal() == 2)
          {
            // For strip ordinal 2, a value of 200 becomes 170 and a value of 130 becomes 119.
            if (value > 140.0D)
              value *= 0.85D;
            else if ((value > 120.0D) && (value < 140.0D))
              value = 119.0D;
          }
          sums.set(period, Double.valueOf(((Double)sums.get(period)).doubleValue() + value));
          counts.set(period, Integer.valueOf(((Integer)counts.get(period)).intValue() + 1));
          ((List)readingDays.get(period)).set(dayInPeriod, Boolean.TRUE);
        }
      }
      for (int i = 0; i < 9; i++)
      {
        for (int day = 0; day < 30; day++)
        {
          int dayCount = ((Integer)dayCounts.get(i)).intValue();
          dayCounts.set(i, Integer.valueOf((((Boolean)((List)readingDays.get(i)).get(day)).booleanValue() ? 1 : 0) + dayCount));
        }
      }
      // Window i pools periods i, i+1 and i+2, so window 0 covers the latest 90 days and each
      // later window starts 30 days earlier.
      for (int i = 0; i < 6; i++)
      {
        periodAverages.set(i, Double.valueOf(0.0D));
        this.averages.set(i, Float.valueOf(0.0F));
        this.rawValues.set(i, Float.valueOf(0.0F));
        this.levels.set(i, zero);
        double count = 0.0D;
        double sum = 0.0D;
        for (int offset = 0; offset < 3; offset++)
        {
          int period = i + offset;
          sum += ((Double)sums.get(period)).doubleValue();
          count += (double)((Integer)counts.get(period)).intValue();
        }
        // The three sums are divided by the three counts together, so busier periods weigh more.
        // With no readings the average is 0.
        periodAverages.set(i, count > 0.0D ? Double.valueOf(sum / count) : Double.valueOf(0.0D));
        this.averages.set(i, Float.valueOf(((Double)periodAverages.get(i)).floatValue()));
        // Example: 80 readings in the window give level 65, and fewer than 20 give 0.
        if (count >= 130.0D)
          this.levels.set(i, Integer.valueOf(90));
        else if (count >= 75.0D)
          this.levels.set(i, Integer.valueOf(65));
        else if (!(count >= 20.0D))
          this.levels.set(i, zero);
        else
          this.levels.set(i, Integer.valueOf(40));
        // Gate: period i needs more than 10 reading days and more than 10 readings. Periods i and
        // i+1 together need more than 15 days and more than 20 readings. Only then is the average
        // copied into rawValues.
        if ((((Integer)dayCounts.get(i)).intValue() > 10) && (((Integer)counts.get(i)).intValue() > 10))
        {
          int next = i + 1;
          if (((Integer)dayCounts.get(next)).intValue() + ((Integer)dayCounts.get(i)).intValue() > 15)
          {
            if (((Integer)counts.get(next)).intValue() + ((Integer)counts.get(i)).intValue() > 20)
            {
              this.rawValues.set(i, Float.valueOf(((Float)this.averages.get(i)).floatValue()));
              if (count >= 130.0D)
                this.levels.set(i, Integer.valueOf(90));
              else if (count >= 75.0D)
                this.levels.set(i, Integer.valueOf(65));
              else if (!(count >= 20.0D))
                this.levels.set(i, zero);
              else
                this.levels.set(i, Integer.valueOf(40));
            }
          }
        }
      }
    }
    boolean hba1cDemoMode = PreferenceHelper.getBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);
    RecordDao dao = this.hba1cStore.table;
    ArrayList args = new ArrayList<>();
    ArrayList columns = new ArrayList<>();
    columns.add("_id");
    columns.add("m_datetime");
    columns.add("value");
    columns.add("isdemo");
    String columnList = RecordDao.joinColumns(columns);
    // The demo flag is bound as a parameter, and the newest-first order makes the first row the
    // latest measurement.
    StringBuilder builder = new StringBuilder().append(" SELECT " + columnList)
        .append(" FROM hba1c WHERE 1 = 1  AND isdemo = ?  ORDER BY m_datetime DESC ");
    args.add(hba1cDemoMode ? "1" : "0");
    Cursor cursor = dao.query(builder.toString(), args);
    ArrayList hba1cRecords = new ArrayList<>();
    while (cursor.moveToNext())
    {
      Hba1cRecord record = new Hba1cRecord();
      record.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
      record.datetime = cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime"));
      record.value = cursor.getDouble(cursor.getColumnIndexOrThrow("value"));
      record.isDemo = cursor.getInt(cursor.getColumnIndexOrThrow("isdemo"));
      hba1cRecords.add(record);
    }
    cursor.close();
    this.records = hba1cRecords;
    Hba1cRecord latest;
    if (hba1cRecords.size() > 0)
      latest = (Hba1cRecord)this.records.get(0);
    else
      latest = null;
    this.latestRecord = latest;
    float savedOffset = this.hba1cOffset = NumberUtils.parseFloatLocalized(PrefsUtils.getPreference(getActivity(), "HBA1C_OFFSET", 0.0F).toString());
    // Calibration needs a positive latest measurement and a saved offset of 0. Because the field
    // was just set to that 0, the first convertToHba1c gives uncorrected estimates.
    if ((latest != null) && (latest.value > 0.0D) && (savedOffset == 0.0F))
    {
      convertToHba1c();
      int period = getPeriodIndex(latest.datetime);
      // The measurement calibrates only if it falls in one of the six windows and that window has
      // an estimate. Otherwise the offset becomes 0.
      if (period < 6 && this.adjustedValues.get(period) > 0.0F)
      {
        float estimated = ((Float)this.adjustedValues.get(period)).floatValue();
        float measured = (float)latest.value;
        // Example: an estimate of 6.75 against a measured 6.5 gives an offset of 0.25, so the
        // final pass reports 6.5 for that window.
        this.hba1cOffset = (estimated - measured);
      }
      else
        this.hba1cOffset = 0.0F;
      // If 0 is saved here, calibration runs again on the next load.
      PrefsUtils.savePreference(getActivity(), "HBA1C_OFFSET", this.hba1cOffset);
    }
    convertToHba1c();
  }

  @Override
  public final void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    boolean bool = PreferenceHelper.getBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);
    this.database = DbHelper.getInstance(getActivity()).getWritableDatabase();
    this.dataStore = ReadingStats.getInstance(this.database, bool);
    SQLiteDatabase db = this.database;
    DemoDao store;
    // The DemoDao instance is created once and then shared. The class lock stops two callers from
    // both creating it.
    synchronized (DemoDao.class)
    {
      if (DemoDao.instance == null)
        DemoDao.instance = new DemoDao(db);
      store = DemoDao.instance;
    }
    this.hba1cStore = store;
  }
}
