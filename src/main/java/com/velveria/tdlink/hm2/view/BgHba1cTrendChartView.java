/*
 * Draws a six-column trend chart that plots blood glucose and HbA1c series on a shared time axis,
 * over a horizontal band marking the glucose target range. The parent view styles its paints from
 * XML attributes and reads target limits from preferences. It owns four child views and positions
 * them itself in updateChartLayout, since onLayout does nothing. updateChartLayout computes the
 * plot rectangle, the value-to-pixel scales and the point lists and paths, and the inner views
 * read these shared outer fields when they draw. Callers fill bgValues and hba1cValues, then call
 * updateChartLayout with isLayOut true to redraw.
 */
package com.velveria.tdlink.hm2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.telehealth.DefaultSettings;
import app.telehealth.SampleData;
import unit.UnitConverter;
import app.database.NumberUtils;
import app.database.PrefsUtils;
import app.database.UiUtils;

import com.velveria.tdlink.hm2.R;

public class BgHba1cTrendChartView extends ViewGroup {
    /**
     * updateChartLayout reads six values per series, with index 0 in the rightmost column; a value
     * of zero counts as no reading and is skipped.
     */
    public List<Float> bgValues;
    public List<Float> hba1cValues;
    /**
     * startCalendar sits five months before endCalendar, so the six date labels step one month at
     * a time from start to end.
     */
    public Calendar startCalendar;
    public Calendar endCalendar;
    /**
     * Label arrays run from the top of the axis to the bottom; the first and last elements set the
     * value range used for scaling.
     */
    public String[] bgYLabels;
    public String[] hba1cYLabels;

    /**
     * Plot rectangle in this view's coordinates, inset by half the point radius on each side, with
     * the date strip taken off the bottom.
     */
    public float plotLeft;
    public float plotTop;
    public float plotRight;
    public float plotBottom;

    /**
     * Pixels per value unit: plot height divided by the span between the first and last axis
     * label.
     */
    public float bgScale;
    public float hba1cScale;

    // AC PC GEN
    public int acTargetLow;
    /**
     * Together with acTargetLow, this sets the edge of the shaded target band; both come from the
     * sorted preference values in the constructor.
     */
    public int genTargetHigh;


    // grid
    public Paint gridPaint;
    public Paint minorGridPaint;
    public Paint textPaint;
    public float xStep;

    public Paint bgPointPaint;
    public Paint hba1cPaint;
    /**
     * Raw lists that only ever hold PointF, cast back in DataPointsView.
     */
    public ArrayList bgPoints;
    public ArrayList hba1cPoints;
    public float pointRadius;
    /**
     * Each path joins its series' points in index order, from the rightmost column leftward.
     */
    public Path bgPath;
    public Path hba1cPath;

    public DataPointsView dataView;
    public GridView gridView;
    public DateLabelView dateView;
    public BackgroundView backgroundView;

    public int backgroundColor;
    public int textColor;
    public float labelTextSize;
    public int gridColor;
    public float gridStrokeWidth;
    public float minorGridStrokeWidth;
    public int minorGridAlpha;
    public int bgLineColor;
    public float bgLineWidth;
    public int hba1cLineColor;
    public float hba1cLineWidth;

    public BgHba1cTrendChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by index from the styleable array; each getter returns the given
        // default when the attribute is absent.
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.TrendChartView, 0, 0);

        try {
            textColor = a.getColor(9, Color.BLACK);
            labelTextSize = a.getDimension(11, 10f);
            gridColor = a.getColor(7, Color.BLACK);
            gridStrokeWidth = a.getDimension(8, 2);
            minorGridStrokeWidth = a.getDimension(6, 2);
            minorGridAlpha = a.getInt(5, 100);
            bgLineColor = a.getColor(0, Color.BLACK);
            bgLineWidth = a.getDimension(1, 2);
            hba1cLineColor = a.getColor(12, Color.BLACK);
            hba1cLineWidth = a.getDimension(13, 2);
            pointRadius = a.getDimension(16, 2.0f);
            backgroundColor = a.getColor(14, Color.BLACK);
        } finally {
            a.recycle();
        }

        bgValues = new ArrayList<Float>();
        hba1cValues = new ArrayList<Float>();
        bgPoints = new ArrayList();
        hba1cPoints = new ArrayList();

        // The window ends at the last second of today.
        endCalendar = Calendar.getInstance();
        endCalendar.set(Calendar.HOUR_OF_DAY, 23);
        endCalendar.set(Calendar.MINUTE, 59);
        endCalendar.set(Calendar.SECOND, 59);

        // It starts at midnight five months earlier, so start plus zero to five months gives six
        // monthly columns.
        startCalendar = Calendar.getInstance();
        startCalendar.setTime(endCalendar.getTime());
        startCalendar.add(Calendar.MONTH, -5);
        startCalendar.set(Calendar.HOUR_OF_DAY, 0);
        startCalendar.set(Calendar.MINUTE, 0);
        startCalendar.set(Calendar.SECOND, 0);
        // The editor preview uses a fixed 450 to 0 scale; at runtime bgValues is still empty here,
        // so getYAxisList returns a copy of preset 0.
        if (isInEditMode()) {
            bgYLabels = new String[] {"450", "400", "350", "300", "250", "200", "150", "100", "50", "0"};
        } else {
            bgYLabels = getYAxisList();
        }
        hba1cYLabels = getYAxisList2();

        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        gridPaint.setColor(gridColor);

        // A non-positive width from the attributes falls back to a small dip value converted to
        // pixels; the paints below follow the same rule.
        if (gridStrokeWidth > 0) {
            gridPaint.setStrokeWidth(gridStrokeWidth);
        } else {
            gridPaint.setStrokeWidth(UiUtils.toPixels(0.5f, TypedValue.COMPLEX_UNIT_DIP, getContext()));
        }

        minorGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        minorGridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        minorGridPaint.setColor(gridColor);
        minorGridPaint.setAlpha(minorGridAlpha);

        if (minorGridStrokeWidth > 0) {
            minorGridPaint.setStrokeWidth(minorGridStrokeWidth);
        } else {
            minorGridPaint.setStrokeWidth(UiUtils.toPixels(0.2f, TypedValue.COMPLEX_UNIT_DIP, getContext()));
        }

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (labelTextSize > 0) {
            textPaint.setTextSize(labelTextSize);
        } else {
            textPaint.setTextSize(UiUtils.toPixels(10f, TypedValue.COMPLEX_UNIT_SP, getContext()));
        }


        bgPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        bgPointPaint.setColor(bgLineColor);
        if (bgLineWidth > 0) {
            bgPointPaint.setStrokeWidth(bgLineWidth);
        } else {
            bgPointPaint.setStrokeWidth(UiUtils.toPixels(2.5f, TypedValue.COMPLEX_UNIT_DIP, getContext()));
        }

        hba1cPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hba1cPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        hba1cPaint.setColor(hba1cLineColor);
        if (hba1cLineWidth > 0) {
            hba1cPaint.setStrokeWidth(hba1cLineWidth);
        } else {
            hba1cPaint.setStrokeWidth(UiUtils.toPixels(2.5f, TypedValue.COMPLEX_UNIT_DIP, getContext()));
        }

        // Children draw in the order added: date strip, grid, then the target band over the grid,
        // then the data points on top.
        dateView = new DateLabelView(getContext());
        addView(dateView);

        gridView = new GridView(getContext());
        addView(gridView);

        backgroundView = new BackgroundView(getContext());
        addView(backgroundView);

        dataView = new DataPointsView(getContext());
        addView(dataView);

	    // Collects the low and high targets for AC, PC and GEN; the stored preferences must be
	    // Integer, or the casts throw ClassCastException.
	    int[] gens = new int[3];
	    int[] acs = new int[3];
	    for (int i=0; i<3; i++) {
	        int gen = 0, ac = 0;
	        switch(i) {
                case 0:
                    ac = (Integer) PrefsUtils.getPreference(getContext(), "AC_TARGET_LOW", DefaultSettings.AC_TARGET_LOW_DEFAULT);
                    gen = (Integer) PrefsUtils.getPreference(getContext(), "AC_TARGET_HIGH", DefaultSettings.AC_TARGET_HIGH_DEFAULT);
                    break;
                case 1:
                    ac = (Integer) PrefsUtils.getPreference(getContext(), "PC_TARGET_LOW", DefaultSettings.PC_TARGET_LOW_DEFAULT);
                    gen = (Integer) PrefsUtils.getPreference(getContext(), "PC_TARGET_HIGH", DefaultSettings.PC_TARGET_HIGH_DEFAULT);
                    break;
                case 2:
                    ac = (Integer) PrefsUtils.getPreference(getContext(), "GEN_TARGET_LOW", DefaultSettings.GEN_TARGET_LOW_DEFAULT);
                    gen = (Integer) PrefsUtils.getPreference(getContext(), "GEN_TARGET_HIGH", DefaultSettings.GEN_TARGET_HIGH_DEFAULT);
                    break;
            }
	        acs[i] = ac;
	        gens[i] = gen;
        }

		// sort here
		NumberUtils.quickSort(0, 2, acs);
		NumberUtils.quickSort(0, 2, gens);

		acTargetLow = acs[0];
        genTargetHigh = gens[2];
	}

    /**
     * Picks the glucose axis labels from SampleData.yLabelSets using the largest value in
     * bgValues. With no data or a maximum of zero it returns a copy of preset 0. If no preset
     * qualifies, the initial preset 0 copy is returned. Copies are returned so later edits never
     * touch the shared presets, and each preset's first label must parse as an integer.
     */
    private String[] getYAxisList() {
        boolean demoValue = Boolean.valueOf(PrefsUtils.getPreference(getContext(), "DEMO_MODE", Boolean.FALSE).toString()).booleanValue();
        String[] yaxisArr = SampleData.yLabelSets.get(0);
        String[] newList = Arrays.copyOf(yaxisArr, yaxisArr.length);
        float max = 0;
        if ((bgValues != null) && (bgValues.size() > 0)) {
            max = bgValues.get(0);
            for (int i = 1; i < bgValues.size(); i++) {
                float tmpVal = bgValues.get(i);
                if (max < tmpVal) {
                    max = tmpVal;
                }
            }
        }
        if (max != 0) {
            // first preset whose top value stays at least 20 above the maximum
            for (String[] list : SampleData.yLabelSets) {
                int maxTmp = Integer.valueOf(list[0]).intValue() - 20;
                // Example: a maximum of 380 accepts a preset topped by "400", since 380 <= 400 -
                // 20.
                if (max <= maxTmp) {
                    newList = Arrays.copyOf(list, list.length);
                    break;
                }
            }
        } else {
            newList = Arrays.copyOf(SampleData.yLabelSets.get(0), SampleData.yLabelSets.get(0).length);
        }

        return newList;
    }

    /**
     * Builds the ten HbA1c labels. They stay 18.0 down to 0.0 in steps of 2 unless the largest
     * value in hba1cValues exceeds 18.
     */
    private String[] getYAxisList2() {
        String[] yaxisArr = new String[]{"18.0", "16.0", "14.0", "12.0", "10.0", "8.0", "6.0", "4.0", "2.0", "0.0"};
        float max = 0;
        if ((hba1cValues != null) && (hba1cValues.size() > 0)) {
            max = hba1cValues.get(0);
            for (int i = 1; i < hba1cValues.size(); i++) {
                float tmpVal = hba1cValues.get(i);
                if (max < tmpVal) {
                    max = tmpVal;
                }
            }
        }
        if (max > NumberUtils.parseFloatLocalized(yaxisArr[0])) {
            // The top becomes the maximum with its fraction dropped, plus 2, split into nine equal
            // steps down to 0. For example, max 19.4 gives top 21.0 and a step of about 2.33, so
            // the labels read 21.0, about 18.7, about 16.3, and so on down to 0.0.
            float maxTmp = 2 + max - (max % 1);
            float unit = maxTmp / 9;
            for (int n = 0; n < 10; n++) {
                float tmp = maxTmp - (unit * n);
                yaxisArr[n] = NumberUtils.formatWithPattern(tmp, "#0.0");
            }
        }
        return yaxisArr;
    }




    /**
     * Recomputes geometry and data points. With isLayOut true, the glucose and HbA1c labels are
     * first rebuilt from bgValues and hba1cValues and all children are invalidated at the end.
     * onSizeChanged passes false, so it refreshes only geometry and points.
     */
    public final void updateChartLayout(int w, int h, Boolean isLayOut) {
        if (isLayOut) {
            bgYLabels = getYAxisList();
            hba1cYLabels = getYAxisList2();
        }
        // With a zero width or height the children keep their old bounds, but points are still
        // rebuilt with the previous scales.
        if (w > 0 && h > 0) {
            Rect rect = new Rect();
            textPaint.getTextBounds("00/00", 0, 5, rect);
            // The date strip along the bottom is 1.5 times the height of a sample "00/00" label.
            RectF dateLens = new RectF(0, h - (rect.height()*1.5f), w, h);
            plotTop = pointRadius / 2.0f;
            plotBottom = h - dateLens.height() - pointRadius / 2.0f;
            plotLeft = pointRadius / 2.0f;
            plotRight = w - (pointRadius / 2.0f);

            RectF lens = new RectF(plotLeft, plotTop, plotRight, plotBottom);
            xStep = lens.width() / 6;

            // Labels formatted with a comma decimal separator are rewritten with dots before being
            // parsed for the scale.
            for (int i = 0; i < hba1cYLabels.length; i++) {
                hba1cYLabels[i] = hba1cYLabels[i].replace(",", ".");
            }


            // Example: a plot 450 px tall with labels 450 down to 0 gives bgScale 1.0, so a value
            // of 120 lands 120 px above plotBottom.
            bgScale = lens.height() / (NumberUtils.parseFloatLocalized(bgYLabels[0]) - NumberUtils.parseFloatLocalized(bgYLabels[bgYLabels.length - 1]));
            hba1cScale = lens.height() / (NumberUtils.parseFloatLocalized(hba1cYLabels[0]) - NumberUtils.parseFloatLocalized(hba1cYLabels[hba1cYLabels.length - 1]));
            //GEN
            float maxBG1 = plotBottom - (float) genTargetHigh * bgScale;
            float minBG1 = plotBottom - (float) acTargetLow * bgScale;		// ==> min_bg

            RectF backgroundLens = new RectF(0, maxBG1, w, minBG1);

            // The data view starts at the view's origin, so its vertical coordinates match the
            // parent's, and the y values measured from gridView.getBottom() line up with the grid.
            RectF chartLens = new RectF(0, 0, w, dateLens.top);

            // onLayout is empty, so these calls are the only place the children get their bounds.
            dateView.layout((int)dateLens.left, (int)dateLens.top, (int)dateLens.right, (int)dateLens.bottom);
            gridView.layout((int)lens.left, (int)lens.top, (int)lens.right, (int)lens.bottom);
            backgroundView.layout((int)backgroundLens.left, (int)backgroundLens.top, (int)backgroundLens.right, (int)backgroundLens.bottom);
            dataView.layout((int)chartLens.left, (int)chartLens.top, (int)chartLens.right, (int)chartLens.bottom);
        }
        // Points and paths are rebuilt from scratch on every call.
        bgPoints.clear();
        hba1cPoints.clear();
        bgPath = new Path();
        hba1cPath = new Path();
        // Column width comes from the grid's laid-out width; with the bounds just set it matches
        // the field xStep up to integer rounding.
        float xStep = gridView.getWidth() / 6.0f;
        if (bgValues != null) {
            boolean started = false;
            // Reads indices 0 to 5, or fewer when the list is shorter. Each higher index
            // moves one column left: a grid 600 px wide gives a step of 100, placing index 0 at x
            // 550 and index 5 at x 50.
            for (int i = 0; i < 6 && i < bgValues.size(); i++) {
                float bgXValue = (float) bgValues.get(i);
                if (bgXValue != 0.0f) {
                    float bgX = (gridView.getRight() - (xStep / 2)) - (i * this.xStep);
                    // Y is measured up from the grid's bottom edge in parent coordinates.
                    float bgY = gridView.getBottom() - (bgXValue * bgScale);
                    bgPoints.add(new PointF(bgX, bgY));
                    // The first non-zero point starts the path; later ones extend it with
                    // straight segments.
                    if (!started) {
                        started = true;
                        bgPath.moveTo(bgX, bgY);
                    } else {
                        bgPath.lineTo(bgX, bgY);
                    }
                }
            }
        }
        if (hba1cValues != null) {
            boolean started = false;
            for (int i = 0; i < 6 && i < hba1cValues.size(); i++) {
                float hba1cXValue = (float) hba1cValues.get(i);
                if (hba1cXValue != 0.0f) {
                    // The start x is gridView.getRight(), the grid's right edge in parent
                    // coordinates.
                    float hba1cX = (gridView.getRight() - (xStep / 2)) - (i * this.xStep);
                    // Both series share the plot height, but hba1cScale maps the HbA1c label range
                    // onto it.
                    float hba1cY = gridView.getBottom() - (hba1cXValue * hba1cScale);
                    hba1cPoints.add(new PointF(hba1cX, hba1cY));
                    if (!started) {
                        started = true;
                        hba1cPath.moveTo(hba1cX, hba1cY);
                    } else {
                        hba1cPath.lineTo(hba1cX, hba1cY);
                    }
                }
            }
        }

        if (isLayOut) {
            dateView.invalidate();
            gridView.invalidate();
            backgroundView.invalidate();
            dataView.invalidate();
        }
    }

    public String[] getBgYLabels() {
        return bgYLabels;
    }

    public String[] getHba1cYLabels() {
        return hba1cYLabels;
    }



    /**
     * Children are positioned only by updateChartLayout; a normal layout pass leaves them where
     * they are.
     */
    @Override
    public final void onLayout(boolean changed, int left, int top,
                                  int right, int bottom) {
        // nop
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change repositions the children and rebuilds the points, but it neither rebuilds
        // the labels nor invalidates the children.
        updateChartLayout(w, h, false);
    }

    /**
     * Draws six MM/dd labels centred in the six columns. They start from startCalendar and add one
     * month per column, with the baseline one label height below the strip's top.
     */
    public final class DateLabelView extends View {
        public DateLabelView(Context context) {
            super(context);
        }

        @Override
        public final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Rect r = new Rect();
            textPaint.getTextBounds("00/00", 0, 5, r);

            float width = getWidth() / 6f;

            Calendar c = Calendar.getInstance();
            c.setTime(startCalendar.getTime());
            for (int i = 0; i < 6; i++) {

                // Calendar.MONTH is zero-based, hence the +1.
                String dateText = String.format("%02d/%02d", c.get(Calendar.MONTH)+1, c.get(Calendar.DATE));

                float xLeft = (i * width) + (width / 2);
                canvas.drawText(dateText, xLeft, r.height(), textPaint);
                c.add(Calendar.MONTH, 1);
            }
        }
    }

    public final class GridView extends View {
        public GridView(Context context) {
            super(context);
        }

        @Override
        public final void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // minor lines are drawn every quarter of a major step
            float xStepWidth = getWidth() / 6f;
            float xStep = xStepWidth / 4;
            float x = 0;
            // Steps from x 0 by a quarter column up to the right edge; a 600 px grid has 100 px
            // columns and minor lines every 25 px.
            do {
                canvas.drawLine(x, 0, x, getHeight(), minorGridPaint);
                x += xStep;
            } while (x <= getWidth());

            // Major vertical lines pass through the column centres, the same x positions the data
            // points use.
            for (int i = 0; i < 6; i++) {
                float xLeft = (i * xStepWidth) + (xStepWidth / 2);
                canvas.drawLine(xLeft, 0, xLeft, getHeight(), gridPaint);
            }

            // Each gap between labels gets one interval: ten labels on a 450 px height give a
            // major step of 50 and minor lines every 12.5.
            float yStep = (float) getHeight() / (bgYLabels.length-1);
            float yStepMinor = yStep / 4;
            // Minor lines start one quarter step down; the major loop below draws the top edge.
            float y = yStepMinor;
            do {
                canvas.drawLine(0, y, getWidth(), y, minorGridPaint);
                y += yStepMinor;
            } while (y <= getHeight());

            // Major lines sit at each label's row, from y 0 down to the bottom edge.
            for (int i = 0; i < bgYLabels.length; i++) {
                float yTop = i * yStep;
                canvas.drawLine(0, yTop, getWidth(), yTop, gridPaint);
            }

        }
    }

    public final class DataPointsView extends View {
        public DataPointsView(Context context) {
            super(context);
        }

        @Override
        public final void onDraw(final Canvas canvas) {
            super.onDraw(canvas);
            if (bgPoints != null && bgPoints.size() > 0) {
                for (PointF p : (ArrayList<PointF>) bgPoints) {
                    canvas.drawCircle(p.x, p.y, pointRadius, bgPointPaint);
                }
                // The path is stroked with a STROKE-only copy of the paint, which keeps the colour
                // and width. With FILL_AND_STROKE, the area enclosed by the polyline would be
                // filled.
                Paint p = new Paint(bgPointPaint);
                p.setStyle(Paint.Style.STROKE);
                canvas.drawPath(bgPath, p);
            }
            // hba1c
            if (hba1cPoints != null && hba1cPoints.size() > 0) {
                for (PointF p : (ArrayList<PointF>) hba1cPoints) {
                    canvas.drawCircle(p.x, p.y, pointRadius, hba1cPaint);
                }
                Paint hp = new Paint(hba1cPaint);
                hp.setStyle(Paint.Style.STROKE);
                canvas.drawPath(hba1cPath, hp);
            }
        }
    }

    /**
     * Fills its whole bounds with backgroundColor; updateChartLayout sets those bounds to the
     * target band.
     */
    public final class BackgroundView extends View {
        public BackgroundView(Context context) {
            super(context);
        }

        @Override
        public final void onDraw(final Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(backgroundColor);
        }
    }

}
