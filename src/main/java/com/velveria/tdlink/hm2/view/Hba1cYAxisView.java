/*
 * Draws a column of ten right-aligned HbA1c axis labels spaced evenly down the view. Labels start
 * as 18.0 down to 0.0 and, when the unit system is 2, are rewritten through
 * UnitConverter.formatHba1c. setYLabels replaces them and redraws. onSizeChanged must run before
 * the first draw, since it sets the position and spacing onDraw uses.
 */
package com.velveria.tdlink.hm2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Arrays;

import unit.UnitConverter;

import app.database.UiUtils;

import com.velveria.tdlink.hm2.R;

public class Hba1cYAxisView extends View {
    public Paint labelPaint;
    public String[] yLabels;
    public float labelX;
    public float labelBaseY;
    public float labelSpacing;

    public float labelTextSize;
    public float labelMarginLeft;
    public float labelMarginTop;
    public float labelMarginBottom;
    public int labelColor;

    public Hba1cYAxisView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ChartYAxisView, 0, 0);

        try {
            labelColor = a.getColor(1, Color.BLACK);
            labelTextSize = a.getDimension(3, 14);
            labelMarginLeft = a.getDimension(2, 2);
            labelMarginTop = a.getDimension(4, 5);
            labelMarginBottom = a.getDimension(0, 5);
        } finally {
            a.recycle();
        }

        yLabels = new String[] {"18.0", "16.0", "14.0", "12.0", "10.0", "8.0", "6.0", "4.0", "2.0", "0.0"};
        formatYLabels(yLabels);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    if (labelTextSize > 0) {
		    labelPaint.setTextSize(labelTextSize);
	    } else {
		    labelPaint.setTextSize(UiUtils.toPixels(10f, TypedValue.COMPLEX_UNIT_SP, getContext()));
	    }
        labelPaint.setColor(labelColor);
    }

    /**
     * Rewrites the given array in place. Each entry must parse as a number once commas become
     * dots, or parseDouble throws NumberFormatException. Any other unit system leaves the array
     * unchanged.
     */
    public final void formatYLabels(String[] yLabels) {
	    int unitSystem = UnitConverter.getHba1cUnit(getContext());
	    if (unitSystem == 2) {
		    for (int i=0; i<yLabels.length; i++) {
                double value = Double.parseDouble(yLabels[i].replace(",", "."));
                getResources();
			    yLabels[i] = UnitConverter.formatHba1c((float) value, unitSystem);
		    }
	    }
    }

    @Override
    public final void onDraw(Canvas canvas) {

        int index = 0;
        for (String yLabel : yLabels) {
            float labelY = labelBaseY + (labelSpacing * index);
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(yLabel, labelX, labelY, labelPaint);
            index++;
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Labels end at the right edge of a "99.9" measured from the left margin. The first
        // baseline sits one text height below the top margin, and the last at h minus text height
        // minus the bottom margin. Example: h 500, text height 20 and margins of 5 give a first
        // baseline of 25, spacing of 50 and a last baseline of 475.
        float labelTextHeight = UiUtils.getTextHeight(labelPaint);
        float labelTextWidth = labelPaint.measureText("99.9");
        labelX = labelMarginLeft + labelTextWidth; // at right align
        labelBaseY = labelMarginTop + labelTextHeight;
        labelSpacing = (h - labelTextHeight - labelMarginBottom - labelBaseY) / (yLabels.length - 1f);
    }

    public void setYLabels(String[] yLabels) {
        // Only as many entries as both arrays hold are copied into the current one. The
        // stored array is then replaced by a copy, so formatting never alters the caller's array.
        System.arraycopy(yLabels, 0, this.yLabels, 0, Math.min(yLabels.length, this.yLabels.length));
        String[] newLabels = Arrays.copyOf(yLabels, yLabels.length);
        this.yLabels = newLabels;
        formatYLabels(newLabels);
        invalidate();
    }
}
