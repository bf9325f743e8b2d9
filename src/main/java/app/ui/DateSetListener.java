/*
 * Applies a date chosen in a picker to a MeasureInputFragment. It stores the year, month and day,
 * rebuilds the moment using the fragment's current hour and minute, shows it as locale-formatted
 * date text, and asks the fragment to show the measurement for that time.
 */
package app.ui;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

import format.DateFormatter;

public final class DateSetListener implements DatePickerDialog.OnDateSetListener {
    public final MeasureInputFragment fragment;

    public DateSetListener(MeasureInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDateSet(final DatePicker dp, final int selectedYear, final int selectedMonth, final int selectedDay) {
        MeasureInputFragment target = DateSetListener.this.fragment;
        target.year = selectedYear;
        target.month = selectedMonth;
        target.day = selectedDay;

        Calendar calendar = Calendar.getInstance();
        // Seconds are set to 0, while milliseconds keep their current value. The month is
        // zero-based in both the picker and Calendar, so it passes through unchanged.
        calendar.set(target.year, target.month, target.day, target.hour, target.minute, 0);
        Date selectedDate = calendar.getTime();
        String dateString = DateFormatter.formatDate(target.getActivity(), target.getActivity().getResources().getConfiguration().locale, selectedDate, false, true);
        target.dateView.setText(dateString);
        target.showMeasurementFor(calendar);
    }
}
