package app.ui;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velveria.tdlink.hm2.R;

/**
 * Click handler of the analysis screen: shows and hides the inline trend chart and opens the
 * HbA1c pager and the bolus calculator on the analysis stack. A long press on the trend button
 * while glucose is selected opens the glucose statistics and trend pager.
 */
public final class AnalysisClickListener implements View.OnClickListener, View.OnLongClickListener {
    public final AnalysisFragment fragment;

    public AnalysisClickListener(AnalysisFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        AnalysisFragment fragment = this.fragment;
        switch (view.getId()) {
            case R.id.btn_trend:
                fragment.trendLayout.setVisibility(View.VISIBLE);
                AnalysisFragment.applyChartState(fragment);
                break;
            case R.id.ib_close:
                fragment.trendLayout.setVisibility(View.GONE);
                break;
            case R.id.btn_hba1c:
                showOnStack(new AnalysisPagerFragment(), "HBA1CPager");
                break;
            case R.id.btn_bolus_calculator:
                showOnStack(new BolusCalcFragment(), "BolCalFragment");
                break;
            default:
                break;
        }
    }

    @Override
    public final boolean onLongClick(View view) {
        // glucose only: the statistics and trend pages show glucose readings
        if (view.getId() != R.id.btn_trend || this.fragment.analysisType != 0) {
            return false;
        }
        showOnStack(new BgAnalysisPagerFragment(), "BGAnalysisPager");
        return true;
    }

    // Adds the screen on top of the analysis screen; Back pops it again.
    public final void showOnStack(Fragment screen, String tag) {
        FragmentManager manager = this.fragment.getParentFragmentManager();
        if (manager.findFragmentByTag(tag) != null) {
            return;
        }
        manager.beginTransaction()
                .add(R.id.fragment_stack, screen, tag)
                .addToBackStack(null)
                .commit();
    }
}
