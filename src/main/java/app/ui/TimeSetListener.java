/*
 * Handles a time chosen in a TimePickerDialog for one setting of an NfcSettingFragment: it ticks
 * the given check box, shows the time in timeText and stores it under key.
 */
package app.ui;

import android.app.TimePickerDialog;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final NfcSettingFragment settings;
    public final CompoundButton checkBox;
    public final TextView timeText;

    public final String key;

    public TimeSetListener(NfcSettingFragment settings, CompoundButton checkBox, TextView timeText, String key) {
        this.settings = settings;
        this.checkBox = checkBox;
        this.timeText = timeText;
        this.key = key;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hour, int minute) {
        // Zero-padded 24-hour text, e.g. hour 7 and minute 5 give "07:05", the same string that is
        // shown and stored.
        String hhmm = String.format("%02d:%02d", hour, minute);
        checkBox.setChecked(true);
        timeText.setText(hhmm);
        settings.setStringValue(key, hhmm);
    }
}
