/*
 * Shows one stored measurement in a detail panel and keeps its note in sync with the database and
 * with the list that opened it. onCreateView loads the record named by the MEDICAL_RECORD_ID
 * argument and builds locale-specific reference page URLs from its measure type. It then fills the
 * views from the resourceValues and previousValues maps, which the caller supplies before showing.
 * Note edits are written back by the focus listener. onStop clears focus first so that write lands
 * before the host RecordListFragment reloads the record, copies its note and status into its lists
 * and redraws its adapter.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;
import com.velveria.tdlink.hm2.view.KeyboardAwareRelativeLayout;
import com.velveria.tdlink.hm2.widget.edittext.LinedEditText;

import format.DateFormatter;
import app.health.db.MedicalRecordTable;
import measure.MeasureType;
import measure.StripType;
import model.MedicalRecord;
import record.BgRecord;
import record.ChemRecord;
import record.RecordItem;
import app.settings.RecordRepository;
import unit.UnitConverter;
import app.database.DbHelper;
import util.FlagUtils;
import app.database.PrefsUtils;
import app.database.UiUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 记录详情对话框
 * 显示单条测量记录的完整详情，包括数值、类型、参考范围等。
 */
public final class RecordDetailDialog extends BaseFragment {
    /**
     * Shown only when strRefValue is not empty.
     */
    public RelativeLayout timeRangeLayout; // HB 标签和值的容器
    public TextView tgUnitText;
    public LinedEditText notesEditText;
    public TextView qcText;
    public TextView typeText;
    public TextView tipsText;
    public ImageView tipsIcon;
    /**
     * True when the UPLOAD_SWITCH preference equals "1"; it decides the upload icon together with
     * the record status.
     */
    public boolean uploadEnabled;
    public RecordRepository recordRepository;
    /**
     * Must be set before the dialog stops, because onStop reaches the owning RecordListFragment
     * through its outer field.
     */
    public RecordListFragment.DialogListener dialogListener;
    /**
     * Display values the caller must fill before onCreateView, which reads strValue, strType and
     * strRefTip plus the resource ids res_tv_unit, res_iv_type and res_iv_bg, each parsed from its
     * string form.
     */
    public Map<String, Object> resourceValues;
    /**
     * Optional; while it is null the HCT row stays hidden.
     */
    public Map<String, Object> previousValues;
    public MainActivity mainActivity;
    /**
     * Read from DEMO_MODE; every lookup and update passes it on, and updates match the isdemo
     * column as "1" or "0", so demo and real rows stay apart.
     */
    public boolean demoMode;
    public int unitMode;
    public int recordId;
    public Locale userLocale;
    /**
     * Last note text known to match the database; a save happens only when the edit box differs
     * from it.
     */
    public String noteText;
    public KeyboardAwareRelativeLayout rootLayout;
    public ImageView backgroundImage;
    public ImageView typeIcon;
    public TextView timeText;
    public ImageButton closeButton;
    public ImageView slotIcon;
    public ImageView uploadIcon;
    public TextView valueText;
    public TextView unitText;
    public RelativeLayout hctLayout; // HCT标签和值的容器
    public TextView hctText;
    public TextView hbText;
    public final KeyboardAwareRelativeLayout.KeyboardStateListener keyboardStateListener = new KeyboardAwareRelativeLayout.KeyboardStateListener() {
        @Override
        public void onKeyboardStateChanged(int state) {
            // Clearing focus here makes the focus listener run, so an edit is saved as soon as the
            // keyboard closes.
            if (state == KeyboardAwareRelativeLayout.KEYBOARD_STATE_HIDE) {
                notesEditText.clearFocus();
            }
        }
    };
    public final CloseClickListener closeClickListener = new CloseClickListener(this);

    /* 点击提示信息跳转到参考范围页面 */
    public final View.OnClickListener tipsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 创建并显示参考范围对话框
            TermsFragment.url = referenceUrl;
            TermsFragment.fallbackUrl = referenceUrlUs;
            TermsFragment terms = new TermsFragment();
            terms.setCancelable(false);
            terms.show(requireActivity().getSupportFragmentManager(), "FRAGMENT_PROCESS");
        }
    };

    /** 备注输入框焦点变化时保存备注 */
    public final View.OnFocusChangeListener notesFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The listener runs on both focus gain and loss; the keyboard is hidden only on loss,
            // while the save check below runs either way.
            if (!hasFocus) {
                // 隐藏软键盘
                UiUtils.handleSoftInput(mainActivity, notesEditText, 4);
            }

            // 备注有变化时保存
            if (!noteText.equals(notesEditText.getText().toString())) {
                noteText = notesEditText.getText().toString();
                // 更新
                MedicalRecord medicalRecord = ((MedicalRecordTable) recordRepository.dataSource).findRecordById(String.valueOf(recordId), demoMode);
                medicalRecord.content = noteText;

                // 更新记录的备注字段
                MedicalRecordTable contentTable = (MedicalRecordTable) recordRepository.dataSource;
                HashMap<String, Object> contentValues = new HashMap<>();
                contentValues.put("content", medicalRecord.content);
                HashMap<String, Object> contentWhere = new HashMap<>();
                contentWhere.put("_id", String.valueOf(medicalRecord.id));
                contentWhere.put("isdemo", demoMode ? "1" : "0");
                contentTable.update(contentValues, contentWhere);

                // 如果状态为 1，则改为 2 并保存
                if (medicalRecord.recStatus == 1) {
                    medicalRecord.recStatus = 2;
                    MedicalRecordTable statusTable = (MedicalRecordTable) recordRepository.dataSource;
                    HashMap<String, Object> statusValues = new HashMap<>();
                    statusValues.put("rec_status", medicalRecord.recStatus);
                    statusValues.put("rec_status2", medicalRecord.recStatus2);
                    HashMap<String, Object> statusWhere = new HashMap<>();
                    statusWhere.put("_id", String.valueOf(medicalRecord.id));
                    statusWhere.put("isdemo", demoMode ? "1" : "0");
                    statusTable.update(statusValues, statusWhere);
                }

                // 单位显示 (the glucose unit applies to glucose records only)
                switch (medicalRecord.type == MeasureType.BG.code ? FlagUtils.getUnitIndex(unitMode) : -1) {
                    case 0:
                        unitText.setText(R.string.mg_dl);
                        tgUnitText.setText(R.string.mg_dl);
                        break;
                    case 1:
                        unitText.setText(R.string.mmol_l);
                        tgUnitText.setText(R.string.mmol_l);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    // 备注输入框的返回键监听（无额外处理）
    public final LinedEditText.OnImeBackListener notesImeBackListener = new LinedEditText.OnImeBackListener() {
    };
    public String referenceUrl; // HTML参考范围页面URL
    public String referenceUrlUs; // HTML参考范围页面URL（美国）

    /**
     * Both URLs start empty so that tipsClickListener always has strings to hand on, even before
     * onCreateView fills them.
     */
    public RecordDetailDialog() {
        referenceUrl = "";
        referenceUrlUs = "";
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        // Clearing focus first lets the focus listener store any pending note, so the database
        // read below already sees the new text.
        this.notesEditText.clearFocus();
        // 清除宿主对对话框的引用
        RecordListFragment analysisRecordFragment = ((RecordListFragment.DialogListener) dialogListener).outer;
        // A null dialog tells the host that no detail dialog is open any more.
        analysisRecordFragment.dialog = null;

        // 刷新宿主列表中对应的记录
        if (analysisRecordFragment.selectedPosition != -1) {
            // 读取对应位置的记录
            RecordItem item = (RecordItem) analysisRecordFragment.adapter.getItem(analysisRecordFragment.selectedPosition);

            // 从本地数据库中读取对应的数据
            MedicalRecord medicalRecord = ((MedicalRecordTable) analysisRecordFragment.repository.dataSource).findRecordById(String.valueOf(item.id), analysisRecordFragment.demoMode);
            // If the record can no longer be found, the row keeps its previous note and status.
            if (medicalRecord != null) {
                item.content = medicalRecord.content;
                item.recStatus = medicalRecord.recStatus;
            }

            // Each list item is either a BgRecord or a ChemRecord, and its measure type selects
            // the matching list in recordsByType.
            MeasureType measureType = item instanceof BgRecord ?
                ((BgRecord) item).measureType :
                ((ChemRecord) item).measureType;
            List<RecordItem> records = (List<RecordItem>) analysisRecordFragment.recordsByType.get(measureType);
            if (records != null) {
                // 在原始记录列表中找到对应项
                for (int i = 0; i < records.size(); i++) {
                    // Items are matched by id, and only the note is copied into the per-type list;
                    // the status is updated on the adapter item alone.
                    if (records.get(i).id == item.id) {
                        // 更新记录备注
                        records.get(i).content = item.content;
                        break;
                    }
                }
            }

            // 更新适配器中的项
            List<RecordItem> items = analysisRecordFragment.adapter.records;
            // The bounds check keeps set from throwing if the adapter list has shrunk while the
            // dialog was open.
            if (items != null && analysisRecordFragment.selectedPosition < items.size()) {
                analysisRecordFragment.adapter.records.set(analysisRecordFragment.selectedPosition, item);
            }
            analysisRecordFragment.adapter.notifyDataSetChanged();
        }
        super.onStop();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bg_detail_record_dialog, container, false);
        mainActivity = (MainActivity) getActivity();
        // Converting through toString accepts a stored Boolean or a "true" string; any other
        // value, including the FALSE default, reads as false.
        demoMode = Boolean.valueOf(PrefsUtils.getPreference(mainActivity, "DEMO_MODE", Boolean.FALSE).toString()).booleanValue();
        recordRepository = RecordRepository.getInstance(DbHelper.getInstance(mainActivity).getWritableDatabase(), demoMode);

        rootLayout = (KeyboardAwareRelativeLayout) view.findViewById(R.id.root);
        backgroundImage = (ImageView) view.findViewById(R.id.iv_bg);
        timeText = (TextView) view.findViewById(R.id.tv_time);
        closeButton = (ImageButton) view.findViewById(R.id.iv_close);
        slotIcon = (ImageView) view.findViewById(R.id.iv_slot);
        uploadIcon = (ImageView) view.findViewById(R.id.iv_upload);
        typeIcon = (ImageView) view.findViewById(R.id.iv_type);
        valueText = (TextView) view.findViewById(R.id.tv_value);
        unitText = (TextView) view.findViewById(R.id.tv_unit);
        hctLayout = (RelativeLayout) view.findViewById(R.id.rl_hct);
        timeRangeLayout = (RelativeLayout) view.findViewById(R.id.rl_hb);
        hctText = (TextView) view.findViewById(R.id.tv_hct);
        hbText = (TextView) view.findViewById(R.id.tv_hb);
        tgUnitText = (TextView) view.findViewById(R.id.tv_tg_unit);
        notesEditText = (LinedEditText) view.findViewById(R.id.lv_notes);
        qcText = (TextView) view.findViewById(R.id.tv_qc);
        typeText = (TextView) view.findViewById(R.id.tv_type);
        tipsText = (TextView) view.findViewById(R.id.tv_tips);
        tipsIcon = (ImageView) view.findViewById(R.id.im_tips);
        closeButton.setOnClickListener(closeClickListener);
        rootLayout.setOnKeyboardStateChangedListener(keyboardStateListener);
        // 备注输入框的焦点与返回键监听
        this.notesEditText.setOnFocusChangeListener(notesFocusListener);
        this.notesEditText.setOnEditTextImeBackListener(notesImeBackListener);
        // tips 信息监听器
        tipsIcon.setOnClickListener(tipsClickListener);
        tipsText.setOnClickListener(tipsClickListener);
        this.noteText = "";

        requireActivity().getResources().getAssets();
        this.unitMode = UnitConverter.getGlucoseUnit(this.mainActivity);
        this.userLocale = getResources().getConfiguration().locale;
        // requireArguments throws when the fragment was created without arguments, and a missing
        // key reads as 0.
        this.recordId = requireArguments().getInt("MEDICAL_RECORD_ID");
        this.uploadEnabled = ((String) PrefsUtils.getPreference(getActivity(), "UPLOAD_SWITCH", "0")).equals("1");
        RecordItem bgMedicalRecord = this.recordRepository.findEntry(this.recordId, demoMode);
        MeasureType measureType = null;
        StripType bgStripType = null;
        // Glucose records keep the strip type in value4 and chemistry records keep it in type1;
        // the strip type decides the QC marker further down.
        if (bgMedicalRecord instanceof BgRecord) {
            BgRecord bgmr = (BgRecord) bgMedicalRecord;
            MeasureType bgType = bgmr.measureType;
            bgStripType = bgmr.value4;
            measureType = bgType;
        } else {
            ChemRecord cmr = (ChemRecord) bgMedicalRecord;
            measureType = cmr.measureType;
            bgStripType = cmr.type1;
        }

        // 初始化HTML文件名
        String countryCodeUS = Locale.US.getLanguage();
        String countryCode = userLocale.getLanguage();
        String filename = "";
        // A measure type outside this chain leaves the name empty, which gives a page named
        // reference_values_.html.
        if (measureType == MeasureType.BG) {
            filename = "bg";
        } else if (measureType == MeasureType.TG) {
            filename = "triglycerides";
        } else if (measureType == MeasureType.KT) {
            filename = "ketone";
        } else if (measureType == MeasureType.CHOL) {
            filename = "cholesterol";
        } else if (measureType == MeasureType.UA) {
            filename = "ua";
        } else if (measureType == MeasureType.LACTATE) {
            filename = "lactate";
        } else if (measureType == MeasureType.HB) {
            filename = "hb";
        }

        String referenceValuesUrl = "file:///android_asset/RangeRef/html_%s/reference_values_%s.html";
        referenceUrl = String.format(referenceValuesUrl, countryCode, filename);

        // 美国英语的参考页面
        referenceUrlUs = String.format(referenceValuesUrl, countryCodeUS, filename);

        if (measureType == MeasureType.BG) {
            // 读取前一条记录
            RecordItem previousRecord = recordRepository.findEntry(this.recordId - 1, demoMode);
            if (previousRecord != null) {
                if (previousRecord instanceof BgRecord) {
                    BgRecord previousBgRecord = (BgRecord) previousRecord;
                } else {
                    ChemRecord previousChemRecord = (ChemRecord) previousRecord;
                }
            }

            // 显示时段图标
            this.slotIcon.setVisibility(View.VISIBLE);
            // Strip types at ordinal 1 and 2 each get their own icon; any other ordinal hides the
            // icon without keeping its space.
            switch (((BgRecord) bgMedicalRecord).value4.ordinal()) {
                case 1:
                    this.slotIcon.setImageResource(com.velveria.tdlink.hm2.R.drawable.analysis_icon007);
                    break;
                case 2:
                    this.slotIcon.setImageResource(com.velveria.tdlink.hm2.R.drawable.analysis_icon008);
                    break;
                default:
                    this.slotIcon.setVisibility(View.GONE);
                    break;
            }
        }

        // The upload icon appears only for status 0 or 2 with uploads switched on; INVISIBLE keeps
        // its space, so the layout does not shift.
        if (bgMedicalRecord.recStatus == 0 || bgMedicalRecord.recStatus == 2) {
            this.uploadIcon.setVisibility(uploadEnabled ? View.VISIBLE : View.INVISIBLE);
        } else {
            this.uploadIcon.setVisibility(View.INVISIBLE);
        }

        // 质控记录显示 QC 标记
        if (bgStripType == StripType.QC) {
            this.qcText.setVisibility(View.VISIBLE);
        } else {
            this.qcText.setVisibility(View.INVISIBLE);
        }

        timeText.setText(DateFormatter.formatDate(mainActivity, userLocale, bgMedicalRecord.date, true, true));
        // The unit entry is a string resource id, so it goes to the setText(int) overload rather
        // than being shown as a number.
        int unit = Integer.valueOf(resourceValues.get("res_tv_unit").toString());
        String value = resourceValues.get("strValue").toString();
        int type = Integer.valueOf(resourceValues.get("res_iv_type").toString());
        int bottle = Integer.valueOf(resourceValues.get("res_iv_bg").toString());
        String strType = resourceValues.get("strType").toString();
        String strRefTip = resourceValues.get("strRefTip").toString();

        String previousValue = "";
        if (previousValues != null) {
            // 处理HIGH/LOW情况
            if (value.equals(getString(R.string.record_high)) || value.equals(getString(R.string.record_low))) {
                previousValue = value;
            } else {
                previousValue = previousValues.get("strValue").toString();
            }
        }

        String strRefValue = "";

        // 设置单位
        unitText.setText(unit);

        // 设置测量值
        valueText.setText(value);

        hctText.setText(previousValue);
        hbText.setText(strRefValue);
        typeText.setText(strType);

        // 设置参考提示
        tipsText.setText(strRefTip);

        // 如果为空，隐藏HCT标签和值
        if (TextUtils.isEmpty(previousValue)) {
            // GONE also drops the row's space, so the rows below move up when there is no previous
            // value.
            hctLayout.setVisibility(View.GONE); // 设置为不可见（不占用空间）
        } else {
            hctLayout.setVisibility(View.VISIBLE); // 设置为可见
        }

        // 根据 strRefValue 显示或隐藏rl_hb布局
        if (TextUtils.isEmpty(strRefValue)) {
            timeRangeLayout.setVisibility(View.GONE);
        } else {
            timeRangeLayout.setVisibility(View.VISIBLE);
        }

        // Resource ids greater than 0 replace the layout's default images; a 0 leaves them as they
        // are.
        if (type > 0) { // 0 = 空值
            this.typeIcon.setImageResource(type);
        }

        if (bottle > 0) { // 0 = 空值
            this.backgroundImage.setImageResource(bottle);
        }

        String notesText = "";
        // A null note becomes an empty string, so the focus listener always compares against a
        // non-null value.
        if (bgMedicalRecord.content != null) {
            notesText = bgMedicalRecord.content;
        }

        // noteText is set to the same text before the box is filled, so loading the note does not
        // count as an edit.
        this.noteText = notesText;
        this.notesEditText.setText(this.noteText);

        return view;
    }
}
