/*
 * Shows average glucose, estimated HbA1c and a level for the current month and the two before it,
 * and lets the user enter, replace, delete or reset lab-measured HbA1c values. The records, the
 * store, the monthly lists, the offset and the unit settings are inherited state; the parent's
 * loadTrendData recomputes them, and the override here relabels the units and fills the three
 * rows. Measured values come in through MeasureInputFragment, whose result listener writes to the
 * store and keeps records in step with it. It also recomputes the offset saved under HBA1C_OFFSET
 * and then reloads. onCreateView must bind every view before it calls loadTrendData, because the
 * override writes to those views.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velveria.tdlink.hm2.R;

import db.RecordDao;
import prefs.PreferenceHelper;
import model.Hba1cRecord;
import app.database.NumberUtils;
import app.database.PrefsUtils;
import app.database.UiUtils;
import ui.DialogCallback;
import ui.DialogResultListener;
import unit.UnitConverter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public final class Hba1cFragment extends Hba1cTrendFragment {

    public ImageButton backButton;
    public ImageButton helpButton;
    public TextView bgUnitText;
    public TextView hba1cUnitText;
    public TextView reliabilityUnitText;
    public TextView thisMonthBgText;
    public TextView thisMonthHba1cText;
    public TextView thisMonthReliabilityText;
    public TextView monthAgo1BgText;
    public TextView monthAgo1Hba1cText;
    public TextView monthAgo1ReliabilityText;
    public TextView monthAgo2BgText;
    public TextView monthAgo2Hba1cText;
    public TextView monthAgo2ReliabilityText;
    public Button inputButton;
    public Button resetButton;
    /**
     * Help dialog, non-null only while it is shown, which blocks a second copy; onDestroyView
     * closes it.
     */
    public Dialog dialog;
    /**
     * Non-null while the input dialog is open, so repeated taps on the input button open only one.
     */
    public MeasureInputFragment inputDialog;

    /**
     * btn_cancel with a single Calendar argument deletes the measured record at that time;
     * btn_save with a value and a Calendar inserts or updates one.
     */
    public final DialogResultListener measuredInputListener =
            new DialogResultListener() {
                @Override
                public void onResult(Fragment source, int viewId,
                                      Object... args) {
                    MeasureInputFragment measureInput = (MeasureInputFragment) source;
                    if (null != measureInput) {
                        // The dialog is closed and the field cleared before anything else, so the
                        // input button works again whatever branch follows.
                        measureInput.dismiss();
                        inputDialog = null;
                        if (R.id.btn_cancel == viewId && args.length == 1) {
                            Calendar timestamp = (Calendar) args[0];
                            int index = Hba1cRecord.findIndexByTime(records, timestamp.getTimeInMillis());
                            // -1 means no stored measurement has that timestamp, so nothing is
                            // deleted.
                            if (-1 != index) {
                                RecordDao dao = (RecordDao) hba1cStore.table;
                                HashMap<String, String> where = new HashMap<>();
                                where.put("_id", String.valueOf(records.get(index).id));
                                dao.delete(where);
                                records.remove(index);
                                // After a deletion the offset goes back to zero and is saved, so
                                // recomputed values keep no correction from the removed
                                // measurement.
                                hba1cOffset = 0;
                                PrefsUtils.savePreference(getContext(), "HBA1C_OFFSET", hba1cOffset);
                                loadTrendData();
                            }
                        } else if (R.id.btn_save == viewId) {
                            boolean demo = PreferenceHelper.getBoolean(
                                    getContext(), "DEMO_MODE", Boolean.FALSE);
                            float input = NumberUtils.parseFloatLocalized(args[0].toString());
                            Calendar timestamp = (Calendar) args[1];
                            ArrayList<Float> monthlyBg = new ArrayList<>();
                            // Takes the first six adjusted monthly values, so adjustedValues must
                            // hold at least six entries.
                            for (int i = 0; i < 6; i++) {
                                monthlyBg.add(adjustedValues.get(i));
                            }
                            // offset between the computed value of that month and the measured one
                            int index = Hba1cTrendFragment.getPeriodIndex(timestamp.getTimeInMillis());
                            // Index 6 or more lies outside the six months, giving bg 0 and an
                            // offset of 0. Example: index 1, monthly value 7.0, current offset 0.3
                            // and input 6.8 give bg 7.3 and a new offset of 0.5. A month whose
                            // value is 0 also resets the offset to 0.
                            float bg = index < 6 ? monthlyBg.get(index) : 0;
                            bg = bg + hba1cOffset;
                            hba1cOffset = index < 6 && monthlyBg.get(index) > 0 ? bg - input : 0;
                            PrefsUtils.savePreference(getContext(),
                                    "HBA1C_OFFSET", hba1cOffset);

                            Hba1cRecord hba1c = new Hba1cRecord();
                            // Demo state comes from DEMO_MODE, so demo and real measurements are
                            // stored apart; reset deletes by this flag.
                            hba1c.isDemo = demo ? 1 : 0;
                            hba1c.datetime = timestamp.getTimeInMillis();
                            hba1c.value = input;
                            int idx = Hba1cRecord.findIndexByTime(records, timestamp.getTimeInMillis());
                            // A measurement already stored at the same time keeps its id and only
                            // its value is updated; otherwise a new row is inserted and the record
                            // goes at the front of records.
                            if (-1 != idx) {
                                hba1c.id = records.get(idx).id;
                                RecordDao dao = (RecordDao) hba1cStore.table;
                                HashMap<String, Object> values = new HashMap<>();
                                values.put("value", hba1c.value);
                                HashMap<String, String> where = new HashMap<>();
                                where.put("_id", String.valueOf(hba1c.id));
                                where.put("isdemo", String.valueOf(hba1c.isDemo));
                                dao.update(values, where);
                                records.set(idx, hba1c);
                            } else {
                                RecordDao dao = (RecordDao) hba1cStore.table;
                                HashMap<String, Object> values = new HashMap<>();
                                values.put("m_datetime", hba1c.datetime);
                                values.put("value", hba1c.value);
                                values.put("isdemo", hba1c.isDemo);
                                dao.insert(values);
                                records.add(0, hba1c);
                            }

                            // Reloading recomputes the monthly values with the new offset and
                            // refreshes the rows and the reset button.
                            loadTrendData();
                        }
                    }
                }

                @Override
                public void onConfirm() {
                    // do nothing
                }
            };

    public final View.OnClickListener clickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.btn_back:
                            // Pops the back stack of the manager that holds the parent fragment,
                            // so this leaves the whole pager, not just one page.
                            requireParentFragment().getParentFragmentManager().popBackStack();
                            break;
                        case R.id.btn_input_measured:
                            if (null == inputDialog) {
                                MeasureInputFragment inputFragment = new MeasureInputFragment();
                                inputFragment.measureListener = measuredInputListener;
                                // The dialog receives the same records list object that this
                                // fragment keeps.
                                inputFragment.measurements = records;
                                inputDialog = inputFragment;
                                inputFragment.show(getParentFragmentManager(), "InputMeasuredDialogFragmet");
                            }
                            break;
                        case R.id.btn_reset_measured:
                            boolean demo = PreferenceHelper.getBoolean(
                                    getContext(), "DEMO_MODE", Boolean.FALSE);
                            // Deletes only the stored rows whose isdemo matches the current mode,
                            // then empties records in memory and zeroes the saved offset.
                            RecordDao dao = (RecordDao) hba1cStore.table;
                            HashMap<String, String> where = new HashMap<>();
                            where.put("isdemo", demo ? "1" : "0");
                            dao.delete(where);
                            records.clear();
                            hba1cOffset = 0;
                            PrefsUtils.savePreference(getContext(), "HBA1C_OFFSET", hba1cOffset);
                            // Recomputes HbA1c and the rows without a full reload, and hides reset
                            // because no measurement is left.
                            convertToHba1c();
                            refreshMonthlyValues();
                            resetButton.setVisibility(View.INVISIBLE);
                            break;
                        case R.id.iv_help:
                            // Only one help dialog at a time; its callback dismisses it and clears
                            // the field so it can be opened again.
                            if (null == dialog) {
                                dialog = UiUtils.showConfirmDialog(requireActivity(),
                                        getString(R.string.hba1c_help_title),
                                        getString(R.string.hba1c_help),
                                        new DialogCallback() {
                                            @Override
                                            public void onDialogDismiss(Dialog dialogFragment) {
                                                if (null != dialogFragment) {
                                                    dialogFragment.dismiss();
                                                    dialog = null;
                                                }
                                            }
                                        });
                            }
                            break;
                    }
                }
            };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes a help dialog still on screen so it does not outlive the fragment's view.
        if (null != dialog) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void loadTrendData() {
        super.loadTrendData();
        // Reset is offered only when there is a latest measured record.
        resetButton.setVisibility(null == latestRecord ? View.INVISIBLE : View.VISIBLE);
        bgUnitText.setText("(" + getString(R.string.mg_dl) + ")");
        // Unit code 2 selects mmol/L for glucose and the mol label for HbA1c; any other code keeps
        // mg/dL and the po label. Reliability always uses the po label.
        if (glucoseUnit == 2) {
            bgUnitText.setText("(" + getString(R.string.mmol_l) + ")");
        }
        hba1cUnitText.setText("(" + getString(R.string.po) + ")");
        if (hba1cUnit == 2) {
            hba1cUnitText.setText("(" + getString(R.string.mol) + ")");
        }
        reliabilityUnitText.setText("(" + getString(R.string.po) + ")");
        refreshMonthlyValues();
    }

    /**
     * Index 0 fills the current-month row and indexes 1 and 2 the two earlier months, so each list
     * needs at least three entries.
     */
    public void refreshMonthlyValues() {
        showResultRow(averages.get(0), adjustedValues.get(0), levels.get(0), thisMonthBgText, thisMonthHba1cText, thisMonthReliabilityText);
        showResultRow(averages.get(1), adjustedValues.get(1), levels.get(1), monthAgo1BgText, monthAgo1Hba1cText, monthAgo1ReliabilityText);
        showResultRow(averages.get(2), adjustedValues.get(2), levels.get(2), monthAgo2BgText, monthAgo2Hba1cText, monthAgo2ReliabilityText);
    }

    /**
     * A zero in any field shows the no_value text, so zero means no data. Other glucose and HbA1c
     * values are formatted in the current units, and the level is shown as a plain integer.
     */
    public void showResultRow(float average, float adjusted, int level, TextView avgView, TextView adjView, TextView levelView) {
        if (average == 0) {
            avgView.setText(R.string.no_value);
        } else {
            getResources();
            avgView.setText(UnitConverter.formatGlucose(average, glucoseUnit));
        }
        if (adjusted == 0) {
            adjView.setText(R.string.no_value);
        } else {
            getResources();
            adjView.setText(UnitConverter.formatHba1c(adjusted, hba1cUnit));
        }
        if (level == 0) {
            levelView.setText(R.string.no_value);
        } else {
            levelView.setText(String.valueOf(level));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bg_hba1c, container, false);
        backButton = view.findViewById(R.id.btn_back);
        helpButton = view.findViewById(R.id.iv_help);
        bgUnitText = view.findViewById(R.id.tv_bg_unit);
        hba1cUnitText = view.findViewById(R.id.tv_hba1c_unit);
        reliabilityUnitText = view.findViewById(R.id.tv_reliability_unit);
        thisMonthBgText = view.findViewById(R.id.tv_this_moth_bg);
        thisMonthHba1cText = view.findViewById(R.id.tv_this_month_hba1c);
        thisMonthReliabilityText = view.findViewById(R.id.tv_this_month_reliability);
        monthAgo1BgText = view.findViewById(R.id.tv_month_ago_1_bg);
        monthAgo1Hba1cText = view.findViewById(R.id.tv_month_ago_1_hba1c);
        monthAgo1ReliabilityText = view.findViewById(R.id.tv_month_ago_1_reliability);
        monthAgo2BgText = view.findViewById(R.id.tv_month_ago_2_bg);
        monthAgo2Hba1cText = view.findViewById(R.id.tv_month_ago_2_hba1c);
        monthAgo2ReliabilityText = view.findViewById(R.id.tv_month_ago_2_reliability);
        inputButton = view.findViewById(R.id.btn_input_measured);
        resetButton = view.findViewById(R.id.btn_reset_measured);
        // One shared listener serves all four buttons and switches on the view id.
        backButton.setOnClickListener(clickListener);
        helpButton.setOnClickListener(clickListener);
        inputButton.setOnClickListener(clickListener);
        resetButton.setOnClickListener(clickListener);
        // Runs last because loadTrendData writes into the views bound above.
        loadTrendData();
        return view;
    }

}
