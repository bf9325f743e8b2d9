/*
 * Applies a time picked in the time dialog to the measure input screen: it stores hour and minute
 * on the fragment, shows the time in the device's time format, and asks the fragment for the
 * measurement at that moment.
 */
package app.ui;

import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class MeasureTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final MeasureInputFragment fragment;

    public MeasureTimeSetListener(MeasureInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onTimeSet(final TimePicker tp, final int selectedHour, final int selectedMinute) {
        MeasureInputFragment target = MeasureTimeSetListener.this.fragment;
        target.hour = selectedHour;
        target.minute = selectedMinute;

        Calendar calendar = Calendar.getInstance();
        // The date comes from the fragment's year, month and day fields and seconds are zeroed;
        // Calendar.set reads the month as 0-based.
        calendar.set(target.year, target.month, target.day, target.hour, target.minute, 0);
        Date selectedTime = calendar.getTime();
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getTimeFormat(target.getActivity());
        String timeString = sdf.format(selectedTime);
        target.timeView.setText(timeString);
        target.showMeasurementFor(calendar);
    }
}
