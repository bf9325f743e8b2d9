/*
 * ViewPager that pages vertically: a page transformer moves the pages up and down instead of
 * sideways, and touch events reach ViewPager with x and y swapped, so a vertical drag turns the
 * pages. Page changes are reported through the pager's own OnPageChangeListener.
 */
package com.velveria.tdlink.hm2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerVertical extends ViewPager {

    public ViewPager.OnPageChangeListener pageChangeAdapter;

    public ViewPagerVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new VerticalPageTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Replaces the listener set before; null removes it.
     */
    public void setOnPageChangeListener(final OnPageChangeListener listener) {
        if (pageChangeAdapter != null) {
            removeOnPageChangeListener(pageChangeAdapter);
            pageChangeAdapter = null;
        }
        if (listener == null) {
            return;
        }
        pageChangeAdapter = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                listener.onPageScrolled();
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        };
        addOnPageChangeListener(pageChangeAdapter);
    }

    /** swaps the x and y of the event, scaled to the view's width and height */
    public MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        if (width > 0 && height > 0) {
            ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        }
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }

    /** cancels ViewPager's horizontal slide and moves each page vertically instead */
    public static final class VerticalPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            if (position < -1 || position > 1) {
                page.setAlpha(0);
            } else {
                page.setAlpha(1);
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(position * page.getHeight());
            }
        }
    }

    /**
     * Page change callbacks as the analysis pagers use them: state 1 = dragging, 2 = settling,
     * 0 = idle.
     */
    public interface OnPageChangeListener {
        void onPageScrolled();

        void onPageScrollStateChanged(int state);

        void onPageSelected(int position);
    }
}
