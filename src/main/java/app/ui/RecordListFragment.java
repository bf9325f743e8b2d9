/*
 * Shows stored measurement records as a list that can be filtered by measure type, and opens a
 * detail dialog when a row is tapped. onCreateView binds the views, the repository and the
 * listeners. onViewCreated then reads the display units, queries the records, groups them into
 * recordsByType, restores the saved type and day choices and calls refreshList, which merges the
 * checked types into the adapter. buildDisplay turns one record into a map of strings and resource
 * ids for a row or dialog: the value text, unit, icon and warning colours. The adapter, the click
 * listener and the detail dialog all read that map.
 */
package app.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.database.DbHelper;
import app.database.NumberUtils;
import app.database.PrefsUtils;
import app.database.UiUtils;
import app.settings.RecordRepository;
import app.telehealth.DefaultSettings;
import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;
import app.health.db.MedicalRecordTable;
import db.RecordDao;
import format.DateFormatter;
import measure.MeasureType;
import measure.StripType;
import model.MedicalRecord;
import record.BgRecord;
import record.ChemRecord;
import record.RecordItem;
import unit.UnitConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class RecordListFragment extends Fragment {
    /**
     * Holds the open detail dialog, and only one can be open at a time: a click creates a new
     * dialog only while this is null. DialogListener clears it when the dialog stops.
     */
    public DialogFragment dialog = null;
    public MainActivity activity;
    /**
     * Parent of the type toggles. TypeCheckListener casts every child to ToggleButton, and
     * onViewCreated picks a child by the stored analysisType index, so each child must be a
     * ToggleButton.
     */
    public LinearLayout typeLayout;
    public ToggleButton glucoseToggle;
    public ToggleButton ketoneToggle;
    public ToggleButton hemoglobinToggle;
    public ToggleButton lactateToggle;
    public ToggleButton uricAcidToggle;
    public ToggleButton cholesterolToggle;
    public ToggleButton triglycerideToggle;
    public RadioGroup dayGroup;
    public ListView recordList;
    /**
     * Maps each MeasureType to a List of RecordItem. onViewCreated fills it once per view
     * creation, and refreshList reads it on every filter change. All eight types are put as keys
     * up front, so get never returns null for them.
     */
    public HashMap recordsByType;
    /**
     * Saved as ANALYSIS_TYPE. It is the code of the first checked type toggle: 0 glucose, 1
     * ketone, 2 cholesterol, 3 triglyceride, 4 uric acid, 5 hemoglobin, 6 lactate. onViewCreated
     * also uses it, after sanitizeChoice, as a child index into typeLayout.
     */
    public int analysisType;
    /**
     * Index of the checked button within dayGroup, saved as ANALYSIS_DAY. When restored, it must
     * be below dayGroup's child count because getChildAt is dereferenced directly.
     */
    public int analysisDay;
    public static final int DEFAULT_ANALYSIS = 0;
    public boolean demoMode;
    public RecordRepository repository;
    public RecordAdapter adapter;
    /**
     * True only when the UPLOAD_SWITCH preference is the string "1". It is reread on every onStart
     * and decides whether the upload icon shows on pending rows.
     */
    public boolean uploadEnabled;
    /**
     * The five unit fields are read in onViewCreated. A value of 1 selects the mg/dL label (g/dL
     * for hemoglobin), and any other value selects the alternative label. The same code is passed
     * to the UnitConverter format and convert calls.
     */
    public int glucoseUnit;
    public int cholesterolUnit;
    public int triglycerideUnit;
    public int uricAcidUnit;
    public int hemoglobinUnit;
    /**
     * Last clicked position, or -1 when a padding row below the real records was clicked.
     */
    public int selectedPosition;

    public final TypeCheckListener typeCheckListener = new TypeCheckListener();
    public final DayCheckListener dayCheckListener = new DayCheckListener();
    public final RecordClickListener recordClickListener = new RecordClickListener();

    /**
     * One listener per fragment, handed to every detail dialog the click listener opens, so every
     * dialog reports back to this fragment.
     */
    public final DialogListener dialogCallback = new DialogListener(this);

    /**
     * Builds the display map for one record. res_tv_unit, res_iv_type, res_ll_bg and res_iv_bg
     * hold resource ids, where 0 means none. strValue, strType and strRefTip hold text. Range
     * checks mostly use the raw stored value1. Warning colours come from user limits read from
     * preferences: background block06 with the red popup means above the limit, and block05 with
     * the yellow popup means below it. A type outside the switch returns the map with zeros and
     * empty strings.
     */
    public static HashMap buildDisplay(RecordListFragment fragment, RecordItem item) {
        String sltType = "";
        String sltValue = "";
        int iUnit = 0;
        int iTypeImage = 0;
        int iBackground = 0;
        int iImage = 0;
        String sltTip = "";
        // Every RecordItem passed here must be either a BgRecord or a ChemRecord; anything else
        // fails the ChemRecord cast.
        MeasureType measureType = item instanceof BgRecord ? ((BgRecord) item).measureType : ((ChemRecord) item).measureType;
        switch (measureType) {
            default:
                break;
            case BG:
                iTypeImage = R.drawable.analysis_button001_unselected;
                if (fragment.glucoseUnit == 1) {
                    iUnit = R.string.mg_dl;
                } else {
                    iUnit = R.string.mmol_l;
                }
                BgRecord bgItem = (BgRecord) item;
                // The raw glucose value is used both for display formatting and for all
                // comparisons below, whatever the display unit.
                float value = (float) bgItem.value1;
                fragment.getResources();
                sltValue = UnitConverter.formatGlucose(value, fragment.glucoseUnit);
                // Out-of-range labels replace the number. If the meter reports its own range
                // (supportMeterSpecRange 1), value8 2 means high and 3 means low. Otherwise fixed
                // raw bounds apply: for example, 650 shows the high label and 15 shows the low
                // label, while 100 keeps its number.
                if (bgItem.supportMeterSpecRange == 1) {
                    if (bgItem.value8 == 2) {
                        sltValue = fragment.getString(R.string.record_high);
                    } else if (bgItem.value8 == 3) {
                        sltValue = fragment.getString(R.string.record_low);
                    }
                } else if (value > 600) {
                    sltValue = fragment.getString(R.string.record_high);
                } else if (value < 20) {
                    sltValue = fragment.getString(R.string.record_low);
                }
                // The target limits are cast to Integer, so these preferences must be stored as
                // integers. The AC limits are read even when the strip type is PC or General.
                int mgdl_ac_target_low = (Integer) PrefsUtils.getPreference(fragment.activity, "AC_TARGET_LOW", DefaultSettings.AC_TARGET_LOW_DEFAULT);
                int mgdl_ac_target_high = (Integer) PrefsUtils.getPreference(fragment.activity, "AC_TARGET_HIGH", DefaultSettings.AC_TARGET_HIGH_DEFAULT);
                // value4 holds the strip type, which chooses the limit pair. A value of 180
                // against an AC high limit of 140 gives the red background and popup. A value
                // equal to a limit gets no warning, because both tests are strict.
                if (bgItem.value4 == StripType.AC) {
                    if (value > mgdl_ac_target_high) {
                        iBackground = R.drawable.analysis_block06;
                        iImage = R.drawable.analysis_block_popup_red_long;
                    } else if (value < mgdl_ac_target_low) {
                        iBackground = R.drawable.analysis_block05;
                        iImage = R.drawable.analysis_block_popup_yellow_long;
                    }
                } else if (bgItem.value4 == StripType.PC) {
                    int mg_pc_target_low = (Integer) PrefsUtils.getPreference(fragment.activity, "PC_TARGET_LOW", DefaultSettings.PC_TARGET_LOW_DEFAULT);
                    int mg_pc_target_high = (Integer) PrefsUtils.getPreference(fragment.activity, "PC_TARGET_HIGH", DefaultSettings.PC_TARGET_HIGH_DEFAULT);
                    if (value > mg_pc_target_high) {
                        iBackground = R.drawable.analysis_block06;
                        iImage = R.drawable.analysis_block_popup_red_long;
                    } else if (value < mg_pc_target_low) {
                        iBackground = R.drawable.analysis_block05;
                        iImage = R.drawable.analysis_block_popup_yellow_long;
                    }
                } else if (bgItem.value4 == StripType.General) {
                    int mg_general_target_low = (Integer) PrefsUtils.getPreference(fragment.activity, "GEN_TARGET_LOW", DefaultSettings.GEN_TARGET_LOW_DEFAULT);
                    int mg_general_target_high = (Integer) PrefsUtils.getPreference(fragment.activity, "GEN_TARGET_HIGH", DefaultSettings.GEN_TARGET_HIGH_DEFAULT);
                    if (value > mg_general_target_high) {
                        iBackground = R.drawable.analysis_block06;
                        iImage = R.drawable.analysis_block_popup_red_long;
                    } else if (value < mg_general_target_low) {
                        iBackground = R.drawable.analysis_block05;
                        iImage = R.drawable.analysis_block_popup_yellow_long;
                    }
                }
                sltType = fragment.getString(R.string.glucose);
                sltTip = fragment.getString(R.string.pop_bg);
                break;
            case KT:
                iTypeImage = R.drawable.analysis_button002_unselected;
                iUnit = R.string.mmol_l;
                ChemRecord ktItem = (ChemRecord) item;
                fragment.getResources();
                // The converted ketone value is shown with one decimal and compared with the
                // limit. The high/low label test still uses raw value1, with bounds 240 and 3.
                float value2 = (float) UnitConverter.convertKetone((float) ktItem.value1);
                sltValue = NumberUtils.formatWithPattern(UnitConverter.convertKetone((float) ktItem.value1), "#0.0");
                if (ktItem.supportMeterSpecRange == 1) {
                    if (ktItem.value8 == 2) {
                        sltValue = fragment.getString(R.string.record_high);
                    } else if (ktItem.value8 == 3) {
                        sltValue = fragment.getString(R.string.record_low);
                    }
                } else if ((float) ktItem.value1 > 240) {
                    sltValue = fragment.getString(R.string.record_high);
                } else if ((float) ktItem.value1 < 3) {
                    sltValue = fragment.getString(R.string.record_low);
                }
                // The KT_LOW preference is used here as an upper limit. Only readings above it are
                // marked, in red. No yellow case exists for ketone.
                float f2_4_kt_high = (Float) PrefsUtils.getPreference(fragment.activity, "KT_LOW", DefaultSettings.KT_LOW_DEFAULT);
                if (value2 > f2_4_kt_high) {
                    iBackground = R.drawable.analysis_block06;
                    iImage = R.drawable.analysis_block_popup_red_long;
                }
                sltType = fragment.getString(R.string.ketone);
                sltTip = fragment.getString(R.string.pop_kt);
                break;
            case UA:
                iTypeImage = R.drawable.analysis_button005_unselected;
                if (fragment.uricAcidUnit == 1) {
                    iUnit = R.string.mg_dl;
                } else {
                    iUnit = R.string.umol_l;
                }
                ChemRecord uaItem = (ChemRecord) item;
                fragment.getResources();
                // The displayed uric acid value is converted into the user's unit before
                // formatting. The range test scales raw value1 by ten: a raw 21 gives 210, which
                // is above 200 and shows the high label, and a raw 2.5 gives 25, which is below 30
                // and shows the low label.
                sltValue = UnitConverter.formatUricAcid(UnitConverter.convertUa((float) uaItem.value1, fragment.uricAcidUnit), fragment.uricAcidUnit);
                if (uaItem.supportMeterSpecRange == 1) {
                    if (uaItem.value8 == 2) {
                        sltValue = fragment.getString(R.string.record_high);
                    } else if (uaItem.value8 == 3) {
                        sltValue = fragment.getString(R.string.record_low);
                    }
                } else if ((float) uaItem.value1 * 10 > 200.0d) {
                    sltValue = fragment.getString(R.string.record_high);
                } else if ((float) uaItem.value1 * 10 < 30.0d) {
                    sltValue = fragment.getString(R.string.record_low);
                }
                float f_ua_high = (Float) PrefsUtils.getPreference(fragment.activity, "UA_HIGH", DefaultSettings.UA_HIGH_DEFAULT);
                // The reading and the UA_HIGH limit pass through the same convertUa call in the
                // same unit, so the comparison stays consistent whichever unit is chosen.
                if ((float) UnitConverter.convertUa((float) uaItem.value1, fragment.uricAcidUnit) > (float) UnitConverter.convertUa(f_ua_high, fragment.uricAcidUnit)) {
                    iBackground = R.drawable.analysis_block06;
                    iImage = R.drawable.analysis_block_popup_red_long;
                }
                sltType = fragment.getString(R.string.uricacid);
                sltTip = fragment.getString(R.string.pop_ua);
                break;
            case CHOL:
                iTypeImage = R.drawable.analysis_button006_unselected;
                if (fragment.cholesterolUnit == 1) {
                    iUnit = R.string.mg_dl;
                } else {
                    iUnit = R.string.mmol_l;
                }
                ChemRecord cholItem = (ChemRecord) item;
                fragment.getResources();
                // Same pattern as uric acid: the display is converted into cholesterolUnit, the
                // high/low label uses raw bounds 400 and 100, and the CHOL_HIGH limit is converted
                // the same way as the value before the red check.
                sltValue = UnitConverter.formatCholesterol(UnitConverter.convertChol((float) cholItem.value1, fragment.cholesterolUnit), fragment.cholesterolUnit);
                if (cholItem.supportMeterSpecRange == 1) {
                    if (cholItem.value8 == 2) {
                        sltValue = fragment.getString(R.string.record_high);
                    } else if (cholItem.value8 == 3) {
                        sltValue = fragment.getString(R.string.record_low);
                    }
                } else if ((float) cholItem.value1 > 400) {
                    sltValue = fragment.getString(R.string.record_high);
                } else if ((float) cholItem.value1 < 100) {
                    sltValue = fragment.getString(R.string.record_low);
                }
                float f_chol_high = (Float) PrefsUtils.getPreference(fragment.activity, "CHOL_HIGH", DefaultSettings.CHOL_HIGH_DEFAULT);
                if ((float) UnitConverter.convertChol((float) cholItem.value1, fragment.cholesterolUnit) > (float) UnitConverter.convertChol(f_chol_high, fragment.cholesterolUnit)) {
                    iBackground = R.drawable.analysis_block06;
                    iImage = R.drawable.analysis_block_popup_red_long;
                }
                sltType = fragment.getString(R.string.cholesterol);
                sltTip = fragment.getString(R.string.pop_chol);
                break;
            case TG:
                iTypeImage = R.drawable.analysis_button008a_unselected;
                if (fragment.triglycerideUnit == 1) {
                    iUnit = R.string.mg_dl;
                } else {
                    iUnit = R.string.mmol_l;
                }
                ChemRecord tgItem = (ChemRecord) item;
                float tgValue = (float) tgItem.value1;
                fragment.getResources();
                // Display uses the chosen unit, while the high/low label tests raw tgValue against
                // 600 and 70.
                sltValue = UnitConverter.formatTriglyceride(UnitConverter.convertTg(tgValue, fragment.triglycerideUnit), fragment.triglycerideUnit);
                if (tgItem.supportMeterSpecRange == 1) {
                    if (tgItem.value8 == 2) {
                        sltValue = fragment.getString(R.string.record_high);
                    } else if (tgItem.value8 == 3) {
                        sltValue = fragment.getString(R.string.record_low);
                    }
                } else if (tgValue > 600) {
                    sltValue = fragment.getString(R.string.record_high);
                } else if (tgValue < 70) {
                    sltValue = fragment.getString(R.string.record_low);
                }
                float f_tg_high = (Float) PrefsUtils.getPreference(fragment.activity, "TG_HIGH", DefaultSettings.TG_HIGH_DEFAULT);
                float f_tg_low = (Float) PrefsUtils.getPreference(fragment.activity, "TG_LOW", DefaultSettings.TG_LOW_DEFAULT);
                // The warning comparison is done in one of two ways. With unit 1, raw tgValue is
                // compared with limits converted by convertTgLimit(1, ...). Otherwise, the value
                // is first passed through convertTg with code 2 and compared with limits converted
                // by convertTgLimit(2, ...). Above the high limit gives red, below the low limit
                // gives yellow.
                if (fragment.triglycerideUnit == 1) {
                    float fCompareHigh = UnitConverter.convertTgLimit(1, f_tg_high);
                    float fCompareLow = UnitConverter.convertTgLimit(1, f_tg_low);
                    if (tgValue > fCompareHigh) {
                        iBackground = R.drawable.analysis_block06;
                        iImage = R.drawable.analysis_block_popup_red_long;
                    } else if (tgValue < fCompareLow) {
                        iBackground = R.drawable.analysis_block05;
                        iImage = R.drawable.analysis_block_popup_yellow_long;
                    }
                } else {
                    float valueInMgDl = (float) UnitConverter.convertTg(tgValue, 2);
                    float fCompareHigh2 = UnitConverter.convertTgLimit(2, f_tg_high);
                    float fCompareLow2 = UnitConverter.convertTgLimit(2, f_tg_low);
                    if (valueInMgDl > fCompareHigh2) {
                        iBackground = R.drawable.analysis_block06;
                        iImage = R.drawable.analysis_block_popup_red_long;
                    } else if (valueInMgDl < fCompareLow2) {
                        iBackground = R.drawable.analysis_block05;
                        iImage = R.drawable.analysis_block_popup_yellow_long;
                    }
                }
                sltType = fragment.getString(R.string.tg_long);
                sltTip = fragment.getString(R.string.pop_tg);
                break;
            case LACTATE:
                iTypeImage = R.drawable.analysis_button004_unselected;
                iUnit = R.string.mmol_l;
                ChemRecord lacItem = (ChemRecord) item;
                fragment.getResources();
                // Lactate follows the ketone pattern: a converted value shown with one decimal,
                // raw bounds 198 and 3 for the labels, and only a red warning above LACTATE_HIGH.
                float value5 = (float) UnitConverter.convertLactate((float) lacItem.value1);
                sltValue = NumberUtils.formatWithPattern(UnitConverter.convertLactate((float) lacItem.value1), "#0.0");
                if (lacItem.supportMeterSpecRange == 1) {
                    if (lacItem.value8 == 2) {
                        sltValue = fragment.getString(R.string.record_high);
                    } else if (lacItem.value8 == 3) {
                        sltValue = fragment.getString(R.string.record_low);
                    }
                } else if ((float) lacItem.value1 > 198) {
                    sltValue = fragment.getString(R.string.record_high);
                } else if ((float) lacItem.value1 < 3) {
                    sltValue = fragment.getString(R.string.record_low);
                }
                float f_lactate_high = (Float) PrefsUtils.getPreference(fragment.activity, "LACTATE_HIGH", DefaultSettings.LACTATE_HIGH_DEFAULT);
                if (value5 > f_lactate_high) {
                    iBackground = R.drawable.analysis_block06;
                    iImage = R.drawable.analysis_block_popup_red_long;
                }
                sltType = fragment.getString(R.string.lactate);
                sltTip = fragment.getString(R.string.pop_lac);
                break;
            case HB:
                iTypeImage = R.drawable.analysis_button003_unselected;
                if (fragment.hemoglobinUnit == 1) {
                    iUnit = R.string.g_dl;
                } else {
                    iUnit = R.string.mmol_l;
                }
                ChemRecord hbItem = (ChemRecord) item;
                // value1 is stored at ten times the displayed scale, so a stored 150 becomes 15.0
                // before conversion into hemoglobinUnit.
                double hbValue = (float) hbItem.value1 / 10.0F;
                fragment.getResources();
                sltValue = UnitConverter.formatHemoglobin(UnitConverter.convertHb(hbValue, fragment.hemoglobinUnit), fragment.hemoglobinUnit);
                float f_hb_low = (Float) PrefsUtils.getPreference(fragment.activity, "HB_LOW", DefaultSettings.HB_LOW_DEFAULT);
                float f_hb_high = (Float) PrefsUtils.getPreference(fragment.activity, "HB_HIGH", DefaultSettings.HB_HIGH_DEFAULT);
                float fCompareLow3 = UnitConverter.convertHbLimit(fragment.hemoglobinUnit, f_hb_low);
                float fCompareHigh3 = UnitConverter.convertHbLimit(fragment.hemoglobinUnit, f_hb_high);
                // The warning check parses the formatted text and compares it with the limits
                // converted into the display unit, so it works at display precision. It must run
                // before the high/low label below replaces sltValue, because the label text would
                // not parse as a number.
                if (NumberUtils.parseFloatLocalized(sltValue) > fCompareHigh3) {
                    iBackground = R.drawable.analysis_block06;
                    iImage = R.drawable.analysis_block_popup_red_long;
                } else if (NumberUtils.parseFloatLocalized(sltValue) < fCompareLow3) {
                    iBackground = R.drawable.analysis_block05;
                    iImage = R.drawable.analysis_block_popup_yellow_long;
                }
                if (hbItem.supportMeterSpecRange == 1) {
                    if (hbItem.value8 == 2) {
                        sltValue = fragment.getString(R.string.record_high);
                    } else if (hbItem.value8 == 3) {
                        sltValue = fragment.getString(R.string.record_low);
                    }
                } else if (hbItem.value1 > 240) {
                    sltValue = fragment.getString(R.string.record_high);
                } else if (hbItem.value1 < 68) {
                    sltValue = fragment.getString(R.string.record_low);
                }
                sltType = fragment.getString(R.string.hemoglobin);
                sltTip = fragment.getString(R.string.pop_hb);
                break;
            case HEMATOCRIT:
                // Hematocrit is shown as a whole number. It reuses the glucose icon and tip and
                // never gets a warning background. Rows and the dialog use it only as the
                // secondary value beside glucose or hemoglobin.
                sltValue = NumberUtils.formatWithPattern((float) ((ChemRecord) item).value1, "###");
                iUnit = R.string.po;
                iTypeImage = R.drawable.analysis_button001_unselected;
                sltType = fragment.getString(R.string.hematocrit);
                sltTip = fragment.getString(R.string.pop_bg);
                break;
        }
        // The map is raw, so integer resource ids are boxed. Callers read them back through
        // toString and Integer.valueOf.
        HashMap result = new HashMap();
        result.put("res_tv_unit", iUnit);
        result.put("strValue", sltValue);
        result.put("res_iv_type", iTypeImage);
        result.put("res_ll_bg", iBackground);
        result.put("res_iv_bg", iImage);
        result.put("strType", sltType);
        result.put("strRefTip", sltTip);
        return result;
    }

    // Handed to RecordDetailDialog; when the dialog stops it reaches this list through outer to
    // clear its dialog reference and refresh the row that was opened.
    public static final class DialogListener {
        /**
         * Lets code holding only this listener reach the fragment's dialog field and adapter.
         */
        public final RecordListFragment outer;

        public DialogListener(RecordListFragment outer) {
            this.outer = outer;
        }
    }

    final class DayCheckListener implements RadioGroup.OnCheckedChangeListener {
        DayCheckListener() {
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedID) {
            // Acts only when the group's checked button is actually checked and its index differs
            // from the stored day. Restoring the saved day in onViewCreated therefore rewrites
            // nothing, because analysisDay already equals that index.
            if (((RadioButton) group.findViewById(checkedID)).isChecked() && analysisDay != group.indexOfChild(group.findViewById(checkedID))) {
                analysisDay = group.indexOfChild(group.findViewById(checkedID));
                PrefsUtils.savePreference(activity, "ANALYSIS_DAY", Integer.valueOf(analysisDay));
            }
        }
    }

    final class TypeCheckListener implements CompoundButton.OnCheckedChangeListener {
        TypeCheckListener() {
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The first checked type button decides the stored analysis type.
            int preferenceValue = 0;
            // Toggles are independent, so several can be checked at once. Children are scanned in
            // layout order and the scan stops at the first checked one. If none is checked, the
            // value stays 0. The default case covers the glucose toggle.
            int cs_type_length = typeLayout.getChildCount();
            int i = 0;
            while (true) {
                if (i >= cs_type_length) {
                    break;
                }
                ToggleButton toggleButton = (ToggleButton) typeLayout.getChildAt(i);
                if (!toggleButton.isChecked()) {
                    i++;
                } else {
                    switch (toggleButton.getId()) {
                        case R.id.tb_type_chol:
                            preferenceValue = 2;
                            break;
                        case R.id.tb_type_hb:
                            preferenceValue = 5;
                            break;
                        case R.id.tb_type_ket:
                            preferenceValue = 1;
                            break;
                        case R.id.tb_type_lac:
                            preferenceValue = 6;
                            break;
                        case R.id.tb_type_tg:
                            preferenceValue = 3;
                            break;
                        case R.id.tb_type_ua:
                            preferenceValue = 4;
                            break;
                        default:
                            preferenceValue = 0;
                            break;
                    }
                    break;
                }
            }
            // The preference is written only on change, but the list is refreshed on every toggle
            // event because the set of checked types changed even when the first checked one did
            // not.
            if (analysisType != preferenceValue) {
                analysisType = preferenceValue;
                PrefsUtils.savePreference(activity, "ANALYSIS_TYPE", Integer.valueOf(analysisType));
            }
            refreshList();
        }
    }

    final class RecordClickListener implements AdapterView.OnItemClickListener {
        RecordClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getCount pads the list to at least ten rows, so a position can point past the real
            // records. Such clicks only reset selectedPosition to -1.
            List<RecordItem> list = adapter.records;
            int listSize = list != null ? list.size() : 0;
            if (position < listSize) {
                RecordItem item = (RecordItem) adapter.getItem(position);
                if (item != null) {
                    int recordId = item.id;
                    HashMap hctMap = null;
                    // Only glucose and hemoglobin rows look up a paired hematocrit record. It is
                    // used only if it has a positive value1 and value8 is not 4, and its display
                    // map goes to the dialog as previousValues, which may stay null.
                    if (item instanceof BgRecord) {
                        ChemRecord hctItem = adapter.findHematocrit(item);
                        if (hctItem != null && hctItem.value1 > 0.0d && hctItem.value8 != 4) {
                            hctMap = buildDisplay(RecordListFragment.this, hctItem);
                        }
                    } else if (((ChemRecord) item).measureType == MeasureType.HB) {
                        ChemRecord hctItem = adapter.findHematocrit(item);
                        if (hctItem != null && hctItem.value1 > 0.0d && hctItem.value8 != 4) {
                            hctMap = buildDisplay(RecordListFragment.this, hctItem);
                        }
                    }
                    // Display maps are built on every click of a real row, but a new dialog is
                    // created only when none is held. The field is set before show, so a quick
                    // second tap cannot open a second dialog.
                    HashMap resourceValues = buildDisplay(RecordListFragment.this, item);
                    if (dialog == null) {
                        RecordDetailDialog dialog2 = new RecordDetailDialog();
                        Bundle args = new Bundle();
                        args.putInt("MEDICAL_RECORD_ID", recordId);
                        dialog2.setArguments(args);
                        dialog2.dialogListener = dialogCallback;
                        dialog2.resourceValues = resourceValues;
                        dialog2.previousValues = hctMap;
                        dialog = dialog2;
                        dialog2.show(getChildFragmentManager(), "FRAGMENT_MEDICAL_RECORD_DIALOG");
                    }
                }
                selectedPosition = position;
            } else {
                selectedPosition = -1;
            }
            // Redraws the rows after every click, including clicks on padding rows.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The preference is cast to String, so UPLOAD_SWITCH must be stored as a string.
        uploadEnabled = ((String) PrefsUtils.getPreference(getActivity(), "UPLOAD_SWITCH", "0")).equals("1");
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The units are captured once per view creation. A unit changed elsewhere takes effect the
        // next time the view is created, because buildDisplay reads these fields rather than the
        // settings.
        glucoseUnit = UnitConverter.getGlucoseUnit(activity);
        cholesterolUnit = UnitConverter.getCholUnit(activity);
        uricAcidUnit = UnitConverter.getUaUnit(activity);
        triglycerideUnit = UnitConverter.getTgUnit(activity);
        hemoglobinUnit = UnitConverter.getHbUnit(activity);
        RecordDao dao = (RecordDao) repository.dataSource;
        ArrayList args = new ArrayList<>();
        String columns = RecordDao.joinColumns(MedicalRecordTable.getColumns());
        StringBuilder builder = new StringBuilder();
        builder.append(" SELECT " + columns);
        // The WHERE 1 = 1 prefix lets each filter be appended with AND. The demo flag is bound as
        // a parameter, so live and demo records never mix.
        builder.append(" FROM medical_record WHERE 1 = 1  AND isdemo = ? ");
        args.add(demoMode ? "1" : "0");
        if (!TextUtils.isEmpty(null)) {
            builder.append(" AND m_type = ? ");
            args.add(null);
        }
        // Records whose value_4 is 3 are excluded. The results come newest id first, and
        // refreshList re-sorts them later anyway.
        Cursor cursor = dao.query(builder.append(" AND value_4 != 3  ORDER BY _id DESC, m_datetime DESC ").toString(), args);
        ArrayList plains = new ArrayList<>();
        while (cursor.moveToNext()) {
            MedicalRecord medicalRecord = new MedicalRecord();
            // Columns are looked up by name with getColumnIndexOrThrow, so a missing column throws
            // IllegalArgumentException rather than reading the wrong field.
            medicalRecord.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            medicalRecord.type = cursor.getInt(cursor.getColumnIndexOrThrow("m_type"));
            medicalRecord.datetime = cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime"));
            medicalRecord.value1 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_1"));
            medicalRecord.value2 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_2"));
            medicalRecord.value3 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_3"));
            medicalRecord.value4 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_4"));
            medicalRecord.value5 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_5"));
            medicalRecord.value6 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_6"));
            medicalRecord.value7 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_7"));
            medicalRecord.setValue8((int) (double) cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
            medicalRecord.measureSlot = cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot"));
            medicalRecord.meterProfileId = cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id"));
            medicalRecord.rawData = cursor.getString(cursor.getColumnIndexOrThrow("raw_data"));
            medicalRecord.recStatus = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status"));
            medicalRecord.recStatus2 = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2"));
            medicalRecord.dataSysId = cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id"));
            cursor.getString(cursor.getColumnIndexOrThrow("gid"));
            cursor.getString(cursor.getColumnIndexOrThrow("pid"));
            medicalRecord.isDemo = cursor.getInt(cursor.getColumnIndexOrThrow("isdemo"));
            medicalRecord.extensionId = cursor.getInt(cursor.getColumnIndexOrThrow("extension_id"));
            medicalRecord.content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
            medicalRecord.type1 = cursor.getInt(cursor.getColumnIndexOrThrow("type1"));
            medicalRecord.type2 = cursor.getInt(cursor.getColumnIndexOrThrow("type2"));
            medicalRecord.supportMeterSpecRange = cursor.getInt(cursor.getColumnIndexOrThrow("support_meter_specrange"));
            medicalRecord.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
            plains.add(medicalRecord);
        }
        // The cursor is closed after the loop has copied every row into plain MedicalRecord
        // objects, so nothing below depends on it.
        cursor.close();
        List<RecordItem> items = RecordRepository.toEntries(plains);
        // A new map is built on every call, which drops any records from an earlier view creation.
        recordsByType = new HashMap();
        recordsByType.put(MeasureType.BG, new ArrayList());
        recordsByType.put(MeasureType.HEMATOCRIT, new ArrayList());
        recordsByType.put(MeasureType.KT, new ArrayList());
        recordsByType.put(MeasureType.HB, new ArrayList());
        recordsByType.put(MeasureType.LACTATE, new ArrayList());
        recordsByType.put(MeasureType.UA, new ArrayList());
        recordsByType.put(MeasureType.CHOL, new ArrayList());
        recordsByType.put(MeasureType.TG, new ArrayList());
        for (int i = 0; i < items.size(); i++) {
            RecordItem item = (RecordItem) items.get(i);
            MeasureType measureType = item instanceof BgRecord ? ((BgRecord) item).measureType : ((ChemRecord) item).measureType;
            // Each record's type must be one of the eight keys above; otherwise get returns null
            // and the add fails.
            List recordsList = (List) recordsByType.get(measureType);
            recordsList.add(item);
        }
        List ketoneList = (List) recordsByType.get(MeasureType.KT);
        // Preferences are read through toString and Integer.valueOf, which accepts a value stored
        // either as an Integer or as a numeric String.
        analysisType = Integer.valueOf(PrefsUtils.getPreference(activity, "ANALYSIS_TYPE", Integer.valueOf(DEFAULT_ANALYSIS)).toString()).intValue();
        analysisDay = Integer.valueOf(PrefsUtils.getPreference(activity, "ANALYSIS_DAY", Integer.valueOf(0)).toString()).intValue();
        // The listeners are already attached in onCreateView, so this check and the setChecked
        // below fire them. recordsByType must therefore be filled first, because the type listener
        // calls refreshList.
        dayGroup.check(dayGroup.getChildAt(analysisDay).getId());
        int safeType = UiUtils.sanitizeChoice(analysisType);
        ((ToggleButton) typeLayout.getChildAt(safeType)).setChecked(true);
        // setChecked fires no event when the toggle is already checked, so this explicit call
        // makes sure the list is filled in that case too.
        refreshList();
    }

    /**
     * Rebuilds the adapter's data from recordsByType and the checked toggles. Both lists are new
     * on each call, so the lists in recordsByType are never sorted or changed in place.
     */
    public final void refreshList() {
        ArrayList recordsList = new ArrayList();
        ArrayList hematocritList = new ArrayList();
        if (glucoseToggle.isChecked()) {
            recordsList.addAll((Collection) recordsByType.get(MeasureType.BG));
        }
        if (ketoneToggle.isChecked()) {
            recordsList.addAll((Collection) recordsByType.get(MeasureType.KT));
        }
        if (hemoglobinToggle.isChecked()) {
            recordsList.addAll((Collection) recordsByType.get(MeasureType.HB));
        }
        if (lactateToggle.isChecked()) {
            recordsList.addAll((Collection) recordsByType.get(MeasureType.LACTATE));
        }
        if (uricAcidToggle.isChecked()) {
            recordsList.addAll((Collection) recordsByType.get(MeasureType.UA));
        }
        if (cholesterolToggle.isChecked()) {
            recordsList.addAll((Collection) recordsByType.get(MeasureType.CHOL));
        }
        if (triglycerideToggle.isChecked()) {
            recordsList.addAll((Collection) recordsByType.get(MeasureType.TG));
        }
        // Merged records from several types are ordered together by DateAscComparator, so rows of
        // different types interleave.
        Collections.sort(recordsList, new DateAscComparator());
        // Hematocrit records are collected only when glucose or hemoglobin is shown, because only
        // those rows look for a paired hematocrit. With neither checked the list stays empty and
        // findHematocrit returns null.
        if (glucoseToggle.isChecked() || hemoglobinToggle.isChecked()) {
            hematocritList.addAll((Collection) recordsByType.get(MeasureType.HEMATOCRIT));
            Collections.sort(hematocritList, new DateDescComparator());
        }
        // The adapter is created once and attached to the ListView. Later calls only swap its
        // lists and notify, which keeps the ListView's adapter the same.
        if (adapter == null) {
            adapter = new RecordAdapter(activity, recordsList, hematocritList);
            recordList.setAdapter(adapter);
        } else {
            adapter.records = recordsList;
            adapter.hematocritRecords = hematocritList;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.data, container, false);
        activity = (MainActivity) getActivity();
        // DEMO_MODE is read through toString and Boolean.valueOf, so a Boolean or a string
        // "true"/"false" both work. It selects the repository and, later, the isdemo query filter.
        demoMode = Boolean.valueOf(PrefsUtils.getPreference(activity, "DEMO_MODE", Boolean.FALSE).toString()).booleanValue();
        DbHelper helper = DbHelper.getInstance(activity);
        // The repository is obtained through RecordRepository.getInstance with the writable
        // database from the shared DbHelper. onViewCreated reads its dataSource as a RecordDao.
        repository = RecordRepository.getInstance(helper.getWritableDatabase(), demoMode);
        typeLayout = (LinearLayout) v.findViewById(R.id.ll_type);
        glucoseToggle = (ToggleButton) v.findViewById(R.id.tb_type_glu);
        ketoneToggle = (ToggleButton) v.findViewById(R.id.tb_type_ket);
        hemoglobinToggle = (ToggleButton) v.findViewById(R.id.tb_type_hb);
        lactateToggle = (ToggleButton) v.findViewById(R.id.tb_type_lac);
        uricAcidToggle = (ToggleButton) v.findViewById(R.id.tb_type_ua);
        cholesterolToggle = (ToggleButton) v.findViewById(R.id.tb_type_chol);
        triglycerideToggle = (ToggleButton) v.findViewById(R.id.tb_type_tg);
        dayGroup = (RadioGroup) v.findViewById(R.id.rg_day);
        recordList = (ListView) v.findViewById(R.id.lv_record);
        glucoseToggle.setOnCheckedChangeListener(typeCheckListener);
        ketoneToggle.setOnCheckedChangeListener(typeCheckListener);
        hemoglobinToggle.setOnCheckedChangeListener(typeCheckListener);
        lactateToggle.setOnCheckedChangeListener(typeCheckListener);
        uricAcidToggle.setOnCheckedChangeListener(typeCheckListener);
        cholesterolToggle.setOnCheckedChangeListener(typeCheckListener);
        triglycerideToggle.setOnCheckedChangeListener(typeCheckListener);
        dayGroup.setOnCheckedChangeListener(dayCheckListener);
        recordList.setOnItemClickListener(recordClickListener);
        // When the first configured locale has the country of Locale.TAIWAN, the lactate and
        // triglyceride toggles are disabled. They stay visible and keep any restored checked
        // state.
        if (getResources().getConfiguration().getLocales().get(0).getCountry().equals(Locale.TAIWAN.getCountry())) {
            lactateToggle.setEnabled(false);
            triglycerideToggle.setEnabled(false);
        }
        // The preference defaults to 7. Only the value 3 changes anything: it hides the
        // hemoglobin, lactate, uric acid and triglyceride toggles, leaving glucose, ketone and
        // cholesterol.
        int appDisplayParams = ((Integer) PrefsUtils.getPreference(getActivity(), "APP_DISPALY_PARAMS", 7)).intValue();
        if (appDisplayParams == 3) {
            hemoglobinToggle.setVisibility(View.GONE);
            lactateToggle.setVisibility(View.GONE);
            uricAcidToggle.setVisibility(View.GONE);
            triglycerideToggle.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * Adapter over the merged record list. It also keeps the hematocrit list so each glucose or
     * hemoglobin row can find its pair. refreshList replaces both lists directly and then calls
     * notifyDataSetChanged.
     */
    public final class RecordAdapter extends BaseAdapter {
        public List<RecordItem> records;
        public List<RecordItem> hematocritRecords;
        public final LayoutInflater inflater;

        public RecordAdapter(MainActivity context, ArrayList recordsList, ArrayList hematocritList) {
            inflater = LayoutInflater.from(context);
            records = recordsList;
            hematocritRecords = hematocritList;
        }

        @Override
        public final int getCount() {
            // At least ten rows are always reported. For example, three records give ten rows, the
            // last seven being empty padding, and twelve records give twelve.
            return records.size() >= 10 ? records.size() : 10;
        }

        @Override
        public final Object getItem(int position) {
            // Returns null for padding positions, which the click listener checks before using the
            // item.
            return position < records.size() ? records.get(position) : null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            RowHolder holder;
            // Recycled rows keep their RowHolder in the view tag, so the findViewById lookups run
            // only when a row is first inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.record_content, null);
                holder = new RowHolder();
                holder.background = (LinearLayout) view.findViewById(R.id.ll_bg);
                holder.hematocritLayout = (LinearLayout) view.findViewById(R.id.ll_hct);
                holder.hemoglobinLayout = (LinearLayout) view.findViewById(R.id.ll_hb);
                holder.dateView = (TextView) view.findViewById(R.id.tv_date);
                holder.typeIcon = (ImageView) view.findViewById(R.id.iv_type);
                holder.valueView = (TextView) view.findViewById(R.id.tv_value);
                holder.unitView = (TextView) view.findViewById(R.id.tv_unit);
                holder.uploadIcon = (ImageView) view.findViewById(R.id.iv_upload);
                holder.noteIcon = (ImageView) view.findViewById(R.id.iv_note);
                holder.hematocritValueView = (TextView) view.findViewById(R.id.tv_hct_value);
                holder.hemoglobinValueView = (TextView) view.findViewById(R.id.tv_hb_value);
                view.setTag(holder);
            } else {
                holder = (RowHolder) view.getTag();
            }
            String pattern;
            if (position < records.size()) {
                RecordItem item = records.get(position);
                MeasureType measureType = item instanceof BgRecord ? ((BgRecord) item).measureType : ((ChemRecord) item).measureType;
                // A recycled view may come from a padding row with hidden content or from a row
                // with a warning background, so visibility and the default background are reset
                // before the new record is applied.
                holder.hematocritLayout.setVisibility(View.VISIBLE);
                holder.hemoglobinLayout.setVisibility(View.VISIBLE);
                holder.background.setBackgroundResource(R.drawable.analysis_block04);
                holder.dateView.setVisibility(View.VISIBLE);
                holder.typeIcon.setVisibility(View.VISIBLE);
                holder.valueView.setVisibility(View.VISIBLE);
                holder.unitView.setVisibility(View.VISIBLE);
                holder.uploadIcon.setVisibility(View.VISIBLE);
                holder.noteIcon.setVisibility(View.VISIBLE);
                pattern = DateFormatter.formatDate(activity, getResources().getConfiguration().locale, item.date, true, true);
                holder.dateView.setText(pattern);
                // The note icon shows whether the record has non-empty content text.
                if (!TextUtils.isEmpty(item.content)) {
                    holder.noteIcon.setImageResource(R.drawable.analysis_button012);
                } else {
                    holder.noteIcon.setImageResource(R.drawable.analysis_button011);
                }
                // Only records with recStatus 0 or 2 can show the upload icon, and then only when
                // uploading is enabled. Every other status hides it.
                if (item.recStatus == 0 || item.recStatus == 2) {
                    holder.uploadIcon.setVisibility(uploadEnabled ? View.VISIBLE : View.INVISIBLE);
                } else {
                    holder.uploadIcon.setVisibility(View.INVISIBLE);
                }
                HashMap buildResult = buildDisplay(RecordListFragment.this, item);
                int iUnit = Integer.valueOf(buildResult.get("res_tv_unit").toString()).intValue();
                String strValue = buildResult.get("strValue").toString();
                int iTypeImage = Integer.valueOf(buildResult.get("res_iv_type").toString()).intValue();
                int iBackground = Integer.valueOf(buildResult.get("res_ll_bg").toString()).intValue();
                String strHctValue = "";
                if (measureType == MeasureType.BG || measureType == MeasureType.HB) {
                    ChemRecord hctItem = findHematocrit(item);
                    if (hctItem != null && hctItem.value1 > 0.0d && hctItem.value8 != 4) {
                        strHctValue = buildDisplay(RecordListFragment.this, hctItem).get("strValue").toString();
                    }
                }
                getString(iUnit);
                holder.unitView.setText(iUnit);
                holder.valueView.setText(strValue);
                holder.hematocritValueView.setText(strHctValue);
                holder.hemoglobinValueView.setText("");
                holder.hematocritLayout.setVisibility(View.GONE);
                holder.hemoglobinLayout.setVisibility(View.GONE);
                // Resource ids of 0 are skipped, so the row keeps the icon already set on it and
                // the default block04 background set above.
                if (iTypeImage > 0) {
                    holder.typeIcon.setImageResource(iTypeImage);
                }
                if (iBackground > 0) {
                    holder.background.setBackgroundResource(iBackground);
                }
            } else {
                // Padding rows hide their content with INVISIBLE rather than GONE, so the views
                // keep their layout space.
                holder.hematocritLayout.setVisibility(View.GONE);
                holder.hemoglobinLayout.setVisibility(View.GONE);
                holder.background.setBackgroundResource(R.drawable.analysis_block04);
                holder.dateView.setVisibility(View.INVISIBLE);
                holder.typeIcon.setVisibility(View.INVISIBLE);
                holder.valueView.setVisibility(View.INVISIBLE);
                holder.unitView.setVisibility(View.INVISIBLE);
                holder.uploadIcon.setVisibility(View.INVISIBLE);
                holder.noteIcon.setVisibility(View.INVISIBLE);
            }
            return view;
        }

        /**
         * Caches one row's child views so that getView does no lookups on recycled rows.
         */
        public final class RowHolder {
            public LinearLayout background;
            public TextView dateView;
            public ImageView typeIcon;
            public TextView valueView;
            public TextView unitView;
            public ImageView uploadIcon;
            public ImageView noteIcon;
            public LinearLayout hematocritLayout;
            public LinearLayout hemoglobinLayout;
            public TextView hematocritValueView;
            public TextView hemoglobinValueView;

            RowHolder() {
            }
        }

        // The paired hematocrit record carries the id just before the source record.
        public final ChemRecord findHematocrit(RecordItem source) {
            // Linear scan returning the first hematocrit whose id is one less than the source id.
            // For example, a source with id 42 pairs with hematocrit id 41. It returns null when
            // the list is null, empty or has no such id.
            if (hematocritRecords != null) {
                for (RecordItem item : hematocritRecords) {
                    if (source.id == item.id + 1) {
                        return (ChemRecord) item;
                    }
                }
            }
            return null;
        }
    }
}
