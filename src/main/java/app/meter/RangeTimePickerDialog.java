/*
 * 24-hour time picker dialog that clamps the chosen time into the window from startTime to
 * endTime, leaving it free while either bound is null.
 */
package app.meter;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;

public final class RangeTimePickerDialog extends TimePickerDialog {

    /**
     * Guards against re-entry, because setting the picker's hour and minute below fires
     * onTimeChanged again.
     */
    public boolean updating;

    public Calendar startTime;
    public Calendar endTime;

    public RangeTimePickerDialog(FragmentActivity context,
                                  OnTimeSetListener onTimeSetListener, int hour, int minute) {
        super(context, onTimeSetListener, hour, minute, true);
    }

    @Override
    public final void onTimeChanged(TimePicker view, int hour, int minute) {
        super.onTimeChanged(view, hour, minute);
        if (!updating) {
            updating = true;

            if (startTime != null && endTime != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);

                // Times become minutes since midnight; example: start 08:30 gives 510, end 00:15
                // gives 24*60+15 = 1455, so picking 07:00 (420) snaps to 08:30 and any later time
                // is kept.
                final long startMinutes =
                        startTime.get(Calendar.HOUR_OF_DAY) * 60 + startTime.get(Calendar.MINUTE);

                // An end hour of 0 is treated as midnight at the end of the day
                final long endMinutes =
                        (endTime.get(Calendar.HOUR_OF_DAY) == 0 ? 24 : endTime.get(Calendar.HOUR_OF_DAY)) * 60 +
                                endTime.get(Calendar.MINUTE);

                final long selectedMinutes = hour * 60 + minute;
                if (selectedMinutes < startMinutes) {
                    view.setCurrentHour(startTime.get(Calendar.HOUR_OF_DAY));
                    view.setCurrentMinute(startTime.get(Calendar.MINUTE));
                } else if (selectedMinutes > endMinutes) {
                    view.setCurrentHour(endTime.get(Calendar.HOUR_OF_DAY));
                    view.setCurrentMinute(endTime.get(Calendar.MINUTE));
                }
            }
            updating = false;
        }
    }
}
