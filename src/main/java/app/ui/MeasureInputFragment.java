/*
 * Shows a borderless dialog for entering one measured value along with the date and time it
 * belongs to. onCreateView fills the date, time and unit labels from the current clock and looks
 * up any existing record at that moment in measurements to prefill the value. The year to minute
 * fields hold the chosen moment; the date and time pickers are seeded from them, and save builds
 * its result from them. Values are stored in one unit and, when unitType is 2, converted both for
 * display and before saving. Save and cancel report through measureListener, which is used without
 * a null check and so must be assigned before the buttons are pressed.
 */
package app.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.meter.BoundedDatePickerDialog;
import app.meter.RangeTimePickerDialog;
import com.velveria.tdlink.hm2.R;
import com.velveria.tdlink.hm2.view.KeyboardAwareRelativeLayout;
import com.velveria.tdlink.hm2.view.KeyboardAwareRelativeLayout.KeyboardStateListener;
import com.velveria.tdlink.hm2.widget.edittext.AEditText;
import com.velveria.tdlink.hm2.widget.edittext.AEditText.ImeBackListener;
import format.DateFormatter;
import model.Hba1cRecord;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import ui.DialogResultListener;
import unit.UnitConverter;
import app.database.NumberUtils;
import app.database.UiUtils;

public final class MeasureInputFragment extends NoBorderDialogFragment {
    public TextView dateView;
    public TextView timeView;
    public TextView unitView;
    public AEditText valueEdit;

    public Button saveButton;
    public Button cancelButton;

    /**
     * At most one picker of each kind is kept; a click dismisses the old one before building a new
     * one.
     */
    public BoundedDatePickerDialog datePickerDialog;
    public RangeTimePickerDialog timePickerDialog;

    public List<Hba1cRecord> measurements;
    /**
     * Unit type read from UnitConverter; the value 2 switches both the label and the conversion
     * formulas.
     */
    public int unitType;
    /**
     * Chosen date and time; month is zero-based as in Calendar.MONTH.
     */
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;

    public DialogResultListener measureListener;

    public KeyboardAwareRelativeLayout keyboardRoot;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.input_measured, container, false);
        getDialog().requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        keyboardRoot = (KeyboardAwareRelativeLayout) view.findViewById(R.id.root);
        dateView = (TextView) view.findViewById(R.id.tv_date);
        timeView = (TextView) view.findViewById(R.id.tv_time);
        unitView = (TextView) view.findViewById(R.id.tv_unit);
        valueEdit = (AEditText) view.findViewById(R.id.et_hba1c);
        saveButton = (Button) view.findViewById(R.id.btn_save);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);

        keyboardRoot.setOnKeyboardStateChangedListener(keyboardListener);
        valueEdit.setOnEditTextImeBackListener(imeBackListener);
        valueEdit.setOnFocusChangeListener(focusListener);
        dateView.setOnClickListener(clickListener);
        timeView.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        valueEdit.setIsNewPlanPage(true);

        Calendar calendar = Calendar.getInstance();
        // Seconds are zeroed so the shown time and the lookup instant carry whole minutes;
        // milliseconds stay as read from the clock.
        calendar.set(Calendar.SECOND, 0);

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);

        String dateFormatted = DateFormatter.formatDate(getActivity(),
                getActivity().getResources().getConfiguration().locale,
                calendar.getTime(), false, true);
        String timeFormatted = ((SimpleDateFormat) DateFormat.getTimeFormat(
                getActivity())).format(calendar.getTime());
        dateView.setText(dateFormatted);
        timeView.setText(timeFormatted);

        unitType = UnitConverter.getHba1cUnit(getActivity());
        // The default label is set first and replaced only for unit type 2.
        unitView.setText("(" + getString(R.string.po) + ")");
        if (unitType == 2) {
            unitView.setText("(" + getString(R.string.mol) + ")");
        }

        // Reads the measurements list, so it has to be populated before the view is created.
        showMeasurementFor(calendar);

        return view;
    }

    @Override
    public final void onStop() {
        super.onStop();

        // Clearing focus runs the focus listener's reformat step before the dialog stops.
        valueEdit.clearFocus();

        // Open pickers are dismissed here so none outlives the stopped fragment; nulling them lets
        // the next click build fresh ones.
        if (timePickerDialog != null) {
            timePickerDialog.dismiss();
            timePickerDialog = null;
        }

        if (datePickerDialog != null) {
            datePickerDialog.dismiss();
            datePickerDialog = null;
        }
    }

    public final void showMeasurementFor(Calendar calendar) {
        int position = Hba1cRecord.findIndexByTime(measurements,
                calendar.getTimeInMillis());
        // A result of -1 means no record at this moment, so the field is emptied rather than
        // keeping a stale value.
        if (position != -1) {
            float finalValue;
            float value = (float) measurements.get(position).value;
            // For unit type 2 a stored 7.0 gives (7.0 - 2.15) × 10.929 × 10 ≈ 530.06, floored to
            // 530 and divided by 10, so 53.0 is shown; the floor truncates instead of rounding.
            if (unitType == 2) {
                // stored value converted for display in the mol unit, one decimal
                finalValue = (float) (Math.floor((value - (double) 2.15f) *
                        (double) 10.929f * 10d) / 10d);
            } else {
                finalValue = value;
            }
            valueEdit.setText(NumberUtils.formatNumber(
                    getActivity(), finalValue));
        } else {
            valueEdit.setText("");
        }
    }

    public final KeyboardStateListener keyboardListener = new KeyboardStateListener() {
        @Override
        public void onKeyboardStateChanged(int keyboardState) {
            // Hiding the keyboard drops focus, which triggers the reformat in focusListener.
            if (keyboardState == KeyboardAwareRelativeLayout.KEYBOARD_STATE_HIDE) {
                valueEdit.clearFocus();
            }
        }

    };

    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dropping focus first makes the focus listener normalize the typed text before save
            // reads it.
            if (valueEdit.isFocused()) {
                valueEdit.clearFocus();
            }

            switch (v.getId()) {
                case R.id.tv_date:
                    if (datePickerDialog != null) {
                        datePickerDialog.dismiss();
                        datePickerDialog = null;
                    }

                    datePickerDialog = new BoundedDatePickerDialog(getActivity(),
                            new DateSetListener(MeasureInputFragment.this),
                            year, month, day);
                    datePickerDialog.setCancelable(true);
                    datePickerDialog.setCanceledOnTouchOutside(true);
                    datePickerDialog.show();
                    break;

                case R.id.tv_time:
                    if (timePickerDialog != null) {
                        timePickerDialog.dismiss();
                        timePickerDialog = null;
                    }

                    timePickerDialog = new RangeTimePickerDialog(getActivity(),
                            new MeasureTimeSetListener(MeasureInputFragment.this),
                            hour, minute);

                    // The time picker is limited to the selected day, from 00:00 up to 23:59, or
                    // up to the current hour and minute when that day is today. For example, at
                    // 14:30 today the latest selectable time is 14:30, while for yesterday it
                    // stays 23:59.
                    Calendar earliestCalendar = Calendar.getInstance();
                    earliestCalendar.set(year, month, day, 0, 0, 0);
                    Calendar nowCalendar = Calendar.getInstance();
                    Calendar latestCalendar = Calendar.getInstance();
                    latestCalendar.set(year, month, day, 23, 59, 0);
                    if (latestCalendar.after(nowCalendar)) {
                        latestCalendar.set(year, month, day,
                                nowCalendar.get(Calendar.HOUR_OF_DAY),
                                nowCalendar.get(Calendar.MINUTE), 0);
                    }
                    timePickerDialog.startTime = earliestCalendar;
                    timePickerDialog.endTime = latestCalendar;
                    timePickerDialog.setCancelable(true);
                    timePickerDialog.setCanceledOnTouchOutside(true);
                    timePickerDialog.show();
                    break;

                case R.id.btn_save:
                    Calendar calendarResult = Calendar.getInstance();
                    calendarResult.set(year, month, day, hour, minute, 0);

                    String input = valueEdit.getText().toString();
                    // Empty input is reported with the cancel id plus the chosen moment, not as a
                    // save.
                    if (TextUtils.isEmpty(input)) {
                        measureListener.onResult(
                                MeasureInputFragment.this,
                                R.id.btn_cancel,
                                calendarResult);
                        break;
                    }

                    // Commas become dots so input typed with a comma decimal separator parses.
                    input = input.contains(",") ? input.replace(",", ".") : input;
                    float valueResult = NumberUtils.parseFloatLocalized(input);
                    // Saving 53.0 in unit type 2 gives 53.0 / 10.929 + 2.15 ≈ 6.9995, so a value
                    // that was displayed after the floor step comes back close to, but not
                    // exactly, the stored one.
                    if (unitType == 2) {
                        // value entered in the mol unit is converted back before saving
                        valueResult = (float) (valueResult / (double) 10.929f
                            + (double) 2.15f);
                    }

                    measureListener.onResult(
                            MeasureInputFragment.this,
                            v.getId(),
                            valueResult,
                            calendarResult);
                    break;

                case R.id.btn_cancel:
                    measureListener.onResult(MeasureInputFragment.this, v.getId());
                    break;

                default:
                    break;
            }
        }
    };

    public final ImeBackListener imeBackListener = new ImeBackListener() {
        @Override
        public void onImeBack(AEditText editText, String text) {
            // Pressing back while the keyboard is up clears focus, which triggers the reformat in
            // focusListener, and then passes the field to UiUtils.handleSoftInput with the
            // argument 8.
            editText.clearFocus();
            UiUtils.handleSoftInput(getActivity(), editText, 8);
        }
    };

    public final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                // Gaining focus limits the value field to 5 characters; other views keep a limit
                // of 0 and get no filter.
                int inputLimit = 0;

                switch (view.getId()) {
                    case R.id.et_hba1c:
                        inputLimit = 5;
                        break;

                    default:
                        break;
                }

                if (inputLimit > 0) {
                    InputFilter[] FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(inputLimit);
                    ((AEditText) view).setFilters(FilterArray);
                }

            } else {
                switch (view.getId()) {
                    case R.id.et_hba1c:
                        AEditText hba1cEdit = (AEditText) view;
                        // Empty text yields null, which TextUtils.isEmpty treats as empty, so the
                        // method returns and leaves the filters unchanged.
                        String hba1cStr = (hba1cEdit.getText().length() > 0)
                                ? hba1cEdit.getText().toString() : null;
                        if (TextUtils.isEmpty(hba1cStr)) {
                            return;
                        }

                        // replace all "," with "."
                        hba1cStr = hba1cStr.replace(",", ".");

                        // Parseable text, for example "6,5" turned into "6.5", is rewritten
                        // through NumberUtils.formatNumber; unparseable text is kept with only its
                        // commas replaced.
                        try {
                            Double hba1cDbl = Double.valueOf(hba1cStr);
                            hba1cStr = NumberUtils.formatNumber(getActivity(), hba1cDbl);
                        } catch (NumberFormatException e) {
                        }

                        // The length limit is widened or narrowed to the formatted text's length
                        // so setText is not cut to the 5-character input limit; the 5-character
                        // limit returns on the next focus gain.
                        InputFilter[] filters = new InputFilter[] {
                                new InputFilter.LengthFilter(hba1cStr.length())
                        };
                        hba1cEdit.setFilters(filters);
                        hba1cEdit.setText(hba1cStr);
                        break;

                    default:
                        break;
                }
            }
        }
    };
}
