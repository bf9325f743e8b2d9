/*
 * Builds the measuring screen. It inflates the layout named by layoutRes, wires five toggle
 * buttons to one shared check listener, and picks a prompt text and strip image from the strip
 * type and code. The type, code, qcHidden and typeListener fields must be set before onCreateView
 * runs, because it reads all of them and dereferences type and typeListener. The toggles act as an
 * exclusive group whose current choice is reported through typeListener. A finger image starts a
 * repeating slide after a delay, and onStop cancels it. Subclasses change the layout and the strip
 * image through layoutRes and mapStripImage.
 */
package app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velveria.tdlink.hm2.R;

import measure.StripType;

public class MeasuringFragment extends BaseFragment {
	public ImageView fingerImage;
	public ImageView stripImage;
	public ToggleButton acButton;
	public ToggleButton pcButton;
	public ToggleButton nightButton;
	public ToggleButton sleepButton;
	public ToggleButton qcButton;
	public TextView timeText;

	/**
	 * This is the layout that onCreateView inflates. A subclass may replace it before calling
	 * super.onCreateView.
	 */
	public int layoutRes = R.layout.bgm_measuring;
	public StripType type;
	/**
	 * The code is read only for ordinal 0, where its range picks one of three strip images.
	 */
	public int code;
	/**
	 * Keeps the QC toggle's space but makes it invisible. For ordinal 8 it also switches to the
	 * auto-QC prompt.
	 */
	public boolean qcHidden;
	/**
	 * Re-entrancy guard. The setChecked calls inside checkListener fire the same listener again,
	 * and this flag turns those nested calls into no-ops.
	 */
	public boolean selecting;
	public OnTypeSelectedListener typeListener;

	public interface OnTypeSelectedListener {
		void onTypeSelected(measure.StripType type);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(layoutRes, container,
				false);
		fingerImage = view.findViewById(R.id.iv_finger);
		stripImage = view.findViewById(R.id.iv_strip);

		acButton = view.findViewById(R.id.tb_ac);
		pcButton = view.findViewById(R.id.tb_pc);
		nightButton = view.findViewById(R.id.tb_night);
		sleepButton = view.findViewById(R.id.tb_sleep);
		qcButton = view.findViewById(R.id.tb_qc);
		timeText = view.findViewById(R.id.tv_select_time);

		acButton.setOnCheckedChangeListener(checkListener);
		pcButton.setOnCheckedChangeListener(checkListener);
		nightButton.setOnCheckedChangeListener(checkListener);
		sleepButton.setOnCheckedChangeListener(checkListener);
		qcButton.setOnCheckedChangeListener(checkListener);
		qcButton.setVisibility(qcHidden ?
			View.INVISIBLE : View.VISIBLE);

		// Zero means no image. It stays zero when no branch matches, for example ordinal 0 with
		// code 840. The layout's own image is then kept unless mapStripImage returns a positive
		// id.
		int imageRes = 0;

		int textRes;
		// prompt text and strip image depend on the strip type's position in its enum
		int ordinal = type.ordinal();
		if (ordinal == 0) {
			// Only ordinal 0 forces the AC and PC toggles visible. Other types keep the visibility
			// set in the layout.
			acButton.setVisibility(View.VISIBLE);
			pcButton.setVisibility(View.VISIBLE);
			int stripRange = code;
			textRes = R.string.applyBloodSample;
			// Ranges are inclusive. Code 830 selects strip_4330a, 850 selects strip_4333 and 893
			// selects data_specimen_4335.
			if(stripRange >= 827 && stripRange <= 837) {
				imageRes = R.drawable.strip_4330a;
			} else if(stripRange >= 849 && stripRange <= 859) {
				imageRes = R.drawable.strip_4333;
			} else if(stripRange >= 891 && stripRange <= 895) {
				imageRes = R.drawable.data_specimen_4335;
			}
		} else if (ordinal == 5) {
			textRes = R.string.applyBloodSampleKt;
			imageRes = R.drawable.td_4631a_318c_661_4631100_001;
		} else {
			// Ordinals other than 0 and 5 show the time-selection prompt. Ordinal 8 replaces it
			// just below, while ordinals 7 and 9 only add an image.
			textRes = R.string.select_time;
			if (ordinal == 7) {
				imageRes = R.drawable.ua_td_4653_gold_strip_color_logo_design;
			} else if (ordinal == 8) {
				textRes = qcHidden ?
					R.string.applyBloodSampleChol_autoQC :
					R.string.applyBloodSampleChol;
				imageRes = R.drawable.uright_chol_td_4642_color_logo_design661_4642100_001;
			} else if (ordinal == 9) {
				imageRes = R.drawable.lactate_td_4663_gold_strip_color_logo_design_02;
			}
		}
		timeText.setText(textRes);
		// The subclass hook runs before the image is applied. A result of zero or below leaves the
		// layout's image untouched.
		imageRes = mapStripImage(imageRes);
		if (imageRes > 0) {
			stripImage.setImageResource(imageRes);
		}

		if(type == measure.StripType.CHOL) {
			Handler delayer = new Handler();
			Runnable runnable = new NoOpRunnable();
			delayer.postDelayed(runnable, 500);
		}

		// Slides the finger image 150 pixels down over 2 seconds, repeating forever.
		// StartAnimationRunnable attaches it 800 ms later.
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 150);
		animation.setDuration(2000);
		animation.setRepeatCount(Animation.INFINITE);
		Handler animationDelayer = new Handler();
		Runnable startAnimationRunnable = new StartAnimationRunnable(MeasuringFragment.this,
			animation);
		animationDelayer.postDelayed(startAnimationRunnable, 800);
		// Reports General as the initial selection before any toggle is touched.
		typeListener.onTypeSelected(measure.StripType.General);

		return view;
	}

	@Override
	public final void onStart() {
		super.onStart();
	}

	@Override
	public final void onStop() {
		super.onStop();
		// The animation is attached only after the delayed runnable has run, so it can still be
		// null here.
		if(fingerImage.getAnimation() != null)
			fingerImage.getAnimation().cancel();
	}

	public final CompoundButton.OnCheckedChangeListener checkListener = new
		CompoundButton.OnCheckedChangeListener() {
		@Override
		public final void onCheckedChanged(CompoundButton btn, boolean value) {
			// Checking a toggle first unchecks every checked toggle, the pressed one included, and
			// then checks the pressed one again. Unchecking a toggle reports General.
			if(!selecting) {
				selecting = true;
				measure.StripType type = measure.StripType.General;
				if (value) {
					if (acButton.isChecked())
						acButton.setChecked(false);
					if (pcButton.isChecked())
						pcButton.setChecked(false);
					if (nightButton.isChecked())
						nightButton.setChecked(false);
					if (sleepButton.isChecked())
						sleepButton.setChecked(false);
					if (qcButton.isChecked())
						qcButton.setChecked(false);

					// The night and sleep toggles report PC, just as the PC toggle does.
					ToggleButton target = null;
					switch (btn.getId()) {
						case R.id.tb_ac:
							target = acButton;
							type = measure.StripType.AC;
							break;
						case R.id.tb_pc:
							target = pcButton;
							type = measure.StripType.PC;
							break;
						case R.id.tb_night:
							target = nightButton;
							type = measure.StripType.PC;
							break;
						case R.id.tb_sleep:
							target = sleepButton;
							type = measure.StripType.PC;
							break;
						case R.id.tb_qc:
							target = qcButton;
							type = measure.StripType.QC;
							break;
					}
					target.setChecked(true);
				}
				typeListener.onTypeSelected(type);
				selecting = false;
			}
		}
	};

	/**
	 * Hook that lets a subclass replace the chosen drawable id. The base returns the id unchanged,
	 * including 0.
	 */
	public int mapStripImage(int strip) {
		return strip;
	}
}
