/*
 * Date picker dialog that, on every date change, measures the gap from now to the picked date with
 * DateFormatter.daysBetween and moves the picker back to today when that gap, truncated to int,
 * exceeds one day.
 */
package app.meter;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import androidx.fragment.app.FragmentActivity;

import format.DateFormatter;
import app.ui.DateSetListener;

import java.util.Calendar;

public final class BoundedDatePickerDialog extends DatePickerDialog {

    public BoundedDatePickerDialog(FragmentActivity context, DateSetListener listener,
                                   int year, int month, int day) {
        super(context, listener, year, month, day);
    }

    @Override
    public final void onDateChanged(DatePicker view, int year, int month, int day) {
        super.onDateChanged(view, year, month, day);
        Calendar today = Calendar.getInstance();

        // Only year, month and day are replaced, so selectedDate keeps the current time of day and
        // both instants share the same clock time.
        final Calendar selectedDate = Calendar.getInstance();
        selectedDate.set(Calendar.YEAR, year);
        selectedDate.set(Calendar.MONTH, month);
        selectedDate.set(Calendar.DAY_OF_MONTH, day);

        long daysBetween = DateFormatter.daysBetween(today.getTime(), selectedDate.getTime());

        // Snap back to today when the selection is more than one day away
        if ((int) daysBetween > 1) {
            view.updateDate(today.get(Calendar.YEAR),
                    today.get(Calendar.MONTH),
                    today.get(Calendar.DAY_OF_MONTH));
        }
    }
}
