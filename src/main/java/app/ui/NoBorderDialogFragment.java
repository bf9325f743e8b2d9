/*
 * Dialog fragment that applies the NoBorderDialog theme and lets the user close it with back or a
 * tap outside its window.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.velveria.tdlink.hm2.R;

public class NoBorderDialogFragment extends DialogFragment {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setStyle(STYLE_NORMAL, R.style.Theme_NoBorderDialog);
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Both flags are set again on the built dialog itself as well as through setCancelable in
        // onCreate.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        return dialog;
    }
}
