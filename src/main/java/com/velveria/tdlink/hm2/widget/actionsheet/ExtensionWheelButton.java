/*
 * Turns a text field that cannot be typed in into a picker. A tap opens a bottom action-sheet
 * dialog with a wheel listing the strings of R.array.extension_list. Tapping a wheel item writes
 * that item's text into the field and closes the sheet. The dialog is built once and reused, while
 * the item list and adapter are rebuilt on every tap and the wheel starts at selectedIndex.
 * setCurrentValues only sets the index that the next opening starts from.
 */
package com.velveria.tdlink.hm2.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velveria.tdlink.hm2.R;
import com.velveria.tdlink.hm2.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

import app.telehealth.TextAlignment;

import com.velveria.tdlink.hm2.widget.wheel.WheelScrollListener;

import com.velveria.tdlink.hm2.widget.wheel.AbstractWheelAdapter;

public class ExtensionWheelButton extends EditText {

    public static final int DEFAULT_VALUE = 0;

    public Dialog dialog;

    public ArrayList items;

    public int selectedIndex;

    public ExtensionWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        //noinspection OverlyComplexAnonymousInnerClass
        final View.OnClickListener clickListener = new View.OnClickListener() {

            public void onClick(View v) {
                // dialog

                if (dialog == null) {
                    // The dialog is created on the first tap and kept, so later taps reuse the
                    // same window and the same wheel view.
                    dialog = new Dialog(v.getContext(), R.style.Theme_ActionSheet);
                    dialog.setContentView(R.layout.actionsheet_wheel);
                    dialog.setOnDismissListener(dismissListener);
                    dialog.setCanceledOnTouchOutside(true);
                }

                // wheel
                if (wheelView != null) {
                    // Detaches the previous adapter before a fresh one, built from the resource
                    // array, is attached below.
                    wheelView.setViewAdapter(null);
                }

                wheelView = (WheelView) dialog.findViewById(R.id.wv);
                wheelView.setTextAlign(app.telehealth.TextAlignment.Center);

                items = new ArrayList<>();
                String[] suffix = getContext().getResources().getStringArray(R.array.extension_list);
                for (int i = 0; i < suffix.length; i++) {
                    items.add(suffix[i]);
                }

                ExtensionListAdapter adapter = new ExtensionListAdapter(getContext(), items);
                wheelView.setViewAdapter(adapter);
                wheelView.setVisibleItems(5);
                // The wheel is reset to item 0 and moved to selectedIndex only when the list has
                // items.
                wheelView.setCurrentItem(0);

                if (adapter.getItemsCount() > 0)
                    wheelView.setCurrentItem(selectedIndex);

                // Because the wheel is reused, the click listener is added only while the wheel
                // has none. Adding it on every tap would fire it several times per pick.
                if (wheelView.getClickingListeners().size() <= 0) {
                    wheelView.clickingListeners.add(scrollListener);
                }

                // show dialog
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
                dialog.show();
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        };

        // With focus turned off the field is never edited by typing, and a tap reaches the click
        // listener instead.
        setFocusable(false);
        setFocusableInTouchMode(false);
        setOnClickListener(clickListener);
    }

    public final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface arg0) {
        }
    };

    public WheelView wheelView;
    public final WheelScrollListener scrollListener = new WheelScrollListener() {

        @Override
        public void onItemClicked(WheelView wheel, int itemIndex) {
            // Indices past the end of the list are ignored. Only a different index updates
            // selectedIndex and the text; tapping the current item just closes the sheet.
            if (itemIndex < wheel.getViewAdapter().getItemsCount()) {
                int value = selectedIndex;
                ExtensionListAdapter adapter = (ExtensionListAdapter) wheel.getViewAdapter();

                if (itemIndex != value) {
                    adapter = (ExtensionListAdapter) wheelView.getViewAdapter();
                    selectedIndex = itemIndex;
                    setText(adapter.getItemText(itemIndex));
                }

                dialog.dismiss();
            }
        }
    };

    public void setCurrentValues(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setOnResultListener(OnResultListener resultListener) {
    }

    public interface OnResultListener {
    }

    /**
     * Wheel adapter over a list of strings, each shown in a row's tv_content view. It keeps the
     * list it is given, which here is the items list rebuilt on each tap.
     */
    public final class ExtensionListAdapter extends AbstractWheelAdapter {
        public final List<String> items;

        public ExtensionListAdapter(Context context, ArrayList list) {
            super(context);
            items = list;
            this.itemTextResourceId = R.id.tv_content;
        }

        @Override
        public CharSequence getItemText(int index) {
            return items.get(index);
        }

        @Override
        public int getItemsCount() {
            return items.size();
        }
    }

}
