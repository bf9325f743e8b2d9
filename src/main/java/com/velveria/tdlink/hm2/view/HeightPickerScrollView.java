/*
 * Horizontal scroll view that forwards the new horizontal offset to an optional ScrollViewListener
 * after the framework handles each scroll change. The vertical and old offsets are not passed on.
 */
package com.velveria.tdlink.hm2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import ui.ScrollViewListener;

public class HeightPickerScrollView extends HorizontalScrollView {
    public ScrollViewListener scrollListener = null;

    public HeightPickerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(scrollListener != null) {
            scrollListener.onScrollChanged(l);
        }
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        scrollListener = scrollViewListener;
    }
}
