package app.ui;

import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class TimeSetListener2 implements TimePickerDialog.OnTimeSetListener {
    public final MeasureInputFragment fragment;

    public TimeSetListener2(MeasureInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onTimeSet(final TimePicker tp, final int selectedHour, final int selectedMinute) {
        MeasureInputFragment profileFragment = TimeSetListener2.this.fragment;
        profileFragment.hour = selectedHour;
        profileFragment.minute = selectedMinute;

        Calendar calendar = Calendar.getInstance();
        calendar.set(profileFragment.year, profileFragment.month, profileFragment.day, profileFragment.hour, profileFragment.minute, 0);
        Date selectedTime = calendar.getTime();
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getTimeFormat(profileFragment.getActivity());
        String timeString = sdf.format(selectedTime);
        profileFragment.timeView.setText(timeString);
        profileFragment.showMeasurementFor(calendar);
    }
}
