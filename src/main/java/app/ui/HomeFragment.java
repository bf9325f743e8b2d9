/*
 * Shows a home screen where a row of seven toggles picks one test type, a header shows the latest
 * result of that type, and a list shows the latest result of every type. onCreate opens the record
 * repository with the demo-mode flag, onCreateView binds views and listeners, and onViewCreated
 * reads unit preferences, builds the rows and checks a toggle; onResume and a regained window
 * focus both call refreshRecords. Records flow from the repository and the last measured record
 * into rowList, then are filtered and merged with hematocrit values into displayList, which
 * RecordAdapter renders. ToggleCheckListener keeps one toggle checked at a time and calls
 * showTypeView, which fills the header and stores ANALYSIS_TYPE.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.database.DbHelper;
import app.database.DismissPanelDialogListener;
import app.database.NumberUtils;
import app.database.PrefsUtils;
import app.database.UiUtils;
import app.health.db.MedicalRecordTable;
import app.belrorex.InitThread;
import app.belrorex.MeasureController;
import app.belrorex.MeterManager;
import app.belrorex.BelroRexController;
import app.belrorex.DismissOnlyCallback;
import app.settings.RecordRepository;
import app.telehealth.DefaultSettings;
import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;
import format.DateFormatter;
import measure.MeasureType;
import measure.StripType;
import model.MedicalRecord;
import record.BgRecord;
import record.ChemRecord;
import record.RecordItem;
import ui.DialogCallback;
import unit.UnitConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

/**
 * Fields are public and shared with the inner listeners and the adapter; each unit field holds 1
 * or 2 as set in onViewCreated, and analysisType holds 0 to 6 following the toggle mapping written
 * by showTypeView.
 */
public final class HomeFragment extends androidx.fragment.app.Fragment {
	public static final int DEFAULT_ANALYSIS_INDEX = 0;
	public ToggleButton tbGlucose;
	public ToggleButton tbKetone;
	public ToggleButton tbHemoglobin;
	public ToggleButton tbLactate;
	public ToggleButton tbUricAcid;
	public ToggleButton tbCholesterol;
	public ToggleButton tbTriglyceride;
	public ImageButton measureButton;
	public ImageButton addButton;
	public TextView qcText;
	public ImageView valueImage;
	public TextView typeText;
	public ImageView typeImage;
	public TextView dateText;
	public TextView valueText;
	public TextView unitText;
	public ListView recordList;
	public RelativeLayout hctLayout;
	public TextView leftValueText;
	public TextView leftUnitText;
	public TextView rightHctValueText;
	public ImageView alarmImage;
	public ImageView highValueImage;
	public ImageView lowValueImage;
	public Button alarmOkButton;
	public RelativeLayout alarmPopup;
	public RecordAdapter recordAdapter;
	public MeterManager meterManager;
	public RecordRepository database;
	public MainActivity activity;
	/**
	 * Set in onCreate from the DEMO_MODE preference and passed to the repository queries and
	 * lookups in buildRowList.
	 */
	public boolean demoMode;
	public int analysisType;
	/**
	 * View id of the checked toggle, or -1 before any toggle has been checked; showTypeView and
	 * RecordAdapter.getView both switch on it.
	 */
	public int selectedToggleId;
	public int glucoseUnit;
	public int cholUnit;
	public int tgUnit;
	public int uaUnit;
	public int hbUnit;
	/**
	 * Fixed-order slots built by buildRowList: glucose, its hematocrit, ketone, cholesterol,
	 * triglyceride, uric acid, hemoglobin, its hematocrit, lactate; any slot may be null.
	 */
	public ArrayList rowList;
	/**
	 * Same records as rowList, with the non-null ones first in their original order and one null
	 * appended for each empty slot.
	 */
	public final ArrayList rowListWithGaps = new ArrayList();
	/**
	 * What the list and the header read: rowList without nulls and hematocrit entries, with each
	 * hematocrit value folded into the preceding record's hctValue.
	 */
	public final ArrayList displayList = new ArrayList();
	/**
	 * -1 means not captured yet; refreshRecords stores the hemoglobin and cholesterol toggle
	 * positions once so the reduced layout can move other toggles onto them.
	 */
	public float tbX = -1.0F;
	public float tbY = -1.0F;
	public float chartX = -1.0F;
	public float chartY = -1.0F;
	/**
	 * Each listener is created once, so setToggleListener can detach and later reattach the same
	 * toggle listener instance.
	 */
	public final HomeFragment.ManualEntryListener manualEntryListener = new HomeFragment.ManualEntryListener();
	public final HomeFragment.ToolbarClickListener toolbarClickListener = new HomeFragment.ToolbarClickListener();
	public final HomeFragment.ToggleCheckListener toggleCheckListener = new HomeFragment.ToggleCheckListener();
	public final HomeFragment.RecordItemClickListener recordItemClickListener = new HomeFragment.RecordItemClickListener();
	public final HomeFragment.WindowFocusListener windowFocusListener = new HomeFragment.WindowFocusListener();

	/**
	 * Returns the position of the first hematocrit ChemRecord, or -1 when there is none or the
	 * list is empty; null entries fail the instanceof test and are passed over.
	 */
	public static int indexOfHematocrit(List items) {
		for(int i = 0; i < items.size(); ++i) {
			RecordItem item = (RecordItem)items.get(i);
			if(item instanceof ChemRecord && ((ChemRecord) item).measureType == MeasureType.HEMATOCRIT) {
				return i;
			}
		}

		return -1;
	}

	// Marks the callback as handled and refreshes the list after a short delay.
	@Override
	public final void onResume() {
		// refreshRecords runs 50 ms later through a Handler on the current thread's looper rather
		// than inside onResume itself; its first run reads the toggle positions.
		super.onResume();
		(new Handler()).postDelayed(new Runnable() {
			@Override
			public final void run() {
				HomeFragment.this.refreshRecords();
			}

		}, 50L);
	}

	@Override
	public final void onStart() {
		super.onStart();
	}

	// Loads the stored units and selection, builds the rows and selects the newest record's type.
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		// Needs onCreateView to have bound the toggles and recordList, and onCreate to have set
		// activity, database and demoMode, since all of them are used below.
		super.onViewCreated(view, savedInstanceState);
		// The stored value is turned into a string and reparsed, so an Integer or a numeric string
		// under the key both yield an int; a non-numeric string would throw NumberFormatException.
		this.analysisType = Integer.valueOf(PrefsUtils.getPreference(this.activity, "ANALYSIS_TYPE", Integer.valueOf(0)).toString());
		this.meterManager = new MeterManager(this.activity);
		this.selectedToggleId = -1;
		// Each unit stays 1 unless its preference exists and does not read "0", in which case it
		// becomes 2. Example: a stored GLUCOSE_UNIT of 1 gives glucoseUnit 2, which buildRowTexts
		// labels mmol/L.
		this.glucoseUnit = 1;
		if(PrefsUtils.hasPreference(this.activity, "GLUCOSE_UNIT") && !"0".equals(String.valueOf(PrefsUtils.getPreference(this.activity, "GLUCOSE_UNIT", "")))) {
			this.glucoseUnit = 2;
		}

		this.cholUnit = 1;
		if(PrefsUtils.hasPreference(this.activity, "CHOL_UNIT") && !"0".equals(String.valueOf(PrefsUtils.getPreference(this.activity, "CHOL_UNIT", "")))) {
			this.cholUnit = 2;
		}

		this.uaUnit = 1;
		if(PrefsUtils.hasPreference(this.activity, "UA_UNIT") && !"0".equals(String.valueOf(PrefsUtils.getPreference(this.activity, "UA_UNIT", "")))) {
			this.uaUnit = 2;
		}

		this.tgUnit = 1;
		if(PrefsUtils.hasPreference(this.activity, "TG_UNIT") && !"0".equals(String.valueOf(PrefsUtils.getPreference(this.activity, "TG_UNIT", "")))) {
			this.tgUnit = 2;
		}

		this.hbUnit = 1;
		if(PrefsUtils.hasPreference(this.activity, "HB_UNIT") && !"0".equals(String.valueOf(PrefsUtils.getPreference(this.activity, "HB_UNIT", "")))) {
			this.hbUnit = 2;
		}

		// Rows are built before any toggle is checked, because checking fires ToggleCheckListener,
		// whose showTypeView reads displayList and recordAdapter.
		this.buildRowList();
		// Checks the toggle for the stored analysis type using the same 0 to 6 mapping that
		// showTypeView writes back; any other value checks nothing here.
		switch(this.analysisType) {
			case 0:
				this.tbGlucose.setChecked(true);
				break;
			case 1:
				this.tbKetone.setChecked(true);
				break;
			case 2:
				this.tbCholesterol.setChecked(true);
				break;
			case 3:
				this.tbTriglyceride.setChecked(true);
				break;
			case 4:
				this.tbUricAcid.setChecked(true);
				break;
			case 5:
				this.tbHemoglobin.setChecked(true);
				break;
			case 6:
				this.tbLactate.setChecked(true);
		}

		// The controller's flag is consumed once: it is cleared before the meter manager starts,
		// so a later view creation does not start it again.
		if(BelroRexController.checking) {
			BelroRexController.checking = false;
			this.meterManager.start();
		}

		// Scans the adapter's items for the record with the greatest timestamp and checks that
		// type's toggle; glucose is kept when every entry is null or has a time of 0 or less.
		// Example: ketone at time 2000 and glucose at 1000 selects ketone; on equal times the
		// earlier entry wins.
		MeasureType latestType = MeasureType.BG;
		long latestTime = 0L;
		Iterator iterator = this.recordAdapter.items.iterator();

		while(iterator.hasNext()) {
			RecordItem item = (RecordItem)iterator.next();
			if(item != null && item.date.getTime() > latestTime) {
				latestTime = item.date.getTime();
				if(item instanceof BgRecord) {
					latestType = ((BgRecord) item).measureType;
				} else {
					latestType = ((ChemRecord) item).measureType;
				}
			}
		}

		this.selectTypeButton(latestType);
	}

	/**
	 * Reapplies the display mode, rebuilds displayList from the current rowList without querying
	 * the repository, rebinds the adapter and falls back to glucose when the stored type is
	 * hidden.
	 */
	public final void refreshRecords() {
		// Positions are captured only on the first call, while the hemoglobin and cholesterol
		// toggles still sit at their layout places; later calls reuse them, since the reduced
		// layout moves other toggles.
		if(this.tbX == -1.0F) {
			this.tbX = this.tbHemoglobin.getX();
			this.tbY = this.tbHemoglobin.getY();
			this.chartX = this.tbCholesterol.getX();
			this.chartY = this.tbCholesterol.getY();
		}
		// A paired meter, counted or named under the first BLE slot, sets APP_DISPALY_PARAMS to 7,
		// so all toggles and seven list rows are shown.
		String pairedName = (String) PrefsUtils.getPreference(this.activity, "BLE_PAIRED_METER_NAME_0", "");
		if(((Integer) PrefsUtils.getPreference(this.activity, "PAIRED_METER_COUNT", 0)).intValue() != 0 || !pairedName.equals("")) {
			PrefsUtils.savePreference(this.activity, "APP_DISPALY_PARAMS", 7);
		}

		// Any value other than 3 shows all seven toggles; 3 keeps glucose, ketone and cholesterol,
		// moves cholesterol onto the hemoglobin position and ketone onto the cholesterol position.
		if(((Integer) PrefsUtils.getPreference(this.activity, "APP_DISPALY_PARAMS", 7)).intValue() != 3) {
			this.tbGlucose.setVisibility(View.VISIBLE);
			this.tbKetone.setVisibility(View.VISIBLE);
			this.tbHemoglobin.setVisibility(View.VISIBLE);
			this.tbLactate.setVisibility(View.VISIBLE);
			this.tbUricAcid.setVisibility(View.VISIBLE);
			this.tbCholesterol.setVisibility(View.VISIBLE);
			this.tbTriglyceride.setVisibility(View.VISIBLE);

		} else {
			this.tbGlucose.setVisibility(View.VISIBLE);
			this.tbKetone.setVisibility(View.VISIBLE);
			this.tbCholesterol.setVisibility(View.VISIBLE);
			this.tbHemoglobin.setVisibility(View.INVISIBLE);
			this.tbLactate.setVisibility(View.INVISIBLE);
			this.tbUricAcid.setVisibility(View.INVISIBLE);
			this.tbTriglyceride.setVisibility(View.INVISIBLE);
			this.tbCholesterol.setX(this.tbX);
			this.tbCholesterol.setY(this.tbY);
			this.tbKetone.setX(this.chartX);
			this.tbKetone.setY(this.chartY);
		}
		this.buildDisplayList();
		RecordAdapter adapter = this.recordAdapter;
		ArrayList displayItems = this.displayList;
		if(adapter == null) {
			adapter = new RecordAdapter(this.activity, displayItems);
			this.recordAdapter = adapter;
		} else {
			adapter.items = displayItems;
		}

		// setAdapter is called even when the adapter object is reused, which makes the ListView
		// rebuild its rows from the new items.
		this.recordList.setAdapter(adapter);
		// Example: with APP_DISPALY_PARAMS 3 only types 0 to 2 are shown, so a stored type of 5
		// (hemoglobin) is greater than 2 and the glucose toggle is clicked, which checks it and
		// updates the header.
		if(((Integer) PrefsUtils.getPreference(this.activity, "ANALYSIS_TYPE", 0)).intValue() > ((Integer) PrefsUtils.getPreference(this.activity, "APP_DISPALY_PARAMS", 7)).intValue() - 1) {
			this.tbGlucose.performClick();
		}
	}

	/**
	 * Example: rowList [bg, hct, kt, chol, null, ...] becomes [bg with hctValue taken from hct,
	 * kt, chol, ...]. When APP_DISPALY_PARAMS is 3, only BgRecord entries and ketone or
	 * cholesterol ChemRecords pass.
	 */
	public final void buildDisplayList() {
		int appDisplayParams = ((Integer) PrefsUtils.getPreference(this.activity, "APP_DISPALY_PARAMS", 7)).intValue();
		this.displayList.clear();
		for(int i = 0; i < this.rowList.size(); i++) {
			RecordItem item = (RecordItem) this.rowList.get(i);
			if(item != null) {
				// A hematocrit reached here has no record before it to merge into, because its
				// parent slot was null or was filtered out, so it is dropped.
				if(item instanceof ChemRecord && ((ChemRecord) item).measureType == MeasureType.HEMATOCRIT) {
					continue;
				}
				if(appDisplayParams == 3 && item instanceof ChemRecord) {
					MeasureType type = ((ChemRecord) item).measureType;
					if(type != MeasureType.CHOL && type != MeasureType.KT) {
						continue;
					}
				}
				// Merging moves i past the hematocrit so it is not visited again; an item not
				// followed by a hematocrit keeps whatever hctValue it already had.
				int nextIndex = i + 1;
				if(nextIndex < this.rowList.size()) {
					RecordItem nextItem = (RecordItem) this.rowList.get(nextIndex);
					if(nextItem != null && nextItem instanceof ChemRecord && ((ChemRecord) nextItem).measureType == MeasureType.HEMATOCRIT) {
						item.hctValue = ((ChemRecord) nextItem).value1;
						i = nextIndex;
					}
				}
				this.displayList.add(item);
			}
		}
	}

	/**
	 * Queries the latest stored record of each type, lets the most recently measured record
	 * replace the stored one of its type, then rebuilds displayList and attaches the adapter on
	 * first use.
	 */
	public final void buildRowList() {
		// Compares the country of the first configured locale; in the Taiwan locale the stored
		// triglyceride and lactate records are not queried.
		boolean isTaiwan = Locale.TAIWAN.getCountry().equals(
				this.requireContext().getResources().getConfiguration().getLocales().get(0).getCountry());
		RecordRepository repository = this.database;
		boolean useDemoMode = this.demoMode;
		RecordRepository.toEntries(((MedicalRecordTable) repository.dataSource).queryRecordsByType(null, useDemoMode));
		if(this.rowList == null) {
			this.rowList = new ArrayList();
		} else {
			this.rowList.clear();
		}
		this.rowListWithGaps.clear();
		MeasureType measureType = null;
		// The meter manager's last record takes precedence over the measure controller's; when
		// both are null, measureType stays null and only stored records are used.
		RecordItem lastRecord = MeterManager.lastRecord;
		if(lastRecord != null) {
			if(lastRecord instanceof BgRecord) {
				measureType = ((BgRecord) lastRecord).measureType;
			} else {
				measureType = ((ChemRecord) lastRecord).measureType;
			}
		} else if(MeasureController.lastRecord != null) {
			lastRecord = MeasureController.lastRecord;
			measureType = lastRecord instanceof BgRecord ? ((BgRecord) lastRecord).measureType : ((ChemRecord) lastRecord).measureType;
		}
		RecordItem bgRecord = repository.queryRecords(MeasureType.BG, useDemoMode);
		// A last measured glucose record replaces the queried one, and the same substitution is
		// repeated below for every other type.
		if(measureType != null && measureType == MeasureType.BG) {
			bgRecord = lastRecord;
		}
		this.rowList.add(bgRecord);
		// The glucose slot's hematocrit is the entry whose id is one below the glucose record's,
		// kept only if it is a hematocrit ChemRecord. Example: glucose id 42 looks up id 41.
		RecordItem bgHctCandidate = null;
		if(bgRecord != null) {
			RecordItem candidate = this.database.findEntry(bgRecord.id - 1, useDemoMode);
			if(candidate != null && candidate instanceof ChemRecord && ((ChemRecord) candidate).measureType == MeasureType.HEMATOCRIT) {
				bgHctCandidate = candidate;
			}
		}
		this.rowList.add(bgHctCandidate);

		RecordItem ktRecord = repository.queryRecords(MeasureType.KT, useDemoMode);
		if(measureType != null && measureType == MeasureType.KT) {
			ktRecord = lastRecord;
		}
		this.rowList.add(ktRecord);

		RecordItem cholRecord = repository.queryRecords(MeasureType.CHOL, useDemoMode);
		if(measureType != null && measureType == MeasureType.CHOL) {
			cholRecord = lastRecord;
		}
		this.rowList.add(cholRecord);

		RecordItem tgRecord;
		// In the Taiwan locale the stored triglyceride record is skipped, yet a last measured
		// triglyceride record still fills the slot.
		if(isTaiwan) {
			tgRecord = null;
		} else {
			tgRecord = this.database.queryRecords(MeasureType.TG, this.demoMode);
		}
		if(measureType != null && measureType == MeasureType.TG) {
			tgRecord = lastRecord;
		}
		this.rowList.add(tgRecord);


		RecordItem uaRecord = repository.queryRecords(MeasureType.UA, useDemoMode);
		if(measureType != null && measureType == MeasureType.UA) {
			uaRecord = lastRecord;
		}
		this.rowList.add(uaRecord);

		RecordItem hbRecord = repository.queryRecords(MeasureType.HB, useDemoMode);
		if(measureType != null && measureType == MeasureType.HB) {
			hbRecord = lastRecord;
		}
		this.rowList.add(hbRecord);
		// Keeps the glucose hematocrit when no hematocrit precedes the hemoglobin record
		RecordItem hbHctCandidate = bgHctCandidate;
		if(hbRecord != null) {
			RecordItem candidate = this.database.findEntry(hbRecord.id - 1, this.demoMode);
			if(candidate != null && candidate instanceof ChemRecord && ((ChemRecord) candidate).measureType == MeasureType.HEMATOCRIT) {
				hbHctCandidate = candidate;
			}
		}
		this.rowList.add(hbHctCandidate);

		RecordItem lactateRecord;
		if(isTaiwan) {
			lactateRecord = null;
		} else {
			lactateRecord = repository.queryRecords(MeasureType.LACTATE, useDemoMode);
		}
		if(measureType != null && measureType == MeasureType.LACTATE) {
			lactateRecord = lastRecord;
		}
		this.rowList.add(lactateRecord);

		// Example: rowList [bg, null, kt, chol, null, ua, hb, null, lac] gives rowListWithGaps
		// [bg, kt, chol, ua, hb, lac, null, null, null].
		ArrayList nullIndices = new ArrayList();
		if(this.rowList.size() != 0) {
			this.rowListWithGaps.clear();
			for(int index = 0; index < this.rowList.size(); index++) {
				RecordItem item = (RecordItem) this.rowList.get(index);
				if(item != null) {
					this.rowListWithGaps.add(item);
				} else {
					nullIndices.add(Integer.valueOf(index));
				}
			}
			for(int index = 0; index < nullIndices.size(); index++) {
				this.rowListWithGaps.add(null);
			}
		}
		// On first use the adapter is created and attached here; later calls only swap its items,
		// so the redraw comes from refreshRecords or from showTypeView's notifyDataSetChanged.
		this.buildDisplayList();
		if(this.recordAdapter == null) {
			this.recordAdapter = new RecordAdapter(this.activity, this.displayList);
			this.recordList.setAdapter(this.recordAdapter);
		} else {
			this.recordAdapter.items = this.displayList;
		}
	}

	/**
	 * Returns [type name, date, value, unit] for one record, with the value replaced by the high
	 * or low record string when the reading is out of range; returns null for a type ordinal with
	 * no case below. isListItem is passed through to DateFormatter.
	 */
	public final ArrayList buildRowTexts(RecordItem item, boolean isListItem) {
		String dateText = DateFormatter.formatDate(this.activity, this.getResources().getConfiguration().locale, item.date, true, isListItem);
		String unit = "";
		String typeName = "";
		String value = "";
		// Every record that is not a BgRecord is cast to ChemRecord, so any other RecordItem
		// subclass would throw ClassCastException here.
		MeasureType measureType = item instanceof BgRecord ? ((BgRecord) item).measureType : ((ChemRecord) item).measureType;
		switch(measureType.ordinal()) {
			case 0: // glucose
				typeName = this.getString(R.string.glucose);
				unit = this.glucoseUnit == 1 ? this.getString(R.string.mg_dl) : this.getString(R.string.mmol_l);
				value = UnitConverter.formatGlucose(((BgRecord) item).value1, this.glucoseUnit);
				((Integer) PrefsUtils.getPreference(this.activity, "AC_TARGET_LOW", DefaultSettings.AC_TARGET_LOW_DEFAULT)).intValue();
				((Integer) PrefsUtils.getPreference(this.activity, "AC_TARGET_HIGH", DefaultSettings.AC_TARGET_HIGH_DEFAULT)).intValue();
				// When the record uses the meter's own range flag, value8 of 2 shows the high
				// string, 3 the low string, and any other value keeps the number; otherwise fixed
				// bounds on the raw value apply. Example: value1 650 exceeds 600 and shows
				// record_high, value1 15 is under 20 and shows record_low.
				if(((BgRecord) item).supportMeterSpecRange == 1) {
					Log.e("0911", "getmSupportMeterSpecRange===1");
					switch(((BgRecord) item).value8) {
						case 2:
							value = this.getString(R.string.record_high);
							break;
						case 3:
							value = this.getString(R.string.record_low);
					}
				} else if((float) ((BgRecord) item).value1 > 600.0F) {
					value = this.getString(R.string.record_high);
				} else if((float) ((BgRecord) item).value1 < 20.0F) {
					value = this.getString(R.string.record_low);
				}
				break;
			case 12: // hematocrit
				typeName = this.getString(R.string.hct);
				// Hematocrit has no unit, so the fourth text stays empty.
				value = NumberUtils.formatWithPattern(((ChemRecord) item).value1, "###");
				break;
			case 13: // hemoglobin
				typeName = this.getString(R.string.hemoglobin);
				unit = this.hbUnit == 1 ? this.getString(R.string.g_dl) : this.getString(R.string.mmol_l);
				// value1 is divided by 10 before conversion, while the bounds below test the raw
				// value1. Example: value1 150 converts 15.0 and lies inside 68 to 240, so the
				// number is kept.
				value = UnitConverter.formatHemoglobin(UnitConverter.convertHb(((ChemRecord) item).value1 / 10.0, this.hbUnit), this.hbUnit);
				if(((ChemRecord) item).supportMeterSpecRange == 1) {
					switch(((ChemRecord) item).value8) {
						case 2:
							value = this.getString(R.string.record_high);
							break;
						case 3:
							value = this.getString(R.string.record_low);
					}
				} else if((float) ((ChemRecord) item).value1 > 240.0F) {
					value = this.getString(R.string.record_high);
				} else if((float) ((ChemRecord) item).value1 < 68.0F) {
					value = this.getString(R.string.record_low);
				}
				break;
			case 14: // ketone
				unit = this.getString(R.string.mmol_l);
				// The number is formatted with one decimal, while the bounds 3 and 240 test the
				// raw value1 rather than the converted value.
				value = NumberUtils.formatWithPattern(UnitConverter.convertKetone(((ChemRecord) item).value1), "#0.0");
				typeName = this.getString(R.string.ketone);
				if(((ChemRecord) item).supportMeterSpecRange == 1) {
					switch(((ChemRecord) item).value8) {
						case 2:
							value = this.getString(R.string.record_high);
							break;
						case 3:
							value = this.getString(R.string.record_low);
					}
				} else if((float) ((ChemRecord) item).value1 > 240.0F) {
					value = this.getString(R.string.record_high);
				} else if((float) ((ChemRecord) item).value1 < 3.0F) {
					value = this.getString(R.string.record_low);
				}
				break;
			case 15: // lactate
				unit = this.getString(R.string.mmol_l);
				value = NumberUtils.formatWithPattern(UnitConverter.convertLactate(((ChemRecord) item).value1), "#0.0");
				typeName = this.getString(R.string.lactate);
				if(((ChemRecord) item).supportMeterSpecRange == 1) {
					switch(((ChemRecord) item).value8) {
						case 2:
							value = this.getString(R.string.record_high);
							break;
						case 3:
							value = this.getString(R.string.record_low);
					}
				} else if((float) ((ChemRecord) item).value1 > 198.0F) {
					value = this.getString(R.string.record_high);
				} else if((float) ((ChemRecord) item).value1 < 3.0F) {
					value = this.getString(R.string.record_low);
				}
				break;
			case 16: // uric acid
				unit = this.uaUnit == 1 ? this.getString(R.string.mg_dl) : this.getString(R.string.umol_l);
				value = UnitConverter.formatUricAcid(UnitConverter.convertUa(((ChemRecord) item).value1, this.uaUnit), this.uaUnit);
				typeName = this.getString(R.string.uricacid);
				if(((ChemRecord) item).supportMeterSpecRange == 1) {
					switch(((ChemRecord) item).value8) {
						case 2:
							value = this.getString(R.string.record_high);
							break;
						case 3:
							value = this.getString(R.string.record_low);
					}
				} else if((float) ((ChemRecord) item).value1 * 10.0F > 200.0F) {
					value = this.getString(R.string.record_high);
				} else if((float) ((ChemRecord) item).value1 * 10.0F < 30.0F) {
					value = this.getString(R.string.record_low);
				}
				break;
			case 17: // cholesterol
				typeName = this.getString(R.string.cholesterol);
				unit = this.cholUnit == 1 ? this.getString(R.string.mg_dl) : this.getString(R.string.mmol_l);
				value = UnitConverter.formatCholesterol(UnitConverter.convertChol(((ChemRecord) item).value1, this.cholUnit), this.cholUnit);
				if(((ChemRecord) item).supportMeterSpecRange == 1) {
					switch(((ChemRecord) item).value8) {
						case 2:
							value = this.getString(R.string.record_high);
							break;
						case 3:
							value = this.getString(R.string.record_low);
					}
				} else if((float) ((ChemRecord) item).value1 > 400.0F) {
					value = this.getString(R.string.record_high);
				} else if((float) ((ChemRecord) item).value1 < 100.0F) {
					value = this.getString(R.string.record_low);
				}
				break;
			case 18: // triglyceride
				unit = this.tgUnit == 1 ? this.getString(R.string.mg_dl) : this.getString(R.string.mmol_l);
				value = UnitConverter.formatTriglyceride(UnitConverter.convertTg(((ChemRecord) item).value1, this.tgUnit), this.tgUnit);
				typeName = this.getString(R.string.tg_long);
				if(((ChemRecord) item).supportMeterSpecRange == 1) {
					switch(((ChemRecord) item).value8) {
						case 2:
							value = this.getString(R.string.record_high);
							break;
						case 3:
							value = this.getString(R.string.record_low);
					}
				} else if((float) ((ChemRecord) item).value1 > 600.0F) {
					value = this.getString(R.string.record_high);
				} else if((float) ((ChemRecord) item).value1 < 70.0F) {
					value = this.getString(R.string.record_low);
				}
				break;
		}
		// Every handled case sets typeName, so an empty name marks an unhandled type and yields
		// null.
		if(!TextUtils.isEmpty(typeName)) {
			ArrayList texts = new ArrayList();
			texts.add(typeName);
			texts.add(dateText);
			texts.add(value);
			texts.add(unit);
			return texts;
		}
		return null;
	}

	/**
	 * Rebuilds the rows from the repository, then checks the toggle for the strip type;
	 * ManualEntryListener calls it after inserting a record so the new value appears.
	 */
	public final void selectAnalysisType(StripType stripType) {
		this.buildRowList();
		boolean updateDisplay = false;
		switch(stripType.ordinal()) {
			case 5: // ketone
				if(!this.tbKetone.isChecked()) {
					this.tbKetone.setChecked(true);
					updateDisplay = true;
				}
				break;
			case 6: // hemoglobin
				if(!this.tbHemoglobin.isChecked()) {
					this.tbHemoglobin.setChecked(true);
					updateDisplay = true;
				}
				break;
			case 7: // uric acid
				if(!this.tbUricAcid.isChecked()) {
					this.tbUricAcid.setChecked(true);
					updateDisplay = true;
				}
				break;
			case 8: // cholesterol
				if(!this.tbCholesterol.isChecked()) {
					this.tbCholesterol.setChecked(true);
					updateDisplay = true;
				}
				break;
			case 9: // lactate
				if(!this.tbLactate.isChecked()) {
					this.tbLactate.setChecked(true);
					updateDisplay = true;
				}
				break;
			case 10: // triglyceride
				if(!this.tbTriglyceride.isChecked()) {
					this.tbTriglyceride.setChecked(true);
					updateDisplay = true;
				}
				break;
			default: // glucose
				if(!this.tbGlucose.isChecked()) {
					this.tbGlucose.setChecked(true);
					updateDisplay = true;
				}
				break;
		}
		// An already checked toggle fires no listener, so the view is refreshed here
		if(!updateDisplay) {
			this.showTypeView();
		}
	}

	/**
	 * Checking a toggle that is not already checked fires ToggleCheckListener, which updates
	 * selectedToggleId and the header; hematocrit and other unmapped types leave the toggles
	 * unchanged.
	 */
	public final void selectTypeButton(MeasureType type) {
		ToggleButton button;
		switch(type.ordinal()) {
			case 0:
				button = this.tbGlucose;
				break;
			case 13:
				button = this.tbHemoglobin;
				break;
			case 14:
				button = this.tbKetone;
				break;
			case 15:
				button = this.tbLactate;
				break;
			case 16:
				button = this.tbUricAcid;
				break;
			case 17:
				button = this.tbCholesterol;
				break;
			case 18:
				button = this.tbTriglyceride;
				break;
			default:
				return;
		}
		button.setChecked(true);
	}

	/**
	 * Passing null detaches the listener from all seven toggles; ToggleCheckListener does this
	 * while it changes checked states itself.
	 */
	public final void setToggleListener(HomeFragment.ToggleCheckListener listener) {
		this.tbGlucose.setOnCheckedChangeListener(listener);
		this.tbKetone.setOnCheckedChangeListener(listener);
		this.tbHemoglobin.setOnCheckedChangeListener(listener);
		this.tbLactate.setOnCheckedChangeListener(listener);
		this.tbUricAcid.setOnCheckedChangeListener(listener);
		this.tbCholesterol.setOnCheckedChangeListener(listener);
		this.tbTriglyceride.setOnCheckedChangeListener(listener);
	}

	/**
	 * Resets the header to glucose text and colors, then applies the checked toggle's type, stores
	 * its analysisType and fills the header from the first displayList entry of that type.
	 */
	@SuppressLint({"ResourceType"})
	public final void showTypeView() {
		int appDisplayParams = ((Integer) PrefsUtils.getPreference(this.activity, "APP_DISPALY_PARAMS", 7)).intValue();
		this.analysisType = 0;
		MeasureType type = MeasureType.BG;
		this.typeText.setText(this.getString(R.string.glucose));
		this.dateText.setTextColor(Color.BLACK);
		this.valueText.setTextColor(Color.BLACK);
		this.unitText.setTextColor(Color.BLACK);
		this.typeText.setTextColor(Color.BLACK);
		this.typeImage.setBackground(this.requireContext().getDrawable(R.drawable.home_backgroun_bg));
		this.measureButton.setBackground(this.requireContext().getDrawable(R.drawable.home_button_bg));
		this.addButton.setVisibility(View.GONE);
		// Glucose has no case: the defaults set above serve tb_glu and a selectedToggleId of -1,
		// for which analysisType stays 0.
		switch(selectedToggleId) {
			case R.id.tb_chol:
				type = MeasureType.CHOL;
				this.typeText.setText(this.getString(R.string.cholesterol));
				this.typeImage.setBackground(this.requireContext().getDrawable(R.drawable.home_backgroun_chol));
				this.measureButton.setBackground(this.requireContext().getDrawable(R.drawable.home_button_chol));
				this.analysisType = 2;
				break;
			case R.id.tb_hb:
				type = MeasureType.HB;
				this.typeText.setText(this.getString(R.string.hemoglobin));
				this.typeImage.setBackground(this.requireContext().getDrawable(R.drawable.home_backgroun_hb));
				this.measureButton.setBackground(this.requireContext().getDrawable(R.drawable.home_button_hb));
				this.analysisType = 5;
				break;
			case R.id.tb_kt:
				type = MeasureType.KT;
				this.typeText.setText(this.getString(R.string.ketone));
				this.typeImage.setBackground(this.requireContext().getDrawable(R.drawable.home_backgroun_kt));
				this.measureButton.setBackground(this.requireContext().getDrawable(R.drawable.home_button_kt));
				this.analysisType = 1;
				break;
			case R.id.tb_lac:
				type = MeasureType.LACTATE;
				this.typeText.setText(this.getString(R.string.lactate));
				this.typeImage.setBackground(this.requireContext().getDrawable(R.drawable.home_backgroun_lac));
				this.measureButton.setBackground(this.requireContext().getDrawable(R.drawable.home_button_lac));
				this.analysisType = 6;
				break;
			case R.id.tb_tg:
				type = MeasureType.TG;
				this.typeText.setText(this.getString(R.string.tg_long));
				this.typeImage.setBackground(this.requireContext().getDrawable(R.drawable.home_backgroun_tg));
				this.measureButton.setBackground(this.requireContext().getDrawable(R.drawable.home_button_tg));
				this.analysisType = 3;
				break;
			case R.id.tb_ua:
				type = MeasureType.UA;
				this.typeText.setText(this.getString(R.string.uricacid));
				this.typeImage.setBackground(this.requireContext().getDrawable(R.drawable.home_backgroun_ua));
				this.measureButton.setBackground(this.requireContext().getDrawable(R.drawable.home_button_ua));
				this.analysisType = 4;
				break;
		}
		// These four types switch the header text to white; every other type keeps the black set
		// above.
		if(this.analysisType == 3 || this.analysisType == 2 || this.analysisType == 6 || this.analysisType == 5) {
			this.dateText.setTextColor(Color.WHITE);
			this.valueText.setTextColor(Color.WHITE);
			this.unitText.setTextColor(Color.WHITE);
			this.typeText.setTextColor(Color.WHITE);
		}
		PrefsUtils.savePreference(this.activity, "ANALYSIS_TYPE", this.analysisType);
		// The header is cleared to its empty state first, so a type without a record shows the
		// no-value text with no date, unit or markers.
		this.valueImage.setImageResource(0);
		this.valueText.setVisibility(View.VISIBLE);
		this.unitText.setVisibility(View.VISIBLE);
		this.hctLayout.setVisibility(View.GONE);
		this.valueText.setText(R.string.no_value);
		this.highValueImage.setVisibility(View.INVISIBLE);
		this.lowValueImage.setVisibility(View.INVISIBLE);
		this.alarmImage.setVisibility(View.INVISIBLE);
		String combinedLabel = "";
		this.dateText.setText("");
		this.qcText.setVisibility(View.INVISIBLE);
		if(this.analysisType != -1) {
			int matchIndex = -1;
			boolean found = false;
			ArrayList items = this.displayList;
			Iterator iterator = items.iterator();
			// matchIndex counts every visited entry, nulls included, so it ends at the index of
			// the first matching record; when nothing matches it is reset to -1.
			while(iterator.hasNext()) {
				RecordItem item = (RecordItem) iterator.next();
				matchIndex++;
				if(item instanceof BgRecord) {
					if(((BgRecord) item).measureType == type) {
						found = true;
						break;
					}
				} else if(item instanceof ChemRecord && ((ChemRecord) item).measureType == type) {
					found = true;
					break;
				}
			}
			if(!found) {
				matchIndex = -1;
			}
			this.unitText.setVisibility(matchIndex == -1 ? View.INVISIBLE : View.VISIBLE);
			if(matchIndex != -1 && items.size() != 0 && items.get(matchIndex) != null) {
				RecordItem qcItem;
				StripType stripType;
				// rangeFlag keeps 4 for BgRecord entries and takes value8 from a ChemRecord; the
				// combined glucose and hematocrit layout below is used only when it differs from
				// 4.
				int rangeFlag = 4;
				if(items.get(matchIndex) instanceof BgRecord) {
					qcItem = (RecordItem) items.get(matchIndex);
					stripType = ((BgRecord) qcItem).type1;
					type = ((BgRecord) qcItem).measureType;
					// The alarm icon appears for glucose readings of 240 or more unless the strip
					// type is QC.
					boolean isHigh = (float) ((BgRecord) qcItem).value1 >= 240.0;
					if(stripType != StripType.QC) {
						this.alarmImage.setVisibility(isHigh ? View.VISIBLE : View.INVISIBLE);
					}
					this.highValueImage.setVisibility(View.INVISIBLE);
					int targetLow, targetHigh;
					switch(((BgRecord) qcItem).value4.ordinal()) {
						case 0:
							targetLow = ((Integer) PrefsUtils.getPreference(this.activity, "GEN_TARGET_LOW", DefaultSettings.GEN_TARGET_LOW_DEFAULT)).intValue();
							targetHigh = ((Integer) PrefsUtils.getPreference(this.activity, "GEN_TARGET_HIGH", DefaultSettings.GEN_TARGET_HIGH_DEFAULT)).intValue();
							break;
						case 1:
							targetLow = ((Integer) PrefsUtils.getPreference(this.activity, "AC_TARGET_LOW", DefaultSettings.AC_TARGET_LOW_DEFAULT)).intValue();
							targetHigh = ((Integer) PrefsUtils.getPreference(this.activity, "AC_TARGET_HIGH", DefaultSettings.AC_TARGET_HIGH_DEFAULT)).intValue();
							break;
						case 2:
							targetLow = ((Integer) PrefsUtils.getPreference(this.activity, "PC_TARGET_LOW", DefaultSettings.PC_TARGET_LOW_DEFAULT)).intValue();
							targetHigh = ((Integer) PrefsUtils.getPreference(this.activity, "PC_TARGET_HIGH", DefaultSettings.PC_TARGET_HIGH_DEFAULT)).intValue();
							break;
					}
				} else {
					qcItem = (RecordItem) items.get(matchIndex);
					ChemRecord chemRecord = (ChemRecord) qcItem;
					stripType = chemRecord.type1;
					type = chemRecord.measureType;
					rangeFlag = chemRecord.value8;
				}
				ArrayList texts = this.buildRowTexts(qcItem, false);
				if(type == MeasureType.BG) {
					if(rangeFlag != 4) {
						this.valueText.setVisibility(View.INVISIBLE);
						this.unitText.setVisibility(View.INVISIBLE);
						this.hctLayout.setVisibility(View.VISIBLE);
						this.rightHctValueText.setVisibility(View.VISIBLE);
						combinedLabel = String.format("%s/%s", this.getString(R.string.glucose), this.getString(R.string.hct));
					}
				}
				TextView typeLabel = this.typeText;
				CharSequence newTypeText;
				if(combinedLabel.length() > 0) {
					newTypeText = combinedLabel;
				} else {
					newTypeText = (CharSequence) texts.get(0);
				}
				typeLabel.setText(newTypeText);
				// A QC record shows the QC label and hides the value and range images.
				if(stripType == StripType.QC) {
					this.qcText.setVisibility(View.VISIBLE);
					this.valueImage.setVisibility(View.INVISIBLE);
					this.highValueImage.setVisibility(View.INVISIBLE);
					this.lowValueImage.setVisibility(View.INVISIBLE);
				}
				this.dateText.setText((CharSequence) texts.get(1));
				this.valueText.setText((CharSequence) texts.get(2));
				this.unitText.setText((CharSequence) texts.get(3));
				// The left value and unit feed the combined glucose and hematocrit layout and are
				// filled even while that layout stays hidden.
				this.leftValueText.setText((CharSequence) texts.get(2));
				this.leftUnitText.setText((CharSequence) texts.get(3));
				// Finds the row of the shown type among the adapter's items and scrolls the list
				// to it.
				List<RecordItem> listItems = this.recordAdapter.items;
				int position = -1;
				for(int i = 0; i < listItems.size(); i++) {
					RecordItem listItem = listItems.get(i);
					if(listItem != null) {
						MeasureType listType = listItem instanceof BgRecord ? ((BgRecord) listItem).measureType : ((ChemRecord) listItem).measureType;
						if(listType == type) {
							position = i;
							// The adapter hides the hematocrit row, so later positions shift up by one
							int hctPosition = indexOfHematocrit(listItems);
							if(hctPosition != -1 && position >= hctPosition) {
								position--;
							}
							break;
						}
					}
				}
				if(position != -1) {
					this.recordList.smoothScrollToPosition(position);
				}
			}
			// Redraws the list so getView can highlight the row of the newly selected type, even
			// when no record of that type was found.
			this.recordAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs before onCreateView; the hosting activity is cast to MainActivity, which throws
	 * ClassCastException in any other host.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = (MainActivity) this.getActivity();
		// demoMode is assigned inside the argument list, so it already holds the DEMO_MODE
		// preference when the repository receives it.
		this.database = RecordRepository.getInstance(DbHelper.getInstance(this.activity).getWritableDatabase(),
				this.demoMode = Boolean.valueOf(PrefsUtils.getPreference(this.activity, "DEMO_MODE", Boolean.valueOf(false)).toString()).booleanValue());
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.home, container, false);
		// The focus listener sits on the activity's decor view, so refreshRecords also runs
		// whenever the window regains focus.
		this.getActivity().getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(this.windowFocusListener);
		this.tbGlucose = rootView.findViewById(R.id.tb_glu);
		this.tbKetone = rootView.findViewById(R.id.tb_kt);
		this.tbHemoglobin = rootView.findViewById(R.id.tb_hb);
		this.tbLactate = rootView.findViewById(R.id.tb_lac);
		this.tbUricAcid = rootView.findViewById(R.id.tb_ua);
		this.tbCholesterol = rootView.findViewById(R.id.tb_chol);
		this.tbTriglyceride = rootView.findViewById(R.id.tb_tg);
		this.measureButton = rootView.findViewById(R.id.ib_measure);
		this.addButton = rootView.findViewById(R.id.ib_m_add);
		this.qcText = rootView.findViewById(R.id.tv_qc);
		this.valueImage = rootView.findViewById(R.id.iv_value);
		this.typeText = rootView.findViewById(R.id.tv_type);
		this.typeImage = rootView.findViewById(R.id.iv_type);
		this.dateText = rootView.findViewById(R.id.tv_date);
		this.valueText = rootView.findViewById(R.id.tv_value);
		this.unitText = rootView.findViewById(R.id.tv_unit);
		this.recordList = rootView.findViewById(R.id.lv_record);
		this.hctLayout = rootView.findViewById(R.id.rl_bg_hct);
		this.leftValueText = rootView.findViewById(R.id.tv_bg_value_left);
		this.leftUnitText = rootView.findViewById(R.id.tv_bg_unit_left);
		TextView rightUnitText = rootView.findViewById(R.id.tv_bg_unit_Right);
		this.rightHctValueText = rootView.findViewById(R.id.tv_hct_value_right);
		this.alarmImage = rootView.findViewById(R.id.img_glu_alarm);
		this.alarmOkButton = rootView.findViewById(R.id.btn_glu_alarm_ok);
		this.alarmPopup = rootView.findViewById(R.id.rl_popup);
		this.highValueImage = rootView.findViewById(R.id.iv_value_bgH);
		this.lowValueImage = rootView.findViewById(R.id.iv_value_bgL);
		this.measureButton.setOnClickListener(this.toolbarClickListener);
		this.addButton.setOnClickListener(this.toolbarClickListener);
		// Toggle listeners are attached before onViewCreated checks a toggle, so that first check
		// already runs showTypeView.
		this.setToggleListener(this.toggleCheckListener);
		this.recordList.setOnItemClickListener(this.recordItemClickListener);
		this.alarmOkButton.setOnClickListener(this.toolbarClickListener);
		this.alarmImage.setOnClickListener(this.toolbarClickListener);
		Configuration configuration = this.getResources().getConfiguration();
		// In the Taiwan locale the lactate and triglyceride toggles are disabled, matching
		// buildRowList, which skips their stored records there.
		boolean isTaiwan = configuration.getLocales().get(0).getCountry().equals(Locale.TAIWAN.getCountry());
		if(isTaiwan) {
			this.tbLactate.setEnabled(false);
			this.tbTriglyceride.setEnabled(false);
		}
		return rootView;
	}

	/**
	 * Saves a manually typed hemoglobin or lactate value when the add button of the dialog built
	 * in ToolbarClickListener is pressed.
	 */
	private class ManualEntryListener implements DialogCallback {
		@Override
		public final void onDialogDismiss(Dialog dialog) {
			dialog.dismiss();
			EditText valueField = dialog.findViewById(R.id.et_value);
			TextView typeText = dialog.findViewById(R.id.tv_type);
			// An empty field only shows a fill-in error; a non-empty one is parsed with the
			// locale's number format and stored as a single record.
			if(valueField.getText().length() > 0) {
				try {
					SQLiteDatabase writableDatabase = DbHelper.getInstance(activity).getWritableDatabase();
					MedicalRecordTable medicalRecordTable = new MedicalRecordTable(writableDatabase, 0);
					float input = NumberUtils.parseFloatLocalized(valueField.getText().toString());
					boolean isDemo = Boolean.valueOf(PrefsUtils.getPreference(activity, "DEMO_MODE", Boolean.valueOf(false)).toString()).booleanValue();
					MedicalRecord healthData = new MedicalRecord();
					healthData.type2 = 1;
					healthData.datetime = System.currentTimeMillis();
					healthData.value1 = input;
					healthData.measureSlot = 0;
					healthData.value8 = 0;
					healthData.extensionId = 1;
					healthData.isDemo = isDemo ? 1 : 0;
					healthData.recStatus2 = 1;
					StripType stripType;
					// analysisType 5 stores a hemoglobin entry and every other type stores a
					// lactate entry, matching the dialog label chosen in ToolbarClickListener.
					if(analysisType == 5) {
						healthData.type = 91;
						stripType = StripType.HB;
						healthData.type1 = 10;
					} else {
						healthData.type = 93;
						stripType = StripType.LACTATE;
						healthData.type1 = 13;
					}
					ArrayList records = new ArrayList();
					records.add(healthData);
					medicalRecordTable.insertRecords(records);
					UiUtils.showInfoDialog(activity, activity.getString(R.string.add_succ));
					// After the insert the rows are rebuilt and the matching toggle checked, so
					// the new record shows on the home screen.
					selectAnalysisType(stripType);
				} catch(NumberFormatException e) {
					UiUtils.showInfoDialog(activity, activity.getString(R.string.in_format));
				}
				// The field is cleared after a successful save and after a format error alike.
				valueField.setText("");
			} else {
				UiUtils.showInfoDialog(activity, activity.getString(R.string.callwebservice_fill_field_error));
			}
		}
	}

	/**
	 * One click handler for the measure, add, alarm icon and alarm OK buttons, dispatched by view
	 * id.
	 */
	private final class ToolbarClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			switch(view.getId()) {
				case R.id.btn_glu_alarm_ok:
					alarmPopup.setVisibility(View.INVISIBLE);
					break;
				// The dialog is labelled for hemoglobin when analysisType is 5 and for lactate
				// otherwise; its add button hands the dialog to manualEntryListener through
				// DismissPanelDialogListener.
				case R.id.ib_m_add: {
					int analysisType = HomeFragment.this.analysisType;
					MainActivity activity = HomeFragment.this.activity;
					Dialog addDialog = new Dialog(activity, R.style.CustomDialog);
					addDialog.setContentView(R.layout.input_dialog);
					addDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					addDialog.setCancelable(true);
					Button addButton = addDialog.findViewById(R.id.btn_add);
					TextView typeLabel = addDialog.findViewById(R.id.tv_type);
					typeLabel.setText(analysisType == 5 ? R.string.hemoglobin : R.string.lactate);
					addDialog.show();
					addButton.setOnClickListener(new DismissPanelDialogListener(HomeFragment.this.manualEntryListener, addDialog));
					addDialog.setCanceledOnTouchOutside(true);
					break;
				}
				case R.id.ib_measure: {
					// With a found device, initialisation runs on a new InitThread for the
					// activity's meter connection; otherwise a confirm dialog reports that the
					// hardware was not found.
					boolean deviceFound = MeasureController.deviceFound;
					if(deviceFound) {
						MeasureController controller = activity.meterConnection;
						new InitThread(controller).start();
						break;
					}
					String msg = activity.getString(R.string.hardware_not_found);
					UiUtils.showConfirmDialog(activity, activity.getString(R.string.confirm), msg, new DismissOnlyCallback());
					break;
				}
				// Shows the alarm popup with a 300 ms fade-in; the OK button hides it again
				// without animation.
				case R.id.img_glu_alarm: {
					alarmPopup.setVisibility(View.VISIBLE);
					AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
					animation.setInterpolator(new AccelerateInterpolator());
					animation.setDuration(300);
					alarmPopup.startAnimation(animation);
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Makes the seven toggles act as a single-choice group: checking a new toggle unchecks the
	 * previous one and shows its type, and an attempt to uncheck a toggle sets it back to checked,
	 * so one toggle stays selected.
	 */
	private final class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public final void onCheckedChanged(CompoundButton toggleButton, boolean isChecked) {
			// Listeners are detached while states change here, so the setChecked calls below do
			// not call this method again.
			setToggleListener(null);
			if(selectedToggleId != toggleButton.getId()) {
				if(isChecked) {
					// The previous toggle is found by id from the root view; -1 means nothing was
					// selected yet, as on the first check after onViewCreated.
					if(selectedToggleId != -1) {
						((ToggleButton) toggleButton.getRootView().findViewById(selectedToggleId)).setChecked(false);
					}
					selectedToggleId = toggleButton.getId();
					showTypeView();
				} else {
					toggleButton.setChecked(true);
				}
			} else if(!isChecked) {
				toggleButton.setChecked(true);
			}
			setToggleListener(toggleCheckListener);
		}
	}

	/**
	 * Tapping a list row checks the toggle of that row's type; empty rows, for which getItem
	 * returns null, do nothing.
	 */
	private final class RecordItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// The position is compared with rowList's nine slots, while the adapter's row count
			// comes from APP_DISPALY_PARAMS.
			if(position < rowList.size()) {
				RecordItem item = (RecordItem) recordAdapter.getItem(position);
				if(item != null) {
					MeasureType measureType = item instanceof BgRecord ? ((BgRecord) item).measureType : ((ChemRecord) item).measureType;
					// Stores the type that was current before the tap; if the toggle then changes,
					// showTypeView stores the new type.
					PrefsUtils.savePreference(activity, "ANALYSIS_TYPE", analysisType);
					HomeFragment.this.selectTypeButton(measureType);
				}
			}
		}
	}

	/**
	 * Runs refreshRecords each time the window gains focus; losing focus does nothing.
	 */
	private final class WindowFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
		@Override
		public final void onWindowFocusChanged(boolean hasFocus) {
			if(hasFocus) {
				HomeFragment.this.refreshRecords();
			}
		}
	}

	/**
	 * Adapter over the fragment's displayList: items is replaced by refreshRecords and
	 * buildRowList and read by showTypeView, while getItem and getView read displayList directly.
	 */
	public final class RecordAdapter extends BaseAdapter {
		public final LayoutInflater inflater;
		public List<RecordItem> items;

		public RecordAdapter(MainActivity activity, ArrayList displayItems) {
			this.inflater = LayoutInflater.from(activity);
			this.items = displayItems;
		}

		@Override
		public final int getCount() {
			// The row count is the APP_DISPALY_PARAMS preference, default 7, not the number of
			// items; positions past the end of displayList get no record text from getView.
			return ((Integer) PrefsUtils.getPreference(activity, "APP_DISPALY_PARAMS", 7)).intValue();
		}

		@Override
		public final Object getItem(int position) {
			ArrayList displayList = HomeFragment.this.displayList;
			if(displayList != null) {
				// Skips over the hematocrit entry, which is shown inside its parent row
				int hctIndex = HomeFragment.indexOfHematocrit(displayList);
				// Example: with a hematocrit at index 1, position 0 reads index 0 and position 1
				// reads index 2.
				if(hctIndex != -1 && position >= hctIndex) {
					position++;
				}
				if(position < HomeFragment.this.displayList.size()) {
					return HomeFragment.this.displayList.get(position);
				}
			}
			return null;
		}

		@Override
		public final long getItemId(int position) {
			return (long) position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			// Each row is inflated once and its child views cached in a ViewHolder tag, which
			// recycled rows reuse.
			if(convertView == null) {
				view = this.inflater.inflate(R.layout.lvcontent_home, (ViewGroup) null);
				holder = new ViewHolder();
				holder.hctLayout = view.findViewById(R.id.ll_hct);
				holder.dateText = view.findViewById(R.id.tv_date);
				holder.typeText = view.findViewById(R.id.tv_type);
				holder.resultText = view.findViewById(R.id.tv_result);
				holder.unitText = view.findViewById(R.id.tv_unit);
				holder.hctResultText = view.findViewById(R.id.tv_hct_result);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) convertView.getTag();
			}
			// Colors and background are reset on every call, because a recycled row may still
			// carry the highlight of another type.
			holder.typeText.setTextColor(Color.BLACK);
			holder.dateText.setTextColor(Color.BLACK);
			holder.resultText.setTextColor(Color.BLACK);
			holder.unitText.setTextColor(Color.BLACK);
			holder.hctResultText.setTextColor(Color.BLACK);
			// Even positions get the dark background and odd ones the light: position 0 gives
			// (0+1)%2 = 1, dark; position 1 gives 0, light.
			view.setBackgroundResource((position + 1) % 2 == 0
					? R.drawable.home_list_light
					: R.drawable.home_list_dark);
			if(position < HomeFragment.this.displayList.size()) {
				RecordItem item = (RecordItem) HomeFragment.this.displayList.get(position);
				if(item != null) {
					MeasureType measureType = MeasureType.BG;
					if(item instanceof BgRecord) {
						item = (RecordItem) HomeFragment.this.displayList.get(position);
						measureType = ((BgRecord) item).measureType;
					} else if(item instanceof ChemRecord) {
						if(((ChemRecord) item).measureType == MeasureType.HB) {
							item = (RecordItem) HomeFragment.this.displayList.get(position);
							measureType = ((ChemRecord) item).measureType;
						} else {
							item = (RecordItem) HomeFragment.this.displayList.get(position);
							measureType = ((ChemRecord) item).measureType;
						}
					}
					// The hematocrit layout stays hidden in list rows, yet hctResultText is still
					// filled from hctValue, with -1 meaning no value.
					holder.hctLayout.setVisibility(View.GONE);
					ArrayList texts = HomeFragment.this.buildRowTexts(item, true);
					holder.typeText.setText((CharSequence) texts.get(0));
					holder.dateText.setText((CharSequence) texts.get(1));
					holder.resultText.setText((CharSequence) texts.get(2));
					holder.unitText.setText((CharSequence) texts.get(3));
					holder.hctResultText.setText(item.hctValue != -1 ? NumberUtils.formatWithPattern(item.hctValue, "###") : "");
					// The row whose type matches the checked toggle gets that type's highlight
					// background; cholesterol, hemoglobin, lactate and triglyceride rows also
					// switch to white text.
					switch(HomeFragment.this.selectedToggleId) {
						case R.id.tb_chol:
							if(measureType != MeasureType.CHOL) {
								break;
							}
							view.setBackgroundResource(R.drawable.home_list_006);
							holder.typeText.setTextColor(Color.WHITE);
							holder.dateText.setTextColor(Color.WHITE);
							holder.resultText.setTextColor(Color.WHITE);
							holder.unitText.setTextColor(Color.WHITE);
							holder.hctResultText.setTextColor(Color.WHITE);
							break;
						case R.id.tb_glu:
							if(measureType != MeasureType.BG) {
								break;
							}
							view.setBackgroundResource(R.drawable.home_list_001);
							break;
						case R.id.tb_hb:
							if(measureType != MeasureType.HB) {
								break;
							}
							view.setBackgroundResource(R.drawable.home_list_003);
							holder.typeText.setTextColor(Color.WHITE);
							holder.dateText.setTextColor(Color.WHITE);
							holder.resultText.setTextColor(Color.WHITE);
							holder.unitText.setTextColor(Color.WHITE);
							holder.hctResultText.setTextColor(Color.WHITE);
							break;
						case R.id.tb_kt:
							if(measureType != MeasureType.KT) {
								break;
							}
							view.setBackgroundResource(R.drawable.home_list_002);
							break;
						case R.id.tb_lac:
							if(measureType != MeasureType.LACTATE) {
								break;
							}
							view.setBackgroundResource(R.drawable.home_list_004);
							holder.typeText.setTextColor(Color.WHITE);
							holder.dateText.setTextColor(Color.WHITE);
							holder.resultText.setTextColor(Color.WHITE);
							holder.unitText.setTextColor(Color.WHITE);
							holder.hctResultText.setTextColor(Color.WHITE);
							break;
						case R.id.tb_tg:
							if(measureType != MeasureType.TG) {
								break;
							}
							view.setBackgroundResource(R.drawable.home_list_008);
							holder.typeText.setTextColor(Color.WHITE);
							holder.dateText.setTextColor(Color.WHITE);
							holder.resultText.setTextColor(Color.WHITE);
							holder.unitText.setTextColor(Color.WHITE);
							holder.hctResultText.setTextColor(Color.WHITE);
							break;
						case R.id.tb_ua:
							if(measureType != MeasureType.UA) {
								break;
							}
							view.setBackgroundResource(R.drawable.home_list_005);
							break;
					}
				} else {
					// A null slot clears every text, so a recycled row shows nothing from its
					// earlier record.
					holder.typeText.setText("");
					holder.dateText.setText("");
					holder.resultText.setText("");
					holder.unitText.setText("");
					holder.hctResultText.setText("");
					holder.hctLayout.setVisibility(View.GONE);
				}
			} else {
				holder.hctLayout.setVisibility(View.GONE);
			}
			return view;
		}

		/**
		 * Cached child views of one list row, kept as the row view's tag.
		 */
		public final class ViewHolder {
			public LinearLayout hctLayout;
			public TextView dateText;
			public TextView typeText;
			public TextView resultText;
			public TextView unitText;
			public TextView hctResultText;
		}
	}
}
