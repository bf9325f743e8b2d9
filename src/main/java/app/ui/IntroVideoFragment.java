package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.velveria.tdlink.hm2.R;

/**
 * Insert-strip tip shown over the TD-4143 insert-strip screen while the preference
 * INSERT_STRIP_TIP is 0 (MeasureController.showInsertStrip): the tip text and a button that
 * closes it.
 */
public final class IntroVideoFragment extends DialogFragment {
    /** Told nothing yet; kept by the caller that shows the tip. */
    public interface OnIntroCloseListener {
    }

    public OnIntroCloseListener listener;

    public IntroVideoFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setMessage(R.string.insert_strip_tip)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
