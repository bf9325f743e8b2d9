package app.ui;

import android.content.DialogInterface;

import com.velveria.tdlink.hm2.R;

// "No" of the health-target save prompt: drops the edits and leaves the screen.
public final class ConfirmDialogListener implements DialogInterface.OnClickListener
{
    public final HealthTargetFragment owner;
    public final int nextScreen;
    public final Object args;

    public ConfirmDialogListener(HealthTargetFragment owner, int nextScreen, Object args)
    {
        this.owner = owner;
        this.nextScreen = nextScreen;
        this.args = args;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        HealthTargetFragment _this = owner;
        _this.saveSnapshot(); // the edits count as handled, no second prompt during the tab switch
        _this.handleLeaveChoice(nextScreen, R.string.no, args);
        _this.switchingTab = false;
    }
}
