/*
 * Draws a pie chart of PieEntry slices onto the view's canvas, with an optional drop shadow on the
 * first slice and optional percentage labels for the first three slices. The caller fills the
 * public slices, total and bounds fields, then calls setState with the ready value (1); onDraw
 * does nothing in any other state and switches to the done state after one full pass, so each
 * redraw needs a new setState. onDraw walks the slices clockwise from the top, giving each
 * value/total*360 degrees and drawing its wedge. While it walks, it uses pointOnEllipse to find
 * the slice edges, and picks label positions from them. All labels are painted after every wedge
 * so no wedge covers them.
 */
package app.meter;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velveria.tdlink.hm2.R;

import java.util.List;

import app.database.NumberUtils;
import app.database.UiUtils;

public final class PieChartView extends View {
    public Paint slicePaint;
    public Paint textPaint;
    /**
     * Oval that every wedge is drawn in and that pointOnEllipse measures; the shadow code offsets
     * or shrinks this rectangle in place, so the change carries over to later slices and later
     * draws.
     */
    public RectF bounds;
    /**
     * Running angle in degrees, using Android's convention of clockwise from three o'clock, so 270
     * is twelve o'clock; onDraw adds each slice's sweep to it.
     */
    public float startAngle;
    public float sweepAngle;
    /**
     * When percent text is on, onDraw reads indices 0, 1 and 2 directly, so the list then needs at
     * least three entries.
     */
    public List<PieEntry> slices;
    /**
     * Denominator for every sweep and percentage; a total of zero or less gives every slice a zero
     * sweep and a 0 percentage.
     */
    public double total;

    /**
     * Returns the point where a ray from the oval's centre at the given angle meets the oval. The
     * semi-axes a and b are truncated to whole pixels. r is the polar radius
     * a*b/sqrt(b²cos²+a²sin²). Example: oval (0,0,200,200) at 270 degrees gives a=b=100 and r=100;
     * the cosine term truncates to 0 and the sine is -1, so the result is (100,0), the top centre.
     */
    public static Point pointOnEllipse(RectF oval, double angle) {
        Point p = new Point();
        double angleRad, sin, cos, r;
        long a, b;
        a = (long) Math.abs((oval.right - oval.left) / 2.0f);
        b = (long) Math.abs((oval.bottom - oval.top) / 2.0f);

        // Distance from the centre to the edge of the ellipse in the given direction.
        sin = Math.sin(Math.toRadians(angle));
        cos = Math.cos(Math.toRadians(angle));
        r = a * b * 1.0 / Math.sqrt(cos * cos * (b * b) + sin * sin * (a * a));

        // Degrees to radians.
        angleRad = angle * 0.017453292519943295;
        p.x = (int) (oval.left + a + (long) (Math.cos(angleRad) * r));
        p.y = (int) (oval.top + b + (long) (r * Math.sin(angleRad)));

        return p;
    }

    public PieChartView(FragmentActivity context) {
        super(context);

        this.slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.slicePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.textPaint.setColor(Color.BLACK);
        this.textPaint.setTextSize(getResources().getDimension(R.dimen.PieChartView_paint_text_size));
        this.startAngle = 270;// Start from top of circle.
        // Starting in the unknown state keeps onDraw from touching slices or bounds before the
        // caller has set them.
        m_State = STATE_UNKNOWN;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Only the ready state draws; the done state set at the end of a pass also stops here, so
        // invalidating the view alone repaints nothing.
        if (m_State != STATE_READY) {
            return;
        }

        // m_SkinColor is 0 until setSkinParams is called; otherwise the whole canvas is filled
        // with it first.
        canvas.drawColor(m_SkinColor);

        int[] percents = new int[3];

        // Percentages are computed only for labels and for the shadow thresholds, so when text is
        // off every percents entry stays 0.
        if (m_DrawPercentText) {
            double percent0 = slices.get(0).value <= 0 || total <= 0 ? 0.0 : slices.get(0).value / total;
            percents[0] = NumberUtils.toPercentInt(percent0);
            double percent1 = slices.get(1).value <= 0 || total <= 0 ? 0 : slices.get(1).value / total;
            percents[1] = NumberUtils.toPercentInt(percent1);
            double percent2 = slices.get(2).value <= 0 || total <= 0 ? 0 : slices.get(2).value / total;
            percents[2] = NumberUtils.toPercentInt(percent2);

            // Forces the three labels to sum to 100. If slice 1 shows 0, slice 0 takes 100 minus
            // slice 2; otherwise slice 1 takes the remainder. Example: 33, 33, 33 becomes 33, 34,
            // 33.
            if (percents[1] == 0) {
                percents[0] = 100 - percents[2];
            } else if (percents[1] > 0) {
                percents[1] = 100 - percents[0] - percents[2];
            }
        }

        // The loop adds each sweep to startAngle, so it must be reset to the top on every pass.
        this.startAngle = 270;// Start from top of circle.
        // An empty string means "no label" for that slice; only slices that get a non-zero sweep
        // while text is on are filled in.
        String[] percentTexts = new String[3];
        percentTexts[0] = "";
        percentTexts[1] = "";
        percentTexts[2] = "";

        // Edge points shared across iterations: point1 and point2 are slice 0's start and end,
        // point3 is slice 1's end, and point4 is slice 2's end; later slices read the points
        // stored by earlier ones.
        Point point1 = new Point();
        Point point2 = new Point();
        Point point3 = new Point();
        Point point4 = new Point();
        Point textPosition0 = new Point();
        Point textPosition1 = new Point();
        Point textPosition2 = new Point();

        // Half the oval's width and height, truncated to int, which the label formulas use as the
        // centre coordinate.
        int width = (int) bounds.width() / 2;
        int height = (int) bounds.height() / 2;

        RectF arcBounds;
        Paint arcPaint;
        String text;
        int index;
        for (PieEntry entry : slices) {

            slicePaint.setColor(entry.color);

            // Example: a value of 25 out of a total of 100 gives 25/100*360 = 90 degrees.
            if (total > 0) {
                sweepAngle = ((float) entry.value) / ((float) total) * 360;
            } else {
                sweepAngle = 0;
            }

            // BEGIN (Add shadow.)
            if (m_DrawShadow && m_DrawPercentText && slices.indexOf(entry) == 0) {
                // A slice 0 that shows 0% is not drawn. The continue also skips the startAngle
                // advance at the end of the loop, so slice 1 still starts at the top. bounds is
                // shifted 6 px right for all later drawing.
                if (percents[0] == 0) {
                    bounds.offset(6, 0);
                    continue;
                } else {
                    // The shadow goes on a copy, so slicePaint, which the other slices reuse,
                    // never carries the shadow layer.
                    arcPaint = new Paint(slicePaint);
                    Point shadowDirection = new Point();
                    arcBounds = new RectF(bounds);

                    // The slice's size decides where the wedge is nudged and where the shadow
                    // points, with the shadow on the side opposite the nudge. Under 38%, bounds
                    // itself loses 12 px from its left and top, which also moves later slices and
                    // all label points. From 88% up, the wedge is not moved and the shadow falls
                    // straight down.
                    if (percents[0] < 38) {
                        if (m_DrawShadow) {
                            bounds.left += 12;
                            bounds.top += 12;
                            arcBounds = new RectF(bounds);
                        }

                        if (percents[0] < 10) {
                            arcBounds.offset(3, -10);
                            shadowDirection.set(-10, 10);
                        } else {
                            arcBounds.offset(5, -10);
                            shadowDirection.set(-10, 10);
                        }
                    } else if (percents[0] < 50) {
                        arcBounds.offset(10, 0);
                        shadowDirection.set(-10, 0);
                    } else if (percents[0] >= 63) {
                        if (percents[0] < 75) {
                            arcBounds.offset(10, 10);
                            shadowDirection.set(-10, -10);
                        } else if (percents[0] < 88) {
                            arcBounds.offset(5, 10);
                            shadowDirection.set(-5, -10);
                        } else {
                            shadowDirection.set(0, 10);
                        }
                    } else {
                        arcBounds.offset(10, 0);
                        shadowDirection.set(-10, 0);
                    }

                    // The shadow has a 5 px blur and an opaque grey colour, offset by
                    // shadowDirection.
                    arcPaint.setShadowLayer(5, shadowDirection.x, shadowDirection.y, 0xFF888888);
                }
            } else {
                // Every other slice draws straight into bounds with the shared paint.
                arcBounds = bounds;
                arcPaint = slicePaint;
            }
            // END (Add shadow.)

            canvas.drawArc(arcBounds, startAngle, sweepAngle, true, arcPaint);

            float endAngle = this.startAngle + this.sweepAngle;

            // Only slices 0 to 2 get labels, and only when their sweep is non-zero. indexOf finds
            // the slice by identity, since PieEntry does not override equals.
            if (m_DrawPercentText && this.sweepAngle != 0) {
                index = slices.indexOf(entry);

                if (index == 0) {
                    text = String.valueOf(percents[0]);
                    percentTexts[0] = text;

                    point1 = pointOnEllipse(bounds, startAngle);
                    point2 = pointOnEllipse(bounds, startAngle + sweepAngle);

                    // angle equals sweepAngle. The label spot is chosen by size band: under 30
                    // degrees, a full circle, over half, exactly half, over a quarter, exactly a
                    // quarter, or smaller. Example at exactly 90 degrees with bounds
                    // (0,0,200,200): point1 is (100,0), point2 is (200,100) and width = height =
                    // 100. The label is then at ((100+200+100)/3, (0+100+100)/3) = (133,66), the
                    // average of the wedge's three corners.
                    float angle = endAngle - startAngle;

                    if (angle < 30) {
                        textPosition0.set((int) ((point1.x + width + point2.x) / 2.7), (int) ((point1.y + height + point2.y) / 1.5));
                    } else if (angle == 360) {
                        textPosition0.set(width, height);
                    } else if (angle > 180) {
                        textPosition0.set((width + width + width) / 2, (height + height + height) / 2);
                    } else if (angle == 180) {
                        textPosition0.set((width + width + width) / 2, (height + height + height) / 3);
                    } else if (angle > 90) {
                        textPosition0.set((width + width + width) / 2, (point1.y + point2.y + height) / 3);
                    } else if (angle == 90) {
                        int location = (point1.x + point2.x + width) / 3;
                        textPosition0.set(location, (point1.y + point2.y + height) / 3);
                    } else {
                        int location = (int) ((point1.x + point2.x + width) / 2.6);
                        textPosition0.set(location, (point1.y + point2.y + height) / 3);
                    }
                } else {
                    index = slices.indexOf(entry);
                    double divisor;
                    float angle;
                    int tmp;
                    if (index == 1) {
                        text = String.valueOf(percents[1]);
                        percentTexts[1] = text;

                        // point3 is the end of slice 1. The formulas below combine it with point2,
                        // slice 0's end, which is also slice 1's start.
                        point3 = pointOnEllipse(bounds, startAngle + sweepAngle);

                        // When slice 0 shows 0%, slice 1 begins at the top, so its label is placed
                        // from its own end point and the centre rather than from point2.
                        if (percents[0] == 0) {
                            angle = endAngle - startAngle;

                            if (angle < 90) {
                                textPosition1.set((int) ((point3.x + width) / 2.1), (point3.y + height) / 3);
                            } else if (angle == 360) {
                                textPosition1.set(width, height);
                            } else if (angle > 180) {
                                textPosition1.set((width + width + width) / 2, (height + height + height) / 2);
                            } else if (angle == 180) {
                                textPosition1.set((width + width + width) / 2, (height + height + height) / 3);
                            } else if (angle > 90) {
                                textPosition1.set((width + width + width) / 2, (point1.y + point3.y + height) / 3);
                            } else if (angle == 90) {
                                int location2 = (int) ((point1.x + point3.x + width) / 2.1);
                                textPosition1.set(location2, (point1.y + point3.y + height) / 3);
                            } else {
                                int location2 = (int) ((point1.x + point3.x + width) / 2.6);
                                textPosition1.set(location2, (point1.y + point3.y + height) / 3);
                            }
                        } else {
                            angle = endAngle - startAngle;

                            // With slice 0 present, the bands run from the largest sweep down, and
                            // each uses its own empirical divisor on the sum of the wedge's corner
                            // coordinates.
                            if (!(angle >= 180)) {
                                if (!(angle >= 90)) {
                                    if (angle == 0) {
                                        if (angle == 360) {
                                            textPosition1.set(width, height);
                                        } else if (angle > 180) {
                                            textPosition1.set((width + width + width) / 2, (height + height + height) / 2);
                                        } else if (angle == 180) {
                                            textPosition1.set((width + width + width) / 2, (height + height + height) / 3);
                                        } else if (angle > 90) {
                                            textPosition1.set((width + width + width) / 2, (point2.y / point3.y + height) / 3);
                                        } else if (angle == 90) {
                                            int location2 = (int) ((point2.x + width + point3.x) / 2.4);
                                            textPosition1.set(location2, (point2.y / point3.y + height) / 3);
                                        } else {
                                            int location2 = (int) ((point2.x + width + point3.x) / 2.6);
                                            textPosition1.set(location2, (point2.y / point3.y + height) / 3);
                                        }
                                    } else if (angle == 360) {
                                        textPosition1.set(width, height);
                                    } else if (angle > 270) {
                                        textPosition1.set((point2.x + width + point3.x) / 3, (height + height + height) / 2);
                                    } else if (angle > 180) {
                                        textPosition1.set((int) ((point2.x + width + point3.x) / 2.5), (int) ((point2.y + height + point3.y) / 1.5));
                                    } else if (angle == 180) {
                                        textPosition1.set((point2.x + width + point3.x) / 2, (int) ((point2.y + height + point3.y) / 2.6));
                                    } else if (angle >= 90) {
                                        textPosition1.set((int) ((point2.x + width + point3.x) / 1.5), (int) ((point2.y + height + point3.y) / 2.2));
                                    } else {
                                        divisor = 2.8;

                                        tmp = point2.x + width;
                                        textPosition1.set((int) ((tmp + point3.x) / divisor), (point2.y + height + point3.y) / 3);
                                    }
                                } else if (angle == 360) {
                                    textPosition1.set(width, height);
                                } else if (angle > 180) {
                                    textPosition1.set(width / 2, (int) ((point2.y + height + point3.y) / 2.3));
                                } else if (angle == 180) {
                                    textPosition1.set((point2.x + width + point3.x) / 3, (point2.y + height + point3.y) / 3 + 20);
                                } else if (angle > 90) {
                                    divisor = 2.5;

                                    tmp = point2.x + width;
                                    textPosition1.set((int) ((tmp + point3.x) / divisor), (int) ((point2.y + height + point3.y) / 2.6));
                                } else if (angle == 90) {
                                    textPosition1.set((int) ((point2.x + width + point3.x) / 2.8), (int) ((point2.y + height + point3.y) / 2.6));
                                } else {
                                    textPosition1.set((point2.x + width + point3.x + 10) / 3, (point2.y + height + point3.y) / 3);
                                }
                            } else if (angle == 360) {
                                textPosition1.set(width, height);
                            } else if (angle >= 180) {
                                if (percents[0] < 90) {
                                    if (percents[0] == 50) {
                                        textPosition1.set((int) (width * 0.7), (height + height) / 2);
                                    } else {
                                        textPosition1.set(width, (height + height + height) / 2);
                                    }
                                } else {
                                    textPosition1.set((int) (width / 1.5), (height + height + height) / 2);
                                }
                            } else if (angle >= 90) {
                                textPosition1.set((int) ((point2.x + width + point3.x) / 3.4), (point2.y + height + point3.y) / 3);
                            } else {
                                textPosition1.set((int) ((point2.x + width + point3.x) / 2.7), (point2.y + height + point3.y) / 3);
                            }
                        }
                    } else if (index == 2) {
                        text = String.valueOf(percents[2]);
                        percentTexts[2] = text;

                        // Slice 2 spans from point3 (its start) to point4 (its end); sweeps of 320
                        // degrees or more are handled first, as a nearly full circle.
                        point4 = pointOnEllipse(bounds, startAngle + sweepAngle);

                        angle = endAngle - startAngle;
                        if (angle >= 320) {
                            textPosition2.set((int) ((point3.x + width + point4.x) / 2.3), (int) ((point3.y + height + point4.y) / 1.5));
                        } else {
                            if (angle == 360) {
                                textPosition2.set(width, height);
                            } else if (angle > 180) {
                                textPosition2.set(width / 2, (int) ((height + height + height) / 2.7));
                            } else if (angle == 180) {
                                textPosition2.set((width + width) / 3, (height + height + (height + 0)) / 3);
                            } else if (angle > 90) {
                                textPosition2.set((point3.x + width + point4.x) / 4, (int) ((point3.y + height + point4.y) / 2.5));
                            } else if (angle == 90) {
                                int location2 = (int) ((point3.x + width + point4.x) / 3.4);
                                textPosition2.set(location2, (point3.y + height + point4.y) / 3);
                            } else {
                                int location2 = (point3.x + width + point4.x) / 3;
                                textPosition2.set(location2, (int) ((point3.y + height + point4.y) / 2.7));
                            }
                        }
                    }
                }
            }

            // The next slice starts where this one ended; for example, 270 + 90 = 360 puts the
            // next slice's start at three o'clock.
            startAngle += sweepAngle;
        }

        // Every label is shifted left by half the width of "99%", so labels of one, two or three
        // digits share the same offset.
        final float percentWidth = textPaint.measureText("99%");
        final float textHeight = UiUtils.getTextHeight(textPaint);
        if (percentTexts[0].length() > 0) {
            // Slice 0's label uses its position as the baseline, while slices 1 and 2 are lowered
            // by half the height that UiUtils.getTextHeight reports.
            canvas.drawText(percentTexts[0] + "%", textPosition0.x - percentWidth / 2, textPosition0.y, textPaint);
        }
        if (percentTexts[1].length() > 0) {
            canvas.drawText(percentTexts[1] + "%", textPosition1.x - percentWidth / 2, textPosition1.y + textHeight / 2, textPaint);
        }
        if (percentTexts[2].length() > 0) {
            canvas.drawText(percentTexts[2] + "%", textPosition2.x - percentWidth / 2, textPosition2.y + textHeight / 2, textPaint);
        }

        // Marks the pass as finished so later onDraw calls return early until setState makes the
        // view ready again.
        m_State = STATE_DONE;
    }

    /**
     * 0 is unknown, 1 is ready and 2 is done; only 1 lets onDraw paint.
     */
    public int m_State;
    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_READY = 0x00000001;
    private static final int STATE_DONE = 0x00000002;

    /**
     * Accepts any int. Passing 1 after filling slices, total and bounds is what enables the next
     * draw.
     */
    public void setState(int state) {
        m_State = state;
    }

    public void setDrawPercentText(boolean draw) {
        m_DrawPercentText = draw;
    }

    /**
     * The shadow takes effect only when percent text is also on, since the shadow branch in onDraw
     * tests both flags.
     */
    public void setDrawShadow(boolean draw) {
        m_DrawShadow = draw;
    }

    public boolean m_DrawShadow;
    public boolean m_DrawPercentText;

    public int m_SkinColor;

    public void setSkinParams(int backgroundColor) {
        m_SkinColor = backgroundColor;
    }
}
