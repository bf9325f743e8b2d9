package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.velveria.tdlink.hm2.R;

/** Shows the text of the argument "MESSAGE" in an alert titled with the app name and an OK button. */
public class MessageDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = requireArguments().getString("MESSAGE");
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
