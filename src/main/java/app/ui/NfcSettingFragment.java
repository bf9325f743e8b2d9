/*
 * Backs a settings screen whose controls edit a pending copy of meter-related preferences before
 * anything is stored. onCreateView loads each preference into a SettingEntry that holds both the
 * saved value and the current value, then sets the widgets from the same preferences. The radio
 * and toggle listeners send every change through setStringValue or setIntValue, which touch only
 * currentValue. hasUnsavedChanges compares the two copies, confirmUnsavedThen asks the user before
 * leaving when they differ, and navigateAfterSave pops this screen or switches tabs. saveChanges
 * writes each changed entry to the preferences and to SettingsStore, while NFC reading is started
 * in onResume and stopped in onPause.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.meter.RangeTimePickerDialog;
import app.telehealth.DefaultSettings;
import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;
import com.velveria.tdlink.hm2.widget.actionsheet.GlucoseWheelButton;
import app.settings.SettingsStore;
import dialog.MessageDialogFragment;
import nfc.NfcHelper;
import prefs.PreferenceHelper;
import unit.UnitConverter;
import app.database.DbHelper;
import app.database.PrefsUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public final class NfcSettingFragment extends Fragment {
    /**
     * Passed as the default to PrefsUtils.getPreference for the three integer settings, so those
     * reads return an Integer that can be cast at once; the string settings use string defaults
     * instead.
     */
    public static final int ZERO = 0;

    /**
     * Handed on as the callback of the HealthTargetFragment that navigateAfterSave opens; nothing
     * in this class assigns it.
     */
    public SettingFragment settingsHost;

    public ImageButton backButton, helpButton;
    public RadioGroup unitGroup, cholGroup, uaGroup;
    public ToggleButton syncToggle;
    public TextView clock1Label, clock2Label, clock3Label, clock4Label, timeFormatLabel;
    public ToggleButton clock1Toggle, clock2Toggle, clock3Toggle, clock4Toggle, clearMemoryToggle, timeFormat24Toggle, buzzerToggle;
    public GlucoseWheelButton acLowWheel, acHighWheel, pcLowWheel, pcHighWheel, genLowWheel, genHighWheel;
    public ImageButton goSettingButton;

    public final int[] defaultValues = new int[]{
        255, 255, 163, 255, 21, 17, 9, 15, 14, 20, 132, 15, 0, 0, 240, 0, 9, 5, 10, 10, 11, 15, 13,
        20, 70, 130, 70, 180, 70, 120, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255,
        255, 244, 24
    };

    /**
     * One editable setting: key is the preference name, savedValue is the value last read or
     * saved, and currentValue is the value the widgets last set. kind picks how saveChanges stores
     * it: 0 parses currentValue as an int and 1 stores the string. Any other kind is only sent to
     * SettingsStore.
     */
    public final class SettingEntry {
        public String key, savedValue;
        public int kind;
        public String currentValue;
    }

    /**
     * Raw list of SettingEntry, filled by onCreateView in a fixed order; every access casts its
     * elements back to SettingEntry. Keys are found by a linear scan, so the first entry with a
     * given key wins.
     */
    public final ArrayList entries = new ArrayList();
    /**
     * Only a scratch reference used while onCreateView builds the entries; afterwards it points at
     * the last entry added.
     */
    public SettingEntry currentEntry;

    /**
     * Opened in onCreateView on the writable app database together with the demo-mode flag;
     * saveChanges sends each changed setting to it one key at a time.
     */
    public SettingsStore settingsStore;
    public NfcHelper nfcReader;

    /**
     * False while onCreateView restores the toggles from stored values, so that turning a clock
     * toggle on there opens no time picker; it is set true once all widgets are restored.
     */
    public boolean ready = false;
    /**
     * Set by hasUnsavedChanges when it finds a difference and cleared only by saveChanges.
     */
    public boolean hasPendingChanges = false;
    /**
     * Holds the NFC-unavailable message so that it is shown at most once per view and can be
     * dismissed in onDestroyView.
     */
    public MessageDialogFragment nfcAlertDialog;

    public final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // The back button goes through the unsaved-changes check with destination 1, which
            // navigateAfterSave treats as popping this screen off the back stack.
            confirmUnsavedThen(1, null);
        }
    };
    /**
     * Set true before the save prompt is shown and around the tab change in navigateAfterSave;
     * this class clears it only after switching tabs there.
     */
    public boolean tabSwitching;

    /**
     * Shared by the glucose, CHOL and UA unit groups; the checked id alone tells which setting
     * changed, because each group's buttons have distinct ids.
     */
    public final RadioGroup.OnCheckedChangeListener unitCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(RadioGroup group, int checkedId) {
            // An empty key means the id matched no case: no setting is recorded, but the colours
            // are still updated.
            String key = "", value = "";
            switch (checkedId) {
                case R.id.rb_unit1:
                    key = "GLUCOSE_UNIT";
                    value = "0";
                    // Switching the glucose unit redraws the six target wheels in the new unit;
                    // refreshTargetLabels reads the group's checked id, which already holds the
                    // new choice when this listener runs.
                    refreshTargetLabels();
                    break;
                case R.id.rb_unit2:
                    key = "GLUCOSE_UNIT";
                    value = "1";
                    refreshTargetLabels();
                    break;
                case R.id.rb_chol1:
                    key = "CHOL_UNIT";
                    value = "0";
                    break;
                case R.id.rb_chol2:
                    key = "CHOL_UNIT";
                    value = "1";
                    break;
                case R.id.rb_ua1:
                    key = "UA_UNIT";
                    value = "0";
                    break;
                case R.id.rb_ua2:
                    key = "UA_UNIT";
                    value = "1";
                    break;
            }
            if (key.length() > 0) setStringValue(key, value);
            // Every child of the group is cast to RadioButton, so a group must hold only radio
            // buttons; the checked one is drawn white and the rest grey.
            for (int i = 0; i < group.getChildCount(); i++) {
                RadioButton rb = (RadioButton) group.getChildAt(i);
                rb.setTextColor(rb.getId()==checkedId ? Color.WHITE : Color.GRAY);
            }
        }
    };
    /**
     * Clock toggles go through handleClockSwitch, which may open a time picker. The other toggles
     * store 1 or 0: as the string "1" or "0" for time sync, and as an int for the rest.
     */
    public final CompoundButton.OnCheckedChangeListener toggleCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.sw_sync: setStringValue("TIME_SYNC", isChecked ? "1" : "0"); break;
                case R.id.sw_clock1: handleClockSwitch(NfcSettingFragment.this, clock1Label, buttonView, isChecked, "CLOCK1"); break;
                case R.id.sw_clock2: handleClockSwitch(NfcSettingFragment.this, clock2Label, buttonView, isChecked, "CLOCK2"); break;
                case R.id.sw_clock3: handleClockSwitch(NfcSettingFragment.this, clock3Label, buttonView, isChecked, "CLOCK3"); break;
                case R.id.sw_clock4: handleClockSwitch(NfcSettingFragment.this, clock4Label, buttonView, isChecked, "CLOCK4"); break;
                case R.id.sw_clearMemory: handleSwitchChange(NfcSettingFragment.this, buttonView, isChecked, "CLEARMEMORY_SYNC"); break;
                case R.id.sw_time_12_24: handleSwitchChange(NfcSettingFragment.this, buttonView, isChecked, "TIME_24_12_SYNC"); break;
                case R.id.sw_buzzer: handleSwitchChange(NfcSettingFragment.this, buttonView, isChecked, "BUZZER_SYNC"); break;
            }
        }
    };
    /**
     * Time of the last accepted tap on the go-setting button, in milliseconds since the epoch.
     */
    public long lastClickTime = 0;
    public final View.OnClickListener goSettingClickListener = new View.OnClickListener() {
        @Override public final void onClick(View v) {
            long current = System.currentTimeMillis();
            // Taps less than a second apart are dropped: if a tap was accepted at 10 000 ms, a tap
            // at 10 600 ms returns here and a tap at 11 200 ms goes through.
            if (current - lastClickTime < 1000) return;
            lastClickTime = System.currentTimeMillis();
            // The navigation is posted 5 ms later on the current thread's looper, so it runs after
            // this click has been handled.
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    // Marks that leaving this screen should open the health target screen instead
                    // of only popping; navigateAfterSave reads and clears it.
                    openHealthTargetOnReturn = true;
                    // The fragment registered under the tag "k1" runs the unsaved-changes check;
                    // if no fragment has that tag, the tap does nothing beyond setting the flag.
                    Fragment fragmentHolder = getParentFragmentManager().findFragmentByTag("k1");
                    if(fragmentHolder != null) ((NfcSettingFragment)fragmentHolder).confirmUnsavedThen(1, null);
                }
            }, 5);
        }
    };


    /**
     * Read by navigateAfterSave for destination 1: when true, the pop is followed by a fade to
     * HealthTargetFragment.
     */
    public boolean openHealthTargetOnReturn = false;

    public final View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // The cast requires the host activity to be MainActivity; its support fragment manager
            // shows the dialog.
            FragmentActivity context = (MainActivity) requireActivity();
            // This listener overrides nothing, so the help dialog reports back to no one here.
            HelpDialogFragment.HelpListener emptyResultCallback = new HelpDialogFragment.HelpListener() {};
            HelpDialogFragment dialogFragment = new HelpDialogFragment();
            Bundle bundle = new Bundle();
            // The help dialog receives a layout id under the key HELP_DRAWABLE_ID.
            bundle.putInt("HELP_DRAWABLE_ID", R.layout.help_nfc_meter);
            dialogFragment.setArguments(bundle);
            dialogFragment.listener = emptyResultCallback;
            dialogFragment.show(context.getSupportFragmentManager(), "FRAGMENT_NFC_HELP_DIALOG");

        }
    };

    /**
     * Static, so the toggle listener passes the fragment in explicitly. Turning a clock on while
     * ready asks for a time through a picker that starts at the current hour and minute, and the
     * result goes to a TimeSetListener. Turning a clock off writes "00:00" to both the label and
     * the pending value, which is the same string onCreateView reads as an unset clock. The outTv
     * and pref arguments are used only in the off branch.
     */
    public static void handleClockSwitch(NfcSettingFragment fragment, TextView outTv, CompoundButton btn, boolean isChecked, String pref) {
        if (isChecked) {
            if (fragment.ready) {
                TextView tv = null;
                String prefKey = "";
                // The label and key are chosen again from the button id; for the four clock ids
                // they match the arguments the listener passed in.
                switch (btn.getId()) {
                    case R.id.sw_clock1: tv = fragment.clock1Label; prefKey = "CLOCK1"; break;
                    case R.id.sw_clock2: tv = fragment.clock2Label; prefKey = "CLOCK2"; break;
                    case R.id.sw_clock3: tv = fragment.clock3Label; prefKey = "CLOCK3"; break;
                    case R.id.sw_clock4: tv = fragment.clock4Label; prefKey = "CLOCK4"; break;
                }
                Calendar calendar = Calendar.getInstance();
                RangeTimePickerDialog dialog = new RangeTimePickerDialog(fragment.requireActivity(), new TimeSetListener(fragment, btn, tv, prefKey), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                dialog.setTitle(R.string.tab_setting);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                // The Cancel button and a cancel by back or an outside touch each get an
                // UncheckOnCancelListener for the same toggle.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, fragment.getString(R.string.cancel), new UncheckOnCancelListener(btn));
                dialog.setOnCancelListener(new UncheckOnCancelListener(btn)); // Back or outside touch: no alarm
                dialog.show();
            }
        } else {
            outTv.setText("00:00");
            fragment.setStringValue(pref, "00:00");
        }
    }
    /**
     * Stores 1 when checked and 0 otherwise for the clear-memory, buzzer and 12/24-hour toggles;
     * any other id is ignored.
     */
    public static void handleSwitchChange(NfcSettingFragment fragment, CompoundButton btn, boolean isChecked, String pref) {
        switch (btn.getId()) {
            case R.id.sw_time_12_24: {
                fragment.setIntValue(pref, isChecked ? 1 : 0);
                // Checked shows the 12-hour label, matching onCreateView, which shows hours12
                // whenever the stored mode is not 0.
                fragment.timeFormatLabel.setText(fragment.getString(isChecked ? R.string.hours12 : R.string.hours24));
                break;
            }
            case R.id.sw_clearMemory:
            case R.id.sw_buzzer: fragment.setIntValue(pref, isChecked ? 1 : 0);
        }
    }
    /**
     * Writes one clock into an int buffer: bit (8 - idx) is added to element 14, and the hour and
     * minute go into the pair starting at 16 + 2*(idx - 1). For idx 1 and "07:30", element 14
     * gains 128 and elements 16 and 17 become 7 and 30; for idx 4, element 14 gains 16 and
     * elements 22 and 23 are set. Nothing happens when isChecked is false.
     */
    public static void applyClockBits(boolean isChecked, int idx, int[] buffer, String value) {
        if (isChecked) {
            // value must be "hour:minute" with both parts numeric; otherwise Integer.valueOf
            // throws NumberFormatException, and a string without a colon fails on parts[1].
            String[] parts = value.split(":");
            int hour = Integer.valueOf(parts[0]);
            int minute = Integer.valueOf(parts[1]);
            // The bit is added rather than ORed, so applying the same idx twice to one buffer
            // carries into the next higher bit.
            buffer[14] += 1 << (8 - idx);
            buffer[16 + ((idx-1)*2)] = hour;
            buffer[16 + ((idx-1)*2) + 1] = minute;
        }
    }

    /**
     * Builds the pending-settings list before it finds the views and attaches listeners, then sets
     * the widgets, which fires those listeners. The entries must already exist at that point so
     * that setStringValue and setIntValue find their keys. ready stays false during this so that
     * restoring a clock opens no picker.
     */
    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.nfc_setting, container, false);

        // Demo mode is read from preferences and passed to SettingsStore together with the
        // writable database.
        boolean isDemo = PreferenceHelper.getBoolean(requireActivity(), "DEMO_MODE", Boolean.FALSE);
        SQLiteDatabase db = DbHelper.getInstance(requireActivity()).getWritableDatabase();
        settingsStore = new SettingsStore(db, isDemo);
        currentEntry = new SettingEntry();
        // The fragment instance can outlive its view, so without this a second onCreateView would
        // add a second copy of every key, and lookups would only ever update the first one.
        entries.clear();
        ready = false;

        // The eight string settings come first. Their defaults are "0" for the glucose and CHOL
        // units, "1" for the UA unit and time sync, and "00:00" for the four clocks. Both copies
        // start equal, so a fresh screen has no unsaved changes.
        currentEntry = new SettingEntry();
        currentEntry.key = "GLUCOSE_UNIT";
        currentEntry.savedValue = String.valueOf(PrefsUtils.getPreference(requireActivity(), "GLUCOSE_UNIT", "0"));
        currentEntry.currentValue = String.valueOf(PrefsUtils.getPreference(requireActivity(), "GLUCOSE_UNIT", "0"));
        currentEntry.kind = 1;
        entries.add(currentEntry);

        currentEntry = new SettingEntry();
        currentEntry.key = "CHOL_UNIT";
        currentEntry.savedValue = String.valueOf(PrefsUtils.getPreference(requireActivity(), "CHOL_UNIT", "0"));
        currentEntry.currentValue = String.valueOf(PrefsUtils.getPreference(requireActivity(), "CHOL_UNIT", "0"));
        currentEntry.kind = 1;
        entries.add(currentEntry);

        currentEntry = new SettingEntry();
        currentEntry.key = "UA_UNIT";
        currentEntry.savedValue = String.valueOf(PrefsUtils.getPreference(requireActivity(), "UA_UNIT", "1"));
        currentEntry.currentValue = String.valueOf(PrefsUtils.getPreference(requireActivity(), "UA_UNIT", "1"));
        currentEntry.kind = 1;
        entries.add(currentEntry);

        currentEntry = new SettingEntry();
        currentEntry.key = "TIME_SYNC";
        currentEntry.savedValue = String.valueOf(PrefsUtils.getPreference(requireActivity(), "TIME_SYNC", "1"));
        currentEntry.currentValue = String.valueOf(PrefsUtils.getPreference(requireActivity(), "TIME_SYNC", "1"));
        currentEntry.kind = 1;
        entries.add(currentEntry);

        currentEntry = new SettingEntry();
        currentEntry.key = "CLOCK1";
        currentEntry.savedValue = String.valueOf(PrefsUtils.getPreference(requireActivity(), "CLOCK1", "00:00"));
        currentEntry.currentValue = String.valueOf(PrefsUtils.getPreference(requireActivity(), "CLOCK1", "00:00"));
        currentEntry.kind = 1;
        entries.add(currentEntry);

        currentEntry = new SettingEntry();
        currentEntry.key = "CLOCK2";
        currentEntry.savedValue = String.valueOf(PrefsUtils.getPreference(requireActivity(), "CLOCK2", "00:00"));
        currentEntry.currentValue = String.valueOf(PrefsUtils.getPreference(requireActivity(), "CLOCK2", "00:00"));
        currentEntry.kind = 1;
        entries.add(currentEntry);

        currentEntry = new SettingEntry();
        currentEntry.key = "CLOCK3";
        currentEntry.savedValue = String.valueOf(PrefsUtils.getPreference(requireActivity(), "CLOCK3", "00:00"));
        currentEntry.currentValue = String.valueOf(PrefsUtils.getPreference(requireActivity(), "CLOCK3", "00:00"));
        currentEntry.kind = 1;
        entries.add(currentEntry);

        currentEntry = new SettingEntry();
        currentEntry.key = "CLOCK4";
        currentEntry.savedValue = String.valueOf(PrefsUtils.getPreference(requireActivity(), "CLOCK4", "00:00"));
        currentEntry.currentValue = String.valueOf(PrefsUtils.getPreference(requireActivity(), "CLOCK4", "00:00"));
        currentEntry.kind = 1;
        entries.add(currentEntry);

        // The last three entries are integers that default to ZERO; kind 0 makes saveChanges store
        // them as Integer. Their current value starts as a copy of the saved string.
        currentEntry = new SettingEntry();
        currentEntry.key = "CLEARMEMORY_SYNC";
        currentEntry.savedValue = String.valueOf(PrefsUtils.getPreference(requireActivity(), "CLEARMEMORY_SYNC", ZERO));
        currentEntry.currentValue = currentEntry.savedValue;
        currentEntry.kind = 0;
        entries.add(currentEntry);

        currentEntry = new SettingEntry();
        currentEntry.key = "TIME_24_12_SYNC";
        currentEntry.savedValue = String.valueOf(PrefsUtils.getPreference(requireActivity(), "TIME_24_12_SYNC", ZERO));
        currentEntry.currentValue = currentEntry.savedValue;
        currentEntry.kind = 0;
        entries.add(currentEntry);

        currentEntry = new SettingEntry();
        currentEntry.key = "BUZZER_SYNC";
        currentEntry.savedValue = String.valueOf(PrefsUtils.getPreference(requireActivity(), "BUZZER_SYNC", ZERO));
        currentEntry.currentValue = currentEntry.savedValue;
        currentEntry.kind = 0;
        entries.add(currentEntry);

        backButton = (ImageButton) layout.findViewById(R.id.ib_back);
        syncToggle = (ToggleButton) layout.findViewById(R.id.sw_sync);
        unitGroup = (RadioGroup) layout.findViewById(R.id.rg_unit);
        cholGroup = (RadioGroup) layout.findViewById(R.id.rg_chol);
        uaGroup = (RadioGroup) layout.findViewById(R.id.rg_ua);
        clock1Label = (TextView) layout.findViewById(R.id.tv_clock1);
        clock2Label = (TextView) layout.findViewById(R.id.tv_clock2);
        clock3Label = (TextView) layout.findViewById(R.id.tv_clock3);
        clock4Label = (TextView) layout.findViewById(R.id.tv_clock4);
        timeFormatLabel = (TextView) layout.findViewById(R.id.tv_time_12_24);
        clock1Toggle = (ToggleButton) layout.findViewById(R.id.sw_clock1);
        clock2Toggle = (ToggleButton) layout.findViewById(R.id.sw_clock2);
        clock3Toggle = (ToggleButton) layout.findViewById(R.id.sw_clock3);
        clock4Toggle = (ToggleButton) layout.findViewById(R.id.sw_clock4);
        clearMemoryToggle = (ToggleButton) layout.findViewById(R.id.sw_clearMemory);
        timeFormat24Toggle = (ToggleButton) layout.findViewById(R.id.sw_time_12_24);
        buzzerToggle = (ToggleButton) layout.findViewById(R.id.sw_buzzer);
        LinearLayout cholLayout = (LinearLayout) layout.findViewById(R.id.ll_Chol);

        // The six target wheels must be found before the glucose group is checked below, because
        // that check runs refreshTargetLabels through the listener.
        acLowWheel = (GlucoseWheelButton) layout.findViewById(R.id.wb_ac_low);
        acHighWheel = (GlucoseWheelButton) layout.findViewById(R.id.wb_ac_high);
        pcLowWheel = (GlucoseWheelButton) layout.findViewById(R.id.wb_pc_low);
        pcHighWheel = (GlucoseWheelButton) layout.findViewById(R.id.wb_pc_high);
        genLowWheel = (GlucoseWheelButton) layout.findViewById(R.id.wb_gen_low);
        genHighWheel = (GlucoseWheelButton) layout.findViewById(R.id.wb_gen_high);

        goSettingButton = (ImageButton) layout.findViewById(R.id.btn_go_setting);
        helpButton = (ImageButton) layout.findViewById(R.id.btn_help);

        backButton.setOnClickListener(backClickListener);
        unitGroup.setOnCheckedChangeListener(unitCheckListener);
        cholGroup.setOnCheckedChangeListener(unitCheckListener);
        uaGroup.setOnCheckedChangeListener(unitCheckListener);

        // One listener serves all eight toggles and tells them apart by view id.
        syncToggle.setOnCheckedChangeListener(toggleCheckListener);
        clock1Toggle.setOnCheckedChangeListener(toggleCheckListener);
        clock2Toggle.setOnCheckedChangeListener(toggleCheckListener);
        clock3Toggle.setOnCheckedChangeListener(toggleCheckListener);
        clock4Toggle.setOnCheckedChangeListener(toggleCheckListener);
        clearMemoryToggle.setOnCheckedChangeListener(toggleCheckListener);
        timeFormat24Toggle.setOnCheckedChangeListener(toggleCheckListener);
        buzzerToggle.setOnCheckedChangeListener(toggleCheckListener);

        goSettingButton.setOnClickListener(goSettingClickListener);
        helpButton.setOnClickListener(helpClickListener);


        Locale.getDefault();
        // Only the country of the resource configuration is compared. For "CA", the first button
        // of each unit group is made invisible, which keeps its space in the layout; it can still
        // end up checked when the stored value is "0".
        boolean isCA = getResources().getConfiguration().locale.getCountry().equals("CA");
        if (isCA) {
            unitGroup.getChildAt(0).setVisibility(View.INVISIBLE);
            cholGroup.getChildAt(0).setVisibility(View.INVISIBLE);
            uaGroup.getChildAt(0).setVisibility(View.INVISIBLE);
        }

        // Any stored value other than "0" selects the second glucose unit, and the same rule holds
        // for the CHOL and UA groups below.
        String valueGlucose = String.valueOf(PrefsUtils.getPreference(requireActivity(), "GLUCOSE_UNIT", "0"));
        unitGroup.check(valueGlucose.equals("0") ? R.id.rb_unit1 : R.id.rb_unit2);

        // Called again here because RadioGroup.check fires no listener when the button is already
        // checked, in which case the wheels would otherwise stay unset.
        refreshTargetLabels();

        String valueInsulin = String.valueOf(PrefsUtils.getPreference(requireActivity(), "GLUCOSE_UNIT", "0"));

        String valueChol = String.valueOf(PrefsUtils.getPreference(requireActivity(), "CHOL_UNIT", "0"));
        cholGroup.check(valueChol.equals("0") ? R.id.rb_chol1 : R.id.rb_chol2);

        String valueUA = String.valueOf(PrefsUtils.getPreference(requireActivity(), "UA_UNIT", "1"));
        uaGroup.check(valueUA.equals("0") ? R.id.rb_ua1 : R.id.rb_ua2);

        String timeSync = String.valueOf(PrefsUtils.getPreference(requireActivity(), "TIME_SYNC", "1"));
        // Time sync is on only for exactly "1".
        syncToggle.setChecked(timeSync.equals("1"));

        String clock1 = String.valueOf(PrefsUtils.getPreference(requireActivity(), "CLOCK1", "00:00"));
        // A clock counts as set for any stored value other than "00:00"; because ready is still
        // false, checking the toggle here opens no picker.
        clock1Toggle.setChecked(!clock1.equals("00:00"));
        clock1Label.setText(clock1);

        String clock2 = String.valueOf(PrefsUtils.getPreference(requireActivity(), "CLOCK2", "00:00"));
        clock2Toggle.setChecked(!clock2.equals("00:00"));
        clock2Label.setText(clock2);

        String clock3 = String.valueOf(PrefsUtils.getPreference(requireActivity(), "CLOCK3", "00:00"));
        clock3Toggle.setChecked(!clock3.equals("00:00"));
        clock3Label.setText(clock3);

        String clock4 = String.valueOf(PrefsUtils.getPreference(requireActivity(), "CLOCK4", "00:00"));
        clock4Toggle.setChecked(!clock4.equals("00:00"));
        clock4Label.setText(clock4);

        // The cast needs getPreference to return an Integer for this key; any non-zero number
        // turns the toggle on.
        boolean value = (Integer)PrefsUtils.getPreference(requireActivity(), "CLEARMEMORY_SYNC", ZERO) != 0;
        clearMemoryToggle.setChecked(value);

        // The mode drives both the toggle and its label: 0 shows the 24-hour text, and any other
        // value shows the 12-hour text.
        int mode = (Integer)PrefsUtils.getPreference(requireActivity(), "TIME_24_12_SYNC", ZERO);
        timeFormat24Toggle.setChecked(mode != 0);
        timeFormatLabel.setText(getString(mode != 0 ? R.string.hours12 : R.string.hours24));

        buzzerToggle.setChecked((Integer)PrefsUtils.getPreference(requireActivity(), "BUZZER_SYNC", ZERO) != 0);

        // From here on, turning a clock toggle on opens the time picker.
        ready = true;

        // The reader is created with a null second argument; onResume and onPause start and stop
        // it.
        nfcReader = new NfcHelper(requireActivity(), null);
        if(!nfcReader.isAvailable()) {
            // The null check keeps repeated view creation from stacking alerts while one is still
            // held; onDestroyView clears the field so that a new view can warn again.
            if(nfcAlertDialog == null) {
                String message = getString(R.string.nfc_disable);
                MessageDialogFragment dialogFragment = new MessageDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("MESSAGE", message);
                dialogFragment.setArguments(bundle);
                nfcAlertDialog = dialogFragment;
                // Shown through the child fragment manager, so the alert belongs to this fragment
                // rather than to the activity.
                nfcAlertDialog.show(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
            }
        }

        return layout;
    }

    /**
     * Both setters change only the currentValue of the first entry with that key, and an unknown
     * key is ignored. savedValue stays the same until saveChanges, which is what lets
     * hasUnsavedChanges see the edit.
     */
    public final void setIntValue(String key, int value) {
        for(int i=0; i<entries.size(); i++) {
            if (((SettingEntry)entries.get(i)).key.equals(key)) {
                ((SettingEntry)entries.get(i)).currentValue = String.valueOf(value);
                break;
            }
        }
    }
    public final void setStringValue(String key, String value) {
        for(int i=0; i<entries.size(); i++) {
            if (((SettingEntry)entries.get(i)).key.equals(key)) {
                ((SettingEntry)entries.get(i)).currentValue = String.valueOf((String)(value));
                break;
            }
        }
    }

    /**
     * Formats the six stored targets for display in the unit chosen in the glucose group: type 1
     * for the first button and 2 otherwise, including when nothing is checked. The targets come
     * from preferences, falling back to DefaultSettings. They are not among the entries, so
     * saveChanges never writes them.
     */
    public final void refreshTargetLabels() {
        int unitType = unitGroup.getCheckedRadioButtonId() == R.id.rb_unit1 ? 1 : 2;
        int acLow = (Integer) PrefsUtils.getPreference(requireActivity(), "AC_TARGET_LOW", DefaultSettings.AC_TARGET_LOW_DEFAULT);
        int acHigh = (Integer) PrefsUtils.getPreference(requireActivity(), "AC_TARGET_HIGH", DefaultSettings.AC_TARGET_HIGH_DEFAULT);
        int pcLow = (Integer) PrefsUtils.getPreference(requireActivity(), "PC_TARGET_LOW", DefaultSettings.PC_TARGET_LOW_DEFAULT);
        int pcHigh = (Integer) PrefsUtils.getPreference(requireActivity(), "PC_TARGET_HIGH", DefaultSettings.PC_TARGET_HIGH_DEFAULT);
        int genLow = (Integer) PrefsUtils.getPreference(requireActivity(), "GEN_TARGET_LOW", DefaultSettings.GEN_TARGET_LOW_DEFAULT);
        int genHigh = (Integer) PrefsUtils.getPreference(requireActivity(), "GEN_TARGET_HIGH", DefaultSettings.GEN_TARGET_HIGH_DEFAULT);

        acLowWheel.setText(UnitConverter.formatGlucose(acLow, unitType));
        acHighWheel.setText(UnitConverter.formatGlucose(acHigh, unitType));
        pcLowWheel.setText(UnitConverter.formatGlucose(pcLow, unitType));
        pcHighWheel.setText(UnitConverter.formatGlucose(pcHigh, unitType));
        genLowWheel.setText(UnitConverter.formatGlucose(genLow, unitType));
        genHighWheel.setText(UnitConverter.formatGlucose(genHigh, unitType));
    }

    /**
     * into picks the dialog title and the later navigation: 1 means leaving this screen, and any
     * other value is titled as a settings-tab change. message is passed through to the dialog
     * listeners and to navigateAfterSave, where for destination 2 it names the tab to open.
     */
    public final void confirmUnsavedThen(int into, Object message) {
        if (hasUnsavedChanges()) {
            int messageResId = R.string.saveandleave;
            String title = getString(messageResId);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());

            int titleResId;
            switch (into) {
                case 1: titleResId = R.string.nfc_setting; break;
                default: titleResId = R.string.tab_setting; break;
            }
            alertDialogBuilder.setTitle(titleResId)
                .setMessage(title)
                .setPositiveButton(R.string.yes, new ConfirmYesListener(this, into, message));
            alertDialogBuilder.setNegativeButton(R.string.cancel, new NfcSettingCancelListener(this));
            // The three answers are Yes (positive), Cancel (negative) and No (neutral); the Yes
            // and No listeners get the same destination and message.
            alertDialogBuilder.setNeutralButton(R.string.no, new DialogClickListener(this, into, message));

            // Set before the dialog appears, so it is already true while the dialog is open.
            tabSwitching = true;
            AlertDialog alertDialog = alertDialogBuilder.show();
            // Touching outside does not dismiss the dialog; back can still cancel it, because the
            // builder leaves it cancelable.
            alertDialog.setCanceledOnTouchOutside(false);
        } else {
            // With nothing to save, navigation proceeds at once. Passing R.string.no as the action
            // makes destination 2 leave this screen instead of returning to the settings tab.
            navigateAfterSave(into, R.string.no, message);
        }
    }
    /**
     * action is a string resource id used as a code, and only R.string.cancel is tested.
     * Destinations other than 1 and 2 do nothing, because the switch tests intoFragment - 1
     * against 0 and 1.
     */
    public final void navigateAfterSave(int intoFragment, int action, Object completed) {
        switch (intoFragment-1) {
            case 0: {
                // The flag is cleared first, so a later exit falls back to a plain pop.
                if(openHealthTargetOnReturn) {
                    openHealthTargetOnReturn = false;
                    getParentFragmentManager().popBackStack();
                    // The new screen gets the host callback and "k1", the tag that the go-setting
                    // handler looks up. It replaces the content of fragment_stack with a fade and
                    // is added to the back stack.
                    HealthTargetFragment fragment = new HealthTargetFragment();
                    fragment.callback = this.settingsHost;
                    fragment.nextScreen = "k1";

                    FragmentManager supportFragmentManager = getParentFragmentManager();
                    FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                    transaction.replace(R.id.fragment_stack, fragment, "HealthTargetFragment");
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else getParentFragmentManager().popBackStack();
                break;
            }
            case 1: {
                // If MainActivity has no TabHost, destination 2 does nothing.
                TabHost tabHost = ((MainActivity)this.requireActivity()).tabHost;
                if (tabHost != null) {
                    // Cancel selects the settings tab without popping this screen.
                    if (action == R.string.cancel) {
                        tabHost.setCurrentTabByTag("TAB_SETTING");
                    } else {
                        // Otherwise this screen is popped and the tab named by
                        // completed.toString() is selected, or the settings tab when completed is
                        // null; tabSwitching stays raised during the change.
                        tabSwitching = true;
                        getParentFragmentManager().popBackStack();
                        if(completed != null) tabHost.setCurrentTabByTag(completed.toString());
                        else tabHost.setCurrentTabByTag("TAB_SETTING");
                        tabSwitching = false;
                    }
                }
                break;
            }
        }
    }

    /**
     * Compares each saved and current string and returns at the first difference, so "0" against
     * "1" or "00:00" against "07:30" counts as a change. An all-equal list, including an empty
     * one, returns false.
     */
    public final boolean hasUnsavedChanges() {
        for(int i=0; i < entries.size(); ++i) {
            if(!((SettingEntry)entries.get(i)).savedValue.equals(((SettingEntry)entries.get(i)).currentValue)) {
                hasPendingChanges = true;
                return true;
            }
        }
        return false;
    }
    /**
     * Writes each changed entry and then marks it saved, so a second call writes nothing. Each
     * change is also sent to SettingsStore as its own one-key map; for example, turning the buzzer
     * on sends a map holding only BUZZER_SYNC with the value "1".
     */
    public final void saveChanges() {
        try {
            for(int i=0; i < entries.size(); i++) {
                if(!((SettingEntry)entries.get(i)).savedValue.equals(((SettingEntry)entries.get(i)).currentValue)) {
                    // kind 0 strings are parsed back to Integer, so a non-numeric value throws
                    // here and ends the loop; entries handled before it stay saved.
                    if(((SettingEntry)entries.get(i)).kind == 0)
                        PrefsUtils.savePreference(requireActivity(), ((SettingEntry)entries.get(i)).key, Integer.valueOf((((SettingEntry)entries.get(i)).currentValue)));
                    else if(((SettingEntry)entries.get(i)).kind == 1)
                        PrefsUtils.savePreference(requireActivity(), ((SettingEntry)entries.get(i)).key, ((SettingEntry)entries.get(i)).currentValue);
                    ((SettingEntry)entries.get(i)).savedValue = ((SettingEntry)entries.get(i)).currentValue;
                    // Written only after the preference and savedValue are updated, so a failure
                    // in writeSettings leaves that entry marked as saved.
                    HashMap savedValue = new HashMap();
                    savedValue.put(((SettingEntry)entries.get(i)).key, ((SettingEntry)entries.get(i)).currentValue);
                    settingsStore.writeSettings(savedValue);
                }
            }
        } catch (Exception e) {
            // a failing entry stops saving the remaining ones
        }
        // Reached whether the loop finished or an exception ended it.
        hasPendingChanges = false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        if(nfcReader != null)
            if(nfcReader.isEnabled()) // foreground dispatch only while resumed and NFC is on
                nfcReader.startReading();
    }
    @Override
    public final void onPause() {
        super.onPause();
        // Stopping does not depend on whether NFC is enabled, so it also runs when onResume did
        // not start reading.
        if(nfcReader != null)
            nfcReader.stopReading();
    }
    @Override
    public final void onDestroyView() {
        // The alert is dismissed before the view goes away, and the field is cleared so that the
        // next onCreateView can show it again.
        if(nfcAlertDialog != null) {
            ((DialogFragment)nfcAlertDialog).dismiss();
            nfcAlertDialog = null;
        }
        super.onDestroyView();
    }
}
