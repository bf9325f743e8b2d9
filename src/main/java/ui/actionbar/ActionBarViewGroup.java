/*
 * Base ViewGroup for action bar rows that places children horizontally and swallows input. A
 * subclass chains measureRemaining and placeView while walking its children: the first measures a
 * child within the space left, and the second places it centred vertically and returns how far to
 * move the cursor. contentHeight is reloaded from the action bar style on each configuration
 * change and triggers a relayout. The touch and hover handlers always return true, so events never
 * fall through to views behind the bar.
 */
package ui.actionbar;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.hm2.R;

import unit.UnitConverter;

public abstract class ActionBarViewGroup extends ViewGroup {
    public final Marker marker = new Marker();
    public boolean touchBlocked;
    public boolean hoverBlocked;
    public int contentHeight;

    public ActionBarViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionBarViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(
                R.attr.actionBarPopupTheme, typedValue, true)
                && typedValue.resourceId != 0) {
            new ContextThemeWrapper(context, typedValue.resourceId);
        }
    }

    /**
     * Measures with AT_MOST so the child may be narrower than the space, then returns what is
     * left, clamped at 0. With 200 px available, an 80 px child leaves 120 and a 250 px child
     * leaves 0.
     */
    public static int measureRemaining(View view, int availableSpace, int heightSpec) {
        view.measure(View.MeasureSpec.makeMeasureSpec(availableSpace, View.MeasureSpec.AT_MOST), heightSpec);
        return Math.max(0, 0 + (availableSpace - view.getMeasuredWidth()));
    }

    /**
     * Centres the child in availableHeight: startY 0, height 56 and a 40 px child give y 8. The
     * return value is a signed advance. Right-aligned at startX 300 with width 50, the child spans
     * 250 to 300 and the method returns -50, so adding the result to x moves the cursor past the
     * view.
     */
    public static int placeView(int startX, int startY, int availableHeight, View view, boolean rightAligned) {
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        int y = startY + ((availableHeight - height) / 2);

        if (rightAligned) {
            view.layout(startX - width, y, startX, y + height);
            return -width;
        } else {
            view.layout(startX, y, startX + width, y + height);
            return width;
        }
    }

    public int getAnimatedVisibility() {
        return getVisibility();
    }

    public int getContentHeight() {
        return contentHeight;
    }

    @Override
    public final void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        TypedArray typedArray = getContext().obtainStyledAttributes(
                null, UnitConverter.ACTION_BAR, R.attr.actionBarStyle, 0);
        // recycle returns the pooled TypedArray, so it must come after the read.
        setContentHeight(typedArray.getLayoutDimension(13, 0));
        typedArray.recycle();
    }

    @Override
    public final boolean onHoverEvent(MotionEvent motionEvent) {
        // Same latch as onTouchEvent, set on HOVER_ENTER and cleared on HOVER_EXIT or CANCEL.
        int action = motionEvent.getActionMasked();

        if (action == MotionEvent.ACTION_HOVER_ENTER) {
            hoverBlocked = false;
        }

        if (!hoverBlocked) {
            boolean defaultResult = super.onHoverEvent(motionEvent);

            if (action == MotionEvent.ACTION_HOVER_ENTER && !defaultResult) {
                hoverBlocked = true;
            }
        }

        if (action == MotionEvent.ACTION_HOVER_EXIT || action == MotionEvent.ACTION_CANCEL) {
            hoverBlocked = false;
        }

        return true;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        // If super declines ACTION_DOWN, the rest of that gesture is withheld from super until UP
        // or CANCEL clears the block. The event is consumed either way.
        int action = e.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            touchBlocked = false;
        }

        if (!touchBlocked) {
            boolean result = super.onTouchEvent(e);

            if (action == MotionEvent.ACTION_DOWN && !result) {
                touchBlocked = true;
            }
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchBlocked = false;
        }

        return true;
    }

    public void setContentHeight(int height) {
        contentHeight = height;
        requestLayout();
    }

    @Override
    public void setVisibility(int visibility) {
        // Calls super only on an actual change, so repeated calls with the same value do nothing.
        if (visibility != getVisibility()) {
            super.setVisibility(visibility);
        }
    }

    public final class Marker {

    }
}
