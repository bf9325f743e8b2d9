/*
 * Lets the user pick a glucose target range in a bottom action-sheet dialog with two wheels, a
 * minimum and a maximum. Values run from 60 to 300 mg/dL in steps of 10, or their mmol/L
 * equivalents. Each tap first copies the current low and high of the matching target, chosen by
 * this button's view id, from the fragment that resultListener supplies, and then fills the min
 * wheel. updateMaxWheel fills the max wheel with only values above the chosen minimum, and it runs
 * again whenever the min wheel stops scrolling. Tapping an item reports the range in both units
 * and closes the dialog.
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

import app.ui.HealthTargetFragment;

import unit.UnitConverter;

import app.database.NumberUtils;

import com.velveria.tdlink.hm2.widget.wheel.WheelScrollListener;
import com.velveria.tdlink.hm2.widget.wheel.WheelScrollStateListener;

import com.velveria.tdlink.hm2.widget.wheel.AbstractWheelAdapter;

public class GlucoseWheelButton extends EditText {

    public Dialog dialog;

    public double minValue;
    public double maxValue;
    // whether the values are shown in mmol/L
    public boolean mmolUnit;

    /**
     * rangeStart is the lower bound that minValue must reach before the min wheel preselects it.
     */
    public double rangeStart;
    public double rangeEnd;
    public double rangeStep;

    /**
     * Parallel lists built on each tap: entry i of both holds the same level. For example, index 4
     * is "100" in mgValues and the mmol/L text for 100 in mmolValues, so an index found in one
     * list gives the matching value in the other unit.
     */
    public ArrayList mgValues;
    public ArrayList mmolValues;

    public GlucoseResultListener resultListener;

    public GlucoseWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        //noinspection OverlyComplexAnonymousInnerClass
        final View.OnClickListener clickListener = new View.OnClickListener() {

            public void onClick(View v) {
                // dialog
                if (dialog == null) {
                    // Built on the first tap and then reused. The listener fields it uses are
                    // initialized before the constructor body runs, so they are already set here.
                    dialog = new Dialog(v.getContext(), R.style.Theme_ActionSheet);
                    dialog.setContentView(R.layout.actionsheet_wheel_2);
                    dialog.setOnDismissListener(dismissListener);
                    dialog.setCanceledOnTouchOutside(true);
                }

                // take the current range of the edited target from the fragment
                if (resultListener != null) {
                    HealthTargetFragment fragment = resultListener.getFragment();
                    double min;
                    double max;
                    // owner is this button. The low and high buttons of a target read the same
                    // pair of fragment fields. Any other id leaves both values at 0, which skips
                    // the update below.
                    switch (owner.getId()) {
                        case R.id.wb_ac_high:
                        case R.id.wb_ac_low:
                            min = NumberUtils.parseLocaleDouble(fragment.acLowWheel.getText().toString());
                            max = NumberUtils.parseLocaleDouble(fragment.acHighWheel.getText().toString());
                            break;
                        case R.id.wb_gen_high:
                        case R.id.wb_gen_low:
                            min = NumberUtils.parseLocaleDouble(fragment.genLowWheel.getText().toString());
                            max = NumberUtils.parseLocaleDouble(fragment.genHighWheel.getText().toString());
                            break;
                        case R.id.wb_pc_high:
                        case R.id.wb_pc_low:
                            min = NumberUtils.parseLocaleDouble(fragment.pcLowWheel.getText().toString());
                            max = NumberUtils.parseLocaleDouble(fragment.pcHighWheel.getText().toString());
                            break;
                        default:
                            min = 0;
                            max = 0;
                            break;
                    }
                    // The fields change only when both fragment values are positive; otherwise the
                    // previous opening's values remain. The unit comes from whichever unit radio
                    // button is checked.
                    if (min > 0 && max > 0) {
                        boolean mmol = fragment.glucoseUnitGroup.getCheckedRadioButtonId() == R.id.rb_bg_unit2;
                        owner.minValue = min;
                        owner.maxValue = max;
                        owner.mmolUnit = mmol;
                        owner.rangeStart = 60;
                        owner.rangeEnd = 300;
                        owner.rangeStep = 10;
                        if (mmol) {
                            owner.rangeStart = UnitConverter.glucoseToMmol(60);
                            owner.rangeEnd = UnitConverter.glucoseToMmol(owner.rangeEnd);
                            owner.rangeStep = UnitConverter.glucoseToMmol(owner.rangeStep);
                        }
                    }
                }

                // maxWheel is set only by updateMaxWheel, so on the first tap both wheels are null
                // and this step is skipped.
                if (minWheel != null && maxWheel != null) {
                    minWheel.setViewAdapter(null);
                    maxWheel.setViewAdapter(null);
                }

                // wheel
                minWheel = (WheelView) dialog.findViewById(R.id.wv_1);
                String minString = getContext().getResources().getString(R.string.min);
                int minTextSize = (int) getTextSize();
                minWheel.labelText = minString;
                minWheel.labelTextSize = minTextSize;
                minWheel.setTextAlign(app.telehealth.TextAlignment.Right);

                mgValues = new ArrayList<>();
                mmolValues = new ArrayList<>();
                // 25 levels, 60, 70 … 300 mg/dL, each with its converted mmol/L text.
                for (int i = 60; i <= 300; i += 10) {
                    mgValues.add(NumberUtils.formatWithPattern(i, "###"));
                    mmolValues.add(NumberUtils.formatWithPattern(UnitConverter.glucoseToMmol(i), "#0.0"));
                }

                ArrayList items = mmolUnit ? mmolValues : mgValues;
                // With min = true, buildAdapter drops the last level, so the min wheel offers 60
                // to 290 and always leaves a higher value for the max wheel. Its positions line up
                // with the full lists from index 0.
                GlucoseListAdapter adapter = buildAdapter(items, 0, true);

                minWheel.setViewAdapter(adapter);
                minWheel.setVisibleItems(5);
                minWheel.setCurrentItem(0);

                if (adapter.getItemsCount() > 0) {
                    // The saved minimum is preselected only if it reaches rangeStart and its
                    // formatted text is one of the items; otherwise the wheel stays on its first
                    // item.
                    if (minValue >= rangeStart) {
                        String value = NumberUtils.formatWithPattern(minValue, mmolUnit ? "#0.0" : "###");
                        if (adapter.items.indexOf(value) != -1)
                            minWheel.setCurrentItem(adapter.items.indexOf(value));
                    }

                    // Since the min wheel's items start at the first entry of the full list, its
                    // current index picks the same level there, and that level bounds the max
                    // wheel.
                    int index = minWheel.getCurrentItem();
                    updateMaxWheel(
                            NumberUtils.parseLocaleDouble((String) (mmolUnit ? mmolValues : mgValues).get(index))
                    );
                }

                // The wheels persist with the dialog, so the listeners are attached only while the
                // min wheel has none.
                if (minWheel.getClickingListeners().size() <= 0) {
                    minWheel.clickingListeners.add(valueScrollListener);
                    minWheel.scrollingListeners.add(scrollStateListener);
                }

                // show dialog
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
                dialog.show();
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        };

        setFocusable(false);
        setFocusableInTouchMode(false);
        setOnClickListener(clickListener);
        owner = this;
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void setOnResultListener(GlucoseResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public interface GlucoseResultListener {
        /**
         * onResult gets both bounds in mg/dL as integers and in mmol/L as doubles. getFragment
         * supplies the screen whose current values seed the wheels.
         */
        void onResult(GlucoseWheelButton button, int lowMg, int highMg, double lowMmol, double highMmol);

        HealthTargetFragment getFragment();
    }

    public WheelView minWheel;
    public WheelView maxWheel;

    public final WheelScrollListener valueScrollListener = new WheelScrollListener() {

        @Override
        public void onItemClicked(WheelView wheel, int itemIndex) {
            if (itemIndex < wheel.getViewAdapter().getItemsCount()) {
                // value is the saved bound for the tapped wheel. A report is sent when the tapped
                // item, or either wheel's current item, differs from the saved min and max. The
                // current texts are mapped back to indices in the full lists, so each bound is
                // sent in both units from the same level.
                double minSelected, maxSelected, value = wheel.getId() == R.id.wv_1 ? minValue : maxValue;
                Object object = ((GlucoseListAdapter) wheel.getViewAdapter()).getItemText(itemIndex);
                double v = NumberUtils.parseLocaleDouble(object.toString());
                GlucoseListAdapter minAdapter = (GlucoseListAdapter) minWheel.getViewAdapter();
                GlucoseListAdapter maxAdapter = (GlucoseListAdapter) maxWheel.getViewAdapter();
                minSelected = NumberUtils.parseLocaleDouble(minAdapter.getItemText(minWheel.getCurrentItem()).toString());
                maxSelected = NumberUtils.parseLocaleDouble(maxAdapter.getItemText(maxWheel.getCurrentItem()).toString());

                if (v != value || minSelected != minValue || maxSelected != maxValue) {
                    if (resultListener != null) {
                        int minIndex = mmolUnit ? mmolValues.indexOf(NumberUtils.formatWithPattern(minSelected, "#0.0")) : mgValues.indexOf(NumberUtils.formatWithPattern(minSelected, "###"));
                        int maxIndex = mmolUnit ? mmolValues.indexOf(NumberUtils.formatWithPattern(maxSelected, "#0.0")) : mgValues.indexOf(NumberUtils.formatWithPattern(maxSelected, "###"));
                        resultListener.onResult(
                                owner,
                                Integer.valueOf((String) mgValues.get(minIndex)),
                                Integer.valueOf((String) mgValues.get(maxIndex)),
                                NumberUtils.parseLocaleDouble((String) mmolValues.get(minIndex)),
                                NumberUtils.parseLocaleDouble((String) mmolValues.get(maxIndex))
                        );
                    }
                }
                // Dismissing runs dismissListener, which follows this report with an onResult call
                // where every value is zero.
                dialog.dismiss();
            }
        }
    };

    public final WheelScrollStateListener scrollStateListener = new WheelScrollStateListener() {
        @Override
        public void onScrollingFinished(WheelView wheel) {
            // Only the min wheel's stops matter. The max wheel is rebuilt so it never offers a
            // value at or below the new minimum.
            if (wheel.getId() == R.id.wv_1) {
                int index = wheel.getCurrentItem();
                updateMaxWheel(
                        NumberUtils.parseLocaleDouble((String) (mmolUnit ? mmolValues : mgValues).get(index))
                );
            }
        }

        @Override
        public void onScrollingStarted(WheelView wheel) { }
    };

    /**
     * The parameter hides the minValue field: it sets the max wheel's lower bound, while
     * this.maxValue is the saved maximum.
     */
    public void updateMaxWheel(double minValue) {
        maxWheel = (WheelView) dialog.findViewById(R.id.wv_2);
        String maxString = getContext().getResources().getString(R.string.max);
        int maxTextSize = (int) getTextSize();
        maxWheel.labelText = maxString;
        maxWheel.labelTextSize = maxTextSize;
        maxWheel.setTextAlign(app.telehealth.TextAlignment.Right);

        GlucoseListAdapter oldAdapter = (GlucoseListAdapter) maxWheel.getViewAdapter();
        String maxValue;

        // The current max selection carries over when the wheel is rebuilt; the first build uses
        // the saved maximum. If that text is missing from the new items, for example because the
        // new minimum is above it, the wheel falls back to its first, lowest item.
        if (oldAdapter != null)
            maxValue = oldAdapter.getItemText(maxWheel.getCurrentItem()).toString();
        else
            maxValue = NumberUtils.formatWithPattern(this.maxValue, mmolUnit ? "#0.0" : "###");

        GlucoseListAdapter adapter = buildAdapter(mmolUnit ? mmolValues : mgValues, minValue, false);
        maxWheel.setViewAdapter(adapter);
        maxWheel.setVisibleItems(5);
        maxWheel.setCurrentItem(0);

        if (adapter.getItemsCount() > 0 && adapter.items.indexOf(maxValue) != -1) {
            maxWheel.setCurrentItem(adapter.items.indexOf(maxValue));
        }

        if (maxWheel.getClickingListeners().size() <= 0) {
            maxWheel.clickingListeners.add(valueScrollListener);
            maxWheel.scrollingListeners.add(scrollStateListener);
        }
    }

    /**
     * index starts at -1 and is then incremented, so with no positive minValue, or one whose text
     * is not found, the slice starts at 0. Otherwise it starts just past the minimum. Example: in
     * mg units minValue 100 is at index 4, so the max wheel gets 110 to 300. With min = true the
     * last item is also dropped.
     */
    public GlucoseListAdapter buildAdapter(ArrayList items, double minValue, boolean min) {
        ArrayList list = new ArrayList<>();
        int index = -1;

        if (minValue > 0)
            index = items.indexOf(NumberUtils.formatWithPattern(minValue, mmolUnit ? "#0.0" : "###"));

        for (int i = ++index, length = min ? items.size() - 1 : items.size(); i < length; i++) {
            list.add(items.get(i));
        }

        return new GlucoseListAdapter(getContext(), list);
    }

    public final class GlucoseListAdapter extends AbstractWheelAdapter {
        public final List<String> items;

        public GlucoseListAdapter(Context context, ArrayList list) {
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

    /**
     * Runs on every dismissal, including a tap outside the dialog and the close after a pick, and
     * reports zero for all four values. Listeners must treat that call as the sheet closing, not
     * as a chosen range.
     */
    public final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface arg0) {
            if (resultListener != null) {
                resultListener.onResult(
                        owner,
                        0,
                        0,
                        0,
                        0
                );
            }
        }
    };

    /**
     * Set to this at the end of the constructor and read by the listeners, which only run after
     * construction.
     */
    public final GlucoseWheelButton owner;
}
