package app.ui;

import android.content.DialogInterface;
import android.widget.CompoundButton;

public final class UncheckOnCancelListener implements DialogInterface.OnClickListener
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
}
