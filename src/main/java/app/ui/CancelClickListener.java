package app.ui;

import android.content.DialogInterface;

import com.velveria.tdlink.hm2.R;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final ProfileFragment fragment;
    public final int type;
    public final Object payload;

    public CancelClickListener(final ProfileFragment myHealthPersonalFragment, final int type, final Object payload) {
        this.fragment = myHealthPersonalFragment;
        this.type = type;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, final int which) {
        CancelClickListener.this.fragment.backupValues();
        if (type == 5) {
            CancelClickListener.this.fragment.loadProfile();
        }
        CancelClickListener.this.fragment.navigateAfterSave(type, R.string.no, payload);
        CancelClickListener.this.fragment.suppressSave = false;
    }
}
