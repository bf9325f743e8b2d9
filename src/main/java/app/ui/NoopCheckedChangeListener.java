/*
 * Checked-change listener with an empty callback, so toggling the attached switch triggers no
 * action.
 */
package app.ui;

import android.widget.CompoundButton;

public final class NoopCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
    }
}
