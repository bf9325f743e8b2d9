/*
 * Measuring screen variant that inflates the td4143 layout. It shows an empty strip image for TG
 * strips or when no image was chosen.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.hm2.R;

public final class TgMeasuringFragment extends MeasuringFragment {

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must be set before super.onCreateView, which inflates layoutRes.
		layoutRes = R.layout.bgm_measuring_td4143;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public final int mapStripImage(int value) {
		return type == measure.StripType.TG || value == 0 ?
			R.drawable.strip_empty :
			value;
	}
}
