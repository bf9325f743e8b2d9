/*
 * Runs the About screen. onCreateView binds the views and loads the stored demo, strip-tip and
 * upload flags into both the toggles and the mirror fields demoMode, insertStripTip and
 * uploadEnabled; it also fills in the version, serial and UUID text. Leaving through back or a tab
 * change goes through confirmOrNavigate, which uses hasUnsavedChanges to decide between a save
 * dialog and a direct call to handleResult. Three taps on the about text reveal hidden controls:
 * reset stored account data, reset demo state, and add a manual record typed by the spinner.
 * dialog and dialogShowing are shared with onStop, which may dismiss an open dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velveria.tdlink.hm2.ImportActivity;
import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import app.database.DbHelper;
import app.database.ExportUtils;
import app.database.NumberUtils;
import app.database.PrefsUtils;
import app.database.UiUtils;
import app.health.db.TeleHealthUrlTable;
import app.health.db.MedicalRecordTable;
import prefs.PreferenceHelper;
import app.settings.DemoDao;
import model.MedicalRecord;
import db.RecordDao;
import unit.UnitConverter;

import java.util.ArrayList;

public final class AboutFragment extends Fragment {
    public ImageButton backButton;
    public TextView aboutText;
    public TextView serialText;
    public Button resetButton;
    public Button demoButton;
    public LinearLayout buttonLayout;
    public TextView uuidText;
    public Button addButton;
    public EditText valueEdit;
    public Spinner typeSpinner;
    public ToggleButton demoSwitch;
    public ToggleButton notifySwitch;
    public TextView contactText;
    public RelativeLayout uploadLayout;
    public ToggleButton uploadSwitch;
    public TextView udiText;
    public AlertDialog dialog;
    /**
     * Counts taps on the about text; it returns to 0 on the third tap or when a tap hides the
     * revealed layouts.
     */
    public int aboutTapCount = 0;
    /**
     * demoMode, insertStripTip and uploadEnabled hold the values as loaded or last saved, and
     * hasUnsavedChanges compares them with the toggles.
     */
    public boolean demoMode;
    public boolean insertStripTip;
    public boolean uploadEnabled;
    /**
     * True while the save dialog is open or a tab switch is running; onStop reads it before
     * dismissing dialog.
     */
    public boolean dialogShowing;
    public MedicalRecordTable recordRepository;

    /**
     * Needs the views bound by onCreateView. It returns true as soon as any toggle differs from
     * its mirror field, e.g. demoMode false with demoSwitch checked.
     */
    public final boolean hasUnsavedChanges() {
        return demoMode != demoSwitch.isChecked() || insertStripTip != notifySwitch.isChecked() || uploadEnabled != uploadSwitch.isChecked();
    }

    /**
     * Carries out navigation once the save question is settled. Flow 1 pops this fragment; flow 2
     * switches tabs in the MainActivity tab host; other nonzero flows do nothing.
     */
    public final void handleResult(int flow, int confirmedToggle, Object pendingTabTag) {
        if (flow == 0) {
            throw null;
        }
        switch (flow) {
            case 1:
                getParentFragmentManager().popBackStack();
                break;
            case 2:
                TabHost tabHost = ((MainActivity) getActivity()).tabHost;
                if (tabHost == null) {
                    break;
                } else if (confirmedToggle == R.string.cancel) {
                    tabHost.setCurrentTabByTag("TAB_SETTING");
                    break;
                } else {
                    boolean demoActive = PreferenceHelper.getBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);
                    // pendingTabTag is only read in flow 2, so flow 1 callers such as backListener
                    // can pass null. A switch to TAB_PARTNER is dropped unless stored demo mode is
                    // on.
                    if (pendingTabTag.toString().equals("TAB_PARTNER") && !demoActive) {
                        break;
                    } else {
                        dialogShowing = true;
                        getParentFragmentManager().popBackStack();
                        tabHost.setCurrentTabByTag(pendingTabTag.toString());
                        dialogShowing = false;
                        break;
                    }
                }
            default:
                break;
        }
    }

    /**
     * Entry point for leaving the screen. With unsaved changes it shows a Yes/Cancel/No dialog
     * titled by flow (1 gives about, anything else settings), and Yes saves through
     * SaveChangesClickListener before navigating. With no changes it calls handleResult as if No
     * was chosen.
     */
    public final void confirmOrNavigate(final int flow, final Object pendingAction) {
        if (hasUnsavedChanges()) {
            String message = getString(R.string.saveandleave);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            int title = (flow == 1) ? R.string.about : R.string.tab_setting;
            builder.setTitle(title).setMessage(message).setPositiveButton(R.string.yes, new SaveChangesClickListener(this ,flow ,pendingAction));
            builder.setNegativeButton(R.string.cancel, new CheckboxRestoreListener(this));
            builder.setNeutralButton(R.string.no, new CancelSaveClickListener(this ,flow ,pendingAction));
            // Marks the dialog open so onStop can dismiss it; the Yes listener clears the flag
            // after navigating.
            dialogShowing = true;
            dialog = builder.show();
        } else {
            handleResult(flow, R.string.no, pendingAction);
        }
    }

    /**
     * Back uses flow 1, which only pops the fragment, so no tab tag is passed.
     */
    public final View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            confirmOrNavigate(1, null);
        }
    };

    /**
     * Blanks the stored login, meter, serial and project values, empties the history table, and
     * clears the four INIT_ contact values in both preferences and SettingsStore. It then clears
     * the serial label and resets demo state, its update date and the HbA1c offset.
     */
    public final View.OnClickListener resetListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            PrefsUtils.savePreference(getActivity(), "USERNAME", "");
            PrefsUtils.savePreference(getActivity(), "PASSWORD", "");
            PrefsUtils.savePreference(getActivity(), "METER", "");
            PrefsUtils.savePreference(getActivity(), "SERIAL_NO", "");
            PrefsUtils.savePreference(getActivity(), "PROJ_CODE", "");
            boolean demo = PreferenceHelper.getBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);
            SQLiteDatabase db = DbHelper.getInstance(getActivity()).getWritableDatabase();
            app.settings.SettingsStore settings = app.settings.SettingsStore.getInstance(db, demo);
            DemoDao demoDao;
            // DemoDao.instance is created lazily under the class lock, so concurrent clicks share
            // one instance bound to this database.
            synchronized (DemoDao.class) {
                if (DemoDao.instance == null) {
                    DemoDao.instance = new DemoDao(db);
                }
                demoDao = DemoDao.instance;
            }
            // Clear every row of the history table
            RecordDao table = (TeleHealthUrlTable) demoDao.table;
            ((SQLiteDatabase) table.database).delete((String) table.tableName, null, null);
            PrefsUtils.savePreference(getActivity(), "INIT_EMAIL", "");
            PrefsUtils.savePreference(getActivity(), "INIT_PHONE", "");
            PrefsUtils.savePreference(getActivity(), "INIT_FIRSTNAME", "");
            PrefsUtils.savePreference(getActivity(), "INIT_LASTNAME", "");
            // The same four keys also go through the SettingsStore opened for the current demo
            // flag, so both stores end up empty for them.
            java.util.HashMap<String, String> values = new java.util.HashMap<>();
            values.put("INIT_EMAIL", "");
            values.put("INIT_PHONE", "");
            values.put("INIT_FIRSTNAME", "");
            values.put("INIT_LASTNAME", "");
            settings.writeSettings(values);
            serialText.setText("");
            ((MainActivity) getActivity()).tabNavigator.demoDataLoader.resetDemoState(getActivity());
            PrefsUtils.savePreference(getActivity(), "DEMO_UPDATED_DATE", -1L);
            PrefsUtils.savePreference(getActivity(), "HBA1C_OFFSET", 0.0f);
        }
    };

    /**
     * Does only the demo-reset steps that also end resetListener, leaving stored account data
     * untouched.
     */
    public final View.OnClickListener syncListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            ((MainActivity) getActivity()).tabNavigator.demoDataLoader.resetDemoState(getActivity());
            PrefsUtils.savePreference(getActivity(), "DEMO_UPDATED_DATE", -1L);
        }
    };

    /**
     * Shared by the about text and the add button, and tells them apart by view id. Any other id
     * returns without effect.
     */
    public final View.OnClickListener addListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            int id = view.getId();
            if (id == R.id.about) {
                if (buttonLayout.getVisibility() == View.VISIBLE) {
                    buttonLayout.setVisibility(View.INVISIBLE);
                    uploadLayout.setVisibility(View.INVISIBLE);
                    aboutTapCount = 0;
                    return;
                }
                // Each tap counts up while buttonLayout is hidden; on the third tap (count 2 to 3)
                // the count resets and the layouts are shown.
                int count = aboutTapCount + 1;
                aboutTapCount = count;
                if (count == 3) {
                    aboutTapCount = 0;
                    View view2 = buttonLayout;
                    // buttonLayout is not VISIBLE on this path, so the flip shows it; uploadLayout
                    // flips from its own current state.
                    view2.setVisibility(view2.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                    View view3 = uploadLayout;
                    view3.setVisibility(view3.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                    return;
                }
                return;
            }
            if (id != R.id.btn_add) {
                return;
            }
            // Empty input shows a fill-field error and adds nothing.
            if (valueEdit.getText().length() > 0) {
                try {
                    // Text that fails localized parsing throws NumberFormatException and shows a
                    // format error; the field is cleared in both outcomes.
                    float hba1c = NumberUtils.parseFloatLocalized(valueEdit.getText().toString());
                    // The stored flag is read as an object and parsed from its string form, so
                    // only a value printing as "true" (any case) counts as demo.
                    boolean demoMode = Boolean.valueOf(PrefsUtils.getPreference(getActivity(), "DEMO_MODE", Boolean.FALSE).toString()).booleanValue();
                    MedicalRecord newRecord = new MedicalRecord();
                    newRecord.type2 = 1;
                    newRecord.datetime = System.currentTimeMillis();
                    newRecord.value1 = hba1c;
                    newRecord.measureSlot = 0;
                    newRecord.value8 = 0;
                    newRecord.extensionId = 1;
                    newRecord.isDemo = demoMode ? 1 : 0;
                    newRecord.recStatus2 = 1;
                    // Spinner position 0 selects the first type code pair; every other position
                    // selects the second.
                    if (typeSpinner.getSelectedItemPosition() == 0) {
                        newRecord.type = 0x5B;
                        newRecord.type1 = 0x0A;
                    } else {
                        newRecord.type = 0x5D;
                        newRecord.type1 = 0x0D;
                    }
                    ArrayList<MedicalRecord> records = new ArrayList<>();
                    records.add(newRecord);
                    // recordRepository is created in onCreateView, so adding works only once the
                    // view is built; the single record is wrapped in a list for insertRecords.
                    recordRepository.insertRecords(records);
                    UiUtils.showInfoDialog(getActivity(), getString(R.string.add_succ));
                } catch (NumberFormatException nfe) {
                    UiUtils.showInfoDialog(getActivity(), getString(R.string.in_format));
                }
                valueEdit.setText("");
            } else {
                UiUtils.showInfoDialog(getActivity(), getString(R.string.callwebservice_fill_field_error));
            }
        }
    };

    public final CompoundButton.OnCheckedChangeListener switchListener = new NoopCheckedChangeListener();

    /**
     * Tapping the contact text starts a file export. Offline, it shows a connect prompt and stops.
     * Online, it shows a non-cancelable progress dialog and runs FileSaveThread with a
     * MailFileHandler on the parent fragment manager.
     */
    public final View.OnClickListener udiListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            final FragmentActivity context = getActivity();
            final FragmentManager fragmentManager = getParentFragmentManager();
            if (!UnitConverter.isNetworkAvailable(context)) {
                new AlertDialog.Builder(context).setTitle(R.string.confirm).setMessage(R.string.connet_to_internet).show();
                return;
            }
            if (context != null) {
                ProcessDialogFragment processDialog = new ProcessDialogFragment();
                processDialog.show(fragmentManager, "FRAGMENT_PROCESS_DIALOG");
                ExportUtils.MailFileHandler mailFileHandler = new ExportUtils.MailFileHandler(context, fragmentManager);
                new ExportUtils.FileSaveThread(context, mailFileHandler).start();
            }
        }
    };

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    /**
     * Dismisses the save dialog only while ImportActivity.resumed is set and the dialog is still
     * marked open, then clears the flag so a later stop does not dismiss it again.
     */
    @Override
    public final void onStop() {
        super.onStop();
        if (ImportActivity.resumed && dialog != null && dialogShowing) {
            dialog.dismiss();
            dialogShowing = false;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, wires the listeners and loads stored state. Each toggle and its mirror
     * field get the same value here, so hasUnsavedChanges starts false.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about, container, false);
        backButton = view.findViewById(R.id.btn_back);
        demoSwitch = view.findViewById(R.id.sw_demo);
        aboutText = view.findViewById(R.id.about);
        serialText = view.findViewById(R.id.tv_serial_no);
        resetButton = view.findViewById(R.id.reset);
        demoButton = view.findViewById(R.id.demo);
        buttonLayout = view.findViewById(R.id.button_layout);
        uuidText = view.findViewById(R.id.tv_uuid);
        LinearLayout addRecordLayout = view.findViewById(R.id.ll_add_record);
        addButton = view.findViewById(R.id.btn_add);
        valueEdit = view.findViewById(R.id.et_value);
        typeSpinner = view.findViewById(R.id.sp_type);
        uploadLayout = view.findViewById(R.id.rl_uplaod_function);
        uploadSwitch = view.findViewById(R.id.sw_upload_switch);
        notifySwitch = view.findViewById(R.id.swTurnOffNotify);
        contactText = view.findViewById(R.id.tv_contact_info2);
        udiText = view.findViewById(R.id.tx_udi_info);
        backButton.setOnClickListener(backListener);
        resetButton.setOnClickListener(resetListener);
        demoButton.setOnClickListener(syncListener);
        // Both views share addListener, which branches on their ids.
        aboutText.setOnClickListener(addListener);
        addButton.setOnClickListener(addListener);
        notifySwitch.setOnCheckedChangeListener(switchListener);
        contactText.setOnClickListener(udiListener);
        demoMode = PreferenceHelper.getBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);
        demoSwitch.setChecked(demoMode);
        int insertTip = (Integer) PrefsUtils.getPreference(getActivity(), "INSERT_STRIP_TIP", 0);
        // INSERT_STRIP_TIP stores 1 for off. A stored 0 checks the switch and sets insertStripTip
        // true; a stored 1 leaves both off.
        notifySwitch.setChecked(insertTip != 1);
        insertStripTip = insertTip != 1;
        TextView aboutTextView = aboutText;
        java.util.Locale locale = getActivity().getResources().getConfiguration().locale;
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        String copyrightFormat = getActivity().getString(R.string.copyright);
        Object[] versionArgs = new Object[3];
        versionArgs[0] = year;
        Context context = requireContext();
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String versionName = "";
        try {
            versionName = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        versionArgs[1] = versionName;
        Context context2 = requireContext();
        PackageManager packageManager2 = context2.getPackageManager();
        String packageName2 = context2.getPackageName();
        int versionCode = -1;
        try {
            versionCode = packageManager2.getPackageInfo(packageName2, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        versionArgs[2] = versionCode;
        // The HTML is parsed and then turned back into a plain string, so the label shows text
        // without styling.
        aboutTextView.setText(Html.fromHtml(String.format(copyrightFormat, versionArgs)).toString());
        String serial = PrefsUtils.getPreference(getActivity(), "SERIAL_NO", "").toString();
        // The serial label is set only when a non-empty serial is stored; otherwise it keeps its
        // layout text.
        if (!android.text.TextUtils.isEmpty(serial)) {
            serialText.setText(serial);
        }
        typeSpinner.setSelection(0);
        SQLiteDatabase db = DbHelper.getInstance(getActivity()).getWritableDatabase();
        // Opens the record table used by the add button on the shared writable database.
        recordRepository = new MedicalRecordTable(db, 0);
        uuidText.setText(String.format("UUID : %s", app.nfc.m24lr.DeviceId.loadUuid(getActivity())));
        // UPLOAD_SWITCH is stored as the string "1" for on and anything else for off.
        uploadEnabled = ((String) PrefsUtils.getPreference(getActivity(), "UPLOAD_SWITCH", "0")).equals("1");
        uploadSwitch.setChecked(uploadEnabled);
        // The upload row starts hidden whatever its switch says; the about-text taps reveal it.
        uploadLayout.setVisibility(View.INVISIBLE);
        String udiInfo = String.format(getString(R.string.udi_info), "250701", ExportUtils.getVersionName(getActivity()));
        udiText.setText(udiInfo);
        return view;
    }

    public static final int initialState = 0;
}
