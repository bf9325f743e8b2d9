/*
 * Screen for editing the telehealth upload settings: URL, site name, custom-URL flag and
 * auto-upload flag. onCreateView reads them from preferences into settingsMap as strings, with
 * "1"/"0" for the flags, and copies them into savedSettings. The URL field's IME-back listener,
 * hasUnsavedChanges and the upload button then update settingsMap from the views. saveSettings
 * writes back what differs from the snapshot and takes a new one, while the back button compares
 * the two maps and asks before leaving. onCreate must run before onCreateView, since the record
 * lookup uses the store it opens.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velveria.tdlink.hm2.ImportActivity;
import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;
import com.velveria.tdlink.hm2.UploadActivity;
import com.velveria.tdlink.hm2.UploadRecordService;
import com.velveria.tdlink.hm2.widget.actionsheet.TeleHealthWheelButton;
import com.velveria.tdlink.hm2.widget.edittext.AEditText;

import app.settings.SettingsStore;
import app.health.db.MedicalRecordTable;
import format.DateFormatter;
import model.LocaleEntry;
import unit.UnitConverter;
import prefs.PreferenceHelper;
import app.telehealth.DatabaseSchema;
import app.telehealth.UploadStatus;
import app.database.DbHelper;
import app.database.PrefsUtils;
import app.database.UiUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public final class UploadServiceFragment extends Fragment {
    /**
     * Passed to telehealthButton in onCreateView to receive wheel selections.
     */
    public final TelehealthSelectListener urlSelectListener = new TelehealthSelectListener(this);
    /**
     * Commits typed text when the keyboard is closed with Back. The text becomes a custom
     * TELEHEALTH_URL, and auto-upload stays available only while that text is non-empty.
     */
    public final AEditText.ImeBackListener urlEditListener = new AEditText.ImeBackListener() {
        @Override
        public final void onImeBack(AEditText text, String value) {
            text.setFocusable(false);
            text.setFocusableInTouchMode(false);
            UiUtils.handleSoftInput(requireActivity(), text, 4);
            String url = text.getText().toString();
            settingsMap.put("TELEHEALTH_URL", url);
            settingsMap.put("IS_CUSTOM_TELEHEALTH_URL", "1");
            String knownName = findKnownUrl(UploadServiceFragment.this, url);
            // Text equal to a known site name, ignoring case, keeps that name in its stored
            // spelling. Otherwise, text equal to a known site URL yields the name at the same
            // index. Otherwise the site name becomes "".
            String siteName = TextUtils.isEmpty(knownName) ? findKnownSiteName(UploadServiceFragment.this, url) : knownName;
            settingsMap.put("TELEHEALTH_SITE_NAME", siteName);
            if (url.length() > 0) {
                autoUploadToggle.setEnabled(true);
            } else {
                // With an empty URL, AUTO_UPLOAD is forced to "0" and the toggle ends unchecked
                // and disabled.
                settingsMap.put("AUTO_UPLOAD", "0");
                autoUploadToggle.setEnabled(true);
                autoUploadToggle.setChecked(false);
                autoUploadToggle.setEnabled(false);
            }
        }
    };
    /**
     * Commits pending edits and saves the settings. It then checks the preconditions in a fixed
     * order and either starts UploadActivity or shows the first failure as a message.
     */
    public final View.OnClickListener uploadClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // Flush an unfinished edit into settingsMap before anything is compared or saved.
            if (telehealthButton.isFocused()) {
                urlEditListener.onImeBack(telehealthButton, telehealthButton.getText().toString());
            }
            String savedUrl = savedSettings.get("TELEHEALTH_URL");
            String currentText = telehealthButton.getText().toString();
            long lastUploadTime = Long.valueOf(PrefsUtils.getPreference(requireActivity(), "LAST_UPLOAD_TIME", Long.valueOf(0L)).toString()).longValue();
            String savedSiteName = "";
            // Look up the display name of the saved URL among the locale's upload records; with no
            // match the name stays empty.
            Iterator it = uploadRecords.iterator();
            while (it.hasNext()) {
                LocaleEntry item = (LocaleEntry) it.next();
                if (savedUrl.equalsIgnoreCase(item.url)) {
                    savedSiteName = item.name;
                    break;
                }
            }
            // If the saved URL has no known name, or that name differs from the field text, a
            // nonzero LAST_UPLOAD_TIME is reset to 0. With 0 stored, onStart shows the no-records
            // text instead of a time. Example: saved name A, field shows B, time nonzero → time
            // set to 0.
            if ((savedSiteName.length() == 0 || !savedSiteName.equalsIgnoreCase(currentText)) && lastUploadTime != 0L) {
                PrefsUtils.savePreference(requireActivity(), "LAST_UPLOAD_TIME", Long.valueOf(0L));
            }
            // Called only for its side effects: it syncs the custom URL and the toggle state into
            // settingsMap; the returned flag is ignored.
            hasUnsavedChanges();
            // Persist the synced values and re-snapshot before validating.
            saveSettings(UploadServiceFragment.this);
            UploadStatus status = UploadStatus.NoError;
            // The check order decides which message wins: no network, then a blank URL, then no
            // meter records for the current demo-mode flag, then a URL that fails
            // Patterns.WEB_URL.
            if (!UnitConverter.isNetworkAvailable(requireActivity())) {
                status = UploadStatus.NoInternet;
            } else {
                String url = settingsMap.get("TELEHEALTH_URL");
                if (TextUtils.isEmpty(url.trim())) {
                    status = UploadStatus.UnknownURL;
                } else {
                    boolean demoMode = PreferenceHelper.getBoolean(requireActivity(), "DEMO_MODE", false);
                    if (recordStore.queryMeterRecords(demoMode).size() == 0) {
                        status = UploadStatus.NoUploadRecord;
                    } else if (url.length() == 0 || !Patterns.WEB_URL.matcher(url).matches()) {
                        status = UploadStatus.InvalidURL;
                    }
                }
            }
            String message;
            switch (status) {
                case UnknownURL:
                    message = requireActivity().getString(R.string.upload_message_url_is_empty);
                    break;
                case InvalidURL:
                    message = requireActivity().getString(R.string.upload_message_url_error);
                    break;
                case NoInternet:
                    message = requireActivity().getString(R.string.connet_to_internet);
                    break;
                case NoUploadRecord:
                    message = getString(R.string.upload_message_no_record_to_upload);
                    break;
                default:
                    message = "";
                    break;
            }
            // An empty message means every check passed.
            if (TextUtils.isEmpty(message)) {
                // Clear the service's shared upload state before UploadActivity starts.
                UploadRecordService.uploadState = 0;
                UploadRecordService.uploadMessage = "";
                Intent intent = new Intent(requireActivity(), UploadActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                requireActivity().startActivity(intent);
            } else {
                // The alert appears only when fragment "h2" hosts a child tagged
                // "SettingFragment"; if either is missing, the failure is not shown.
                FragmentManager manager = requireActivity().getSupportFragmentManager();
                Fragment hostFragment = manager.findFragmentByTag("h2");
                if (hostFragment != null) {
                    Fragment settingFragment = hostFragment.getChildFragmentManager().findFragmentByTag("SettingFragment");
                    if (settingFragment != null) {
                        FragmentManager settingManager = settingFragment.getParentFragmentManager();
                        AlertMessageDialogFragment dialog = new AlertMessageDialogFragment();
                        Bundle bundle = new Bundle();
                        // Stored with putSerializable; AlertMessageDialogFragment reads it back
                        // with getString, which works because the value is a String.
                        bundle.putSerializable("MESSAGE", message);
                        dialog.setArguments(bundle);
                        dialog.show(settingManager, "FRAGMENT_ALERT_DIALOG");
                    }
                }
            }
        }
    };
    /**
     * Runs the unsaved-changes check with caller form 1.
     */
    public final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            handleBackPressed(1, null);
        }
    };
    /**
     * LocaleEntry items from filterByLocale, searched by URL to find display names.
     */
    public ArrayList uploadRecords;
    /**
     * Working copy of the four settings, as strings with "1"/"0" for the flags; filled in
     * onCreateView.
     */
    public HashMap<String, String> settingsMap;
    /**
     * Snapshot of settingsMap from the last load or save; hasUnsavedChanges compares against it.
     */
    public HashMap<String, String> savedSettings;
    public MedicalRecordTable recordStore;
    public SQLiteDatabase database;
    public SettingsStore uploadRecordDao;
    public ImageButton backButton;
    public TeleHealthWheelButton telehealthButton;
    public ToggleButton autoUploadToggle;
    public ImageButton uploadButton;
    public TextView statusText;
    public AlertDialog alertDialog;
    /**
     * Set true when the leave prompt is shown, and held true during the pop and tab change in
     * afterShowAlertDialog.
     */
    public boolean switchingTab;

    /**
     * Writes settingsMap to preferences. URL and site name are written only when they differ from
     * savedSettings, and each such change also resets LAST_UPLOAD_TIME to 0. Both maps must hold
     * all four keys, or the toString calls throw NullPointerException. It ends by re-snapshotting,
     * so the URL and name compare equal afterwards.
     */
    public static void saveSettings(UploadServiceFragment uploadfrag) {
        if (!uploadfrag.settingsMap.get("TELEHEALTH_URL").toString().equals(uploadfrag.savedSettings.get("TELEHEALTH_URL").toString())) {
            PrefsUtils.savePreference(uploadfrag.requireActivity(), "LAST_UPLOAD_TIME", 0L);
            PrefsUtils.savePreference(uploadfrag.requireActivity(), "TELEHEALTH_URL", uploadfrag.settingsMap.get("TELEHEALTH_URL").toString());
        }
        if (!uploadfrag.settingsMap.get("TELEHEALTH_SITE_NAME").toString().equals(uploadfrag.savedSettings.get("TELEHEALTH_SITE_NAME").toString())) {
            PrefsUtils.savePreference(uploadfrag.requireActivity(), "LAST_UPLOAD_TIME", 0L);
            PrefsUtils.savePreference(uploadfrag.requireActivity(), "TELEHEALTH_SITE_NAME", uploadfrag.settingsMap.get("TELEHEALTH_SITE_NAME").toString());
        }
        // The two flags are written as booleans on every call.
        PrefsUtils.savePreference(uploadfrag.requireActivity(), "AUTO_UPLOAD", uploadfrag.settingsMap.get("AUTO_UPLOAD") == "1");
        PrefsUtils.savePreference(uploadfrag.requireActivity(), "IS_CUSTOM_TELEHEALTH_URL", uploadfrag.settingsMap.get("IS_CUSTOM_TELEHEALTH_URL").toString() == "1");
        uploadfrag.snapshotSettings();
    }

    /**
     * Returns the SITE_NAMES entry equal to siteName ignoring case, in its stored spelling. Empty
     * or null input and no match both give "", and the first match wins.
     */
    public static String findKnownUrl(UploadServiceFragment uploadfrag, String siteName) {
        if (!TextUtils.isEmpty(siteName)) {
            int i = 0;
            while (true) {
                if (i >= DatabaseSchema.SITE_NAMES.length) {
                    break;
                } else if (siteName.equalsIgnoreCase(DatabaseSchema.SITE_NAMES[i])) {
                    return DatabaseSchema.SITE_NAMES[i];
                } else {
                    i++;
                }
            }
        }
        return "";
    }

    /**
     * Maps a URL to a name through parallel arrays: a case-insensitive match at SITE_URLS[i]
     * returns SITE_NAMES[i], so SITE_NAMES must be at least as long as SITE_URLS. Empty input or
     * no match gives "".
     */
    public static String findKnownSiteName(UploadServiceFragment uploadfrag, String siteUrl) {
        if (!TextUtils.isEmpty(siteUrl)) {
            int i = 0;
            while (true) {
                if (i >= DatabaseSchema.SITE_URLS.length) {
                    break;
                } else if (siteUrl.equalsIgnoreCase(DatabaseSchema.SITE_URLS[i])) {
                    return DatabaseSchema.SITE_NAMES[i];
                } else {
                    i++;
                }
            }
        }
        return "";
    }

    /**
     * Alert with a data-upload title and an OK button that shows the text passed under the
     * "MESSAGE" argument.
     */
    public static final class AlertMessageDialogFragment extends DialogFragment {
        public String message;

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder alert = new AlertDialog.Builder(requireActivity());
            alert.setTitle(R.string.data_upload).setMessage(this.message).setPositiveButton(R.string.ok, new DismissClickListener());
            return alert.create();
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // onCreate runs before onCreateDialog, so the message is set when the dialog is built;
            // requireArguments throws if no arguments were set.
            this.message = this.requireArguments().getString("MESSAGE");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The demo-mode flag selects which SettingsStore instance serves the upload records.
        boolean demoMode = PreferenceHelper.getBoolean(requireActivity(), "DEMO_MODE", false);
        this.database = DbHelper.getInstance(requireActivity()).getWritableDatabase();
        this.uploadRecordDao = SettingsStore.getInstance(this.database, demoMode);
        this.recordStore = new MedicalRecordTable(this.database, 0);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.upload_service, container, false);
        this.backButton = (ImageButton) view.findViewById(R.id.btn_back);
        this.telehealthButton = (TeleHealthWheelButton) view.findViewById(R.id.list_telehealth_url);
        this.autoUploadToggle = (ToggleButton) view.findViewById(R.id.auto_upload);
        this.uploadButton = (ImageButton) view.findViewById(R.id.ib_upload);
        this.statusText = (TextView) view.findViewById(R.id.tv_upload_status);
        this.backButton.setOnClickListener(this.backClickListener);
        this.telehealthButton.setOnResultListener(this.urlSelectListener);
        this.telehealthButton.setOnEditTextImeBackListener(this.urlEditListener);
        this.uploadButton.setOnClickListener(this.uploadClickListener);
        String oldDbUrl = PrefsUtils.getPreference(requireActivity(), "TELEHEALTH_URL", "").toString();
        if (!TextUtils.isEmpty(oldDbUrl)) {
            // Replace a stored URL with the known site URL that differs from it only in protocol
            try {
                // Host plus path must match a known URL while the protocol differs. An unparsable
                // stored URL leaves the value as is. A known URL that fails to parse stops the
                // scan, so later entries go unchecked.
                String protocol = new URL(oldDbUrl).getProtocol();
                String domain = new URL(oldDbUrl).getHost() + new URL(oldDbUrl).getPath();
                String[] strArr = DatabaseSchema.SITE_URLS;
                for (String url : strArr) {
                    String itemProtocol = new URL(url).getProtocol();
                    if (domain.equals(new URL(url).getHost() + new URL(url).getPath()) && !protocol.equals(itemProtocol)) {
                        PrefsUtils.savePreference(requireActivity(), "TELEHEALTH_URL", url);
                        break;
                    }
                }
            } catch (MalformedURLException e) {
            }
        }
        this.uploadRecords = this.uploadRecordDao.filterByLocale(requireActivity());
        this.settingsMap = new HashMap<>();
        // Read again after the rewrite above, so a replaced URL is the one loaded.
        String strUrl = PrefsUtils.getPreference(requireActivity(), "TELEHEALTH_URL", "").toString();
        String strSiteName = PrefsUtils.getPreference(requireActivity(), "TELEHEALTH_SITE_NAME", "").toString();
        boolean blnIsCustomUrl = PreferenceHelper.getBoolean(requireActivity(), "IS_CUSTOM_TELEHEALTH_URL", false);
        boolean blnAutoUpload = Boolean.valueOf(PrefsUtils.getPreference(requireActivity(), "AUTO_UPLOAD", false).toString()).booleanValue();
        this.settingsMap.put("TELEHEALTH_URL", strUrl);
        this.settingsMap.put("TELEHEALTH_SITE_NAME", strSiteName);
        // The flags are kept in the map as "1"/"0" strings.
        this.settingsMap.put("IS_CUSTOM_TELEHEALTH_URL", blnIsCustomUrl ? "1" : "0");
        this.settingsMap.put("AUTO_UPLOAD", blnAutoUpload ? "1" : "0");
        this.autoUploadToggle.setChecked(blnAutoUpload);
        // A non-custom URL is shown by name: the saved site name if one is set, else the name of
        // the record whose URL matches ignoring case; no match leaves the field unchanged. A
        // custom URL is shown as stored.
        if (!blnIsCustomUrl) {
            if (!TextUtils.isEmpty(strSiteName)) {
                this.telehealthButton.setText(strSiteName);
            } else {
                Iterator it = this.uploadRecords.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    LocaleEntry item = (LocaleEntry) it.next();
                    if (strUrl.toLowerCase(Locale.US).equals(item.url.toLowerCase(Locale.US))) {
                        this.telehealthButton.setText(item.name);
                        break;
                    }
                }
            }
        } else if (!TextUtils.isEmpty(strUrl)) {
            this.telehealthButton.setText(strUrl);
        }
        // Auto-upload can be toggled only when the field shows some text.
        this.autoUploadToggle.setEnabled(this.telehealthButton.getText().length() > 0);
        // Take the baseline, so a freshly loaded screen reports no unsaved changes.
        snapshotSettings();
        new Handler().postDelayed(new PostDelayTask(), 500L);
        return view;
    }

    /**
     * Shows the last upload time formatted for the current locale, or the no-records text when
     * LAST_UPLOAD_TIME is 0 or unset.
     */
    @Override
    public final void onStart() {
        long lngLastUploadTime;
        super.onStart();
        lngLastUploadTime = Long.valueOf(PrefsUtils.getPreference(requireActivity(), "LAST_UPLOAD_TIME", (Long) 0L).toString()).longValue();
        Calendar lastUploadTime = Calendar.getInstance();
        if (lngLastUploadTime != 0) {
            lastUploadTime.setTimeInMillis(lngLastUploadTime);
            this.statusText.setText(requireActivity().getResources().getString(R.string.last_upload_time) + " " + DateFormatter.formatDate(requireActivity(), requireActivity().getResources().getConfiguration().locale, lastUploadTime.getTime(), true, false));
            return;
        }
        this.statusText.setText(requireActivity().getResources().getString(R.string.no_upload_records));
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Dismiss this screen's open dialogs on stop; the leave prompt is dismissed only while
        // ImportActivity.resumed is set.
        if (this.telehealthButton.dialog != null) {
            this.telehealthButton.dialog.dismiss();
        }
        if (ImportActivity.resumed && this.alertDialog != null) {
            this.alertDialog.dismiss();
        }
    }

    /**
     * Carries out the leave decision. Caller form 1 (back button) pops the parent fragment's child
     * back stack. Caller form 2 returns to TAB_SETTING on Cancel, and otherwise pops this screen
     * and switches to the tab tagged param.toString(). Values other than 0, 1 and 2 do nothing.
     */
    public final void afterShowAlertDialog(int callerForm, int answer, Object param) {
        switch (callerForm) {
            case 0:
                throw new NullPointerException();
            case 1:
                Log.e("aaa", "+++ afterShowAlertDialog BACK");
                getParentFragment().getChildFragmentManager().popBackStack();
                return;
            case 2:
                TabHost tabHost = ((MainActivity) requireActivity()).tabHost;
                if (tabHost != null) {
                    if (answer == R.string.cancel) {
                        tabHost.setCurrentTabByTag("TAB_SETTING");
                        return;
                    }
                    // switchingTab is true only across the pop and the tab change.
                    this.switchingTab = true;
                    getParentFragmentManager().popBackStack();
                    tabHost.setCurrentTabByTag(param.toString());
                    this.switchingTab = false;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Copies the four keys into a new map, so later edits to settingsMap leave the snapshot
     * untouched. A null settingsMap clears the snapshot.
     */
    public final void snapshotSettings() {
        if (this.settingsMap != null) {
            this.savedSettings = new HashMap<>();
            this.savedSettings.put("TELEHEALTH_URL", this.settingsMap.get("TELEHEALTH_URL"));
            this.savedSettings.put("TELEHEALTH_SITE_NAME", this.settingsMap.get("TELEHEALTH_SITE_NAME"));
            this.savedSettings.put("AUTO_UPLOAD", this.settingsMap.get("AUTO_UPLOAD"));
            this.savedSettings.put("IS_CUSTOM_TELEHEALTH_URL", this.settingsMap.get("IS_CUSTOM_TELEHEALTH_URL"));
            return;
        }
        this.savedSettings = null;
    }

    /**
     * First updates settingsMap from the views: it commits a focused edit, takes a custom URL from
     * the field text and takes the auto-upload flag from the toggle. It then returns true at the
     * first difference from savedSettings in URL, site name, auto-upload flag and custom flag, in
     * that order. savedSettings must be non-null.
     */
    public final boolean hasUnsavedChanges() {
        if (this.telehealthButton != null && this.telehealthButton.isFocused()) {
            this.urlEditListener.onImeBack(this.telehealthButton, this.telehealthButton.getText().toString());
        }
        // For a custom URL the field text is the URL itself, so text typed without an IME-back
        // commit is picked up here.
        if (this.settingsMap.get("IS_CUSTOM_TELEHEALTH_URL") == "1" && !this.settingsMap.get("TELEHEALTH_URL").equals(this.telehealthButton.getText().toString())) {
            this.settingsMap.put("TELEHEALTH_URL", this.telehealthButton.getText().toString());
        }
        this.settingsMap.put("AUTO_UPLOAD", this.autoUploadToggle.isChecked() ? "1" : "0");
        if (this.settingsMap != null) {
            if (!this.savedSettings.get("TELEHEALTH_URL").equals(this.settingsMap.get("TELEHEALTH_URL"))) {
                return true;
            }
            if (!this.savedSettings.get("TELEHEALTH_SITE_NAME").equals(this.settingsMap.get("TELEHEALTH_SITE_NAME"))) {
                return true;
            }
            this.settingsMap.put("AUTO_UPLOAD", this.autoUploadToggle.isChecked() ? "1" : "0");
            if (this.savedSettings.get("AUTO_UPLOAD") != this.settingsMap.get("AUTO_UPLOAD")) {
                return true;
            }
            if (this.savedSettings.get("IS_CUSTOM_TELEHEALTH_URL") != this.settingsMap.get("IS_CUSTOM_TELEHEALTH_URL")) {
                return true;
            }
        } else if (this.savedSettings != null) {
            return true;
        }
        return false;
    }

    /**
     * With unsaved changes, it replaces any previous alert with a Yes / Cancel / No prompt titled
     * by callerForm (1 for the telehealth screen, else settings). Without changes it calls
     * afterShowAlertDialog directly, as if No had been chosen.
     */
    public final void handleBackPressed(int callerForm, Object param) {
        Log.e("aaa", "+++ onBackPressed BACK");
        if (hasUnsavedChanges()) {
            String strAlertMessage = getString(R.string.saveandleave);
            if (this.alertDialog != null) {
                this.alertDialog.dismiss();
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(requireActivity());
            alert.setTitle(callerForm == 1 ? R.string.telehealth_service : R.string.tab_setting).setMessage(strAlertMessage).setPositiveButton(R.string.yes, new PositiveClickListener(this, callerForm, param));
            alert.setNegativeButton(R.string.cancel, new ResetFlagClickListener(this));
            alert.setNeutralButton(R.string.no, new NegativeClickListener(this, callerForm, param));
            this.switchingTab = true;
            this.alertDialog = alert.show();
            return;
        }
        afterShowAlertDialog(callerForm, R.string.no, param);
    }
}
