/*
 * Draws a column of right-aligned numeric y-axis labels, spaced evenly between a top and a bottom
 * inset. The constructor reads styling from XML, takes its starting labels from the last entry of
 * SampleData.yLabelSets (or fixed sample labels in the layout editor), and reads a unit flag for
 * each measurement. onSizeChanged works out the label x position and the vertical spacing from the
 * view height, and onDraw paints one label per slot. setType picks the measurement kind and
 * setYLabels reformats raw labels for that kind and its unit, so setType must be called first.
 */
package com.velveria.tdlink.hm2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

import util.FlagUtils;

import app.telehealth.SampleData;

import unit.UnitConverter;

import app.database.UiUtils;
import app.database.NumberUtils;

import com.velveria.tdlink.hm2.R;

/** Draws the y-axis labels of the trend chart. */
public class TrendChartYAxisView extends View {

    public Paint paint;

    public int textColor;
    public float textSize;
    public float labelPadding;
    public float topPadding;
    public float bottomPadding;
    public String[] yLabels;

    public float labelX;
    public float axisTop;
    public float axisBottom;
    public float labelSpacing;

    public int labelType;
    public int glucoseUnit;
    public int cholesterolUnit;
    public int uricAcidUnit;
    public int triglycerideUnit;
    public int hemoglobinUnit;

    public TrendChartYAxisView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by position within R.styleable.ChartYAxisView, each with its own
        // default, and the finally block recycles the TypedArray even if a read throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ChartYAxisView, 0, 0);
        try {
            textColor = a.getColor(1, 0xff000000);
            textSize = a.getDimension(3, 14);
            labelPadding = a.getDimension(2, 2);
            topPadding = a.getDimension(4, 5);
            bottomPadding = a.getDimension(0, 5);
        } finally {
            a.recycle();
        }

        if (isInEditMode())
            // default sample labels is 0: 450, 1: 400, 2: 350, 3: 300, 4: 250, 5: 200, 6: 150, 7: 100, 8: 50, 9: 0
            yLabels = new String[] {"450", "400", "350", "300", "250", "200", "150", "100", "50", "0"};
        else
            yLabels = Arrays.copyOf((String[]) SampleData.yLabelSets.get(SampleData.yLabelSets.size() - 1), ((String[]) SampleData.yLabelSets.get(SampleData.yLabelSets.size() - 1)).length);

        if (!isInEditMode()) { // the unit settings are not read in the layout editor
            glucoseUnit = UnitConverter.getGlucoseUnit(getContext());
            cholesterolUnit = UnitConverter.getCholUnit(getContext());
            uricAcidUnit = UnitConverter.getUaUnit(getContext());
            triglycerideUnit = UnitConverter.getTgUnit(getContext());
            hemoglobinUnit = UnitConverter.getHbUnit(getContext());
        } else {
            glucoseUnit = 1;
            cholesterolUnit = 1;
            uricAcidUnit = 1;
            triglycerideUnit = 1;
            hemoglobinUnit = 1;
        }
        // When glucose flag 2 is set, each label is parsed and replaced by its glucoseToMmol value
        // in pattern "#0.0". Labels must be plain numbers here, because a non-numeric one makes
        // parseDouble throw.
        if (FlagUtils.isSet(glucoseUnit, 2)) {
            int size = yLabels.length;
            for (int i = 0; i < size; i++) {
                double value = Double.parseDouble(yLabels[i]);
                yLabels[i] = NumberUtils.formatWithPattern(UnitConverter.glucoseToMmol(value), "#0.0");
            }
        }
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A zero or negative size from the attributes is replaced by 10sp converted to pixels
        // before the paint uses it.
        if (textSize <= 0)
            textSize = UiUtils.toPixels(10, TypedValue.COMPLEX_UNIT_SP, getContext());
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        // Type 0 is the glucose branch in setYLabels, so labels are formatted as glucose until
        // setType is called.
        labelType = 0;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        float textHeight = UiUtils.getTextHeight(paint);
        String longestLabel;
        // The label column is sized for the widest expected label: "999" when glucose flag 1 is
        // set, otherwise "99.9". labelX is that width plus labelPadding and becomes the right edge
        // of every label.
        if (FlagUtils.isSet(glucoseUnit, 1))
            longestLabel = "999"; // widest label expected
        else
            longestLabel = "99.9"; // widest label expected
        float longestLabelWidth = paint.measureText(longestLabel);
        labelX = longestLabelWidth + labelPadding;

        axisTop = topPadding + textHeight;
        axisBottom = h - textHeight - bottomPadding;

        // Example: with h = 300, a text height of 20 and both paddings at 5, axisTop = 25,
        // axisBottom = 275, and ten labels give 250 / 9 ≈ 27.8 between baselines. With only one
        // label the divisor would be zero.
        labelSpacing = (axisBottom - axisTop) / (yLabels.length - 1f);
    }

    @Override
    public void onDraw(Canvas canvas) {

        float y;
        int index = 0;

        // In the layout editor only, guide lines mark axisTop, axisBottom and the left and right
        // edges.
        if(isInEditMode()) {
            canvas.drawLine(0f, axisTop, getWidth(), axisTop, paint);
            canvas.drawLine(0f, axisBottom, getWidth(), axisBottom, paint);
            canvas.drawLine(0f, 0f, 0f, getHeight(), paint);
            canvas.drawLine(getWidth(), 0f, getWidth(), getHeight(), paint);
        }

        for (String s : yLabels) {
            // Labels are drawn in array order from the top, so index 0 sits at axisTop. y is the
            // text baseline, and right alignment ends each label at labelX.
            y = axisTop + (index * labelSpacing);

            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(s, labelX, y, paint);

            index++;
        }
    }

    /**
     * This only stores the type and does not reformat the current labels, so it takes effect on
     * the next setYLabels call.
     */
    public void setType(int type) {
        if (this.labelType != type) {
            this.labelType = type;
        }
    }

    public void setYLabels(String[] labels) {
        System.arraycopy(labels, 0, yLabels, 0, Math.min(labels.length, yLabels.length));
        // The view keeps its own copy of the caller's array and rewrites it entry by entry.
        yLabels = Arrays.copyOf(labels, labels.length);
        for (int n = 0, length = yLabels.length; n < length; n++) {
            String input = yLabels[n];
            double value = 0;
            try {
                // Commas become dots first, so "3,5" parses as 3.5. If parsing still fails and the
                // default language is Arabic, the text is parsed with a locale using the nu-arab
                // numbering extension. Any other failure leaves the value at 0.
                value = Double.parseDouble(input.replace(",", "."));
            } catch (NumberFormatException ignore) {
                // fallback for the Arabic locale
                String language = Locale.getDefault().getLanguage();
                if (language.equals("ar")) {
                    Locale locale = new Locale.Builder().setLanguage("ar").setExtension('u', "nu-arab").build();
                    try {
                        value = NumberFormat.getInstance(locale).parse(input).doubleValue();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
            // labelType chooses the format. Types 0 (glucose), 2 (cholesterol), 3 (triglyceride),
            // 4 (uric acid) and 5 (hemoglobin) each check their own unit flag. Type 1 and any
            // unknown type get one decimal place.
            switch (labelType) {
                case 0:
                    if (FlagUtils.isSet(this.glucoseUnit, 2))
                        value = UnitConverter.glucoseToMmol(value);
                    yLabels[n] = NumberUtils.formatWithPattern(value, FlagUtils.isSet(this.glucoseUnit, 2) ? "#0.0" : "###");
                    break;
                case 1:
                    yLabels[n] = NumberUtils.formatWithPattern(value, "#0.0");
                    break;
                case 2:
                    if (FlagUtils.isSet(this.cholesterolUnit, 2)) {
                        // Example: 200 / 38.665 ≈ 5.17, and flooring the tenths gives 5.1, so the
                        // value is truncated rather than rounded.
                        value /= 38.665;
                        value = Math.floor((value * 10)) / 10;
                        yLabels[n] = NumberUtils.formatWithPattern(value, "#0.0");
                    } else yLabels[n] = NumberUtils.formatWithPattern(value, "###");
                    break;
                case 3:
                    if (!FlagUtils.isSet(this.triglycerideUnit, 2))
                        yLabels[n] = NumberUtils.formatWithPattern(value, "##");
                    else {
                        value = UnitConverter.triglycerideToMmol(value);
                        yLabels[n] = NumberUtils.formatWithPattern(value, "#0.00");
                    }
                    break;
                case 4:
                    if (!FlagUtils.isSet(uricAcidUnit, 2))
                        yLabels[n] = NumberUtils.formatWithPattern(value, "#0.0");
                    else {
                        // Example: 6.0 × 59.48 = 356.88, which is floored to 356 and shown with no
                        // decimals.
                        value *= 59.48;
                        value = Math.floor(value);
                        yLabels[n] = NumberUtils.formatWithPattern(value, "###");
                    }
                    break;
                case 5:
                    getResources();
                    yLabels[n] = UnitConverter.formatHemoglobin(value, hemoglobinUnit);
                    break;
                default:
                    yLabels[n] = NumberUtils.formatWithPattern(value, "#0.0");
                    break;
            }
        }
        // Schedules a redraw so onDraw paints the new strings.
        invalidate();
    }
}
