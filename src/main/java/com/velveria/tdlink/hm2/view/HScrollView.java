/*
 * Reports each horizontal scroll change to an optional ScrollViewListener, passing only the new
 * left offset after the framework handles the scroll. With no listener set, it acts as a plain
 * HorizontalScrollView.
 */
package com.velveria.tdlink.hm2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import ui.ScrollViewListener;

public class HScrollView extends HorizontalScrollView {
    public ScrollViewListener scrollListener = null;
    public HScrollView(Context context, AttributeSet attrs) {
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
