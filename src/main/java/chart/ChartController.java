/*
 * Page indicator of the vertical analysis pagers: a popup with one dot per page, shown at the
 * right edge of the pager's container while a page is dragged and hidden when it settles. The
 * dot of the current page is filled. listener holds the ViewPagerVertical found in the container
 * (the owners clear it when they tear the indicator down); setPosition marks a page and moves
 * that pager to it.
 */
package chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.velveria.tdlink.hm2.view.ViewPagerVertical;

public class ChartController {

    public final ViewGroup anchor;
    public final Context context;
    /** the popup holding the page dots */
    public PopupWindow dialog;
    /** the pager the dots belong to (a ViewPagerVertical), or null */
    public Object listener;
    public final LinearLayout dots;
    public int position;

    public ChartController(ViewGroup anchor, Context context) {
        this.anchor = anchor;
        this.context = context;
        this.listener = findPager(anchor);
        dots = new LinearLayout(context);
        dots.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(6);
        dots.setPadding(padding, padding, padding, padding);
        dialog = new PopupWindow(dots, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        dialog.setTouchable(false);
        refresh();
    }

    public static ViewPagerVertical findPager(View view) {
        if (view instanceof ViewPagerVertical) {
            return (ViewPagerVertical) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ViewPagerVertical pager = findPager(group.getChildAt(i));
                if (pager != null) {
                    return pager;
                }
            }
        }
        return null;
    }

    public int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }

    public boolean isShown() {
        return dialog.isShowing();
    }

    public void show() {
        if (!dialog.isShowing() && anchor.getWindowToken() != null) {
            refresh();
            dialog.showAtLocation(anchor, Gravity.END | Gravity.CENTER_VERTICAL, dp(8), 0);
        }
    }

    public void hide() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Marks page index as the current one and moves the pager there when it shows another page.
     */
    public void setPosition(int index) {
        position = index;
        refresh();
        if (listener instanceof ViewPagerVertical) {
            ViewPagerVertical pager = (ViewPagerVertical) listener;
            if (pager.getCurrentItem() != index) {
                pager.setCurrentItem(index);
            }
        }
    }

    /**
     * Rebuilds the dots: one per page of the pager's adapter, the current one filled.
     */
    public void refresh() {
        int count = 0;
        if (listener instanceof ViewPagerVertical && ((ViewPagerVertical) listener).getAdapter() != null) {
            count = ((ViewPagerVertical) listener).getAdapter().getCount();
        }
        dots.removeAllViews();
        int size = dp(8);
        for (int i = 0; i < count; i++) {
            View dot = new View(context);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == position ? Color.WHITE : Color.TRANSPARENT);
            shape.setStroke(dp(1), Color.WHITE);
            dot.setBackground(shape);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(0, dp(4), 0, dp(4));
            dots.addView(dot, params);
        }
        GradientDrawable background = new GradientDrawable();
        background.setColor(0x80000000);
        background.setCornerRadius(dp(8));
        dots.setBackground(background);
    }
}
