/*
 * Plots stored BG readings as a wide, horizontally scrolling trend chart built from six stacked
 * child views: a grid with date labels, a shaded target band, one line series each for the AC, PC
 * and General profiles, and a layer of dots. The constructor loads the readings, or builds sample
 * ones in the layout editor, picks the y-axis label set and prepares the paints.
 * getSuggestedMinimumWidth then fixes the page width and the total width for the current scale.
 * onSizeChanged does the real layout work: it derives the pixel scales, maps days to x positions,
 * turns readings into points, splits them by profile and sizes each child to its points' bounds.
 * The child views only read that shared state when drawing, so scale-derived sizes and the scroll
 * target are refreshed only when onSizeChanged runs again.
 */
package com.velveria.tdlink.hm2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import app.database.DbHelper;
import app.database.NumberUtils;
import app.database.PrefsUtils;
import app.database.UiUtils;
import app.meter.RawDateComparator;
import app.meter.PointXComparator;
import app.meter.PointYComparator;
import app.settings.ReadingStats;
import app.telehealth.DefaultSettings;
import app.telehealth.PeriodOption;
import app.telehealth.SampleData;
import format.DateFormatter;
import measure.MeasureType;
import measure.StripType;
import unit.UnitConverter;
import record.BgRecord;
import record.ChemRecord;
import record.RecordEntry;
import record.RecordItem;

import com.velveria.tdlink.hm2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrendChartView extends ViewGroup {
    public int labelColor;
    public float labelTextSize;
    public Paint labelPaint;

    public int gridColor;
    public float gridStrokeWidth;
    public float minorGridStrokeWidth;
    public int minorGridAlpha;
    public Paint gridPaint;
    public Paint minorGridPaint;
    /**
     * Vertical distance between two labelled horizontal grid lines, set in onSizeChanged from the
     * grid height and the label count.
     */
    public float rowSpacing;
    /**
     * Pixels per unit of reading value; a reading's y is gridBottom minus value times this.
     */
    public float pixelsPerValue;
    /**
     * Horizontal pixels covering one day of readings; equals dayWidth / labelStepDays, so one grid
     * column spans labelStepDays days.
     */
    public float pixelsPerSlot;
    /**
     * pixelsPerSlot spread over the 1440 minutes of a day, used to place a reading at its exact
     * time.
     */
    public float pixelsPerMinute;
    /**
     * Width of one grid column; a page of widthInOnePage holds seven of them.
     */
    public float dayWidth;
    /**
     * Spacing of the minor vertical lines inside one column: dayWidth / getInnerInterval().
     */
    public float innerIntervalWidth;
    /**
     * Grid edges in this view's coordinates; readings and grid lines are positioned between them.
     */
    public float gridTop;
    public float gridBottom;
    public float gridLeft;
    public float gridRight;
    /**
     * Baseline of the date labels, labelOffset above the bottom edge.
     */
    public float labelY;

    public int pcColor;
    public float pcStrokeWidth;
    public Paint pcPaint;

    public int generalColor;
    public float generalStrokeWidth;
    public Paint generalPaint;

    public int acColor;
    public float acStrokeWidth;
    public Paint acPaint;

    public float pointRadius;
    public Paint pointPaint;

    public int backgroundColor;

    public float topOffset;
    public float bottomOffset;
    public float labelOffset;

    public Calendar labelCalendar;
    public Calendar endCalendar;
    public Calendar startCalendar;
    /**
     * RecordEntry wrappers for the readings; onSizeChanged writes each entry's x and y, and
     * PointView reads them back.
     */
    public ArrayList records;
    public String[] yLabels;
    public ArrayList pcPoints;
    public ArrayList acPoints;
    public ArrayList generalPoints;
    /**
     * Every plotted point regardless of profile; used only to size PointView.
     */
    public ArrayList allPoints;
    /**
     * Dates of the readings that fell inside the view in the last layout pass, used to choose the
     * default scroll position.
     */
    public ArrayList recordDates;
    /**
     * Width of one visible page, set as a side effect of getSuggestedMinimumWidth and read by
     * onSizeChanged.
     */
    public int widthInOnePage;
    public PeriodOption scaleDay;
    /**
     * Days between two date labels and between two grid columns: 1, 2 or 5 depending on the scale
     * ordinal.
     */
    public int labelStepDays;
    /**
     * Lower and upper edges of the shaded target band: the lowest low and highest high across the
     * three profile target settings.
     */
    public int acTargetLow;
    public int generalTargetHigh;
    /**
     * Maps each day, counting back from endCalendar, to its x position; lookups need a Date equal
     * to a key to the millisecond.
     */
    public HashMap dateXAxisMap;
    /**
     * Value drawn at gridTop; readings above it are drawn at the top.
     */
    public float maxYValue;
    /**
     * X offset the host is expected to scroll to, chosen in onSizeChanged.
     */
    public float scrollToX;
    public GridView gridView;
    public BackgroundView backgroundView;
    public SeriesView acView;
    public SeriesView pcView;
    public SeriesView generalView;
    public PointView pointView;
    public ReadingStats repository;
    /**
     * Optional day to centre on; read only in onSizeChanged.
     */
    public Date centerDate;

    public TrendChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // TypedArray reads use the positions within R.styleable.TrendChartView, each with its own
        // default when the attribute is absent.
        TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TrendChartView, 0, 0);
        try {
            this.labelColor = obtainStyledAttributes.getColor(9, Color.BLACK);
            this.labelTextSize = obtainStyledAttributes.getDimension(11, 10.0f);
            this.gridColor = obtainStyledAttributes.getColor(7, Color.BLACK);
            this.gridStrokeWidth = obtainStyledAttributes.getDimension(8, 2.0f);
            this.minorGridStrokeWidth = obtainStyledAttributes.getDimension(6, 2.0f);
            this.minorGridAlpha = obtainStyledAttributes.getInt(5, 100);
            this.pcColor = obtainStyledAttributes.getColor(0, Color.BLACK);
            this.pcStrokeWidth = obtainStyledAttributes.getDimension(1, 2.0f);
            this.generalColor = obtainStyledAttributes.getColor(12, Color.BLACK);
            this.generalStrokeWidth = obtainStyledAttributes.getDimension(13, 2.0f);
            this.acColor = obtainStyledAttributes.getColor(3, Color.BLACK);
            this.acStrokeWidth = obtainStyledAttributes.getDimension(4, 2.0f);
            this.pointRadius = obtainStyledAttributes.getDimension(16, 2.0f);
            this.backgroundColor = obtainStyledAttributes.getColor(14, Color.BLACK);
            this.topOffset = obtainStyledAttributes.getDimension(15, 10.0f);
            this.bottomOffset = obtainStyledAttributes.getDimension(2, 10.0f);
            this.labelOffset = obtainStyledAttributes.getDimension(17, 4.0f);
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            obtainStyledAttributes.recycle();
        }
        this.pcPoints = new ArrayList();
        this.acPoints = new ArrayList();
        this.generalPoints = new ArrayList();
        this.allPoints = new ArrayList();
        this.recordDates = new ArrayList();
        this.scaleDay = PeriodOption.Seven;
        this.labelCalendar = Calendar.getInstance();
        this.endCalendar = Calendar.getInstance();
        // End of the window is one day after DateFormatter.getToday() and the start is 100 days
        // before that, so only readings in this window are loaded.
        this.endCalendar.setTime(DateFormatter.getToday());
        this.endCalendar.add(Calendar.DAY_OF_MONTH, 1);
        this.startCalendar = Calendar.getInstance();
        this.startCalendar.setTime(this.endCalendar.getTime());
        this.startCalendar.add(Calendar.DAY_OF_MONTH, -100);
        // Ordinal 1 labels every 2 days, ordinal 2 every 5 days, anything else every day;
        // setScaleDay repeats this mapping.
        switch (this.scaleDay.ordinal()) {
            case 1:
                this.labelStepDays = 2;
                break;
            case 2:
                this.labelStepDays = 5;
                break;
            default:
                this.labelStepDays = 1;
                break;
        }
        // In the layout editor there is no database, so 260 sample readings and fixed targets are
        // built from SampleData instead.
        if (isInEditMode()) {
            this.acTargetLow = 70;
            this.generalTargetHigh = 140;
            this.records = new ArrayList();
            int[] dayOffsets = SampleData.days;
            for (int i = 0; i < 260; i++) {
                BgRecord bgRecord = new BgRecord();
                Calendar instance = Calendar.getInstance();
                // A SampleData.days value of 31 places the reading today; 0 places it 31 days
                // earlier.
                instance.add(Calendar.DAY_OF_MONTH, -(31 - SampleData.days[i]));
                // Times are read at fixed character positions as HH:mm:ss, so "07:45:10" gives
                // hour 7, minute 45, second 10.
                String str = SampleData.times[i];
                instance.set(Calendar.HOUR_OF_DAY, Integer.valueOf(str.substring(0, 2)).intValue());
                instance.set(Calendar.MINUTE, Integer.valueOf(str.substring(3, 5)).intValue());
                instance.set(Calendar.SECOND, Integer.valueOf(str.substring(6, 8)).intValue());
                instance.set(Calendar.MILLISECOND, 0);
                bgRecord.date = instance.getTime();
                bgRecord.value1 = SampleData.values[i];
                bgRecord.value4 = SampleData.profiles[i];
                RecordEntry recordEntry = new RecordEntry();
                recordEntry.record = bgRecord;
                this.records.add(recordEntry);
            }
        } else {
            // The demo flag is compared as text, so a stored Boolean true or the string "true"
            // both enable demo mode.
            Object preference = PrefsUtils.getPreference(getContext(), "DEMO_MODE", Boolean.valueOf(false));
            this.repository = ReadingStats.getInstance(DbHelper.getInstance(getContext()).getWritableDatabase(), preference.toString().equalsIgnoreCase("true"));
            int[] targetLows = new int[3];
            int[] targetHighs = new int[3];
            // Index 0 reads the AC targets, 1 the PC targets and 2 the General targets; the
            // default branch is never reached.
            for (int i = 0; i < 3; i++) {
                int low;
                int high;
                switch (i) {
                    case 0:
                        low = ((Integer) PrefsUtils.getPreference(getContext(), "AC_TARGET_LOW", DefaultSettings.AC_TARGET_LOW_DEFAULT)).intValue();
                        high = ((Integer) PrefsUtils.getPreference(getContext(), "AC_TARGET_HIGH", DefaultSettings.AC_TARGET_HIGH_DEFAULT)).intValue();
                        break;
                    case 1:
                        low = ((Integer) PrefsUtils.getPreference(getContext(), "PC_TARGET_LOW", DefaultSettings.PC_TARGET_LOW_DEFAULT)).intValue();
                        high = ((Integer) PrefsUtils.getPreference(getContext(), "PC_TARGET_HIGH", DefaultSettings.PC_TARGET_HIGH_DEFAULT)).intValue();
                        break;
                    case 2:
                        low = ((Integer) PrefsUtils.getPreference(getContext(), "GEN_TARGET_LOW", DefaultSettings.GEN_TARGET_LOW_DEFAULT)).intValue();
                        high = ((Integer) PrefsUtils.getPreference(getContext(), "GEN_TARGET_HIGH", DefaultSettings.GEN_TARGET_HIGH_DEFAULT)).intValue();
                        break;
                    default:
                        high = 0;
                        low = 0;
                        break;
                }
                targetLows[i] = low;
                targetHighs[i] = high;
            }
            // After sorting, index 0 of the lows and index 2 of the highs are taken, so with lows
            // 70, 80, 90 and highs 130, 180, 140 the band runs from 70 to 180 (assuming an
            // ascending sort).
            NumberUtils.quickSort(0, 2, targetLows);
            NumberUtils.quickSort(0, 2, targetHighs);
            this.acTargetLow = targetLows[0];
            this.generalTargetHigh = targetHighs[2];
            Object preference2 = PrefsUtils.getPreference(getContext(), "DEMO_MODE", Boolean.valueOf(false));
            List<RecordItem> loadReadings = this.repository.loadReadings(this.startCalendar.getTime(), this.endCalendar.getTime(), preference2.toString().equalsIgnoreCase("true"));
            ArrayList bgEntries = new ArrayList();
            for (RecordItem recordItem : loadReadings) {
                // A reading's type comes from whichever of the two record classes it is; only BG
                // readings are kept for the chart.
                MeasureType type = recordItem instanceof BgRecord ? ((BgRecord) recordItem).measureType : ((ChemRecord) recordItem).measureType;
                if (type == MeasureType.BG) {
                    RecordEntry recordEntry2 = new RecordEntry();
                    recordEntry2.record = recordItem;
                    bgEntries.add(recordEntry2);
                }
            }
            this.records = bgEntries;
        }
        if (isInEditMode()) {
            this.yLabels = new String[]{"450", "400", "350", "300", "250", "200", "150", "100", "50", "0"};
        } else {
            this.yLabels = getYAxisList();
        }
        // The first label is the top of the axis, as in the editor list where "450" comes first,
        // so it becomes the value mapped to gridTop.
        this.maxYValue = Float.parseFloat(this.yLabels[0]);
        this.labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.labelPaint.setColor(this.labelColor);
        this.labelPaint.setTextAlign(Paint.Align.CENTER);
        // Each size below uses the attribute only when it is positive; otherwise a fixed sp or dp
        // size is converted to pixels.
        if (this.labelTextSize > 0.0f) {
            this.labelPaint.setTextSize(this.labelTextSize);
        } else {
            this.labelPaint.setTextSize(UiUtils.toPixels(10.0f, TypedValue.COMPLEX_UNIT_SP, getContext()));
        }
        this.gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.gridPaint.setColor(this.gridColor);
        if (this.gridStrokeWidth > 0.0f) {
            this.gridPaint.setStrokeWidth(this.gridStrokeWidth);
        } else {
            this.gridPaint.setStrokeWidth(UiUtils.toPixels(0.5f, TypedValue.COMPLEX_UNIT_DIP, getContext()));
        }
        this.minorGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.minorGridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.minorGridPaint.setColor(this.gridColor);
        this.minorGridPaint.setAlpha(this.minorGridAlpha);
        if (this.minorGridStrokeWidth > 0.0f) {
            this.minorGridPaint.setStrokeWidth(this.minorGridStrokeWidth);
        } else {
            this.minorGridPaint.setStrokeWidth(UiUtils.toPixels(0.2f, TypedValue.COMPLEX_UNIT_DIP, getContext()));
        }
        this.pcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.pcPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.pcPaint.setColor(this.pcColor);
        if (this.pcStrokeWidth > 0.0f) {
            this.pcPaint.setStrokeWidth(this.pcStrokeWidth);
        } else {
            this.pcPaint.setStrokeWidth(UiUtils.toPixels(2.5f, TypedValue.COMPLEX_UNIT_DIP, getContext()));
        }
        this.generalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.generalPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.generalPaint.setColor(this.generalColor);
        if (this.generalStrokeWidth > 0.0f) {
            this.generalPaint.setStrokeWidth(this.generalStrokeWidth);
        } else {
            this.generalPaint.setStrokeWidth(UiUtils.toPixels(2.5f, TypedValue.COMPLEX_UNIT_DIP, getContext()));
        }
        this.acPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.acPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.acPaint.setColor(this.acColor);
        if (this.acStrokeWidth > 0.0f) {
            this.acPaint.setStrokeWidth(this.acStrokeWidth);
        } else {
            this.acPaint.setStrokeWidth(UiUtils.toPixels(2.5f, TypedValue.COMPLEX_UNIT_DIP, getContext()));
        }
        this.pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Children draw in the order they are added: the grid first, the target band over it, then
        // the three series lines, and the dots on top.
        this.gridView = new GridView(getContext());
        addView(this.gridView);
        this.backgroundView = new BackgroundView(getContext());
        addView(this.backgroundView);
        this.acView = new SeriesView(getContext(), StripType.AC);
        addView(this.acView);
        this.pcView = new SeriesView(getContext(), StripType.PC);
        addView(this.pcView);
        this.generalView = new SeriesView(getContext(), StripType.General);
        addView(this.generalView);
        this.pointView = new PointView(getContext());
        addView(this.pointView);
    }

    /**
     * Example: ordinal 1 gives innerInterval 8; with dayWidth 70 and labelStepDays 2,
     * innerIntervalWidth is 8.75 and pixelsPerSlot 35, so the result is the width minus (4 × 8.75
     * + 35 × 30) = width − 1085. The integer division innerInterval / 2 drops any remainder.
     */
    public int getMinimizedDatePos() {
        int innerInterval = this.getInnerInterval();
        float slotsWidth = this.pixelsPerSlot * 30.0f;
        return this.getWidth() - (int) ((innerInterval / 2) * this.innerIntervalWidth + slotsWidth);
    }

    public List<RecordEntry> getRecords() {
        return this.records;
    }

    // Picks the first y-axis label set whose top value is at least 20 above the highest reading.
    private String[] getYAxisList() {
        Object preference = PrefsUtils.getPreference(getContext(), "DEMO_MODE", Boolean.valueOf(false));
        RecordItem recordItem = null;
        // All readings are loaded here, not only the 100-day window, so the axis scale covers the
        // highest reading ever stored.
        ArrayList loadReadings = this.repository.loadReadings(null, null, preference.toString().equalsIgnoreCase("true"));
        List yAxisLists = SampleData.yLabelSets;
        // Copies are returned so callers never modify the shared label sets in SampleData.
        String[] strArr = Arrays.copyOf((String[]) yAxisLists.get(0), ((String[]) yAxisLists.get(0)).length);
        double d2 = 0.0d;
        // Linear scan keeping the reading with the largest value1 seen so far.
        if (loadReadings.size() > 0) {
            recordItem = (RecordItem) loadReadings.get(0);
            for (int i = 1; i < loadReadings.size(); i++) {
                RecordItem recordItem2 = (RecordItem) loadReadings.get(i);
                double value;
                if (recordItem2 instanceof BgRecord) {
                    value = ((BgRecord) recordItem2).value1;
                    d2 = recordItem instanceof BgRecord ? ((BgRecord) recordItem).value1 : ((ChemRecord) recordItem).value1;
                } else {
                    value = ((ChemRecord) recordItem2).value1;
                    d2 = recordItem instanceof BgRecord ? ((BgRecord) recordItem).value1 : ((ChemRecord) recordItem).value1;
                }
                if (d2 < value) {
                    recordItem = recordItem2;
                }
            }
            // Set again after the loop so that a single reading, where the loop body never runs,
            // still gives its value.
            d2 = recordItem instanceof BgRecord ? ((BgRecord) recordItem).value1 : ((ChemRecord) recordItem).value1;
        }
        if (recordItem != null) {
            // Sets are tried in list order and the first one that fits wins; for a highest reading
            // of 385, a set topping at 400 fails (385 > 380) and one topping at 450 passes (385 ≤
            // 430).
            for (Object labels : SampleData.yLabelSets) {
                String[] strArr4 = (String[]) labels;
                if (d2 <= Integer.valueOf(strArr4[0]).intValue() - 20) {
                    return Arrays.copyOf(strArr4, strArr4.length);
                }
            }
            // No set leaves 20 units of headroom, so the first set is used.
            return strArr;
        }
        return Arrays.copyOf((String[]) yAxisLists.get(0), ((String[]) yAxisLists.get(0)).length);
    }

    public Map<Date, Float> getChartDateXAxisMap() {
        return this.dateXAxisMap;
    }

    public PeriodOption getScaleDay() {
        return this.scaleDay;
    }

    public String[] getYLabels() {
        return this.yLabels;
    }

    public int getWidthInOnePage() {
        return this.widthInOnePage;
    }

    public float getScrollToX() {
        return this.scrollToX;
    }

    /**
     * Static accessor that GridView uses to reach the private getInnerInterval.
     */
    public static int innerIntervalOf(TrendChartView trendChartView) {
        return trendChartView.getInnerInterval();
    }

    // Bounds of the points padded by 10 on each side; an axis whose spread is below the given size uses the full size.
    public static RectF computeBounds(ArrayList arrayList, float f, float f2) {
        // A copy is sorted so the caller's list keeps its order, which drawSeries relies on to
        // join points.
        ArrayList sorted = new ArrayList(arrayList);
        float top = 0.0f;
        RectF rectF;
        if (sorted.size() > 0) {
            Collections.sort(sorted, new PointXComparator());
            float minX = ((PointF) sorted.get(0)).x;
            float maxX = ((PointF) sorted.get(sorted.size() - 1)).x;
            Collections.sort(sorted, new PointYComparator());
            float minY = ((PointF) sorted.get(0)).y;
            float maxY = ((PointF) sorted.get(sorted.size() - 1)).y;
            float height = maxY - minY;
            float left = minX - 10.0f;
            float right = maxX + 10.0f;
            float paddedTop = minY - 10.0f;
            float paddedBottom = maxY + 10.0f;
            // Example with f = 1000, f2 = 500 and points spanning x 100–1500, y 50–300: the x
            // spread 1400 is not below 1000, giving left 90 and right 1510; the y spread 250 is
            // below 500, giving top 0 and bottom 500.
            if (maxX - minX < f) {
                left = 0.0f;
            } else {
                f = right;
            }
            if (!(height < f2)) {
                top = paddedTop;
                f2 = paddedBottom;
            }
            // f and f2 are reused here as right and bottom: still the full size when the spread
            // was small, the padded extreme otherwise.
            rectF = new RectF(left, top, f, f2);
        } else {
            // No points: the child covers the whole content area.
            rectF = new RectF(0.0f, 0.0f, f, f2);
        }
        return rectF;
    }

    @Override
    public final void onMeasure(int i, int i2) {
        // Width is the larger of the scale's minimum plus horizontal padding and the offered size,
        // while height is the offered size; the spec modes are ignored.
        int paddingLeft = this.getPaddingLeft();
        int padding = this.getPaddingRight() + paddingLeft;
        setMeasuredDimension(Math.max(this.getSuggestedMinimumWidth() + padding, View.MeasureSpec.getSize(i)), View.MeasureSpec.getSize(i2));
    }

    @Override
    public int getSuggestedMinimumWidth() {
        // Also sets widthInOnePage as a side effect, which onSizeChanged later divides into seven
        // days. In edit mode a page is 403 px; otherwise it is the screen width minus 51 dp.
        int screenSize;
        if (this.isInEditMode()) {
            screenSize = 403;
        } else {
            HashMap<String, Integer> screenSize2 = UiUtils.getScreenSize(this.getContext());
            screenSize = screenSize2.get("SCREEN_WIDTH").intValue() - Math.round(UiUtils.toPixels(51.0f, TypedValue.COMPLEX_UNIT_DIP, this.getContext()));
        }
        this.widthInOnePage = screenSize;
        // Total width in pages: e.g. with 403 px pages in edit mode, ordinal 0 gives 1612 px and
        // ordinal 2 gives 403 px; outside edit mode ordinal 0 spans 13 pages.
        switch (this.scaleDay.ordinal()) {
            case 0:
                return this.isInEditMode() ? this.widthInOnePage * 4 : this.widthInOnePage * 13;
            case 1:
                return this.isInEditMode() ? this.widthInOnePage * 2 : this.widthInOnePage * 6;
            case 2:
                return this.isInEditMode() ? this.widthInOnePage : this.widthInOnePage * 3;
            default:
                return 0;
        }
    }

    @Override
    public final void onLayout(boolean z, int i, int i2, int i3, int i4) {
    }

    @Override
    public final void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        // f and f2 become the content width and height after padding; they size the grid and the
        // default child bounds.
        float paddingLeft = this.getPaddingLeft();
        float paddingRight = paddingLeft + this.getPaddingRight();
        float paddingTop = this.getPaddingTop();
        float paddingBottom = paddingTop + this.getPaddingBottom();
        float f = (float) i - paddingRight;
        float f2 = (float) i2 - paddingBottom;
        float textHeight = UiUtils.getTextHeight(this.labelPaint);
        // Half a label height is reserved above the grid and one and a half below, leaving room
        // for the row of date labels at the bottom.
        this.gridTop = this.getTop() + this.topOffset + (0.5f * textHeight);
        this.gridBottom = (this.getBottom() - this.bottomOffset) - textHeight - (textHeight * 0.5f);
        // Example: gridTop 40, gridBottom 940 and ten labels give 900 / 9 = 100 px per row; with
        // maxYValue 450 pixelsPerValue is 2, so a reading of 120 sits at y = 940 − 240 = 700.
        this.rowSpacing = (this.gridBottom - this.gridTop) / ((float) (this.yLabels.length - 1));
        this.pixelsPerValue = Math.abs(this.gridTop - this.gridBottom) / this.maxYValue;
        // The grid is inset half a day on each side, so the first and last columns sit half a day
        // from the view edges.
        this.dayWidth = ((float) this.widthInOnePage) / 7.0f;
        this.gridLeft = this.getLeft() + (this.dayWidth * 0.5f);
        this.gridRight = this.getRight() - (this.dayWidth * 0.5f);
        this.labelY = (this.getBottom() - this.labelOffset);
        // With ordinal 0 and a 504 px page: dayWidth 72, innerIntervalWidth 72 / 4 = 18,
        // pixelsPerSlot 72 / 1 = 72 and pixelsPerMinute 0.05.
        this.innerIntervalWidth = this.dayWidth / ((float) this.getInnerInterval());
        this.pixelsPerSlot = this.dayWidth / ((float) this.labelStepDays);
        this.pixelsPerMinute = (this.pixelsPerSlot / 1440.0f);
        // The map is rebuilt on every size change because the x positions depend on the new sizes.
        if (this.dateXAxisMap == null) {
            this.dateXAxisMap = new HashMap();
        } else {
            this.dateXAxisMap.clear();
        }
        // Walks back one day at a time from endCalendar: with gridRight 1000 and pixelsPerSlot 70,
        // keys map to 1000, 930, 860 and so on. The bound is tested before the next x is computed,
        // so the last stored x can fall just left of gridLeft.
        Calendar instance = Calendar.getInstance();
        instance.setTime(this.endCalendar.getTime());
        float f3 = 0.0f;
        float f4 = this.gridRight;
        while (f4 >= this.gridLeft) {
            f4 = this.gridRight - (this.pixelsPerSlot * f3);
            this.dateXAxisMap.put(instance.getTime(), f4);
            instance.add(Calendar.DAY_OF_MONTH, -1);
            f3 += 1.0f;
        }
        this.pcPoints.clear();
        this.generalPoints.clear();
        this.acPoints.clear();
        this.allPoints.clear();
        this.recordDates.clear();
        // Every reading is rebuilt here, so the point lists always match the current sizes.
        for (RecordEntry recordEntry : (ArrayList<RecordEntry>) this.records) {
            RecordItem recordItem = recordEntry.record;
            // only the entries placed in this pass get a dot
            recordEntry.x = Float.NaN;
            recordEntry.y = Float.NaN;
            double d = recordItem instanceof BgRecord ? (double) ((BgRecord) recordItem).value1 : (double) ((ChemRecord) recordItem).value1;
            Date measureDT = recordItem.date;
            // Whole minutes between the reading and endCalendar; the sign is applied below from
            // the date comparison.
            long abs = Math.abs(this.endCalendar.getTimeInMillis() - measureDT.getTime()) / 60000;
            // Values at or above the axis top are drawn at the top edge; lower values are drawn as
            // they are.
            float value = this.maxYValue;
            if (!(d >= value)) {
                value = (float) d;
            }
            // Example: at pixelsPerMinute 0.05, a reading 36 hours (2160 minutes) before
            // endCalendar lands 108 px left of gridRight.
            int compareTo = measureDT.compareTo(this.endCalendar.getTime());
            float f5;
            if (compareTo == 0) {
                f5 = this.gridRight;
            } else if (compareTo > 0) {
                f5 = this.gridRight + (this.pixelsPerMinute * abs);
            } else {
                f5 = this.gridRight - (this.pixelsPerMinute * abs);
            }
            float f6 = this.gridBottom - (value * this.pixelsPerValue);
            // Only points whose dot fits wholly inside the view are plotted and given a position;
            // the others keep NaN and are not drawn.
            if (f5 >= (getLeft() + pointRadius) && f5 <= getRight() - pointRadius && f6 >= (getTop() + pointRadius) && f6 <= getBottom() - pointRadius) {
                // Readings are split by profile into the three series lists in stored order, and
                // that order decides the path each line takes.
                switch (((BgRecord) recordItem).value4) {
                    case AC:
                        acPoints.add(new PointF(f5, f6));
                        break;
                    case PC:
                        pcPoints.add(new PointF(f5, f6));
                        break;
                    case General:
                        generalPoints.add(new PointF(f5, f6));
                        break;
                }
                allPoints.add(new PointF(f5, f6));
                recordEntry.x = f5;
                recordEntry.y = f6;
                recordDates.add(measureDT);
            }
        }
        boolean z = true;
        // A centre date takes precedence when it matches a day key exactly.
        if (this.centerDate != null) {
            Float f7 = (Float) this.dateXAxisMap.get(this.centerDate);
            if (f7 != null) {
                // Subtracting three and a half days puts the chosen day in the middle of a
                // seven-day page; e.g. dayWidth 100 and x 2000 give 1650.
                this.scrollToX = f7 - (float) Math.round(this.dayWidth * 3.5f);
                z = false;
            }
        }
        if (z) {
            // Otherwise the last plotted date after sorting is moved to the start of the next day;
            // subtracting six and a half days puts that day near the right edge of a page. Without
            // a match, or with no plotted reading, the scroll target is the far right.
            Collections.sort(recordDates, new RawDateComparator());
            if (recordDates.size() > 0) {
                Calendar instance2 = Calendar.getInstance();
                instance2.setTime((Date) recordDates.get(recordDates.size() - 1));
                instance2.add(Calendar.DAY_OF_MONTH, 1);
                Float f8 = (Float) this.dateXAxisMap.get(DateFormatter.startOfDay(instance2.getTime()));
                if (f8 != null) {
                    this.scrollToX = f8 - (float) Math.round(this.dayWidth * 6.5d);
                } else {
                    this.scrollToX = (float) this.getWidth();
                }
            } else {
                this.scrollToX = (float) this.getWidth();
            }
        }
        // The grid covers the whole content area, and the band spans the y range between the high
        // and low targets (high first, since y grows downward).
        RectF rectF = new RectF(0.0f, 0.0f, f, f2);
        RectF rectF2 = new RectF(0.0f, this.gridBottom - (generalTargetHigh * pixelsPerValue), f, this.gridBottom - (acTargetLow * pixelsPerValue));
        RectF rectF3 = computeBounds(acPoints, f, f2);
        RectF rectF4 = computeBounds(pcPoints, f, f2);
        RectF rectF5 = computeBounds(generalPoints, f, f2);
        RectF rectF6 = computeBounds(allPoints, f, f2);
        // Each child is placed at its bounds in this view's coordinates; the children subtract
        // their own left and top when drawing.
        this.gridView.layout((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
        this.backgroundView.layout((int) rectF2.left, (int) rectF2.top, (int) rectF2.right, (int) rectF2.bottom);
        this.acView.layout((int) rectF3.left, (int) rectF3.top, (int) rectF3.right, (int) rectF3.bottom);
        this.pcView.layout((int) rectF4.left, (int) rectF4.top, (int) rectF4.right, (int) rectF4.bottom);
        this.generalView.layout((int) rectF5.left, (int) rectF5.top, (int) rectF5.right, (int) rectF5.bottom);
        this.pointView.layout((int) rectF6.left, (int) rectF6.top, (int) rectF6.right, (int) rectF6.bottom);
    }

    /**
     * Joins consecutive points with lines in list order, shifting them by the child's offset (i,
     * i2) into its local coordinates. The paint comes from the strip type, and an unknown type
     * draws nothing.
     */
    public static void drawSeries(TrendChartView trendChartView, Canvas canvas, int i, int i2, ArrayList arrayList, StripType stripType) {
        int count = arrayList.size() - 2;
        int count2 = arrayList.size();
        for (int i3 = 0; i3 < count2; i3++) {
            PointF pointF = (PointF) arrayList.get(i3);
            // Lines are drawn only from points that have a successor: for three points these are
            // 0–1 and 1–2, and fewer than two points draw nothing.
            if (!(count2 < 2 || i3 > count)) {
                float x = pointF.x - (float) i;
                float y = pointF.y - (float) i2;
                PointF pointF2 = (PointF) arrayList.get(i3 + 1);
                float x2 = pointF2.x - (float) i;
                float y2 = pointF2.y - (float) i2;
                Paint paint;
                switch (stripType) {
                    case AC:
                        paint = trendChartView.acPaint;
                        break;
                    case PC:
                        paint = trendChartView.pcPaint;
                        break;
                    case General:
                        paint = trendChartView.generalPaint;
                        break;
                    default:
                        continue;
                }
                canvas.drawLine(x, y, x2, y2, paint);
            }
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Minor vertical lines per column: 4, 8 or 16 for ordinals 0, 1 and 2, which keeps one minor
     * step to a quarter of a day since the column width grows with labelStepDays.
     */
    private int getInnerInterval() {
        int i;
        switch (this.scaleDay.ordinal()) {
            case 0:
                i = 4;
                break;
            case 1:
                i = 8;
                break;
            case 2:
                i = 16;
                break;
            default:
                return 0;
        }
        return i;
    }

    /**
     * Used on the next onSizeChanged, and only if it equals a day key in dateXAxisMap.
     */
    public void setCenterDate(Date date) {
        this.centerDate = date;
    }

    /**
     * Pixel sizes that depend on the scale are recalculated only in getSuggestedMinimumWidth and
     * onSizeChanged, so the view has to be measured and resized again before a new scale shows
     * correctly.
     */
    public void setScaleDay(PeriodOption scaleDay) {
        this.scaleDay = scaleDay;
        switch (this.scaleDay.ordinal()) {
            case 1:
                this.labelStepDays = 2;
                return;
            case 2:
                this.labelStepDays = 5;
                return;
            default:
                this.labelStepDays = 1;
                return;
        }
    }

    /**
     * Draws the grid lines and the date labels from the parent's shared metrics.
     */
    public final class GridView extends View {
        public GridView(Context context) {
            super(context);
        }

        @Override
        public final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // One major horizontal line per label, with the gap below each non-final line split
            // into five by four minor lines.
            for (int i = 0; i < TrendChartView.this.yLabels.length; i++) {
                float gridTop = TrendChartView.this.gridTop + TrendChartView.this.rowSpacing * i;
                canvas.drawLine((float) getLeft(), gridTop, (float) getRight(), gridTop, TrendChartView.this.gridPaint);
                if (i < TrendChartView.this.yLabels.length - 1) {
                    float gridTop2 = TrendChartView.this.gridTop + TrendChartView.this.rowSpacing * (i + 1);
                    float f3 = (gridTop2 - gridTop) / 5.0f;
                    for (int i2 = 1; i2 <= 4; i2++) {
                        float y = gridTop + (f3 * i2);
                        canvas.drawLine((float) getLeft(), y, (float) getRight(), y, TrendChartView.this.minorGridPaint);
                    }
                }
            }
            int innerInterval = TrendChartView.innerIntervalOf(TrendChartView.this);
            int column = 0;
            float f = 0.0f;
            // One major vertical line per column, stepping dayWidth from gridLeft; the bound is
            // tested before the next x is computed, so one line may land past gridRight.
            while (f <= TrendChartView.this.gridRight) {
                f = TrendChartView.this.gridLeft + (((float) column) * TrendChartView.this.dayWidth);
                canvas.drawLine(f, TrendChartView.this.gridTop, f, TrendChartView.this.gridBottom, TrendChartView.this.gridPaint);
                for (int i3 = 1; i3 <= innerInterval - 1; i3++) {
                    float x = f + (((float) i3) * TrendChartView.this.innerIntervalWidth);
                    canvas.drawLine(x, TrendChartView.this.gridTop, x, TrendChartView.this.gridBottom, TrendChartView.this.minorGridPaint);
                }
                // The first column, and any column whose x equals gridRight exactly, extends minor
                // lines outward past the grid until they pass this view's edge.
                if (f == TrendChartView.this.gridLeft) {
                    int i4 = 0;
                    float x3 = f;
                    while (x3 >= ((float) getLeft())) {
                        i4++;
                        x3 = f - (TrendChartView.this.innerIntervalWidth * i4);
                        canvas.drawLine(x3, TrendChartView.this.gridTop, x3, TrendChartView.this.gridBottom, TrendChartView.this.minorGridPaint);
                    }
                } else if (f == TrendChartView.this.gridRight) {
                    int i5 = 0;
                    float x4 = f;
                    while (x4 <= ((float) getRight())) {
                        i5++;
                        x4 = f + (TrendChartView.this.innerIntervalWidth * i5);
                        canvas.drawLine(x4, TrendChartView.this.gridTop, x4, TrendChartView.this.gridBottom, TrendChartView.this.minorGridPaint);
                    }
                }
                column++;
            }
            // Labels run right to left from gridRight, one per column, with the date going back
            // labelStepDays each time; labelCalendar is reset first because it is shared and
            // changed while drawing.
            float f2 = TrendChartView.this.gridRight;
            TrendChartView.this.labelCalendar.setTime(TrendChartView.this.endCalendar.getTime());
            int textX = 0;
            while (f2 >= TrendChartView.this.gridLeft) {
                f2 = TrendChartView.this.gridRight - (TrendChartView.this.dayWidth * textX);
                // The layout editor shows a fixed placeholder instead of formatting real dates.
                canvas.drawText(!isInEditMode() ? DateFormatter.formatShortDate(this.getContext(), TrendChartView.this.labelCalendar.getTime()) : "01/01", f2, TrendChartView.this.labelY, TrendChartView.this.labelPaint);
                TrendChartView.this.labelCalendar.add(Calendar.DATE, -TrendChartView.this.labelStepDays);
                textX++;
            }
        }
    }

    /**
     * Laid out to the target band, so filling its whole canvas shades exactly the range between
     * the low and high targets.
     */
    public final class BackgroundView extends View {
        public BackgroundView(Context context) {
            super(context);
        }

        @Override
        public final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(TrendChartView.this.backgroundColor);
        }
    }

    /**
     * Draws one profile's line series; its bounds come from computeBounds over that profile's
     * points.
     */
    public final class SeriesView extends View {
        public final StripType type;

        public SeriesView(Context context, StripType stripType) {
            super(context);
            this.type = stripType;
        }

        @Override
        public final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The points are in the parent's coordinates, so this child's offset is passed to
            // drawSeries to shift them into its canvas.
            int left = this.getLeft();
            int top = this.getTop();
            ArrayList arrayList;
            switch (this.type) {
                case AC:
                    arrayList = TrendChartView.this.acPoints;
                    break;
                case PC:
                    arrayList = TrendChartView.this.pcPoints;
                    break;
                case General:
                    arrayList = TrendChartView.this.generalPoints;
                    break;
                default:
                    return;
            }
            TrendChartView.drawSeries(TrendChartView.this, canvas, left, top, arrayList, this.type);
        }
    }

    /**
     * Draws a dot for every plotted reading, coloured by profile, on top of all other layers.
     */
    public final class PointView extends View {
        public PointView(Context context) {
            super(context);
        }

        @Override
        public final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int left = this.getLeft();
            int top = this.getTop();
            for (RecordEntry recordEntry : (ArrayList<RecordEntry>) TrendChartView.this.records) {
                // NaN marks readings that fell outside the view in the last layout pass.
                if (Float.isNaN(recordEntry.x)) {
                    continue;
                }
                // The one shared pointPaint is recoloured for each dot; a profile outside the
                // three cases keeps the previous dot's colour.
                switch (((BgRecord) recordEntry.record).value4) {
                    case AC:
                        TrendChartView.this.pointPaint.setColor(TrendChartView.this.acColor);
                        break;
                    case PC:
                        TrendChartView.this.pointPaint.setColor(TrendChartView.this.pcColor);
                        break;
                    case General:
                        TrendChartView.this.pointPaint.setColor(TrendChartView.this.generalColor);
                        break;
                }
                // Dots use the positions stored on each entry, shifted by this child's offset,
                // with the same radius that the visibility check in onSizeChanged used.
                canvas.drawCircle(recordEntry.x - (float) left, recordEntry.y - (float) top, TrendChartView.this.pointRadius, TrendChartView.this.pointPaint);
            }
        }
    }
}
