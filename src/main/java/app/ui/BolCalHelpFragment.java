/*
 * Shows a help panel whose single text line spells out a dosage formula built from localized
 * string labels, plus a close button that dismisses the fragment through the inherited dismiss().
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velveria.tdlink.hm2.R;

public final class BolCalHelpFragment extends BaseFragment
{
    public TextView tvFormula;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView =
                inflater.inflate(R.layout.help_bol_cal, container, false);
        tvFormula = (TextView) rootView.findViewById(R.id.tv_formula);
        ImageButton closeButton = (ImageButton) rootView.findViewById(R.id.ib_close);
        closeButton.setOnClickListener(closeListener);
        // The six labels fill the template "(A/B) + (C - D)/E = F" in argument order: intake over
        // factor, plus blood glucose minus goal over correction factor, equals dosage. Reordering
        // the getString calls reorders the formula text.
        tvFormula.setText(String.format("(%s/%s) + (%s - %s)/%s = %s",
                getString(R.string.car_intake),
                getString(R.string.car_factor),
                getString(R.string.blood_glucose),
                getString(R.string.goal_bg),
                getString(R.string.corr_factor),
                getString(R.string.r_dosage)));
        return rootView;
    }

    /**
     * Initialized as a field, so it already exists when onCreateView attaches it to the close
     * button.
     */
    public final View.OnClickListener closeListener = new View.OnClickListener()
    {
        @Override
        public final void onClick(View v)
        {
            dismiss();
        }
    };

}
