/*
 * Loads target ranges for glucose and several other readings, together with a display unit per
 * reading, and lets the user change them on one page. onCreateView first fills the currentValues
 * map and the widgets from PrefsUtils preferences. It then checks each unit radio group, which can
 * fire the listeners attached just before, and finally copies the map into savedValues as the
 * baseline. Wheel results and unit switches rewrite currentValues and the shown text;
 * hasUnsavedChanges compares the two maps. On leaving, confirmLeave either opens a three-button
 * dialog through save or calls handleLeaveChoice directly, which pops this fragment (optionally
 * opening NfcSettingFragment) or switches MainActivity's tab. The map must be filled before any
 * unit group is checked, because the listeners parse entries from it.
 */
package app.ui;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velveria.tdlink.hm2.ImportActivity;
import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;
import com.velveria.tdlink.hm2.view.KeyboardAwareRelativeLayout;
import com.velveria.tdlink.hm2.widget.actionsheet.GlucoseWheelButton;
import com.velveria.tdlink.hm2.widget.edittext.AEditText;

import app.telehealth.DefaultSettings;
import app.settings.SettingsStore;
import prefs.PreferenceHelper;
import ui.TextWatcherExtendedListener;
import unit.UnitConverter;
import app.database.DbHelper;
import app.database.LocaleUtils;
import app.database.NumberUtils;
import app.database.PrefsUtils;
import app.database.UiUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * 健康目標 Fragment
 * 可以編輯 Bg/HbA1c/Kt/Chol/Tg/Hb/Ua/Lac 的目標值
 */
public final class HealthTargetFragment extends Fragment
{
	// == Indices of selected unit
	private static final String UNIT_INDEX_0 = "0";
	/**
	 * Unit choices live in currentValues as these index strings, "0" for the first radio button of
	 * a group and "1" for the second. Several checks compare against the literals "0" and "1"
	 * directly, so those literals and these constants must stay in step.
	 */
	private static final String UNIT_INDEX_1 = "1";

	// == Defines of preference keys
	private static final String PREF_AC_TARGET_LOW = "AC_TARGET_LOW";
	private static final String PREF_AC_TARGET_HIGH = "AC_TARGET_HIGH";

	/**
	 * Each preference key doubles as the key in currentValues and savedValues, so a value is
	 * loaded, snapshotted and compared under the same string.
	 */
	private static final String PREF_PC_TARGET_LOW = "PC_TARGET_LOW";
	private static final String PREF_PC_TARGET_HIGH = "PC_TARGET_HIGH";

	private static final String PREF_GEN_TARGET_LOW = "GEN_TARGET_LOW";
	private static final String PREF_GEN_TARGET_HIGH = "GEN_TARGET_HIGH";

	/**
	 * Glucose targets themselves are always held as integer strings, both when loaded and when set
	 * by a wheel. Only the unit index under this key switches between "0" and "1".
	 */
	private static final String PREF_GLUCOSE_UNIT = "GLUCOSE_UNIT";

	private static final String PREF_CHOL_HIGH = "CHOL_HIGH";
	private static final String PREF_TG_LOW = "TG_LOW";
	private static final String PREF_TG_HIGH = "TG_HIGH";
	private static final String PREF_HBA1C_HIGH = "HBA1C_HIGH";

	private static final String PREF_KT_LOW = "KT_LOW";
	private static final String PREF_HB_LOW = "HB_LOW";
	private static final String PREF_HB_HIGH = "HB_HIGH";
	private static final String PREF_UA_HIGH = "UA_HIGH";
	private static final String PREF_LACTATE_HIGH = "LACTATE_HIGH";

	/**
	 * For TG and HB, these unit entries also say which unit the stored limit values are currently
	 * expressed in, because unitListener converts those two readings in place when their unit
	 * changes.
	 */
	private static final String PREF_HBA1C_UNIT = "HBA1C_UNIT";
	private static final String PREF_CHOL_UNIT = "CHOL_UNIT";
	private static final String PREF_TG_UNIT = "TG_UNIT";
	private static final String PREF_HB_UNIT = "HB_UNIT";
	private static final String PREF_UA_UNIT = "UA_UNIT";

	// == Defines of screen indices
	private static final int SCREEN_ABOUT = 1;
	/**
	 * Destinations passed to confirmLeave and handleLeaveChoice. SCREEN_ABOUT leaves through the
	 * back stack, SCREEN_SETTING switches MainActivity's tab, 0 makes handleLeaveChoice throw, and
	 * other values do nothing there.
	 */
	private static final int SCREEN_SETTING = 2;

	// == Defines of tab tags
	private static final String ID_TAB_SETTING = "TAB_SETTING";

	/**
	 * Nothing in this class assigns it; it is only read when handleLeaveChoice hands it to the new
	 * NfcSettingFragment as settingsHost.
	 */
	public SettingFragment callback;

	/** 資料庫連結器 */
	public SettingsStore targetDao;

	/** 此頁上的最外部元件 */
	public KeyboardAwareRelativeLayout root;
	/** 回上一頁 */
	public ImageButton backButton;

	/** 血糖單位選單 */
	public RadioGroup glucoseUnitGroup;

	/** 血糖輪盤 ac group */
	public GlucoseWheelButton acLowWheel, acHighWheel;
	/** 血糖輪盤 pc group */
	public GlucoseWheelButton pcLowWheel, pcHighWheel;
	/** 血糖輪盤 gen group */
	public GlucoseWheelButton genLowWheel, genHighWheel;

	/** HbA1c 單位選單 */
	public RadioGroup hba1cUnitGroup;
	/** 膽固醇單位選單 */
	public RadioGroup cholUnitGroup;
	/** 尿酸單位選單 */
	public RadioGroup uaUnitGroup;
	/** 三酸甘油酯單位選單 */
	public RadioGroup tgUnitGroup;
	/** 血紅素單位選單 */
	public RadioGroup hbUnitGroup;

	/** HbA1c 高值 */
	public AEditText hba1cHighInput;
	/** 酮體高值 */
	public AEditText ktHighInput;
	/** 血紅素 低值 */
	public AEditText hbLowInput;
	/** 血紅素高值 */
	public AEditText hbHighInput;
	/** 乳酸高值 */
	public AEditText latHighInput;
	/** 膽固醇高值 */
	public AEditText cholHighInput;
	/** 尿酸高值 */
	public AEditText uaHighInput;
	/** 三酸甘油酯高值 */
	public AEditText tgHighInput;
	/** 三酸甘油酯低值 */
	public AEditText tgLowInput;

	/** 尿酸單位顯示 */
	public TextView uaUnitLabel;
	/** 膽固醇單位顯示 */
	public TextView cholUnitLabel;
	/** 三酸甘油酯單位顯示 */
	public TextView tgUnitLabel;
	/** 血紅素單位顯示 */
	public TextView hbUnitLabel;
	/** HbA1c 單位顯示 */
	public TextView hba1cUnitLabel;
	/** 血糖單位顯示 (ac) */
	public TextView acUnitLabel;
	/** 血糖單位顯示 (pc) */
	public TextView pcUnitLabel;
	/** 血糖單位顯示 (gen) */
	public TextView genUnitLabel;

	/** 三酸甘油酯高低值 layout */
	public LinearLayout tgHighLowLayout;
	/** 三酸甘油酯單位選單 */
	public RadioGroup tgUnitRadios;
	/** 三酸甘油酯 layout */
	public LinearLayout tgLayout;
	/** 尿酸 layout */
	public LinearLayout uaLayout;
	/** 血紅素 layout */
	public LinearLayout hbLayout;
	/** 乳酸 layout */
	public LinearLayout latLayout;
	/** HbA1c 選單 layout */
	public LinearLayout hba1cLayout;

	/** 頁面是否初始化完成 */
	public boolean loaded = false;
	/** 是否為加拿大 */
	public boolean isCanada = false;
	/** 是否為台灣 */
	public boolean isTaiwan = false;
	/** 要切換到的畫面 */
	public String nextScreen = "";
	/** 詢問是否要離開時的對話框 */
	public AlertDialog dialog;
	/** 記錄目前所有自訂 參數 (AC/PC/HBA1C/...) */
	public HashMap<String, String> currentValues;
	/** 記錄進到頁面時所有 參數 的起始值，用來比較是否修改 (AC/PC/HBA1C/...) */
	public HashMap<String, String> savedValues;

	/*
	 * =======================================================
	 * Keyboard state listener
	 * 虛擬鍵盤開關狀態的監聽器
	 * =======================================================
	 */
	public final KeyboardAwareRelativeLayout.KeyboardStateListener keyboardListener = new KeyboardAwareRelativeLayout.KeyboardStateListener()
	{
		// When the layout reports the keyboard hidden, every numeric input drops focus, so no
		// field keeps a cursor with no keyboard showing; any other state is ignored.
		@Override
		public void onKeyboardStateChanged(final int state)
		{
			if (state == KeyboardAwareRelativeLayout.KEYBOARD_STATE_HIDE)
			{
				// Keyboard hidden
				hba1cHighInput.clearFocus();
				ktHighInput.clearFocus();
				hbLowInput.clearFocus();
				hbHighInput.clearFocus();
				latHighInput.clearFocus();
				cholHighInput.clearFocus();
				uaHighInput.clearFocus();
				tgLowInput.clearFocus();
				tgHighInput.clearFocus();
				hbLowInput.clearFocus();
				hbHighInput.clearFocus();
			}
		}
	};

	/*
	 * =======================================================
	 *
	 * Input listener and event handler
	 *
	 * =======================================================
	 */
	public final View.OnClickListener backClickListener = new View.OnClickListener()
	{
		// The back arrow runs the same unsaved-changes check as any other exit, targeting
		// SCREEN_ABOUT so that a confirmed leave pops this fragment.
		@Override
		public void onClick(final View v)
		{
			confirmLeave(SCREEN_ABOUT, null);
		}
	};

	public final AEditText.ImeBackListener imeBackListener = new AEditText.ImeBackListener()
	{
		@Override
		public void onImeBack(final AEditText ctrl, final String text)
		{
			ctrl.clearFocus(); // 按下 IME Back 時把焦點清掉
			// After focus is cleared, the field is passed to UiUtils.handleSoftInput with the same
			// argument 8 that handleLeaveChoice uses for the whole page.
			UiUtils.handleSoftInput(requireActivity(), ctrl, 8);
		}
	};

	/**
	 * One instance is shared by all nine inputs. It is a static nested class, so it reaches this
	 * fragment only through the reference given here.
	 */
	public final TextWatcherExtendedListener textWatcher = new TextWatcherListener(this);

	/** AEditText 取得此頁 (fragment) 以寫入暫存區 */
	public static final class TextWatcherListener implements TextWatcherExtendedListener
	{
		/**
		 * Owning fragment, fixed at construction and never reassigned.
		 */
		public final HealthTargetFragment fragment;

		public TextWatcherListener(final HealthTargetFragment fragment)
		{
			this.fragment = fragment;
		}
	}

	/* local paras */
	/** 正準備切換分頁、fragment，此狀態中無需做其他事情 */
	public boolean switchingTab = false;

	/**
	 * Shared by all six wheel buttons; onResult tells them apart by view id.
	 */
	public final GlucoseWheelButton.GlucoseResultListener wheelResultListener = new WheelResultListener();

	/** 血糖輪盤選定一組低/高值; GlucoseWheelButton 由 getFragment() 讀目前的範圍 */
	public final class WheelResultListener implements GlucoseWheelButton.GlucoseResultListener
	{
		/**
		 * Returns the enclosing instance. This inner class is non-static, unlike
		 * TextWatcherListener, so it needs no stored reference.
		 */
		@Override
		public HealthTargetFragment getFragment()
		{
			return HealthTargetFragment.this;
		}

		/**
		 * Does nothing unless a button is given and all four numbers are positive, so a zero or
		 * negative pick changes neither the wheels nor currentValues.
		 */
		@Override
		public void onResult(final GlucoseWheelButton b,
							 final int mgdlValue,
							 final int intMmolValue,
							 final double doubleMmolValue,
							 final double doubleMgdlValue)
		{
			if (b != null && mgdlValue > 0 && intMmolValue > 0 && doubleMmolValue > 0 && doubleMgdlValue > 0)
			{
				// Default text pair, both integers formatted with "###": with the first glucose
				// unit selected, arguments 80 and 130 give the texts "80" and "130".
				String valueMGDL = NumberUtils.formatWithPattern(mgdlValue, "###");
				String valueMMOL = NumberUtils.formatWithPattern(intMmolValue, "###");

				// With the second glucose unit selected, both texts are replaced by the two double
				// arguments in one-decimal form, e.g. 4.4 and 7.2 become "4.4" and "7.2". The map
				// below still receives the integer arguments.
				if (glucoseUnitGroup.getCheckedRadioButtonId() == R.id.rb_bg_unit2)
				{
					// MMOL
					valueMGDL = NumberUtils.formatWithPattern(doubleMmolValue, "#0.0");
					valueMMOL = NumberUtils.formatWithPattern(doubleMgdlValue, "#0.0");
				}

				String objName = "";
				String objHighName = "";
				// Either button of a pair updates both wheels of that pair: the low wheel gets the
				// first text and the high wheel the second. The pair's two preference keys are
				// then chosen for the map.
				switch (b.getId())
				{
					case R.id.wb_ac_low:
					case R.id.wb_ac_high:
						acLowWheel.setText(valueMGDL);
						acHighWheel.setText(valueMMOL);

						objName = PREF_AC_TARGET_LOW;
						objHighName = PREF_AC_TARGET_HIGH;
						break;
					case R.id.wb_pc_low:
					case R.id.wb_pc_high:
						pcLowWheel.setText(valueMGDL);
						pcHighWheel.setText(valueMMOL);

						objName = PREF_PC_TARGET_LOW;
						objHighName = PREF_PC_TARGET_HIGH;
						break;
					case R.id.wb_gen_low:
					case R.id.wb_gen_high:
						genLowWheel.setText(valueMGDL);
						genHighWheel.setText(valueMMOL);

						objName = PREF_GEN_TARGET_LOW;
						objHighName = PREF_GEN_TARGET_HIGH;
						break;
				}

				// 存入暫存區
				currentValues.put(objName, String.valueOf(mgdlValue));
				currentValues.put(objHighName, String.valueOf(intMmolValue));
			}
		}
	}

	public final RadioGroup.OnCheckedChangeListener glucoseUnitListener = new RadioGroup.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(final RadioGroup radioGroup, final int checkedId)
		{
			// Stays 1 if the checked id matches neither button, e.g. -1 when the group is cleared;
			// the map's unit entry then keeps its previous value.
			int valueUnit = 1;

			switch (checkedId)
			{
				case R.id.rb_bg_unit1:
					valueUnit = 1;
					currentValues.put(PREF_GLUCOSE_UNIT, UNIT_INDEX_0);
					break;
				case R.id.rb_bg_unit2:
					valueUnit = 2;
					currentValues.put(PREF_GLUCOSE_UNIT, UNIT_INDEX_1);
					break;
			}

			// update wheel button's display unit value
			acLowWheel.setText(UnitConverter.formatGlucose(Integer.valueOf(currentValues.get(PREF_AC_TARGET_LOW)), valueUnit));
			acHighWheel.setText(UnitConverter.formatGlucose(Integer.valueOf(currentValues.get(PREF_AC_TARGET_HIGH)), valueUnit));
			pcLowWheel.setText(UnitConverter.formatGlucose(Integer.valueOf(currentValues.get(PREF_PC_TARGET_LOW)), valueUnit));
			pcHighWheel.setText(UnitConverter.formatGlucose(Integer.valueOf(currentValues.get(PREF_PC_TARGET_HIGH)), valueUnit));
			genLowWheel.setText(UnitConverter.formatGlucose(Integer.valueOf(currentValues.get(PREF_GEN_TARGET_LOW)), valueUnit));
			genHighWheel.setText(UnitConverter.formatGlucose(Integer.valueOf(currentValues.get(PREF_GEN_TARGET_HIGH)), valueUnit));

			// 選中的顏色是白色、未選中是灰色
			for (int i = 0, count = radioGroup.getChildCount(); i < count; i++)
			{
				// Each child is cast to RadioButton, so the group may contain only radio buttons
				// or this throws ClassCastException.
				final RadioButton radio = (RadioButton) radioGroup.getChildAt(i);

				radio.setTextColor((radio.getId() == checkedId) ? Color.WHITE : Color.GRAY);
			}

			// 單位數值
			acUnitLabel.setText((valueUnit == 1) ? getString(R.string.mg_dl) : getString(R.string.mmol_l));
			pcUnitLabel.setText((valueUnit == 1) ? getString(R.string.mg_dl) : getString(R.string.mmol_l));
			genUnitLabel.setText((valueUnit == 1) ? getString(R.string.mg_dl) : getString(R.string.mmol_l));
		}
	};

	/**
	 * Handles the five non-glucose unit groups, told apart by the group's view id. Each case
	 * records the new unit index, updates its label and rewrites the affected input text. Every
	 * path, including the early exits for TG and HB, ends in the shared colour loop.
	 */
	public final RadioGroup.OnCheckedChangeListener unitListener = new RadioGroup.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(final RadioGroup radioGroup, final int checkedId)
		{
			// Stays 1 when checkedId matches neither button of the group.
			int valueUnit = 1;

			String objName;

			switch (radioGroup.getId())
			{
				case R.id.rg_hba1c_unit:
					switch (checkedId)
					{
						case R.id.rb_hba1c_unit1:
							valueUnit = 1;
							currentValues.put(PREF_HBA1C_UNIT, UNIT_INDEX_0);
							hba1cUnitLabel.setText(requireActivity().getString(R.string.po));
							break;
						case R.id.rb_hba1c_unit2:
							valueUnit = 2;
							currentValues.put(PREF_HBA1C_UNIT, UNIT_INDEX_1);
							hba1cUnitLabel.setText(requireActivity().getString(R.string.mol));
							break;
					}

					// update EditText's display unit value
					hba1cHighInput.setText(UnitConverter.formatHba1c(
							NumberUtils.parseFloatLocalized(currentValues.get(PREF_HBA1C_HIGH)),
							valueUnit));

					// Only the display is converted here; PREF_HBA1C_HIGH keeps its stored value.
					// The input is editable only while the first unit is selected.
					hba1cHighInput.setEnabled((valueUnit == 1) ? true : false);
					break;
				case R.id.rg_chol_unit:
					switch (checkedId)
					{
						case R.id.rb_chol_unit1:
							valueUnit = 1;
							currentValues.put(PREF_CHOL_UNIT, UNIT_INDEX_0); // mg/dl
							cholUnitLabel.setText(requireActivity().getString(R.string.mg_dl));
							break;
						case R.id.rb_chol_unit2:
							valueUnit = 2;
							currentValues.put(PREF_CHOL_UNIT, UNIT_INDEX_1); // mmol/l
							cholUnitLabel.setText(requireActivity().getString(R.string.mmol_l));
							break;
					}

					// update EditText's display unit value
					cholHighInput.setText(UnitConverter.formatCholesterol(UnitConverter.convertChol(
							Double.valueOf(currentValues.get(PREF_CHOL_HIGH)),
							valueUnit),
							valueUnit));

					// Cholesterol text is converted with convertChol for display only, leaving the
					// map entry untouched. The editable toggle is skipped for Canada and Taiwan,
					// so the field keeps whatever enabled state it had. onCreateView sets both
					// flags before this group is first checked, so the initial call already sees
					// them.
					if (!isCanada && !isTaiwan)
					{
						cholHighInput.setEnabled((valueUnit == 1) ? true : false);
					}
					break;
				case R.id.rg_ua_unit:
					switch (checkedId)
					{
						case R.id.rb_ua_unit1:
							valueUnit = 1;
							currentValues.put(PREF_UA_UNIT, UNIT_INDEX_0); // mg/dl
							uaUnitLabel.setText(requireActivity().getString(R.string.mg_dl));
							break;
						case R.id.rb_ua_unit2:
							valueUnit = 2;
							currentValues.put(PREF_UA_UNIT, UNIT_INDEX_1); // µmol/l
							uaUnitLabel.setText(requireActivity().getString(R.string.umol_l));
							break;
					}

					// update EditText's display unit value
					uaHighInput.setText(UnitConverter.formatUricAcid(UnitConverter.convertUa(
							NumberUtils.parseFloatLocalized(currentValues.get(PREF_UA_HIGH)),
							valueUnit),
							valueUnit));

					// UA works like cholesterol: the text is converted for display only and the
					// map entry stays as it was. The editable toggle is skipped only for Canada.
					if (!isCanada)
					{
						uaHighInput.setEnabled((valueUnit == 1) ? true : false);
					}
					break;
				case R.id.rg_tg_unit:
					// The label is set from the unit already stored, before the early exit, so an
					// unchanged selection still refreshes it.
					tgUnitLabel.setText((currentValues.get(PREF_TG_UNIT).equals("0")) ?
							requireActivity().getString(R.string.mg_dl) : requireActivity().getString(R.string.mmol_l));

					// Compares the stored unit with the clicked button. When they match, the
					// stored limits are already in that unit, and converting again would scale
					// them a second time. This happens when onCreateView checks the button after
					// storing the unit.
					if ((currentValues.get(PREF_TG_UNIT).equals("0") && (checkedId == R.id.rb_tg_unit1)) ||
							(currentValues.get(PREF_TG_UNIT).equals("1") && (checkedId == R.id.rb_tg_unit2)))
					{
						// This break leaves the outer switch on the group id, so the colour loop
						// below still runs.
						break; // the unit has NOT changed
					}

					float valTgHigh = 0, valTgLow = 0;
					double valTgLowConvert = 0;
					double valTgHighConvert = 0;

					switch (checkedId)
					{
						case R.id.rb_tg_unit1:
							valueUnit = 1;
							currentValues.put(PREF_TG_UNIT, UNIT_INDEX_0); // mg/dl
							tgUnitLabel.setText(requireActivity().getString(R.string.mg_dl));
							break;
						case R.id.rb_tg_unit2:
							valueUnit = 2;
							currentValues.put(PREF_TG_UNIT, UNIT_INDEX_1); // mmol/l
							tgUnitLabel.setText(requireActivity().getString(R.string.mmol_l));
							break;
					}
					objName = PREF_TG_HIGH;
					String objName2 = PREF_TG_LOW;

					// Unlike the other readings, TG limits in the map are converted in place:
					// multiplied by 88.574 for the first unit and divided by it for the second.
					// Example: a stored 150.0 switched to the second unit becomes 150 / 88.574 ≈
					// 1.6935. Switching back gives about 150 again but need not print exactly as
					// "150.0", which is why isSameTgDisplay exists.
					if (valueUnit == 1) // to mg/dl
					{
						valTgHighConvert = Float.valueOf(currentValues.get(objName)) * 88.574;
						valTgLowConvert = Float.valueOf(currentValues.get(objName2)) * 88.574;
					}
					else // to mmol/l
					{
						valTgHighConvert = Float.valueOf(currentValues.get(objName)) / 88.574;
						valTgLowConvert = Float.valueOf(currentValues.get(objName2)) / 88.574;
					}
					// Both results are narrowed to float, so the map receives
					// String.valueOf(float) text such as "1.6935..." rather than double precision.
					valTgHigh = (float) valTgHighConvert;
					valTgLow = (float) valTgLowConvert;

					// The input shows the converted value after convertTgLimit and
					// formatTriglyceride. The map below receives the unshaped float, not the
					// displayed text.
					tgHighInput.setText(UnitConverter.formatTriglyceride(
							UnitConverter.convertTgLimit(valueUnit, valTgHigh),
							valueUnit));

					tgLowInput.setText(UnitConverter.formatTriglyceride(
							UnitConverter.convertTgLimit(valueUnit, valTgLow),
							valueUnit));

					// 存入暫存區
					currentValues.put(objName, String.valueOf(valTgHigh));
					currentValues.put(objName2, String.valueOf(valTgLow));
					break;
				case R.id.rg_hb_unit:
					// HB follows the TG pattern: the label comes from the stored unit, the method
					// exits early when the unit is unchanged, and otherwise both limits are
					// converted in place.
					hbUnitLabel.setText((currentValues.get(PREF_HB_UNIT).equals("0")) ?
							requireActivity().getString(R.string.g_dl) : requireActivity().getString(R.string.mmol_l));

					if ((currentValues.get(PREF_HB_UNIT).equals("0") && (checkedId == R.id.rb_hb_unit1)) ||
							(currentValues.get(PREF_HB_UNIT).equals("1") && (checkedId == R.id.rb_hb_unit2)))
					{
						break; // the unit has NOT changed
					}

					float valHbHigh = 0, valHbLow = 0;
					double valHbLowConvert = 0;
					double valHbHighConvert = 0;

					switch (checkedId)
					{
						case R.id.rb_hb_unit1:
							valueUnit = 1;
							currentValues.put(PREF_HB_UNIT, UNIT_INDEX_0); // g/dl
							hbUnitLabel.setText(requireActivity().getString(R.string.g_dl));
							break;
						case R.id.rb_hb_unit2:
							valueUnit = 2;
							currentValues.put(PREF_HB_UNIT, UNIT_INDEX_1); // mmol/l
							hbUnitLabel.setText(requireActivity().getString(R.string.mmol_l));
							break;
					}

					objName = PREF_HB_HIGH;
					objName2 = PREF_HB_LOW;

					// Going to the first unit divides by 0.6206 and going to the second
					// multiplies. Example: a stored high of 12.0 becomes 12.0 × 0.6206 = 7.4472 in
					// the second unit, and 7.4472 / 0.6206 gives about 12.0 back.
					if (valueUnit == 1) // to g/dl
					{
						valHbHighConvert = Double.valueOf(currentValues.get(objName)) / 0.6206;
						valHbLowConvert = Double.valueOf(currentValues.get(objName2)) / 0.6206;
					}
					else // to mmol/l
					{
						valHbHighConvert = Double.valueOf(currentValues.get(objName)) * 0.6206;
						valHbLowConvert = Double.valueOf(currentValues.get(objName2)) * 0.6206;
					}
					valHbHigh = (float) valHbHighConvert;
					valHbLow = (float) valHbLowConvert;

					// Display text passes through convertHbLimit and formatHemoglobin, while the
					// map below keeps the plain converted floats.
					hbHighInput.setText(UnitConverter.formatHemoglobin(
							UnitConverter.convertHbLimit(valueUnit, valHbHigh),
							valueUnit));

					hbLowInput.setText(UnitConverter.formatHemoglobin(
							UnitConverter.convertHbLimit(valueUnit, valHbLow),
							valueUnit));

					// 存入暫存區
					currentValues.put(objName, String.valueOf(valHbHigh));
					currentValues.put(objName2, String.valueOf(valHbLow));
					break;
			}

			// 選中的顏色是白色、未選中是灰色
			for (int i = 0, count = radioGroup.getChildCount(); i < count; i++)
			{
				// Runs for every group and every path, so the clicked button turns white and its
				// siblings turn grey.
				final RadioButton radio = (RadioButton) radioGroup.getChildAt(i);

				radio.setTextColor((radio.getId() == checkedId) ? Color.WHITE : Color.GRAY);
			}
		}
	};

	/*
	 * =======================================================
	 *
	 * Save/Leave check logic
	 *
	 * =======================================================
	 */

	/**
	 * 在離開頁面時等待使用者決定是否保存離開
	 *
	 * @param nextScreen 要前往的畫面
	 */
	private void save(final int nextScreen, final Object arguments)
	{
		// Show save confirm dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
		// The title depends on the destination: SCREEN_ABOUT shows the health target title, and
		// any other screen shows the setting tab title.
		builder.setTitle((nextScreen == SCREEN_ABOUT) ? R.string.health_target : R.string.tab_setting);
		String message = getString(R.string.saveandleave);
		// Three buttons. Yes goes to SaveSettingsListener, cancel to DismissSettingsListener and
		// the neutral no to ConfirmDialogListener; the yes and no listeners also receive the
		// destination and arguments.
		builder.setMessage(message)
				.setPositiveButton(R.string.yes, new SaveSettingsListener(this, nextScreen, arguments));
		builder.setNegativeButton(R.string.cancel, new DismissSettingsListener(this));
		builder.setNeutralButton(R.string.no, new ConfirmDialogListener(this, nextScreen, arguments));

		// The flag is raised before the dialog appears and is not lowered here. handleLeaveChoice
		// lowers it only on its tab-switch path.
		switchingTab = true; // 剛要離開頁面
		// The dialog is kept in a field so onStop can dismiss it. A touch outside does not close
		// it, leaving the buttons as the way out.
		dialog = builder.show();
		dialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * 使用者在被詢問是否要真的離開此頁面時
	 * 無論是 是或否 都要離開這個頁面
	 *
	 * @param which 使用者按下的按鈕字串 id
	 */
	public final void handleLeaveChoice(final int nextScreen, final int which, final Object arguments)
	{
		// Runs before the destination check, so the keyboard helper is called even when nextScreen
		// is 0 and the method then throws.
		UiUtils.handleSoftInput(requireActivity(), getView(), 8); // hide keyboard

		// throw null raises a NullPointerException, so a zero destination never leaves the page. A
		// nonzero value other than the two screen constants falls through the switch and does
		// nothing.
		if (nextScreen == 0)
		{
			throw null;
		}

		switch (nextScreen)
		{
			// The which argument is not consulted on this path, so every choice that reaches here
			// pops this fragment off the parent back stack.
			case SCREEN_ABOUT:
				// 離開本頁
				getParentFragmentManager().popBackStack(); // 直接離開
				// this.nextScreen is the String field, not the int parameter of the same name.
				// Only a non-empty field opens the NFC settings page after the pop.
				if (this.nextScreen != null && !this.nextScreen.equals(""))
				{
					final NfcSettingFragment nfcFragment = new NfcSettingFragment();
					// The new page receives this fragment's callback as its host.
					nfcFragment.settingsHost = callback;

					// 離開此 fragment 並前往下一頁
					final FragmentManager fManager = getParentFragmentManager();
					final FragmentTransaction fTransaction = fManager.beginTransaction();
					// Replaces the content of fragment_stack under tag "k1" and records the change
					// on the back stack, so back returns from the new page.
					fTransaction.replace(R.id.fragment_stack, nfcFragment, "k1");
					fTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE); // 套用淡入淡出動畫
					fTransaction.addToBackStack(null);
					fTransaction.commit();
				}
				break;
			case SCREEN_SETTING:
				// 切換到「偏好設定」tab
				final TabHost tabHost = ((MainActivity) requireActivity()).tabHost;
				if (tabHost != null)
				{
					// A cancel choice only selects TAB_SETTING; this fragment is not popped and
					// switchingTab is not touched here.
					if (which == R.string.cancel)
					{
						tabHost.setCurrentTabByTag(ID_TAB_SETTING);
					}
					else
					{
						switchingTab = true; // 剛要離開頁面
						// switchingTab is held true across the pop and the tab change and lowered
						// only after both, so code reading it during these calls sees a leave in
						// progress.
						getParentFragmentManager().popBackStack();
						if (arguments != null)
						{
							// arguments is used through toString() as a tab tag; null falls back
							// to TAB_SETTING.
							tabHost.setCurrentTabByTag(arguments.toString()); // 若希望切換到指定 tab
						}
						else
						{
							tabHost.setCurrentTabByTag(ID_TAB_SETTING); // 切換到 TAB_SETTING
						}
						switchingTab = false;
					}
				}
				break;
		}
	}

	/**
	 * 保存目前所有數值作為起始值
	 */
	public final void saveSnapshot()
	{
		// Builds a fresh map each time rather than reusing the old one, taking exactly the keys
		// that hasUnsavedChanges compares. A null currentValues gives a null snapshot, and
		// hasUnsavedChanges then returns false for that pair.
		if (currentValues != null)
		{
			savedValues = new HashMap<String, String>();

			savedValues.put(PREF_GLUCOSE_UNIT, currentValues.get(PREF_GLUCOSE_UNIT));

			savedValues.put(PREF_HBA1C_UNIT, currentValues.get(PREF_HBA1C_UNIT));
			savedValues.put(PREF_CHOL_UNIT, currentValues.get(PREF_CHOL_UNIT));
			savedValues.put(PREF_TG_UNIT, currentValues.get(PREF_TG_UNIT));
			savedValues.put(PREF_HB_UNIT, currentValues.get(PREF_HB_UNIT));
			savedValues.put(PREF_UA_UNIT, currentValues.get(PREF_UA_UNIT));

			savedValues.put(PREF_AC_TARGET_LOW, currentValues.get(PREF_AC_TARGET_LOW));
			savedValues.put(PREF_AC_TARGET_HIGH, currentValues.get(PREF_AC_TARGET_HIGH));

			savedValues.put(PREF_PC_TARGET_LOW, currentValues.get(PREF_PC_TARGET_LOW));
			savedValues.put(PREF_PC_TARGET_HIGH, currentValues.get(PREF_PC_TARGET_HIGH));

			savedValues.put(PREF_GEN_TARGET_LOW, currentValues.get(PREF_GEN_TARGET_LOW));
			savedValues.put(PREF_GEN_TARGET_HIGH, currentValues.get(PREF_GEN_TARGET_HIGH));

			savedValues.put(PREF_HBA1C_HIGH, currentValues.get(PREF_HBA1C_HIGH));

			savedValues.put(PREF_KT_LOW, currentValues.get(PREF_KT_LOW));
			savedValues.put(PREF_HB_LOW, currentValues.get(PREF_HB_LOW));
			savedValues.put(PREF_HB_HIGH, currentValues.get(PREF_HB_HIGH));
			savedValues.put(PREF_TG_LOW, currentValues.get(PREF_TG_LOW));
			savedValues.put(PREF_TG_HIGH, currentValues.get(PREF_TG_HIGH));
			savedValues.put(PREF_LACTATE_HIGH, currentValues.get(PREF_LACTATE_HIGH));
			savedValues.put(PREF_CHOL_HIGH, currentValues.get(PREF_CHOL_HIGH));
			savedValues.put(PREF_UA_HIGH, currentValues.get(PREF_UA_HIGH));
		}
		else
		{
			savedValues = null;
		}
	}

	/**
	 * 確認使用者在此頁的所有主觀可以修改的選項是否有被修改過
	 *
	 * @return 此頁的設定有被修改的話回傳 true
	 */
	public final boolean hasUnsavedChanges()
	{
		// Checks run in a fixed order and return true at the first difference: unit indices, the
		// six glucose integers, HbA1c, PREF_KT_LOW, the HB limits, then TG, lactate, cholesterol
		// and UA. Apart from the TG fallback, every check is exact equality of the stored text.
		if (currentValues != null)
		{
			if (!savedValues.get(PREF_GLUCOSE_UNIT).equals(currentValues.get(PREF_GLUCOSE_UNIT)))
			{
				return true; // mg/dl , mmol/l
			}

			if (!savedValues.get(PREF_HBA1C_UNIT).equals(currentValues.get(PREF_HBA1C_UNIT)))
			{
				return true;
			}
			if (!savedValues.get(PREF_CHOL_UNIT).equals(currentValues.get(PREF_CHOL_UNIT)))
			{
				return true;
			}
			if (!savedValues.get(PREF_TG_UNIT).equals(currentValues.get(PREF_TG_UNIT)))
			{
				return true;
			}
			if (!savedValues.get(PREF_HB_UNIT).equals(currentValues.get(PREF_HB_UNIT)))
			{
				return true;
			}
			if (!savedValues.get(PREF_UA_UNIT).equals(currentValues.get(PREF_UA_UNIT)))
			{
				return true;
			}

			// Glucose targets are compared as the stored integer strings, independent of which
			// unit is shown.
			if (!savedValues.get(PREF_AC_TARGET_LOW).equals(currentValues.get(PREF_AC_TARGET_LOW)))
			{
				return true; // mg/dl
			}
			if (!savedValues.get(PREF_AC_TARGET_HIGH).equals(currentValues.get(PREF_AC_TARGET_HIGH)))
			{
				return true; // mg/dl
			}

			if (!savedValues.get(PREF_PC_TARGET_LOW).equals(currentValues.get(PREF_PC_TARGET_LOW)))
			{
				return true; // mg/dl
			}
			if (!savedValues.get(PREF_PC_TARGET_HIGH).equals(currentValues.get(PREF_PC_TARGET_HIGH)))
			{
				return true; // mg/dl
			}

			if (!savedValues.get(PREF_GEN_TARGET_LOW).equals(currentValues.get(PREF_GEN_TARGET_LOW)))
			{
				return true; // mg/dl
			}
			if (!savedValues.get(PREF_GEN_TARGET_HIGH).equals(currentValues.get(PREF_GEN_TARGET_HIGH)))
			{
				return true; // mg/dl
			}

			if (!savedValues.get(PREF_HBA1C_HIGH).equals(currentValues.get(PREF_HBA1C_HIGH)))
			{
				return true;
			}

			if (!savedValues.get(PREF_KT_LOW).equals(currentValues.get(PREF_KT_LOW)))
			{
				return true;
			}
			if (!savedValues.get(PREF_HB_LOW).equals(currentValues.get(PREF_HB_LOW)))
			{
				return true;
			}
			if (!savedValues.get(PREF_HB_HIGH).equals(currentValues.get(PREF_HB_HIGH)))
			{
				return true;
			}
			// The TG unit index selects the unit in which isSameTgDisplay renders both values: "0"
			// maps to 1 and anything else to 2.
			int currentUnitTG = 1; // mg/dl
			if (currentValues.get(PREF_TG_UNIT).equals("0"))
			{
				currentUnitTG = 1; // mg/dl
			}
			else
			{
				currentUnitTG = 2; // mmol/l
			}
			// 因單位換算的誤差，三酸甘油酯的低/高值以顯示的格式比較
			String tgKey = PREF_TG_LOW;
			// Each TG limit passes if its strings match exactly or if both render to the same text
			// in the current unit. Only when both limits pass do the remaining checks run; any
			// failure falls through to return true.
			if (savedValues.get(PREF_TG_LOW).equals(currentValues.get(PREF_TG_LOW)) || isSameTgDisplay(tgKey, currentUnitTG))
			{
				tgKey = PREF_TG_HIGH;
				if (savedValues.get(PREF_TG_HIGH).equals(currentValues.get(PREF_TG_HIGH)) || isSameTgDisplay(tgKey, currentUnitTG))
				{
					if (!savedValues.get(PREF_LACTATE_HIGH).equals(currentValues.get(PREF_LACTATE_HIGH)))
					{
						return true;
					}

					if (!savedValues.get(PREF_CHOL_HIGH).equals(currentValues.get(PREF_CHOL_HIGH)))
					{
						return true; // mg/dl or mmol/l
					}

					// The last comparison decides the result directly: equal UA strings mean there
					// are no unsaved changes.
					return !savedValues.get(PREF_UA_HIGH).equals(currentValues.get(PREF_UA_HIGH)); // mg/dl or µmol/l
				}
			}

			return true;
		}
		else
		{
			// With no current map, an existing snapshot counts as a change; both maps null counts
			// as unchanged.
			if (savedValues != null)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * 三酸甘油酯的值只差在單位換算的誤差時 (顯示的格式相同) 視為未修改
	 */
	private boolean isSameTgDisplay(final String tgKey, final int currentUnitTG)
	{
		// Both strings go through the same steps: parseFloatLocalized, then convertTgLimit and
		// formatTriglyceride in the given unit. The resulting texts are compared. A value that
		// only drifted through a unit round trip, such as "150.0" versus a float a few millionths
		// away, counts as unchanged whenever the formatter renders both alike.
		double valueCheckTGSaved = UnitConverter.convertTgLimit(
				currentUnitTG,
				NumberUtils.parseFloatLocalized(savedValues.get(tgKey)));
		String valueTGSaved = UnitConverter.formatTriglyceride(valueCheckTGSaved, currentUnitTG);

		double valueCheckTGNow = UnitConverter.convertTgLimit(
				currentUnitTG,
				NumberUtils.parseFloatLocalized(currentValues.get(tgKey)));
		return valueTGSaved.equals(UnitConverter.formatTriglyceride(valueCheckTGNow, currentUnitTG));
	}

	/**
	 * Try leave this screen
	 * ===
	 * 如果此頁面有被修改過就會彈出要不要保存離開的提示
	 *
	 * @param nextScreen 要前往的畫面
	 */
	public final void confirmLeave(final int nextScreen, final Object arguments)
	{
		// If modified, show alert or silent leave the fragment
		if (hasUnsavedChanges())
		{
			// A changed page opens the three-button dialog and leaves the outcome to its
			// listeners. An unchanged page leaves at once, passing R.string.no as the choice so
			// that a SCREEN_SETTING leave pops and switches tabs instead of taking the cancel
			// path.
			save(nextScreen, arguments); // show save confirm dialog, let the dialog to deal the logic
		}
		else
		{
			// Leave this screen directly
			handleLeaveChoice(nextScreen, R.string.no, arguments);
		}
	}

	/*
	 * =======================================================
	 *
	 * Life cycle
	 *
	 * =======================================================
	 */

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// Set-up order matters: find views, attach listeners, read locale flags and preferences
		// into currentValues and the widgets, check each unit group, then mark loaded and take the
		// snapshot. Checking a group can fire a listener that parses map entries, so those entries
		// must already exist.
		final View view = inflater.inflate(R.layout.health_target, container, false);

		// The settings store wraps the shared writable database and is told whether demo mode is
		// on; the flag defaults to false.
		boolean demoMode = PreferenceHelper.getBoolean(requireActivity(), "DEMO_MODE", Boolean.FALSE);
		SQLiteDatabase db = DbHelper.getInstance(requireActivity()).getWritableDatabase();
		targetDao = new SettingsStore(db, demoMode);

		root = (KeyboardAwareRelativeLayout) view.findViewById(R.id.root);
		backButton = (ImageButton) view.findViewById(R.id.btn_back);

		glucoseUnitGroup = (RadioGroup) view.findViewById(R.id.rg_bg_unit);
		RadioButton bgMMOL = (RadioButton) view.findViewById(R.id.rb_bg_unit1);

		acLowWheel = (GlucoseWheelButton) view.findViewById(R.id.wb_ac_low);
		acHighWheel = (GlucoseWheelButton) view.findViewById(R.id.wb_ac_high);
		pcLowWheel = (GlucoseWheelButton) view.findViewById(R.id.wb_pc_low);
		pcHighWheel = (GlucoseWheelButton) view.findViewById(R.id.wb_pc_high);
		genLowWheel = (GlucoseWheelButton) view.findViewById(R.id.wb_gen_low);
		genHighWheel = (GlucoseWheelButton) view.findViewById(R.id.wb_gen_high);

		hba1cUnitGroup = (RadioGroup) view.findViewById(R.id.rg_hba1c_unit);
		cholUnitGroup = (RadioGroup) view.findViewById(R.id.rg_chol_unit);
		uaUnitGroup = (RadioGroup) view.findViewById(R.id.rg_ua_unit);
		tgUnitGroup = (RadioGroup) view.findViewById(R.id.rg_tg_unit);
		hbUnitGroup = (RadioGroup) view.findViewById(R.id.rg_hb_unit);

		hba1cHighInput = (AEditText) view.findViewById(R.id.et_hba1c_high);
		ktHighInput = (AEditText) view.findViewById(R.id.et_kt_high);
		hbLowInput = (AEditText) view.findViewById(R.id.et_hb_low);
		hbHighInput = (AEditText) view.findViewById(R.id.et_hb_high);
		latHighInput = (AEditText) view.findViewById(R.id.et_lat_high);
		cholHighInput = (AEditText) view.findViewById(R.id.et_chol_high);
		uaHighInput = (AEditText) view.findViewById(R.id.et_ua_high);
		uaUnitLabel = (TextView) view.findViewById(R.id.ll_ua_unit_display);

		tgHighInput = (AEditText) view.findViewById(R.id.et_tg_high);
		tgLowInput = (AEditText) view.findViewById(R.id.et_tg_low);

		hba1cLayout = (LinearLayout) view.findViewById(R.id.ll_hba1c);

		acUnitLabel = (TextView) view.findViewById(R.id.ll_bg_ac_unit_display);
		pcUnitLabel = (TextView) view.findViewById(R.id.ll_bg_pc_unit_display);
		genUnitLabel = (TextView) view.findViewById(R.id.ll_bg_gen_unit_display);

		cholUnitLabel = (TextView) view.findViewById(R.id.ll_chol_unit_display);
		hba1cUnitLabel = (TextView) view.findViewById(R.id.ll_hba1c_unit_display);
		tgUnitLabel = (TextView) view.findViewById(R.id.ll_tg_unit_display);
		hbUnitLabel = (TextView) view.findViewById(R.id.ll_hb_unit_display);

		tgHighLowLayout = (LinearLayout) view.findViewById(R.id.ll_tg_high_low);
		tgUnitRadios = (RadioGroup) view.findViewById(R.id.rg_tg_unit);
		tgLayout = (LinearLayout) view.findViewById(R.id.ll_tg);
		uaLayout = (LinearLayout) view.findViewById(R.id.ll_ua);
		hbLayout = (LinearLayout) view.findViewById(R.id.ll_hb);
		latLayout = (LinearLayout) view.findViewById(R.id.ll_lat);

		// The HbA1c row starts hidden and is shown only when LocaleUtils.isDutch reports true.
		hba1cLayout.setVisibility(View.GONE);
		if (LocaleUtils.isDutch(requireActivity()))
		{
			hba1cLayout.setVisibility(View.VISIBLE);
		}

		// Assign listeners...
		root.setOnKeyboardStateChangedListener(keyboardListener);
		// Listeners are attached before the unit groups are checked further down, because those
		// check calls are what render converted text and unit labels on first load.
		backButton.setOnClickListener(backClickListener);

		acLowWheel.setOnResultListener(wheelResultListener);
		acHighWheel.setOnResultListener(wheelResultListener);

		pcLowWheel.setOnResultListener(wheelResultListener);
		pcHighWheel.setOnResultListener(wheelResultListener);

		genLowWheel.setOnResultListener(wheelResultListener);
		genHighWheel.setOnResultListener(wheelResultListener);

		glucoseUnitGroup.setOnCheckedChangeListener(glucoseUnitListener);
		hba1cUnitGroup.setOnCheckedChangeListener(unitListener);
		cholUnitGroup.setOnCheckedChangeListener(unitListener);
		uaUnitGroup.setOnCheckedChangeListener(unitListener);
		tgUnitGroup.setOnCheckedChangeListener(unitListener);
		hbUnitGroup.setOnCheckedChangeListener(unitListener);

		// All nine inputs share the same IME back listener and the same text watcher.
		hba1cHighInput.setOnEditTextImeBackListener(imeBackListener);
		ktHighInput.setOnEditTextImeBackListener(imeBackListener);
		hbLowInput.setOnEditTextImeBackListener(imeBackListener);
		hbHighInput.setOnEditTextImeBackListener(imeBackListener);
		latHighInput.setOnEditTextImeBackListener(imeBackListener);
		cholHighInput.setOnEditTextImeBackListener(imeBackListener);
		uaHighInput.setOnEditTextImeBackListener(imeBackListener);
		tgLowInput.setOnEditTextImeBackListener(imeBackListener);
		tgHighInput.setOnEditTextImeBackListener(imeBackListener);

		hba1cHighInput.setTextWatcherExtendedListener(textWatcher);
		ktHighInput.setTextWatcherExtendedListener(textWatcher);
		hbLowInput.setTextWatcherExtendedListener(textWatcher);
		hbHighInput.setTextWatcherExtendedListener(textWatcher);
		latHighInput.setTextWatcherExtendedListener(textWatcher);
		cholHighInput.setTextWatcherExtendedListener(textWatcher);
		uaHighInput.setTextWatcherExtendedListener(textWatcher);
		tgLowInput.setTextWatcherExtendedListener(textWatcher);
		tgHighInput.setTextWatcherExtendedListener(textWatcher);

		// The country of the first configured locale decides isTaiwan. When it is set, the TG unit
		// buttons, every child of the TG limits row and the lactate input are disabled.
		String strLanguage = getResources().getConfiguration().getLocales().get(0).getCountry();
		isTaiwan = strLanguage.equals(Locale.TAIWAN.getCountry());
		if (isTaiwan)
		{
			for (int i = 0; i < tgUnitRadios.getChildCount(); i++)
			{
				tgUnitRadios.getChildAt(i).setEnabled(false);
			}

			for (int i = 0; i < tgHighLowLayout.getChildCount(); i++)
			{
				tgHighLowLayout.getChildAt(i).setEnabled(false);
			}

			latHighInput.setEnabled(false);
		}

		// The display parameter defaults to 7. Only the value 3 hides the TG, UA, HB and lactate
		// sections; any other value leaves them visible.
		int displayParams = (Integer) PrefsUtils.getPreference(requireActivity(), "APP_DISPALY_PARAMS", 7);
		if (displayParams == 3)
		{
			tgLayout.setVisibility(View.GONE);
			uaLayout.setVisibility(View.GONE);
			hbLayout.setVisibility(View.GONE);
			latLayout.setVisibility(View.GONE);
		}

		// 此區塊為 fragment 載入時固定分配的 value map
		// 和使用者的操作無關
		currentValues = new HashMap<String, String>();

		// Scratch holders reused for every read. Glucose keys are cast to Integer and the rest to
		// Float, so a preference stored with another type makes the cast throw ClassCastException.
		int value_i = 0;
		float value_f = 0;

		// += 血糖 =

		// ac low
		value_i = (Integer) PrefsUtils.getPreference(requireActivity(), PREF_AC_TARGET_LOW, DefaultSettings.AC_TARGET_LOW_DEFAULT);

		// The wheels show the stored integer with "###" regardless of the saved glucose unit. The
		// glucoseUnitGroup check further down re-renders them in the chosen unit when its listener
		// fires.
		acLowWheel.setText(NumberUtils.formatWithPattern(value_i, "###")); // 預設 mg/dl 單位

		currentValues.put(PREF_AC_TARGET_LOW, String.valueOf(value_i)); // 統一以 mg/dl 存取

		// ac high
		value_i = (Integer) PrefsUtils.getPreference(requireActivity(), PREF_AC_TARGET_HIGH, DefaultSettings.AC_TARGET_HIGH_DEFAULT);

		acHighWheel.setText(NumberUtils.formatWithPattern(value_i, "###")); // 預設 mg/dl 單位

		currentValues.put(PREF_AC_TARGET_HIGH, String.valueOf(value_i)); // 統一以 mg/dl 存取

		// pc low
		value_i = (Integer) PrefsUtils.getPreference(requireActivity(), PREF_PC_TARGET_LOW, DefaultSettings.PC_TARGET_LOW_DEFAULT);

		pcLowWheel.setText(NumberUtils.formatWithPattern(value_i, "###")); // 預設 mg/dl 單位

		currentValues.put(PREF_PC_TARGET_LOW, String.valueOf(value_i)); // 統一以 mg/dl 存取

		// pc high
		value_i = (Integer) PrefsUtils.getPreference(requireActivity(), PREF_PC_TARGET_HIGH, DefaultSettings.PC_TARGET_HIGH_DEFAULT);

		pcHighWheel.setText(NumberUtils.formatWithPattern(value_i, "###")); // 預設 mg/dl 單位

		currentValues.put(PREF_PC_TARGET_HIGH, String.valueOf(value_i)); // 統一以 mg/dl 存取

		// gen low
		value_i = (Integer) PrefsUtils.getPreference(requireActivity(), PREF_GEN_TARGET_LOW, DefaultSettings.GEN_TARGET_LOW_DEFAULT);

		genLowWheel.setText(NumberUtils.formatWithPattern(value_i, "###")); // 預設 mg/dl 單位

		currentValues.put(PREF_GEN_TARGET_LOW, String.valueOf(value_i)); // 統一以 mg/dl 存取

		// gen high
		value_i = (Integer) PrefsUtils.getPreference(requireActivity(), PREF_GEN_TARGET_HIGH, DefaultSettings.GEN_TARGET_HIGH_DEFAULT);

		genHighWheel.setText(NumberUtils.formatWithPattern(value_i, "###")); // 預設 mg/dl 單位

		currentValues.put(PREF_GEN_TARGET_HIGH, String.valueOf(value_i)); // 統一以 mg/dl 存取

		// += HBA1C =

		value_f = (Float) PrefsUtils.getPreference(requireActivity(), PREF_HBA1C_HIGH, DefaultSettings.HBA1C_HIGH_DEFAULT);

		// HbA1c, KT, HB, lactate, cholesterol and UA are shown with "#0.0" and stored as
		// String.valueOf(float); for example 7.0f becomes "7.0" in the map.
		hba1cHighInput.setText(NumberUtils.formatWithPattern(value_f, "#0.0"));

		currentValues.put(PREF_HBA1C_HIGH, String.valueOf(value_f));

		// += KT =

		value_f = (Float) PrefsUtils.getPreference(requireActivity(), PREF_KT_LOW, DefaultSettings.KT_LOW_DEFAULT);

		ktHighInput.setText(NumberUtils.formatWithPattern(value_f, "#0.0"));

		currentValues.put(PREF_KT_LOW, String.valueOf(value_f));

		// += HB =

		value_f = (Float) PrefsUtils.getPreference(requireActivity(), PREF_HB_LOW, DefaultSettings.HB_LOW_DEFAULT);

		// These first HB writes are overwritten below once the HB unit is known; both passes store
		// the same float in the map.
		hbLowInput.setText(NumberUtils.formatWithPattern(value_f, "#0.0"));

		currentValues.put(PREF_HB_LOW, String.valueOf(value_f));

		value_f = (Float) PrefsUtils.getPreference(requireActivity(), PREF_HB_HIGH, DefaultSettings.HB_HIGH_DEFAULT);

		hbHighInput.setText(NumberUtils.formatWithPattern(value_f, "#0.0"));

		currentValues.put(PREF_HB_HIGH, String.valueOf(value_f));

		// += LACTATE =

		value_f = (Float) PrefsUtils.getPreference(requireActivity(), PREF_LACTATE_HIGH, DefaultSettings.LACTATE_HIGH_DEFAULT);

		latHighInput.setText(NumberUtils.formatWithPattern(value_f, "#0.0"));

		currentValues.put(PREF_LACTATE_HIGH, String.valueOf(value_f));

		// += CHOLESTEROL =

		value_f = (Float) PrefsUtils.getPreference(requireActivity(), PREF_CHOL_HIGH, DefaultSettings.CHOL_HIGH_DEFAULT);

		cholHighInput.setText(NumberUtils.formatWithPattern(value_f, "#0.0"));

		currentValues.put(PREF_CHOL_HIGH, String.valueOf(value_f));

		// += URIC ACID =

		value_f = (Float) PrefsUtils.getPreference(requireActivity(), PREF_UA_HIGH, DefaultSettings.UA_HIGH_DEFAULT);

		uaHighInput.setText(NumberUtils.formatWithPattern(value_f, "#0.0"));

		currentValues.put(PREF_UA_HIGH, String.valueOf(value_f));

		// += TG =

		int currentUnitTG = 1; // mg/dl
		// TG unit index "0" means unit 1 and anything else unit 2. The same preference is read
		// again later when the radio button is checked.
		if (String.valueOf(PrefsUtils
				.getPreference(requireActivity(), PREF_TG_UNIT, "0"))
				.equals("0"))
		{
			currentUnitTG = 1; // mg/dl
		}
		else
		{
			currentUnitTG = 2; // mmol/l
		}

		// TG limits enter the map exactly as stored, already in the saved unit, while the input
		// shows them through convertTgLimit and formatTriglyceride for that unit.
		value_f = (Float) PrefsUtils.getPreference(requireActivity(), PREF_TG_LOW, DefaultSettings.TG_LOW_DEFAULT);

		tgLowInput.setText(UnitConverter.formatTriglyceride(
				UnitConverter.convertTgLimit(currentUnitTG, value_f),
				currentUnitTG));

		currentValues.put(PREF_TG_LOW, String.valueOf(value_f));

		// += HEMOGLOBIN =

		int currentUnitHB = 1; // g/dl
		// HB works like TG: "0" or a missing preference means unit 1, anything else unit 2. The
		// limits are stored unchanged and displayed in that unit.
		if (String.valueOf(PrefsUtils
				.getPreference(requireActivity(), PREF_HB_UNIT, "0"))
				.equals("0"))
		{
			currentUnitHB = 1; // g/dl
		}
		else
		{
			currentUnitHB = 2; // mmol/l
		}

		value_f = (Float) PrefsUtils.getPreference(requireActivity(), PREF_HB_LOW, DefaultSettings.HB_LOW_DEFAULT);

		hbLowInput.setText(UnitConverter.formatHemoglobin(
				UnitConverter.convertHbLimit(currentUnitHB, value_f),
				currentUnitHB));

		currentValues.put(PREF_HB_LOW, String.valueOf(value_f));

		// += HEMOGLOBIN =
		value_f = (Float) PrefsUtils.getPreference(requireActivity(), PREF_HB_HIGH, DefaultSettings.HB_HIGH_DEFAULT);

		hbHighInput.setText(UnitConverter.formatHemoglobin(
				UnitConverter.convertHbLimit(currentUnitHB, value_f),
				currentUnitHB));

		currentValues.put(PREF_HB_HIGH, String.valueOf(value_f));

		// += TG =

		value_f = (Float) PrefsUtils.getPreference(requireActivity(), PREF_TG_HIGH, DefaultSettings.TG_HIGH_DEFAULT);

		tgHighInput.setText(UnitConverter.formatTriglyceride(
				UnitConverter.convertTgLimit(currentUnitTG, value_f),
				currentUnitTG));

		currentValues.put(PREF_TG_HIGH, String.valueOf(value_f));

		// += OTHER =

		Locale.getDefault();

		String unitGlucose;

		// +++

		unitGlucose = String.valueOf(PrefsUtils.getPreference(requireActivity(), PREF_GLUCOSE_UNIT, "0")); // 0 mg/dl, default

		// isCanada is assigned inside the condition from the configuration's locale country. For
		// "CA" the glucose, TG, UA and cholesterol unit groups are hidden, but they are still
		// checked below, so their listeners can still run.
		if (isCanada = ((getResources().getConfiguration()).locale.getCountry().equals("CA")))
		{
			glucoseUnitGroup.setVisibility(View.GONE);
			tgUnitGroup.setVisibility(View.GONE);
			uaUnitGroup.setVisibility(View.GONE);
			cholUnitGroup.setVisibility(View.GONE);
		}

		// 血糖單位預設值
		if (UNIT_INDEX_0.equals(unitGlucose))
		{
			// mg/dl
			glucoseUnitGroup.check(R.id.rb_bg_unit1);
			currentValues.put(PREF_GLUCOSE_UNIT, UNIT_INDEX_0); // mg/dl
		}
		else
		{
			// * 0 mg/dl , 1 mmol/l
			glucoseUnitGroup.check(R.id.rb_bg_unit2);
			currentValues.put(PREF_GLUCOSE_UNIT, UNIT_INDEX_1); // mmol/l
		}

		if (String.valueOf(PrefsUtils.getPreference(requireActivity(), PREF_HBA1C_UNIT, "0")).equals("0"))
		{
			// For glucose, HbA1c, cholesterol and UA the check comes before the map write. When
			// the listener fires it writes the same index itself, and the explicit put covers the
			// case where the button was already checked and no event fired.
			hba1cUnitGroup.check(R.id.rb_hba1c_unit1);
			currentValues.put(PREF_HBA1C_UNIT, UNIT_INDEX_0);
		}
		else
		{
			hba1cUnitGroup.check(R.id.rb_hba1c_unit2);
			currentValues.put(PREF_HBA1C_UNIT, UNIT_INDEX_1);
		}

		if (String.valueOf(PrefsUtils.getPreference(requireActivity(), PREF_CHOL_UNIT, "0")).equals("0"))
		{
			// * 0 mg/dl, 1 mmol/l
			cholUnitGroup.check(R.id.rb_chol_unit1);
			currentValues.put(PREF_CHOL_UNIT, UNIT_INDEX_0); // mg/dl
		}
		else
		{
			cholUnitGroup.check(R.id.rb_chol_unit2);
			currentValues.put(PREF_CHOL_UNIT, UNIT_INDEX_1); // mmol/l
		}

		// UA falls back to "1" when no preference exists, unlike the other unit keys, so without a
		// saved choice it starts on the second unit.
		if (String.valueOf(PrefsUtils.getPreference(requireActivity(), PREF_UA_UNIT, "1")).equals("0"))
		{
			// * 0 mg/dl, 1 µmol/l
			uaUnitGroup.check(R.id.rb_ua_unit1);
			currentValues.put(PREF_UA_UNIT, UNIT_INDEX_0); // mg/dl
		}
		else
		{
			uaUnitGroup.check(R.id.rb_ua_unit2);
			currentValues.put(PREF_UA_UNIT, UNIT_INDEX_1); // µmol/l
		}

		// +++

		if (String.valueOf(PrefsUtils.getPreference(requireActivity(), PREF_TG_UNIT, "0")).equals("0"))
		{
			// * 0 mg/dl, 1 mmol/l
			currentValues.put(PREF_TG_UNIT, UNIT_INDEX_0); // mg/dl
			// For TG and HB the index is written before checking. When the listener fires it sees
			// the unit unchanged and skips its in-place conversion of limits already stored in
			// that unit.
			tgUnitGroup.check(R.id.rb_tg_unit1);
		}
		else
		{
			currentValues.put(PREF_TG_UNIT, UNIT_INDEX_1); // mmol/l
			tgUnitGroup.check(R.id.rb_tg_unit2);
		}

		if (String.valueOf(PrefsUtils.getPreference(requireActivity(), PREF_HB_UNIT, "0")).equals("0"))
		{
			// * 0 g/dl, 1 mmol/l
			currentValues.put(PREF_HB_UNIT, UNIT_INDEX_0); // g/dl
			hbUnitGroup.check(R.id.rb_hb_unit1);
		}
		else
		{
			currentValues.put(PREF_HB_UNIT, UNIT_INDEX_1); // mmol/l
			hbUnitGroup.check(R.id.rb_hb_unit2);
		}

		// Raised only after every unit group has been checked and the map is complete.
		loaded = true;

		// The snapshot is taken last, so map writes made by listeners during loading become part
		// of the baseline and do not count as user changes.
		saveSnapshot(); // now can press save after change something

		return view;
	}

	@Override
	public final void onStart()
	{
		super.onStart();
	}

	@Override
	public final void onStop()
	{
		super.onStop();

		// Every wheel picker is dismissed and every input loses focus, so nothing stays open over
		// a stopped page.
		acLowWheel.dismiss();
		acHighWheel.dismiss();
		pcLowWheel.dismiss();
		pcHighWheel.dismiss();
		genLowWheel.dismiss();
		genHighWheel.dismiss();
		hba1cHighInput.clearFocus();
		ktHighInput.clearFocus();
		hbLowInput.clearFocus();
		hbHighInput.clearFocus();
		latHighInput.clearFocus();
		cholHighInput.clearFocus();
		uaHighInput.clearFocus();
		tgLowInput.clearFocus();
		tgHighInput.clearFocus();

		// The leave dialog is dismissed only while ImportActivity.resumed is true; otherwise it
		// stays up across the stop.
		if (ImportActivity.resumed)
		{
			if (dialog != null)
			{
				dialog.dismiss();
			}
		}
	}
}
