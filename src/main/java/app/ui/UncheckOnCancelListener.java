package app.ui;

import android.content.DialogInterface;
import android.widget.CompoundButton;

// Cancel of the clock time picker (its Cancel button, Back or a touch outside) turns the clock toggle off again.
public final class UncheckOnCancelListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{
    public final CompoundButton button;

    public UncheckOnCancelListener(CompoundButton button)
    {
        this.button = button;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        if (which == DialogInterface.BUTTON_NEGATIVE)
        {
            button.setChecked(false);
        }
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        button.setChecked(false);
    }
}
