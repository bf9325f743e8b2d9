/*
 * Dialog button handler that only clears HealthTargetFragment's switchingTab flag. It writes no
 * settings, whichever button was pressed.
 */
package app.ui;

import android.content.DialogInterface;

public final class DismissSettingsListener implements DialogInterface.OnClickListener
{
    public final HealthTargetFragment settings;

    public DismissSettingsListener(HealthTargetFragment settings)
    {
        this.settings = settings;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        settings.switchingTab = false;
    }
}
