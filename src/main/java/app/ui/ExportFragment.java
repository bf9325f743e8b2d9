/*
 * Lets the user choose a measurement type, day range, note option, save type and e-mail address,
 * and stores each choice in preferences as it changes. The export button then either starts a CSV
 * export thread or shares two chart images. Sharing charts takes two passes: the first sets the
 * static chartPending flag and switches to the analysis tab. When an ExportFragment view is next
 * created with the flag still set, onViewCreated replays the click to send the static bitmaps.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;
import com.velveria.tdlink.hm2.view.KeyboardAwareRelativeLayout;
import com.velveria.tdlink.hm2.widget.edittext.AEditText;

import chart.ChartController;
import app.database.ExportUtils;
import app.database.PrefsUtils;
import app.database.UiUtils;
import unit.UnitConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public final class ExportFragment extends androidx.fragment.app.Fragment {

    /**
     * Static so it outlives this instance; true means the next export click sends the chart images
     * instead of switching tabs.
     */
    public static boolean chartPending;
    /**
     * Both must be non-null for a send; the send branch recycles and clears them after every
     * attempt, whether or not anything was sent.
     */
    public static Bitmap chartBitmap1, chartBitmap2;

    public MainActivity activity;
    /**
     * Child position of the checked day button, stored as ANALYSIS_DAY and turned into a day count
     * on CSV export.
     */
    public int analysisDay;
    /**
     * A type code from the button-id mapping (for example 5 for hb), not a child position.
     */
    public int analysisType;
    public String email;
    public ImageButton backButton, exportButton;
    public KeyboardAwareRelativeLayout rootLayout;
    public RadioGroup dayGroup, noteGroup, saveTypeGroup, typeGroup;
    public AEditText emailEdit;
    public RadioButton typeHbButton, typeLacButton, typeTgButton, typeUaButton;
    /**
     * Child positions of the checked note and save-type buttons; exportSaveType 1 selects the CSV
     * export, and any other value selects chart sharing.
     */
    public int exportNote;
    public int exportSaveType;

    /**
     * Hiding the keyboard clears focus, which runs focusListener and so stores any typed address.
     */
    public final KeyboardAwareRelativeLayout.KeyboardStateListener keyboardListener = new KeyboardAwareRelativeLayout.KeyboardStateListener() {
        @Override
        public void onKeyboardStateChanged(int i) {
            if (i == KeyboardAwareRelativeLayout.KEYBOARD_STATE_HIDE) {
                emailEdit.clearFocus();
            }
        }
    };

    /**
     * Shared by all four groups, told apart by group id; a preference is written only when the
     * value differs from the field, so re-checking the loaded choice stores nothing.
     */
    public final RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            if (((RadioButton) radioGroup.findViewById(id)).isChecked()) {
                // Day, note and save type store the button's position among the group's children,
                // so reordering the layout changes what a stored index means.
                int index = radioGroup.indexOfChild(radioGroup.findViewById(id));
                switch (radioGroup.getId()) {
                    case R.id.rg_day:
                        if (analysisDay != index) {
                            analysisDay = index;
                            PrefsUtils.savePreference(activity, "ANALYSIS_DAY", index);
                        }
                        break;
                    case R.id.rg_note:
                        if (exportNote != index) {
                            exportNote = index;
                            PrefsUtils.savePreference(activity, "EXPORT_NOTE", index);
                        }
                        break;
                    case R.id.rg_save_type:
                        if (exportSaveType != index) {
                            exportSaveType = index;
                            PrefsUtils.savePreference(activity, "EXPORT_SAVE_TYPE", index);
                        }
                        break;
                    case R.id.rg_type:
                        int val;
                        // The type group maps button ids to codes instead: ket 1, chol 2, tg 3, ua
                        // 4, hb 5, lac 6, and 0 for any other button.
                        switch (id) {
                            case R.id.rb_type_chol:
                                val = 2;
                                break;
                            case R.id.rb_type_hb:
                                val = 5;
                                break;
                            case R.id.rb_type_ket:
                                val = 1;
                                break;
                            case R.id.rb_type_lac:
                                val = 6;
                                break;
                            case R.id.rb_type_tg:
                                val = 3;
                                break;
                            case R.id.rb_type_ua:
                                val = 4;
                                break;
                            default:
                                val = 0;
                                break;
                        }
                        if (analysisType != val) {
                            analysisType = val;
                            PrefsUtils.savePreference(activity, "ANALYSIS_TYPE", val);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Keyboard back drops focus, which stores the address through focusListener, and then hands
     * the field to UiUtils.handleSoftInput.
     */
    public final AEditText.ImeBackListener imeBackListener = new AEditText.ImeBackListener() {

        @Override
        public void onImeBack(AEditText editText, String editTextContent) {
            editText.clearFocus();
            UiUtils.handleSoftInput(activity, editText, 8);
        }
    };

    public final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean focusChanged) {
            // Soft input is handled only on focus loss, but the text is compared on every focus
            // change; a differing value is copied into email and stored as EMAIL.
            if (!focusChanged) {
                UiUtils.handleSoftInput(activity, emailEdit, 4);
            }
            if (!email.equals(emailEdit.getText().toString())) {
                email = emailEdit.getText().toString();
                PrefsUtils.savePreference(activity, "EMAIL", email);
            }
        }
    };

    public final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // If the field had focus, clearing it runs focusListener first, so an address typed
            // just before the tap is already in email.
            emailEdit.clearFocus();
            switch (view.getId()) {
                case R.id.btn_export:
                    // From API 33 no storage permission is checked; below that, a missing
                    // permission means the tap only requests it under code 200 and exports
                    // nothing.
                    if (Build.VERSION.SDK_INT >= 33 || ContextCompat.checkSelfPermission(requireContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                        if (exportSaveType == 1) {
                            MainActivity mainActivity = activity;
                            androidx.fragment.app.FragmentManager fragmentManager = getParentFragmentManager();
                            if (!UnitConverter.isNetworkAvailable(mainActivity)) {
                                new AlertDialog.Builder(mainActivity).setTitle(R.string.confirm)
                                        .setMessage(R.string.connet_to_internet).show();
                            } else if (mainActivity != null) {
                                // The dialog is shown before the thread starts, and the
                                // MailAddressHandler built from the same manager and address is
                                // passed to the thread as its callback.
                                new ProcessDialogFragment().show(fragmentManager, "FRAGMENT_PROCESS_DIALOG");
                                ExportUtils.MailAddressHandler callback = new ExportUtils.MailAddressHandler(mainActivity, fragmentManager, email);
                                // Day option index -> number of days to export.
                                int days = analysisDay != 1 ? analysisDay != 2 ? analysisDay != 3 ? analysisDay != 4 ? 7 : 9999 : 90 : 30 : 14;
                                // Day index to days: 0 gives 7, 1 gives 14, 2 gives 30, 3 gives
                                // 90, 4 gives 9999, and any other index falls back to 7; a stored
                                // ANALYSIS_DAY of 2 exports 30 days.
                                new ExportUtils.CsvExportThread(mainActivity, callback, analysisType, days, exportNote).start();
                            }
                        } else if (chartPending) {
                            MainActivity mainActivity = activity;
                            String address = email;
                            Bitmap bitmap1 = chartBitmap1;
                            Bitmap bitmap2 = chartBitmap2;
                            if (!UnitConverter.isNetworkAvailable(mainActivity)) {
                                new AlertDialog.Builder(mainActivity).setTitle(R.string.confirm)
                                        .setMessage(R.string.connet_to_internet).show();
                            } else if (bitmap1 != null && bitmap2 != null && mainActivity != null) {
                                // Remove the chart images written by the previous send.
                                String oldFile1 = String.valueOf(PrefsUtils.getPreference(mainActivity, "SEND_TREND_CHART_FILE", ""));
                                // An empty stored path skips the delete for that image.
                                String oldFile2 = String.valueOf(PrefsUtils.getPreference(mainActivity, "SEND_TREND_CHART_FILE2", ""));
                                if (oldFile1.length() > 0) {
                                    File file = new File(oldFile1);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                                if (oldFile2.length() > 0) {
                                    File file = new File(oldFile2);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                                // Both images are saved under fixed names; if either comes back
                                // null nothing is shared and the old paths stay stored.
                                File file1 = ExportUtils.saveBitmap(mainActivity, bitmap1, "image1.png");
                                File file2 = ExportUtils.saveBitmap(mainActivity, bitmap2, "image2.png");
                                if (file1 != null && file2 != null) {
                                    // If FileProvider.getUriForFile throws, the exception is
                                    // dropped and the intent still goes out with whatever URIs
                                    // were added before it.
                                    ArrayList uris = new ArrayList<>();
                                    try {
                                        uris.add(FileProvider.getUriForFile(mainActivity, "com.velveria.tdlink.hm2.fileprovider", file1));
                                        uris.add(FileProvider.getUriForFile(mainActivity, "com.velveria.tdlink.hm2.fileprovider", file2));
                                    } catch (Exception e) {
                                        e.getMessage();
                                    }
                                    Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
                                    intent.setType("image/png");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
                                    String chooserTitle;
                                    // With an address the share is prefilled as an e-mail with
                                    // title, subject, body and recipient; with an empty address
                                    // only the images are attached.
                                    if (!address.isEmpty()) {
                                        intent.putExtra("android.intent.extra.TITLE",
                                                mainActivity.getString(R.string.email_title));
                                        intent.putExtra("android.intent.extra.SUBJECT",
                                                mainActivity.getString(R.string.email_title));
                                        intent.putExtra("android.intent.extra.TEXT",
                                                mainActivity.getString(R.string.email_content));
                                        intent.putExtra("android.intent.extra.EMAIL", new String[]{address});
                                        chooserTitle = "Send email...";
                                    } else {
                                        chooserTitle = "Send to...";
                                    }
                                    mainActivity.startActivity(Intent.createChooser(intent, chooserTitle));
                                    // The new paths are stored only after the chooser starts, so
                                    // the next send deletes these files.
                                    PrefsUtils.savePreference(mainActivity, "SEND_TREND_CHART_FILE", file1.getAbsolutePath());
                                    PrefsUtils.savePreference(mainActivity, "SEND_TREND_CHART_FILE2", file2.getAbsolutePath());
                                }
                            }
                            // Reached after every send attempt, including no network or missing
                            // bitmaps, so after a failed send the user must go back through the
                            // analysis tab.
                            chartPending = false;
                            if (chartBitmap1 != null) chartBitmap1.recycle();
                            if (chartBitmap2 != null) chartBitmap2.recycle();
                            chartBitmap1 = null;
                            chartBitmap2 = null;
                        } else {
                            // Set before leaving, so the next created ExportFragment view replays
                            // this click.
                            chartPending = true;
                            TabHost tabHost = activity.tabHost;
                            if (tabHost != null) {
                                tabHost.setCurrentTabByTag("TAB_ANALYSIS");
                            }
                            // Any open chart controller is closed under its own lock and its
                            // listener is detached, and then the shared reference is cleared.
                            ChartController controller = PagerFragment.sharedController;
                            if (controller != null) {
                                synchronized (controller) {
                                    controller.dialog.dismiss();
                                    if (controller.listener != null) {
                                        controller.listener = null;
                                    }
                                }
                            }
                            PagerFragment.sharedController = null;
                        }
                        break;
                    } else {
                        // A grant only logs in onRequestPermissionsResult, so the user has to tap
                        // export again.
                        requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 200);
                        break;
                    }
                case R.id.ib_back:
                    getParentFragmentManager().popBackStack();
                    break;
            }
        }
    };

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = (MainActivity) getActivity();
        // The fields are filled before the groups are checked, so the listener sees equal values
        // and writes nothing back; EXPORT_NOTE defaults to 1, the others to 0.
        analysisType = Integer.valueOf(PrefsUtils.getPreference(activity, "ANALYSIS_TYPE", 0).toString());
        analysisDay = Integer.valueOf(PrefsUtils.getPreference(activity, "ANALYSIS_DAY", 0).toString());
        exportSaveType = Integer.valueOf(PrefsUtils.getPreference(activity, "EXPORT_SAVE_TYPE", 0).toString());
        exportNote = Integer.valueOf(PrefsUtils.getPreference(activity, "EXPORT_NOTE", 1).toString());
        // Stored indexes are used directly as child positions, so each must be below its group's
        // child count.
        dayGroup.check(dayGroup.getChildAt(analysisDay).getId());
        // The type code goes through UiUtils.sanitizeChoice before it is used as a child position.
        typeGroup.check(typeGroup.getChildAt(UiUtils.sanitizeChoice(analysisType)).getId());
        saveTypeGroup.check(saveTypeGroup.getChildAt(exportSaveType).getId());
        noteGroup.check(noteGroup.getChildAt(exportNote).getId());
        email = PrefsUtils.getPreference(activity, "EMAIL", "").toString();
        if (email == null) {
            email = "";
        }
        emailEdit.setText(email);
        if (chartPending) {
            exportButton.performClick();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 200 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(">>>", "取得授權，可以執行動作了");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.export, container, false);
        rootLayout = (KeyboardAwareRelativeLayout) view.findViewById(R.id.root);
        backButton = (ImageButton) view.findViewById(R.id.ib_back);
        typeGroup = (RadioGroup) view.findViewById(R.id.rg_type);
        dayGroup = (RadioGroup) view.findViewById(R.id.rg_day);
        emailEdit = (AEditText) view.findViewById(R.id.et_email);
        saveTypeGroup = (RadioGroup) view.findViewById(R.id.rg_save_type);
        noteGroup = (RadioGroup) view.findViewById(R.id.rg_note);
        exportButton = (ImageButton) view.findViewById(R.id.btn_export);
        typeTgButton = (RadioButton) view.findViewById(R.id.rb_type_tg);
        typeUaButton = (RadioButton) view.findViewById(R.id.rb_type_ua);
        typeHbButton = (RadioButton) view.findViewById(R.id.rb_type_hb);
        typeLacButton = (RadioButton) view.findViewById(R.id.rb_type_lac);
        rootLayout.setOnKeyboardStateChangedListener(keyboardListener);
        typeGroup.setOnCheckedChangeListener(checkedChangeListener);
        dayGroup.setOnCheckedChangeListener(checkedChangeListener);
        saveTypeGroup.setOnCheckedChangeListener(checkedChangeListener);
        noteGroup.setOnCheckedChangeListener(checkedChangeListener);
        backButton.setOnClickListener(clickListener);
        emailEdit.setOnEditTextImeBackListener(imeBackListener);
        emailEdit.setOnFocusChangeListener(focusListener);
        exportButton.setOnClickListener(clickListener);
        // In a Taiwan locale the type buttons at child positions 3 and 4 stay visible but are
        // disabled.
        if (getResources().getConfiguration().getLocales().get(0).getCountry().equals(Locale.TAIWAN.getCountry())) {
            typeGroup.getChildAt(4).setEnabled(false);
            typeGroup.getChildAt(3).setEnabled(false);
        }
        // APP_DISPALY_PARAMS defaults to 7 and must be stored as an Integer for this cast; a value
        // of 3 hides the tg, ua, hb and lac buttons.
        if (((Integer) PrefsUtils.getPreference(getActivity(), "APP_DISPALY_PARAMS", Integer.valueOf(7))).intValue() == 3) {
            typeTgButton.setVisibility(View.GONE);
            typeUaButton.setVisibility(View.GONE);
            typeHbButton.setVisibility(View.GONE);
            typeLacButton.setVisibility(View.GONE);
        }

        return view;
    }
}
