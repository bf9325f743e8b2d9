/*
 * Runs the settings screen, where each button either opens a dialog or replaces the screen in the
 * fragment stack. A clickable flag is cleared after a replacement and set again in onStart, so
 * repeated taps do not stack screens. showFirstRunDialogs runs from onCreateView when the static
 * setupStep is 1 and offers meter setup plus a help dialog when no meter is known. onStart reopens
 * export when a chart is pending, and onStop dismisses the import dialog.
 */
package app.ui;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.database.PrefsUtils;
import app.database.UiUtils;
import app.meter.MeterPairingDialog;
import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;
import app.nfc.m24lr.NfcUtil;
import unit.UnitConverter;

import java.util.ArrayList;
import java.util.Locale;

public final class SettingFragment extends Fragment {
    /**
     * Shared across instances. A value of 1 makes the next created view run the first-run dialogs,
     * after which it becomes 2.
     */
    public static int setupStep;
    public Button aboutButton;
    public Button bleButton;
    /**
     * False between committing a screen replacement and the next onStart, and taps are ignored
     * during that time.
     */
    public boolean clickable;
    public Button exportButton;
    public MeterPairingDialog importDialog;
    public Button importButton;
    public MeterPreferenceDialog meterDialog;
    public Button nfcImportButton;
    public Button nfcSettingButton;
    public Button profileButton;
    public Button targetButton;
    public Button uploadButton;
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            SettingFragment fragment = SettingFragment.this;
            // Ignoring taps while false stops a second tap from committing another replacement
            // before this screen stops.
            if (!fragment.clickable) {
                return;
            }
            int id = view.getId();
            String tag = "";
            Fragment target = null;
            switch (id) {
                case R.id.btn_about:
                    target = new AboutFragment();
                    tag = "AboutFragment";
                    break;
                case R.id.btn_ble:
                    {
                        // The meter dialog is shown as a child dialog with autoStart set. It is
                        // kept in meterDialog so the help callback can reach it later.
                        MeterPreferenceDialog dialog = new MeterPreferenceDialog();
                        dialog.activityController = fragment;
                        dialog.autoStart = true;
                        dialog.pendingScanResult = "";
                        fragment.meterDialog = dialog;
                        dialog.show(fragment.getChildFragmentManager(), "FRAGMENT_SETTING_METER");
                        break;
                    }
                case R.id.btn_export:
                    target = new ExportFragment();
                    tag = "z";
                    break;
                case R.id.btn_import:
                    {
                        (fragment.importDialog = new MeterPairingDialog(fragment.requireActivity())).requestWindowFeature(1);
                        fragment.importDialog.show();
                        break;
                    }
                case R.id.btn_nfc_import:
                    // NFC import is started in the activity rather than as a screen, so no tag is
                    // set and clickable stays true.
                    if (SettingFragment.checkNfcAvailable(fragment)) {
                        ((MainActivity) fragment.requireActivity()).startNfcImport(false, new byte[0], null, false);
                    }
                    break;
                case R.id.btn_nfc_setting:
                    // When NFC is unavailable, checkNfcAvailable has already shown a message and
                    // target stays null, so nothing is replaced.
                    if (SettingFragment.checkNfcAvailable(fragment)) {
                        NfcSettingFragment nfcSettingFragment = new NfcSettingFragment();
                        target = nfcSettingFragment;
                        nfcSettingFragment.settingsHost = fragment;
                        tag = "k1";
                    }
                    break;
                case R.id.btn_profile:
                    target = new ProfileFragment();
                    tag = "ProfileFragment";
                    break;
                case R.id.btn_target:
                    {
                        HealthTargetFragment healthTargetFragment = new HealthTargetFragment();
                        target = healthTargetFragment;
                        healthTargetFragment.callback = fragment;
                        tag = "HealthTargetFragment";
                        break;
                    }
                case R.id.btn_upload:
                    target = new UploadServiceFragment();
                    tag = "UploadServiceFragment";
                    break;
                default:
                    break;
            }
            // Only branches that set both a target and a non-empty tag get here. The new screen
            // replaces the stack container with a fade and goes onto the back stack, so pressing
            // back returns to settings.
            if (target != null && tag.length() > 0) {
                FragmentManager manager = fragment.getParentFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.fragment_stack, target, tag);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.addToBackStack(null);
                transaction.commit();
                fragment.clickable = false;
            }
        }
    };

    /**
     * Both the hardware feature check and NfcUtil's disabled check must pass. Otherwise the user
     * sees the NFC-disabled message and the caller gets false.
     */
    public static boolean checkNfcAvailable(SettingFragment paramSettingFragment) {
        FragmentActivity activity = paramSettingFragment.requireActivity();
        boolean available;
        if (activity.getPackageManager().hasSystemFeature("android.hardware.nfc") && !NfcUtil.isNfcDisabled(activity)) {
            available = true;
        } else {
            UiUtils.showInfoDialog(activity, paramSettingFragment.getString(R.string.nfc_disable));
            available = false;
        }
        return available;
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        this.clickable = true;
        // A pending export chart reopens the export screen by simulating a tap, which works
        // because clickable was just set to true.
        if (ExportFragment.chartPending)
            this.exportButton.performClick();
    }

    @Override
    public final void onStop()
    {
        super.onStop();
        // The import dialog is closed when the screen stops, and the field is cleared so a later
        // onStop skips it.
        Dialog localDialog2 = this.importDialog;
        if (localDialog2 != null)
        {
            localDialog2.dismiss();
            this.importDialog = null;
        }
    }

    // Shows the meter setup and help dialogs when no meter is paired or found nearby.
    public final void showFirstRunDialogs(MainActivity paramMainActivity, boolean skipMeterDialog)
    {
        int hasMeter;
        // When skipMeterDialog is true, the checks are skipped and hasMeter is 0, so only the help
        // dialog is shown.
        if (!skipMeterDialog)
        {
            int pairedCount = 0;
            // Ten preference slots are checked, and any slot with a non-empty stored name counts
            // as a paired meter.
            for (int slot = 0; slot < 10; slot++)
            {
                if (!TextUtils.isEmpty(PrefsUtils.getPreference(paramMainActivity, "BLE_PAIRED_METER_NAME_" + String.valueOf(slot), "").toString()))
                    pairedCount++;
            }
            if (pairedCount > 0)
                hasMeter = 1;
            else
                hasMeter = 0;
            if (hasMeter == 0)
            {
                int nearbyCount;
                // With Bluetooth permission denied, the device list is not read, and a nearbyCount
                // of -1 counts as no meter.
                if (MainActivity.bluetoothPermissionDenied)
                {
                    nearbyCount = -1;
                }
                else
                {
                    UnitConverter.getBluetoothAdapter();
                    UnitConverter.getBluetoothAdapter().isEnabled();
                    ArrayList nearbyDevices = UnitConverter.getPairedDevices();
                    nearbyCount = 0;
                    // A device counts when its lower-cased name passes UnitConverter.isMeterName
                    // or contains one of three fixed substrings. Devices without a name are
                    // skipped.
                    for (int index = 0; index < nearbyDevices.size(); index++)
                    {
                        if (((BluetoothDevice) nearbyDevices.get(index)).getName() != null)
                        {
                            String deviceName = ((BluetoothDevice) nearbyDevices.get(index)).getName().toLowerCase(Locale.US);
                            if (UnitConverter.isMeterName(deviceName) || deviceName.contains("test-") || deviceName.contains("tng") || deviceName.contains("knv v125"))
                                nearbyCount++;
                        }
                    }
                }
                if (nearbyCount > 0)
                    hasMeter = 1;
                else
                    hasMeter = 0;
            }
        }
        else
        {
            hasMeter = 0;
        }
        // 1 ^ hasMeter is non-zero only when hasMeter is 0, so the dialogs appear only when no
        // meter was found.
        if ((1 ^ hasMeter) != 0)
        {
            // The help-confirmed preference is set as soon as the help dialog is about to be
            // shown.
            PrefsUtils.savePreference(paramMainActivity, "HELP_DIALOG_CONFIRMED", Boolean.TRUE);
            if (!skipMeterDialog)
            {
                MeterPreferenceDialog dialog = new MeterPreferenceDialog();
                dialog.activityController = this;
                dialog.autoStart = false;
                dialog.pendingScanResult = "";
                this.meterDialog = dialog;
                dialog.show(paramMainActivity.getSupportFragmentManager(), "FRAGMENT_SETTING_METER");
            }
            // The callback reads meterDialog only when help closes. It acts on the dialog created
            // above, or, when skipMeterDialog is true, on whatever the field held before, possibly
            // nothing.
            HelpDialog.Callback callback = new HelpDialog.Callback() {
                // the help is read: now start the meter search when no meter is paired
                @Override
                public void onHelpClosed() {
                    if (meterDialog != null) {
                        meterDialog.startSearchIfEmpty();
                    }
                }
            };
            HelpDialog helpDialog = new HelpDialog();
            Bundle bundle = new Bundle();
            bundle.putInt("HELP_DRAWABLE_ID", R.layout.help_meter);
            helpDialog.setArguments(bundle);
            helpDialog.callback = callback;
            helpDialog.show(paramMainActivity.getSupportFragmentManager(), "FRAGMENT_HELP_DIALOG");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
    {
        View localView = paramLayoutInflater.inflate(R.layout.setting, paramViewGroup, false);
        this.bleButton = ((Button) localView.findViewById(R.id.btn_ble));
        this.importButton = ((Button) localView.findViewById(R.id.btn_import));
        this.nfcImportButton = ((Button) localView.findViewById(R.id.btn_nfc_import));
        this.nfcSettingButton = ((Button) localView.findViewById(R.id.btn_nfc_setting));
        this.exportButton = ((Button) localView.findViewById(R.id.btn_export));
        this.uploadButton = ((Button) localView.findViewById(R.id.btn_upload));
        this.profileButton = ((Button) localView.findViewById(R.id.btn_profile));
        this.targetButton = ((Button) localView.findViewById(R.id.btn_target));
        this.aboutButton = ((Button) localView.findViewById(R.id.btn_about));
        this.bleButton.setOnClickListener(this.clickListener);
        this.importButton.setOnClickListener(this.clickListener);
        this.nfcImportButton.setOnClickListener(this.clickListener);
        this.nfcSettingButton.setOnClickListener(this.clickListener);
        this.exportButton.setOnClickListener(this.clickListener);
        this.uploadButton.setOnClickListener(this.clickListener);
        this.profileButton.setOnClickListener(this.clickListener);
        this.targetButton.setOnClickListener(this.clickListener);
        this.aboutButton.setOnClickListener(this.clickListener);
        MainActivity localMainActivity = (MainActivity) requireActivity();
        // setupStep moves to 2 before the dialogs are shown, so recreating this view later does
        // not show them again.
        if (setupStep == 1)
        {
            setupStep = 2;
            showFirstRunDialogs(localMainActivity, false);
        }
        // Without Bluetooth LE the meter button is disabled, and its listener never runs.
        if (!requireActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            this.bleButton.setEnabled(false);
        String str = (String) PrefsUtils.getPreference(requireActivity(), "UPLOAD_SWITCH", "0");
        // The upload button shows only when UPLOAD_SWITCH is the string 1. Any other value,
        // including the default 0, hides it.
        this.uploadButton.setVisibility(!str.equals("1") ? View.GONE : View.VISIBLE);
        return localView;
    }
}
