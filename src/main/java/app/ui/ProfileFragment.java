/*
 * Edits gender, birthday and height on one screen, keeping working values in profileValues and a
 * snapshot in savedValues so that leaving can ask whether to save. loadProfile fills the views and
 * the map from preferences, and backupValues must follow it. Height is picked on a horizontally
 * scrolled ruler: onScrollChanged labels the height under the screen centre while dragging, the
 * touch listener's handler waits for scrolling to stop and stores the clamped height in
 * centimetres, and heightToScrollX maps a height back to an offset. The birthday dialog writes
 * into the same map and signals BirthdayHandler to refresh the label.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import app.database.DbHelper;
import app.database.NumberUtils;
import app.database.PrefsUtils;
import app.database.UiUtils;
import app.health.db.MedicalRecordTable;
import app.settings.SettingsStore;
import app.telehealth.DefaultSettings;
import com.velveria.tdlink.hm2.ImportActivity;
import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;
import com.velveria.tdlink.hm2.view.HeightPickerScrollView;
import format.DateFormatter;
import prefs.PreferenceHelper;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import ui.ScrollViewListener;

/**
 * Implementing ScrollViewListener lets the height picker report its horizontal offset to
 * onScrollChanged while the user drags.
 */
public final class ProfileFragment extends Fragment implements ScrollViewListener {
	/**
	 * Passed to requestLeave as the navigation type: in navigateAfterSave, case 1 pops the back
	 * stack and case 5 opens QuestionFragment.
	 */
	private static final int SAVE_CHANGES_TYPE_BACK = 1;
	private static final int SAVE_CHANGES_TYPE_HEALTH_PROFILE = 5;

	public SettingsStore userDataStore;
	public MedicalRecordTable healthDataStore;

	public RadioGroup genderGroup;
	public RadioGroup heightUnitGroup;
	public Button healthProfileButton;

	public RelativeLayout heightPickerLayout;
	public TextView heightText;
	public TextView birthdayText;

	public ImageButton backButton;

	public HashMap<String, Integer> savedValues;
	/**
	 * Keys are GENDER_TYPE (0 male, 1 female), BIRTHDAY_YEAR, BIRTHDAY_MONTH (0-based as in
	 * Calendar), BIRTHDAY_DAY, WEIGHT_UNIT (0 metric, 1 imperial), HEIGHT in centimetres and
	 * HEIGHT_X_POSITION.
	 */
	public HashMap<String, Integer> profileValues;
	public BirthdayHandler birthdayHandler;

	public Locale locale;
	/**
	 * Holds SCREEN_WIDTH in pixels; half of it is added to scroll offsets so that readings refer
	 * to the screen centre.
	 */
	public HashMap<String, Integer> screenSize;
	public QuestionFragment questionFragment;
	public AlertDialog dialog;
	/**
	 * Sized at 16sp like the ruler labels, so measureText gives each label's width for centring it
	 * on its tick.
	 */
	public Paint textPaint;

	public HeightPickerScrollView heightPickerScrollView;
	/**
	 * Raised while the save prompt is shown and around the pop and tab switch in
	 * navigateAfterSave's case 2.
	 */
	public boolean suppressSave;

	public final HealthProfileClickListener healthProfileClickListener = new HealthProfileClickListener();
	public final BackClickListener backClickListener = new BackClickListener();
	public final GenderCheckListener genderCheckListener = new GenderCheckListener();
	public final HeightUnitCheckListener heightUnitCheckListener = new HeightUnitCheckListener();
	public final BirthdayClickListener birthdayClickListener = new BirthdayClickListener();
	public final HeightScrollTouchListener heightScrollTouchListener = new HeightScrollTouchListener(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean demoMode = PreferenceHelper.getBoolean(requireActivity(), "DEMO_MODE", Boolean.FALSE);
		SQLiteDatabase db = DbHelper.getInstance(requireActivity()).getWritableDatabase();
		this.userDataStore = new SettingsStore(db, false);
		this.healthDataStore = new MedicalRecordTable(db, 0);

		this.textPaint = new Paint();
		this.textPaint.setTextSize(UiUtils.toPixels(16.0F, TypedValue.COMPLEX_UNIT_SP, requireActivity()));
		this.locale = getResources().getConfiguration().locale;
		this.birthdayHandler = new BirthdayHandler(this);
		this.screenSize = UiUtils.getScreenSize(requireActivity());
	}

	// Inflates the layout and binds the views
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile, container, false);

		this.backButton = ((ImageButton) view.findViewById(R.id.btn_back));
		this.healthProfileButton = ((Button) view.findViewById(R.id.btn_health_profile));
		this.heightPickerLayout = ((RelativeLayout) view.findViewById(R.id.height_picker_layout));
		this.genderGroup = ((RadioGroup) view.findViewById(R.id.gender_type));
		this.heightUnitGroup = ((RadioGroup) view.findViewById(R.id.height_unit));
		this.heightText = ((TextView) view.findViewById(R.id.height));
		this.birthdayText = ((TextView) view.findViewById(R.id.birthday));

		this.heightPickerScrollView = ((HeightPickerScrollView) view.findViewById(R.id.height_picker_scroll_view));

		this.backButton.setOnClickListener(this.backClickListener);
		this.healthProfileButton.setOnClickListener(this.healthProfileClickListener);
		this.genderGroup.setOnCheckedChangeListener(this.genderCheckListener);
		this.heightUnitGroup.setOnCheckedChangeListener(this.heightUnitCheckListener);
		this.birthdayText.setOnClickListener(this.birthdayClickListener);

		this.heightPickerScrollView.setScrollViewListener(this);
		this.heightPickerScrollView.setOnTouchListener(this.heightScrollTouchListener);
		// The snapshot must be taken after loading so it equals the loaded values and
		// hasUnsavedChanges starts out false.
		loadProfile();
		backupValues();
		return view;
	}

	// ScrollViewListener callback
	@Override
	public void onScrollChanged(int scrollDiff) {
		// The callback can arrive after detaching, when requireActivity and getString would fail,
		// so it is ignored then.
		if (getActivity() == null) {
			return;
		}

		// Current position: scroll x plus half of the screen width
		int currentPosition = scrollDiff + this.screenSize.get("SCREEN_WIDTH").intValue() / 2;
		String heightString = "";

		// Uses the same scale as drawHeightRuler; if neither unit is checked, the label becomes
		// empty.
		switch (this.heightUnitGroup.getCheckedRadioButtonId()) {
			case R.id.metric:
				float pixels = UiUtils.toPixels(60.0F, TypedValue.COMPLEX_UNIT_DIP, requireActivity());
				float pixelsPerUnit = pixels / 10.0F;
				// The metric scale is 60dp per 10 cm and starts 30 cm before zero. At density 1,
				// scroll 780 on a 1080-pixel screen gives centre 1320; 1320 / 6 - 30 = 190 cm.
				int cm = (int) (currentPosition / pixelsPerUnit) - 30;
				heightString = cm + " " + getString(R.string.cm);
				break;
			case R.id.imperial:
				float pixels2 = UiUtils.toPixels(72.0F, TypedValue.COMPLEX_UNIT_DIP, requireActivity());
				float pixelsPerInch = pixels2 / 12.0F;
				float position = currentPosition;
				// Whole feet come from 72dp segments and the remainder from 6dp inches, less a
				// 36-inch lead-in. At density 1, centre 576 gives 8 * 12 + 0 - 36 = 60 inches,
				// shown as 5 ft 0 in.
				int totalInches = (int) (position / pixels2) * 12 + (int) (position % pixels2 / pixelsPerInch) - 36;
				int feet = totalInches / 12;
				int inches = totalInches % 12;
				heightString = feet + " " + getString(R.string.ft) + " " + inches + " " + getString(R.string.in);
				break;
		}
		this.heightText.setText(heightString);
	}

	// Converts a height value (cm) to the x scroll position.
	public final int heightToScrollX(int height, boolean isMetric) {
		int xValue = 0;
		int screenWidthPx = this.screenSize.get("SCREEN_WIDTH").intValue();

		if (isMetric) {
			float sixtyUnitsPx = UiUtils.toPixels(60.0F, TypedValue.COMPLEX_UNIT_DIP, requireActivity());
			// Takes (30 + height) cm at 6dp per cm, minus half the screen. At density 1 on a
			// 1080-pixel screen, 170 cm gives 200 * 6 - 540 = 660.
			xValue = (int) ((0 + 30 + height) * (sixtyUnitsPx / 10.0F) - screenWidthPx / 2);
		} else {
			float pixelsPerFoot = UiUtils.toPixels(72.0F, TypedValue.COMPLEX_UNIT_DIP, requireActivity());
			// The imperial offset is built from the FT and IN values NumberUtils returns for the
			// height, plus the 36-inch lead-in, so it lands on the inch the imperial reading
			// shows.
			HashMap<String, Integer> ftIn = NumberUtils.cmToFeetInches(height);
			int totalInches = ftIn.get("FT").intValue() * 12 + ftIn.get("IN").intValue() + 36;
			int rawTotalInches = totalInches / 12;
			// Whole feet times 72dp plus leftover inches times 6dp. For 5 ft 7 in, 103 inches give
			// 8 * 72 + 7 * 6 = 618 at density 1, minus 540 = 78.
			xValue = (int) (rawTotalInches * pixelsPerFoot + (totalInches % 12) * (pixelsPerFoot / 12.0F)
					- screenWidthPx / 2);
		}
		return xValue;
	}

	@Override
	public final void onStart() {
		super.onStart();
	}

	@Override
	public final void onStop() {
		super.onStop();
		// The date picker is closed by its fragment tag; the save prompt is closed only while
		// ImportActivity.resumed is true.
		UiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_DATE_PICKER_DIALOG");
		if (ImportActivity.resumed && this.dialog != null) {
			this.dialog.dismiss();
		}
	}

	// Keeps a copy of the current values to detect changes
	public final void backupValues() {
		// With no working values there is nothing to snapshot, so savedValues becomes null and
		// hasUnsavedChanges then reports false.
		if (this.profileValues != null) {
			this.savedValues = new HashMap<>();
			this.savedValues.put("GENDER_TYPE", this.profileValues.get("GENDER_TYPE"));
			this.savedValues.put("BIRTHDAY_YEAR", this.profileValues.get("BIRTHDAY_YEAR"));
			this.savedValues.put("BIRTHDAY_MONTH", this.profileValues.get("BIRTHDAY_MONTH"));
			this.savedValues.put("BIRTHDAY_DAY", this.profileValues.get("BIRTHDAY_DAY"));
			this.savedValues.put("WEIGHT_UNIT", this.profileValues.get("WEIGHT_UNIT"));
			this.savedValues.put("HEIGHT", this.profileValues.get("HEIGHT"));
			this.savedValues.put("HEIGHT_X_POSITION", this.profileValues.get("HEIGHT_X_POSITION"));
		} else {
			this.savedValues = null;
		}
	}

	// Loads the stored profile into the views
	public final void loadProfile() {
		this.profileValues = new HashMap<>();
		// A stored "0" checks male. The map keeps genderType ^ 1, which is 0 for male and 1 for
		// female, matching GenderCheckListener.
		int genderType = PrefsUtils.getPreference(requireActivity(), "GENDER_TYPE", "0").toString().equals("0") ? 1 : 0;
		this.genderGroup.check(genderType != 0 ? R.id.male : R.id.female);
		this.profileValues.put("GENDER_TYPE", Integer.valueOf(genderType ^ 0x1));

		int birthdayYear = ((Integer) PrefsUtils.getPreference(requireActivity(), "BIRTHDAY_YEAR",
				DefaultSettings.DEFAULT_BIRTH_YEAR)).intValue();
		int birthdayMonth = ((Integer) PrefsUtils.getPreference(requireActivity(), "BIRTHDAY_MONTH",
				DefaultSettings.DEFAULT_BIRTH_MONTH)).intValue();
		int birthdayDay = ((Integer) PrefsUtils.getPreference(requireActivity(), "BIRTHDAY_DAY",
				DefaultSettings.DEFAULT_BIRTH_DAY)).intValue();
		Calendar calendar = Calendar.getInstance();
		// A year of 0 or less leaves the calendar on the current date, so today is shown and
		// stored.
		if (birthdayYear > 0) {
			calendar.set(Calendar.YEAR, birthdayYear);
			calendar.set(Calendar.MONTH, birthdayMonth);
			calendar.set(Calendar.DAY_OF_MONTH, birthdayDay);
		}

		this.birthdayText.setText(DateFormatter.formatDate(requireActivity(), this.locale, calendar.getTime(), false, true));
		// Values are read back from the calendar, so an out-of-range day is normalised first; for
		// example, day 31 in a 30-day month rolls into the next month.
		this.profileValues.put("BIRTHDAY_YEAR", Integer.valueOf(calendar.get(Calendar.YEAR)));
		this.profileValues.put("BIRTHDAY_MONTH", Integer.valueOf(calendar.get(Calendar.MONTH)));
		this.profileValues.put("BIRTHDAY_DAY", Integer.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));

		// A stored "0" selects metric (weightUnit 1); the map keeps the flipped value, so 0 means
		// metric.
		int weightUnit = String
				.valueOf(PrefsUtils.getPreference(requireActivity(), "WEIGHT_UNIT", "0"))
				.equals("0") ? 1 : 0;
		int height = ((Integer) PrefsUtils.getPreference(requireActivity(), "HEIGHT", Integer
				.valueOf(170))).intValue();
		int heightXPosition = heightToScrollX(height, weightUnit != 0);

		this.profileValues.put("WEIGHT_UNIT", Integer.valueOf(weightUnit ^ 0x1));
		this.profileValues.put("HEIGHT", Integer.valueOf(height));
		this.profileValues.put("HEIGHT_X_POSITION", Integer.valueOf(heightXPosition));

		// HEIGHT must already be in the map: if this check changes the selection,
		// HeightUnitCheckListener runs updateHeightText, which reads HEIGHT.
		this.heightUnitGroup.check(weightUnit != 0 ? R.id.metric : R.id.imperial);
		updateHeightText(weightUnit != 0);
		drawHeightRuler(weightUnit != 0);
		// The scroll is queued on the picker's message queue rather than done during this call.
		this.heightPickerScrollView.post(new HeightPositionRunnable(this, weightUnit != 0));
	}

	/**
	 * Returns true at the first key whose boxed value differs from the snapshot. savedValues must
	 * be non-null whenever profileValues is.
	 */
	public final boolean hasUnsavedChanges() {
		if (this.profileValues != null) {
			if (!this.savedValues.get("GENDER_TYPE").equals(this.profileValues.get("GENDER_TYPE"))) {
				return true;
			}
			if (!this.savedValues.get("BIRTHDAY_YEAR").equals(this.profileValues.get("BIRTHDAY_YEAR"))) {
				return true;
			}
			if (!this.savedValues.get("BIRTHDAY_MONTH").equals(this.profileValues.get("BIRTHDAY_MONTH"))) {
				return true;
			}
			if (!this.savedValues.get("BIRTHDAY_DAY").equals(this.profileValues.get("BIRTHDAY_DAY"))) {
				return true;
			}
			if (!this.savedValues.get("WEIGHT_UNIT").equals(this.profileValues.get("WEIGHT_UNIT"))) {
				return true;
			}
			if (!this.savedValues.get("HEIGHT").equals(this.profileValues.get("HEIGHT"))) {
				return true;
			}
			if (!this.savedValues.get("HEIGHT_X_POSITION").equals(this.profileValues.get("HEIGHT_X_POSITION"))) {
				return true;
			}
		} else if (this.savedValues != null) {
			return true;
		}
		return false;
	}

	/**
	 * navigationType is the leave type: 1 for back, 5 for the health profile, or 2 to switch tabs.
	 * saveChangesType is the prompt choice and is read only by case 2. A type of 0 throws
	 * NullPointerException through throw null; other unlisted types do nothing.
	 */
	public final void navigateAfterSave(int navigationType, int saveChangesType, Object extraData) {
		if (navigationType == 0) {
			throw null;
		}
		switch (navigationType) {
			case 1:
				getParentFragmentManager().popBackStack();
				break;
			case 2:
				TabHost tabHost = ((MainActivity) requireActivity()).tabHost;
				if (tabHost == null) {
					break;
				}
				// Choosing cancel selects TAB_SETTING without popping this fragment. Otherwise the
				// profile is popped and the tab named by extraData is shown, so extraData must be
				// non-null for type 2.
				if (saveChangesType == R.string.cancel) {
					tabHost.setCurrentTabByTag("TAB_SETTING");
				} else {
					this.suppressSave = true;
					getParentFragmentManager().popBackStack();
					tabHost.setCurrentTabByTag(extraData.toString());
					this.suppressSave = false;
				}
				break;
			case 5:
				this.questionFragment = new QuestionFragment();
				FragmentManager fragmentManager = getParentFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				// The question screen replaces this one in fragment_stack and joins the back
				// stack, so back returns here.
				fragmentTransaction.replace(R.id.fragment_stack, this.questionFragment, "QuestionFragment");
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
				break;
		}
	}

	// Draws the height ruler labels
	public final void drawHeightRuler(boolean isMetric) {
		// ppu is the pixel width of one ruler segment: 60dp (10 cm) in metric or 72dp (one foot)
		// in imperial.
		int ppu = 0;
		int bgResId = 0;
		if (isMetric) {
			ppu = (int) UiUtils.toPixels(60.0F, TypedValue.COMPLEX_UNIT_DIP, requireActivity());
			bgResId = R.drawable.bg_weight_unit_cm;
		} else {
			ppu = (int) UiUtils.toPixels(72.0F, TypedValue.COMPLEX_UNIT_DIP, requireActivity());
			bgResId = R.drawable.bg_weight_unit_ft;
		}

		this.heightPickerLayout.setBackgroundResource(bgResId);
		this.heightPickerLayout.setMinimumWidth(30 * ppu);
		// Old labels are removed so that a unit switch does not stack a second set. The 30-segment
		// minimum width reaches past the last label at segment 29.
		this.heightPickerLayout.removeAllViews();

		// Each label is centred on x = ppu * position by subtracting half its text width. Segments
		// 1 and 2 stay empty, segment 3 reads 0, and later segments step by 10 cm or 1 ft; for
		// example, metric segment 20 reads 170.
		for (int position = 1; position < 30; position++) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.topMargin = (int) UiUtils.toPixels(20.0F, TypedValue.COMPLEX_UNIT_DIP, requireActivity());
			int leftMargin = 0;
			int heightValue = 0;
			if (isMetric) {
				// Metric widths use "0" for the zero mark and "100" elsewhere; imperial widths use
				// "0" below segment 10 and "00" from there on.
				float textWidth = (position == 3 ? this.textPaint.measureText("0")
						: this.textPaint.measureText("100"));
				leftMargin = (position == 1 ? ppu - (int) textWidth / 2 : ppu * position - (int) textWidth / 2);
				heightValue = position > 3 ? (position - 3) * 10 : 0;
			} else {
				float textWidth = (position < 10 ? this.textPaint.measureText("0")
						: this.textPaint.measureText("00"));
				leftMargin = (position == 1 ? ppu - (int) textWidth / 2 : ppu * position - (int) textWidth / 2);
				heightValue = position > 3 ? position - 3 : 0;
			}
			layoutParams.leftMargin = leftMargin;
			TextView textView = new TextView(requireActivity());
			if (position > 2) {
				textView.setText(heightValue + "");
			}
			textView.setTextColor(Color.WHITE);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
			this.heightPickerLayout.addView(textView, layoutParams);
		}
	}

	// Updates the height text in the selected unit
	public final void updateHeightText(boolean isMetric) {
		// HEIGHT stays in centimetres; imperial display splits it into the FT and IN values from
		// NumberUtils.
		int heightValue = ((Integer) this.profileValues.get("HEIGHT")).intValue();
		String heightString = "";
		if (!isMetric) {
			HashMap<String, Integer> result = NumberUtils.cmToFeetInches(heightValue);
			heightString = result.get("FT") + " " + getString(R.string.ft) + " "
					+ result.get("IN") + " " + getString(R.string.in);
		} else {
			heightString = heightValue + " " + getString(R.string.cm);
		}
		this.heightText.setText(heightString);
	}

	/**
	 * Prompts only when hasUnsavedChanges is true; otherwise it navigates at once with
	 * R.string.no, which sends case 2 down its leaving branch.
	 */
	public final void requestLeave(int saveChangesType, Object extraData) {
		if (hasUnsavedChanges()) {
			String message = getString(R.string.saveandleave);
			AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
			builder.setTitle(saveChangesType == 1 ? R.string.profile
					: R.string.tab_setting).setMessage(message)
					.setPositiveButton(R.string.yes, new ProfileSaveListener(this, saveChangesType, extraData));
			builder.setNegativeButton(R.string.cancel, new CancelClickListener(this));
			builder.setNeutralButton(R.string.no, new CancelClickListener(this, saveChangesType, extraData));
			this.suppressSave = true;
			this.dialog = builder.show();
		} else {
			navigateAfterSave(saveChangesType, R.string.no, extraData);
		}
	}

	final class BackClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			requestLeave(SAVE_CHANGES_TYPE_BACK, null);
		}
	}

	final class HealthProfileClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			if (view.getId() == R.id.btn_health_profile) {
				requestLeave(SAVE_CHANGES_TYPE_HEALTH_PROFILE, null);
			}
		}
	}

	final class GenderCheckListener implements RadioGroup.OnCheckedChangeListener {
		@Override
		public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
			// The flip at the end stores male as 0 and female as 1; an id matching neither button
			// stores the female value.
			int genderType = 0;
			switch (checkedId) {
				case R.id.female:
					genderType = 0;
					break;
				case R.id.male:
					genderType = 1;
					break;
			}
			profileValues.put("GENDER_TYPE", Integer.valueOf(genderType ^ 0x1));
		}
	}

	final class HeightUnitCheckListener implements RadioGroup.OnCheckedChangeListener {
		@Override
		public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
			// Metric gives weightUnit 1, stored as 0. The label, ruler and scroll offset are
			// rebuilt from the unchanged centimetre HEIGHT.
			int weightUnit = 0;
			switch (checkedId) {
				case R.id.imperial:
					weightUnit = 0;
					break;
				case R.id.metric:
					weightUnit = 1;
					break;
			}
			profileValues.put("WEIGHT_UNIT", Integer.valueOf(weightUnit ^ 0x1));
			updateHeightText(weightUnit != 0);
			drawHeightRuler(weightUnit != 0);
			heightPickerScrollView.post(new HeightPositionRunnable(ProfileFragment.this, weightUnit != 0));
		}
	}

	final class BirthdayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			// The dialog gets the live profileValues map, so onDateSet writes straight into the
			// values that hasUnsavedChanges compares.
			Handler handler = birthdayHandler;
			HashMap<String, Integer> birthdayValues = profileValues;
			BirthdayPickerDialog dialog = new BirthdayPickerDialog();
			dialog.handler = handler;
			dialog.values = birthdayValues;
			dialog.show(ProfileFragment.this.getChildFragmentManager(), "FRAGMENT_DATE_PICKER_DIALOG");
		}
	}

	public static final class BirthdayHandler extends Handler {
		/**
		 * The fragment is held weakly so a queued message does not keep it reachable; if it has
		 * been collected, the message is dropped.
		 */
		public final WeakReference<ProfileFragment> activityRef;

		public BirthdayHandler(ProfileFragment profileFragment) {
			activityRef = new WeakReference<>(profileFragment);
		}

		@Override
		public final void handleMessage(Message message) {
			ProfileFragment profileFragment = activityRef.get();
			// Only message 1, sent by onDateSet, is handled; it rebuilds the label from the date
			// already written into the map.
			if (profileFragment != null && message.what == 1) {
				int year = ((Integer) profileFragment.profileValues.get("BIRTHDAY_YEAR")).intValue();
				int month = ((Integer) profileFragment.profileValues.get("BIRTHDAY_MONTH")).intValue();
				int day = ((Integer) profileFragment.profileValues.get("BIRTHDAY_DAY")).intValue();
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);
				profileFragment.birthdayText.setText(DateFormatter.formatDate(profileFragment.requireActivity(),
						profileFragment.locale, calendar.getTime(), false, true));
			}
		}
	}

	public static final class BirthdayPickerDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		/**
		 * Both fields must be assigned before show: onCreateDialog reads values, and onDateSet
		 * writes to values and messages handler.
		 */
		public Handler handler;
		public HashMap<String, Integer> values;

		@Override
		public final Dialog onCreateDialog(Bundle savedInstanceState) {
			int year = values.get("BIRTHDAY_YEAR").intValue();
			int month = values.get("BIRTHDAY_MONTH").intValue();
			int day = values.get("BIRTHDAY_DAY").intValue();
			return new DatePickerDialog(requireActivity(), this, year, month, day);
		}

		@Override
		public final void onDateSet(DatePicker datePicker, int year, int month, int day) {
			values.put("BIRTHDAY_YEAR", Integer.valueOf(year));
			values.put("BIRTHDAY_MONTH", Integer.valueOf(month));
			values.put("BIRTHDAY_DAY", Integer.valueOf(day));
			handler.sendEmptyMessage(1);
		}
	}

	public final class HeightScrollTouchListener implements View.OnTouchListener {
		private final ProfileFragment fragment;
		public int lastScrollX;
		public final ScrollSettleHandler settleHandler;

		public HeightScrollTouchListener(ProfileFragment profileFragment) {
			this.fragment = profileFragment;
			this.lastScrollX = 0;
			this.settleHandler = new ScrollSettleHandler(this);
		}

		@Override
		public final boolean onTouch(View view, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				ScrollSettleHandler scrollSettleHandler = this.settleHandler;
				// On finger lift, a check is queued 5 ms later carrying the scroll view; the code
				// -9983761 marks these checks.
				Message message = scrollSettleHandler.obtainMessage(-9983761, view);
				scrollSettleHandler.sendMessageDelayed(message, 5L);
			}
			return false;
		}

		// Waits until scrolling stops, then snaps to a valid height and stores it
		public final class ScrollSettleHandler extends Handler {
			private final HeightScrollTouchListener touchListener;

			public ScrollSettleHandler(HeightScrollTouchListener heightScrollTouchListener) {
				super();
				this.touchListener = heightScrollTouchListener;
			}

			@Override
			public final void handleMessage(Message message) {
				super.handleMessage(message);
				View view = (View) message.obj;
				int scrollX = 0;
				HeightScrollTouchListener listener = this.touchListener;
				if (message.what == -9983761) {
					// Scrolling counts as stopped when two samples show the same offset; otherwise
					// the else branch samples again after 200 ms until they agree.
					if (listener.lastScrollX == view.getScrollX()) {
						ProfileFragment profileFragment = this.touchListener.fragment;
						if (profileFragment.getActivity() != null) {
							HeightPickerScrollView heightPickerScrollView = (HeightPickerScrollView) view;
							int screenWidth = profileFragment.screenSize.get("SCREEN_WIDTH").intValue();
							int scrollX2 = heightPickerScrollView.getScrollX();
							int currentPosition = scrollX2 + screenWidth / 2;
							int heightValue = 0;
							int heightValue2 = 0;
							// If neither unit is checked, no case matches and HEIGHT becomes 0.
							switch (profileFragment.heightUnitGroup.getCheckedRadioButtonId()) {
								case R.id.imperial:
									float pixelsPerFoot = UiUtils.toPixels(72.0F, TypedValue.COMPLEX_UNIT_DIP, profileFragment.requireActivity());
									float pixelsPerInch = pixelsPerFoot / 12.0F;
									float position = currentPosition;
									int rawTotalInches2 = (int) (position / pixelsPerFoot) * 12
											+ (int) (position % pixelsPerFoot / pixelsPerInch) - 36;
									heightValue = (int) NumberUtils
											.feetInchesToCm(0, rawTotalInches2);
									// Several centimetre values map to the same feet and inches;
									// this steps up at most 3 cm while the reading stays the same.
									for (int i = 1; i <= 3; i++) {
										HashMap<String, Integer> feetInches = NumberUtils
												.cmToFeetInches(heightValue + i);
										if (!feetInches.get("FT").equals(rawTotalInches2 / 12)
												|| !feetInches.get("IN").equals(rawTotalInches2 % 12)) {
											break;
										}
										heightValue++;
									}
									// 88 inches is 7 ft 4 in. Above it, the height is clamped
									// there, chosen the same way, and the picker scrolls back;
									// below 1 inch, it snaps to 3 cm.
									if (rawTotalInches2 > 88) {
										heightValue = (int) NumberUtils.feetInchesToCm(7, 4);
										for (int i = 1; i <= 3; i++) {
											HashMap<String, Integer> feetInches = NumberUtils
													.cmToFeetInches(heightValue + i);
											if (!feetInches.get("FT").equals(7)
													|| !feetInches.get("IN").equals(4)) {
												break;
											}
											heightValue++;
										}
										int heightValue5 = profileFragment.heightToScrollX((int) heightValue, false);
										profileFragment.heightPickerScrollView.smoothScrollTo(heightValue5, 0);
										heightValue2 = heightValue;
									} else if (rawTotalInches2 < 1) {
										int heightValue6 = profileFragment.heightToScrollX(3, false);
										profileFragment.heightPickerScrollView.smoothScrollTo(heightValue6, 0);
										heightValue2 = 3;
									} else {
										heightValue2 = heightValue;
									}
									break;
								case R.id.metric:
									scrollX = (int) (currentPosition / (UiUtils.toPixels(60.0F, TypedValue.COMPLEX_UNIT_DIP, profileFragment.requireActivity()) / 10.0F))
											- 30;
									// Clamps to 3 to 225 cm. At density 1 on a 1080-pixel screen,
									// scroll 1200 gives 1740 / 6 - 30 = 260, which snaps to 225 at
									// offset 990.
									if (scrollX > 225) {
										int heightValue3 = profileFragment.heightToScrollX(225, true);
										profileFragment.heightPickerScrollView.smoothScrollTo(heightValue3, 0);
										heightValue2 = 225;
									} else if (scrollX < 3) {
										int heightValue4 = profileFragment.heightToScrollX(3, true);
										profileFragment.heightPickerScrollView.smoothScrollTo(heightValue4, 0);
										heightValue2 = 3;
									} else {
										heightValue2 = scrollX;
									}
									break;
							}
							// Only HEIGHT is written; HEIGHT_X_POSITION keeps the value
							// HeightPositionRunnable last stored.
							profileFragment.profileValues.put("HEIGHT", Integer.valueOf(heightValue2));
						}
					} else {
						ScrollSettleHandler scrollSettleHandler = listener.settleHandler;
						scrollSettleHandler.sendMessageDelayed(
								scrollSettleHandler.obtainMessage(-9983761, view), 200L);
						// Records this sample's offset so the next check can tell whether the view
						// moved.
						listener.lastScrollX = view.getScrollX();
					}
				}
			}
		}
	}
}
