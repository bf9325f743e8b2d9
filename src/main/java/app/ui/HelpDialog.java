/*
 * Shows a full-screen help picture that closes on any tap and tells a listener when it stops.
 * onCreateView inflates the layout whose id arrives in the HELP_DRAWABLE_ID argument and wires its
 * help_root container to dismiss. It then replaces that container's background with a picture that
 * matches the device language. onStop calls Callback.onHelpClosed if a callback was assigned.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.velveria.tdlink.hm2.R;

import java.util.Locale;

public final class HelpDialog extends DialogFragment {
    /**
     * Optional; assign it before the dialog stops to be told that it closed.
     */
    public HelpDialog.Callback callback;
    public RelativeLayout mRlHelpRoot;
    public final View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            HelpDialog.this.dismiss();
        }
    };

    public interface Callback {
        // Called when the help dialog goes away.
        void onHelpClosed();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // onStop runs whenever the fragment stops, including when the host goes to the background,
        // so the callback can fire without a dismissal.
        HelpDialog.Callback callback = this.callback;
        if (callback != null) {
            callback.onHelpClosed();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置DialogFragment背景样式
        setStyle(STYLE_NORMAL, R.style.Theme_HelpDialog);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The argument must hold a layout resource id whose root contains a RelativeLayout with id
        // help_root; requireArguments throws when no arguments were set, and a missing key reads
        // as 0.
        int layoutId = requireArguments().getInt("HELP_DRAWABLE_ID");
        View view = inflater.inflate(layoutId, container, false);

        // 点击任意位置关闭
        mRlHelpRoot = (RelativeLayout) view.findViewById(R.id.help_root);
        mRlHelpRoot.setOnClickListener(dismissClickListener);

        // Only the language code is compared, so regional variants such as de-AT or fr-CA pick the
        // same picture as plain de or fr.
        Locale currentLocale = requireContext().getResources().getConfiguration().locale;
        String language = currentLocale.getLanguage();

        switch (language) {
            case "de":
                mRlHelpRoot.setBackgroundResource(R.drawable.pair_ble_tips_de);
                break;
            case "fr":
                mRlHelpRoot.setBackgroundResource(R.drawable.pair_ble_tips_fr);
                break;
            case "es":
                mRlHelpRoot.setBackgroundResource(R.drawable.pair_ble_tips_es);
                break;
            case "it":
                // Italian uses pair_faq1_it rather than a pair_ble_tips picture, and every
                // unlisted language gets pair_faq.
                mRlHelpRoot.setBackgroundResource(R.drawable.pair_faq1_it);
                break;
            default:
                // If language not recognized, use default image
                mRlHelpRoot.setBackgroundResource(R.drawable.pair_faq);
                break;
        }

        return view;
    }
}
