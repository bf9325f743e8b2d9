/*
 * Shows the glucose and HbA1c trend screen. onCreateView inflates the layout, binds the views and
 * then calls loadTrendData. That method first fills the inherited lists through the base class,
 * then sets the unit labels and hands the lists to the chart. The base class needs onCreate to
 * have run first, and the fragment lifecycle runs it before onCreateView.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velveria.tdlink.hm2.R;
import com.velveria.tdlink.hm2.view.BgHba1cTrendChartView;
import com.velveria.tdlink.hm2.view.Hba1cYAxisView;
import com.velveria.tdlink.hm2.view.TrendChartYAxisView;

public final class BgHba1cTrendFragment extends Hba1cTrendFragment
{
  public ImageButton backButton;
  public final View.OnClickListener backClickListener = new View.OnClickListener()
  {
    @Override
    public final void onClick(View paramView)
    {
      // Pops the back stack of the manager that holds the parent fragment, so the back step is
      // taken at the parent's level.
      BgHba1cTrendFragment.this.getParentFragment().getParentFragmentManager().popBackStack();
    }
  };
  public TextView bgUnitLabel;
  public Hba1cYAxisView hba1cYAxisView;
  public TextView hba1cUnitLabel;
  public BgHba1cTrendChartView trendChart;
  public TrendChartYAxisView yAxisView;

  @Override
  public final void loadTrendData()
  {
    super.loadTrendData();
    // The label defaults to mg/dL, and only a unit code of 2 switches it to mmol/L. The HbA1c
    // label follows the same rule.
    this.bgUnitLabel.setText(R.string.mg_dl);
    if (this.glucoseUnit == 2)
      this.bgUnitLabel.setText(R.string.mmol_l);
    this.hba1cUnitLabel.setText(R.string.po);
    if (this.hba1cUnit == 2)
      this.hba1cUnitLabel.setText(R.string.mol);
    // The chart gets the list objects themselves, nine entries each. After loading, only the first
    // six of them can be non-zero.
    this.trendChart.bgValues = this.averages;
    this.trendChart.hba1cValues = this.adjustedValues;
    this.yAxisView.setYLabels(this.trendChart.getBgYLabels());
  }

  @Override
  public final View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    View localView = paramLayoutInflater.inflate(R.layout.bg_hba1c_trend, paramViewGroup, false);
    this.backButton = ((ImageButton)localView.findViewById(R.id.btn_back));
    this.bgUnitLabel = ((TextView)localView.findViewById(R.id.tv_bg_unit));
    this.hba1cUnitLabel = ((TextView)localView.findViewById(R.id.tv_hba1c_unit));
    this.trendChart = ((BgHba1cTrendChartView)localView.findViewById(R.id.trend_chart_view));
    this.yAxisView = ((TrendChartYAxisView)localView.findViewById(R.id.trend_chart_y_axix_view));
    this.hba1cYAxisView = ((Hba1cYAxisView)localView.findViewById(R.id.hba1c_yaxisview));
    this.backButton.setOnClickListener(this.backClickListener);
    loadTrendData();
    return localView;
  }
}
