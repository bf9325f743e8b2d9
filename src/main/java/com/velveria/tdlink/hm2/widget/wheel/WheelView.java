/*
 * Vertical wheel picker: shows visibleItems items of an AbstractWheelAdapter with the current
 * item in the middle row. Dragging and flinging move the wheel, which then settles on the nearest
 * item; the scrolling listeners hear when a move starts and when it has settled. A tap on an item
 * makes it the current item and tells the clicking listeners. Item views are laid out in a
 * vertical LinearLayout that is drawn shifted by the scroll offset; views that leave the visible
 * range go to a WheelRecycle and are handed back to the adapter for reuse. An optional label
 * (labelText, labelTextSize in pixels) is drawn at the right of the middle row.
 */
package com.velveria.tdlink.hm2.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/* TextAlignment is written with its package: inside a View the simple name is View.TextAlignment. */
public class WheelView extends View {

    /** told when an item is tapped */
    public List<WheelScrollListener> clickingListeners = new LinkedList<>();
    /** told when a drag starts and when the wheel has settled */
    public List<WheelScrollStateListener> scrollingListeners = new LinkedList<>();
    /** text drawn at the right of the middle row, e.g. "Min"; none when null */
    public String labelText;
    /** label size in pixels; 0 = the item text size */
    public int labelTextSize;
    /** when true the items repeat endlessly in both directions */
    public boolean cyclic;

    public AbstractWheelAdapter viewAdapter;
    public int currentItem;
    public int visibleItems = 5;
    public int itemHeight;
    /** pixels the items are moved down from the rest position of currentItem */
    public int scrollingOffset;
    public app.telehealth.TextAlignment textAlign = app.telehealth.TextAlignment.Center;

    public LinearLayout itemsLayout;
    /** index of the item shown by the first child of itemsLayout */
    public int firstItem;
    public final WheelRecycle recycle = new WheelRecycle(this);

    public final Scroller scroller;
    public final GestureDetector gestureDetector;
    public int lastScrollY;
    public boolean scrollerActive;
    public boolean justifying;
    public boolean scrollingPerformed;

    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** right padding of each item text before room for the label was added */
    private final Map<TextView, Integer> basePaddingRight = new WeakHashMap<>();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureListener());
        gestureDetector.setIsLongpressEnabled(false);
        labelPaint.setColor(Color.DKGRAY);
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
    }

    public List<WheelScrollListener> getClickingListeners() {
        return clickingListeners;
    }

    public AbstractWheelAdapter getViewAdapter() {
        return viewAdapter;
    }

    /**
     * Shows the items of adapter (none when null). The current item stays, limited to the new
     * item count.
     */
    public void setViewAdapter(AbstractWheelAdapter adapter) {
        stopScrolling();
        viewAdapter = adapter;
        itemHeight = 0;
        scrollingOffset = 0;
        recycle.store = null;
        recycle.meterStore = null;
        if (itemsLayout != null) {
            itemsLayout.removeAllViews();
        }
        firstItem = 0;
        int count = adapter != null ? adapter.getItemsCount() : 0;
        if (currentItem >= count) {
            currentItem = Math.max(count - 1, 0);
        }
        requestLayout();
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Makes item index the current one; on a cyclic wheel any index is taken modulo the count,
     * otherwise an index outside the items is ignored.
     */
    public void setCurrentItem(int index) {
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        int count = viewAdapter.getItemsCount();
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            while (index < 0) {
                index += count;
            }
            index %= count;
        }
        if (index != currentItem) {
            currentItem = index;
            scrollingOffset = 0;
            invalidate();
        }
    }

    public void setTextAlign(app.telehealth.TextAlignment alignment) {
        textAlign = alignment;
        if (itemsLayout != null) {
            for (int i = 0; i < itemsLayout.getChildCount(); i++) {
                alignItem(itemsLayout.getChildAt(i));
            }
        }
        invalidate();
    }

    // ---- items

    public boolean isValidItemIndex(int index) {
        return viewAdapter != null && viewAdapter.getItemsCount() > 0
                && (cyclic || (index >= 0 && index < viewAdapter.getItemsCount()));
    }

    public int getItemHeight() {
        if (itemHeight == 0 && viewAdapter != null && viewAdapter.getItemsCount() > 0) {
            View view = viewAdapter.getItem(0, null, getItemsLayout());
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            itemHeight = view.getMeasuredHeight();
        }
        if (itemHeight <= 0) {
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
        }
        return itemHeight;
    }

    public LinearLayout getItemsLayout() {
        if (itemsLayout == null) {
            itemsLayout = new LinearLayout(getContext());
            itemsLayout.setOrientation(LinearLayout.VERTICAL);
        }
        return itemsLayout;
    }

    /** the items around the current one that cover the view, scroll offset included */
    public ItemRange getItemsRange() {
        int height = getItemHeight();
        int half = Math.max(getHeight(), height * visibleItems) / height / 2 + 1;
        int first = currentItem - half;
        int last = currentItem + half;
        if (scrollingOffset > 0) {
            first -= scrollingOffset / height + 1;
        } else if (scrollingOffset < 0) {
            last += -scrollingOffset / height + 1;
        }
        return new ItemRange(first, last - first + 1);
    }

    /**
     * Fills itemsLayout with the views of getItemsRange(), recycling the views that left it.
     */
    public void rebuildItems() {
        LinearLayout layout = getItemsLayout();
        ItemRange range = getItemsRange();
        if (layout.getChildCount() > 0) {
            firstItem = recycle.recycleItems(layout, firstItem, range);
        }
        if (layout.getChildCount() == 0) {
            firstItem = range.getFirst();
        }
        // items missing above the kept ones
        while (firstItem > range.getFirst()) {
            firstItem--;
            layout.addView(getItemView(firstItem), 0);
        }
        // items missing below
        while (layout.getChildCount() < range.getCount()) {
            layout.addView(getItemView(firstItem + layout.getChildCount()));
        }
    }

    /** the view of item index, or an empty view of item height outside a non-cyclic wheel */
    public View getItemView(int index) {
        int height = getItemHeight();
        View view;
        if (isValidItemIndex(index)) {
            int count = viewAdapter.getItemsCount();
            while (index < 0) {
                index += count;
            }
            view = viewAdapter.getItem(index % count, takeRecycled(recycle.store), getItemsLayout());
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            alignItem(view);
        } else {
            view = takeRecycled(recycle.meterStore);
            if (view == null) {
                view = new View(getContext());
            }
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        return view;
    }

    public View takeRecycled(Object store) {
        List<View> list = (List<View>) store;
        return list == null || list.isEmpty() ? null : list.remove(0);
    }

    public void alignItem(View view) {
        View text = viewAdapter != null && viewAdapter.itemTextResourceId != 0
                ? view.findViewById(viewAdapter.itemTextResourceId) : view;
        if (!(text instanceof TextView)) {
            return;
        }
        TextView textView = (TextView) text;
        int gravity = textAlign == app.telehealth.TextAlignment.Left ? Gravity.START
                : textAlign == app.telehealth.TextAlignment.Right ? Gravity.END : Gravity.CENTER_HORIZONTAL;
        textView.setGravity(gravity | Gravity.CENTER_VERTICAL);
        Integer basePadding = basePaddingRight.get(textView);
        if (basePadding == null) {
            basePadding = textView.getPaddingRight();
            basePaddingRight.put(textView, basePadding);
        }
        // leaves room for the label at the right of right-aligned values
        if (labelText != null && textAlign == app.telehealth.TextAlignment.Right) {
            int labelWidth = (int) getLabelPaint(textView).measureText(labelText + "  ");
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), labelWidth, textView.getPaddingBottom());
        } else {
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), basePadding, textView.getPaddingBottom());
        }
    }

    public Paint getLabelPaint(TextView itemText) {
        labelPaint.setTextSize(labelTextSize > 0 ? labelTextSize : itemText.getTextSize());
        return labelPaint;
    }

    // ---- measuring and drawing

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
        int width = getSuggestedMinimumWidth();
        if (viewAdapter != null && viewAdapter.getItemsCount() > 0) {
            View first = getItemView(currentItem);
            first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            width = Math.max(width, first.getMeasuredWidth() + getPaddingLeft() + getPaddingRight());
            takeBack(first);
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /** returns a view made for measuring to the recycled item views */
    public void takeBack(View view) {
        List<View> list = (List<View>) recycle.store;
        if (list == null) {
            list = new LinkedList<>();
            recycle.store = list;
        }
        list.add(view);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        int height = getItemHeight();
        rebuildItems();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        itemsLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        itemsLayout.layout(0, 0, width, itemsLayout.getMeasuredHeight());

        // the current item rests in the middle row
        float center = getHeight() / 2f;
        float top = center - height / 2f - (currentItem - firstItem) * height + scrollingOffset;
        canvas.save();
        canvas.translate(getPaddingLeft(), top);
        itemsLayout.draw(canvas);
        canvas.restore();

        canvas.drawLine(0, center - height / 2f, getWidth(), center - height / 2f, linePaint);
        canvas.drawLine(0, center + height / 2f, getWidth(), center + height / 2f, linePaint);

        if (labelText != null) {
            View item = itemsLayout.getChildAt(currentItem - firstItem);
            View text = item != null && viewAdapter.itemTextResourceId != 0 ? item.findViewById(viewAdapter.itemTextResourceId) : item;
            Paint paint = text instanceof TextView ? getLabelPaint((TextView) text) : labelPaint;
            paint.setTextAlign(Paint.Align.RIGHT);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            canvas.drawText(labelText, getWidth() - getPaddingRight(), center - (metrics.ascent + metrics.descent) / 2f, paint);
        }
    }

    // ---- scrolling

    public void doScroll(int delta) {
        scrollingOffset += delta;
        int height = getItemHeight();
        int count = viewAdapter.getItemsCount();
        int steps = scrollingOffset / height;
        int rest = scrollingOffset % height;
        if (Math.abs(rest) > height / 2) {
            steps += rest > 0 ? 1 : -1;
        }
        int position = currentItem - steps;
        if (cyclic) {
            while (position < 0) {
                position += count;
            }
            position %= count;
        } else if (position < 0 || position >= count) {
            // stops at the first or last item, with at most one item of overscroll
            int limit = position < 0 ? 0 : count - 1;
            steps = currentItem - limit;
            position = limit;
            int over = scrollingOffset - steps * height;
            scrollingOffset = steps * height + Math.max(-height, Math.min(height, over));
            scroller.forceFinished(true);
        }
        scrollingOffset -= steps * height;
        currentItem = position;
        invalidate();
    }

    public void startScrolling() {
        if (!scrollingPerformed) {
            scrollingPerformed = true;
            for (WheelScrollStateListener listener : scrollingListeners) {
                listener.onScrollingStarted(this);
            }
        }
    }

    /** moves the wheel back to rest on the nearest item */
    public void justify() {
        if (Math.abs(scrollingOffset) > 1) {
            justifying = true;
            lastScrollY = 0;
            scroller.startScroll(0, 0, 0, -scrollingOffset, 300);
            scrollerActive = true;
            postInvalidateOnAnimation();
        } else {
            scrollingOffset = 0;
            finishScrolling();
        }
    }

    public void finishScrolling() {
        justifying = false;
        scrollerActive = false;
        invalidate();
        if (scrollingPerformed) {
            scrollingPerformed = false;
            for (WheelScrollStateListener listener : scrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
    }

    public void stopScrolling() {
        scroller.forceFinished(true);
        scrollerActive = false;
        justifying = false;
        scrollingPerformed = false;
    }

    @Override
    public void computeScroll() {
        if (!scrollerActive || viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            int currY = scroller.getCurrY();
            int delta = currY - lastScrollY;
            lastScrollY = currY;
            if (delta != 0) {
                doScroll(delta);
            }
            if (!scroller.isFinished()) {
                postInvalidateOnAnimation();
                return;
            }
        }
        scrollerActive = false;
        if (justifying) {
            scrollingOffset = 0;
            finishScrolling();
        } else {
            justify();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && scrollingPerformed && !scrollerActive) {
            justify();
        }
        return true;
    }

    public void onItemTapped(float y) {
        int height = getItemHeight();
        int distance = (int) y - getHeight() / 2;
        distance += distance > 0 ? height / 2 : -height / 2;
        int index = currentItem + distance / height;
        if (!isValidItemIndex(index)) {
            return;
        }
        setCurrentItem(index);
        startScrolling();
        finishScrolling();
        for (WheelScrollListener listener : clickingListeners) {
            listener.onItemClicked(this, currentItem);
        }
    }

    public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            if (scrollerActive) {
                scroller.forceFinished(true);
                scrollerActive = false;
                justifying = false;
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            startScrolling();
            doScroll((int) -distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            startScrolling();
            lastScrollY = 0;
            scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -0x7FFFFFFF, 0x7FFFFFFF);
            scrollerActive = true;
            justifying = false;
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!scrollingPerformed) {
                onItemTapped(e.getY());
            }
            return true;
        }
    }
}
