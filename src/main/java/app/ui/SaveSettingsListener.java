/*
 * Positive-button handler for a HealthTargetFragment dialog that stores the fragment's edited
 * settings in two places. First it writes each value from currentValues into preferences through
 * PrefsUtils, then writes the same values through targetDao.writeSettings as three typed maps. The
 * 21 keys split into six unit strings, six integer target bounds and nine float thresholds, and
 * each group has the same type in both stores. After both writes it snapshots the fragment, hands
 * the stored request code and data to handleLeaveChoice with R.string.yes, and clears
 * switchingTab.
 */
package app.ui;

import android.content.DialogInterface;

import com.velveria.tdlink.hm2.R;

import app.database.NumberUtils;
import app.database.PrefsUtils;

import java.util.HashMap;

public final class SaveSettingsListener implements DialogInterface.OnClickListener
{
    public final HealthTargetFragment owner;
    public final int requestCode;
    public final Object data;

    public SaveSettingsListener(HealthTargetFragment owner, int requestCode, Object data)
    {
        this.owner = owner;
        this.requestCode = requestCode;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        HealthTargetFragment _this = owner;

        // Unit choices are stored as the strings held in currentValues, without conversion.
        PrefsUtils.savePreference(_this.requireActivity(), "GLUCOSE_UNIT",
                _this.currentValues.get("GLUCOSE_UNIT"));
        PrefsUtils.savePreference(_this.requireActivity(), "HBA1C_UNIT",
                _this.currentValues.get("HBA1C_UNIT"));
        PrefsUtils.savePreference(_this.requireActivity(), "CHOL_UNIT",
                _this.currentValues.get("CHOL_UNIT"));
        PrefsUtils.savePreference(_this.requireActivity(), "TG_UNIT",
                _this.currentValues.get("TG_UNIT"));
        PrefsUtils.savePreference(_this.requireActivity(), "HB_UNIT",
                _this.currentValues.get("HB_UNIT"));
        PrefsUtils.savePreference(_this.requireActivity(), "UA_UNIT",
                _this.currentValues.get("UA_UNIT"));
        // Integer.valueOf turns "70" into 70, but null, empty or "70.5" throws
        // NumberFormatException. That ends onClick with only the preferences above already
        // written, and skips the database writes, the snapshot and the navigation.
        PrefsUtils.savePreference(_this.requireActivity(), "AC_TARGET_LOW",
                Integer.valueOf(_this.currentValues.get("AC_TARGET_LOW")));
        PrefsUtils.savePreference(_this.requireActivity(), "AC_TARGET_HIGH",
                Integer.valueOf(_this.currentValues.get("AC_TARGET_HIGH")));
        PrefsUtils.savePreference(_this.requireActivity(), "PC_TARGET_LOW",
                Integer.valueOf(_this.currentValues.get("PC_TARGET_LOW")));
        PrefsUtils.savePreference(_this.requireActivity(), "PC_TARGET_HIGH",
                Integer.valueOf(_this.currentValues.get("PC_TARGET_HIGH")));
        PrefsUtils.savePreference(_this.requireActivity(), "GEN_TARGET_LOW",
                Integer.valueOf(_this.currentValues.get("GEN_TARGET_LOW")));
        PrefsUtils.savePreference(_this.requireActivity(), "GEN_TARGET_HIGH",
                Integer.valueOf(_this.currentValues.get("GEN_TARGET_HIGH")));
        // Thresholds are stored as Float so decimal limits keep their fraction; the text is
        // converted by NumberUtils.parseFloatLocalized.
        PrefsUtils.savePreference(_this.requireActivity(), "HBA1C_HIGH",
                NumberUtils.parseFloatLocalized(_this.currentValues.get("HBA1C_HIGH")));
        PrefsUtils.savePreference(_this.requireActivity(), "KT_LOW",
                NumberUtils.parseFloatLocalized(_this.currentValues.get("KT_LOW")));
        PrefsUtils.savePreference(_this.requireActivity(), "HB_LOW",
                NumberUtils.parseFloatLocalized(_this.currentValues.get("HB_LOW")));
        PrefsUtils.savePreference(_this.requireActivity(), "HB_HIGH",
                NumberUtils.parseFloatLocalized(_this.currentValues.get("HB_HIGH")));
        PrefsUtils.savePreference(_this.requireActivity(), "LACTATE_HIGH",
                NumberUtils.parseFloatLocalized(_this.currentValues.get("LACTATE_HIGH")));
        PrefsUtils.savePreference(_this.requireActivity(), "CHOL_HIGH",
                NumberUtils.parseFloatLocalized(_this.currentValues.get("CHOL_HIGH")));
        PrefsUtils.savePreference(_this.requireActivity(), "UA_HIGH",
                NumberUtils.parseFloatLocalized(_this.currentValues.get("UA_HIGH")));
        PrefsUtils.savePreference(_this.requireActivity(), "TG_LOW",
                NumberUtils.parseFloatLocalized(_this.currentValues.get("TG_LOW")));
        PrefsUtils.savePreference(_this.requireActivity(), "TG_HIGH",
                NumberUtils.parseFloatLocalized(_this.currentValues.get("TG_HIGH")));
        // The first snapshot comes after the preference writes; a second one follows the database
        // writes below.
        _this.saveSnapshot();

        // The same six unit values are collected into one String map, so targetDao receives them
        // in a single writeSettings call.
        HashMap<String, String> unitMap = new HashMap<String, String>();

        unitMap.put("GLUCOSE_UNIT", _this.currentValues.get("GLUCOSE_UNIT"));
        unitMap.put("HBA1C_UNIT", _this.currentValues.get("HBA1C_UNIT"));
        unitMap.put("CHOL_UNIT", _this.currentValues.get("CHOL_UNIT"));
        final String ua = _this.currentValues.get("UA_UNIT");
        unitMap.put("UA_UNIT", _this.currentValues.get("UA_UNIT"));
        unitMap.put("TG_UNIT", _this.currentValues.get("TG_UNIT"));
        unitMap.put("HB_UNIT", _this.currentValues.get("HB_UNIT"));

        _this.targetDao.writeSettings(unitMap);

        // The six bounds go to targetDao as a separate Integer map. They are parsed again from the
        // strings, so the same NumberFormatException rule applies here.
        HashMap<String, Integer> targetMap = new HashMap<String, Integer>();

        targetMap.put("AC_TARGET_LOW", Integer.valueOf(_this.currentValues.get("AC_TARGET_LOW")));
        targetMap.put("AC_TARGET_HIGH", Integer.valueOf(_this.currentValues.get("AC_TARGET_HIGH")));
        targetMap.put("PC_TARGET_LOW", Integer.valueOf(_this.currentValues.get("PC_TARGET_LOW")));
        targetMap.put("PC_TARGET_HIGH", Integer.valueOf(_this.currentValues.get("PC_TARGET_HIGH")));
        targetMap.put("GEN_TARGET_LOW", Integer.valueOf(_this.currentValues.get("GEN_TARGET_LOW")));
        targetMap.put("GEN_TARGET_HIGH", Integer.valueOf(_this.currentValues.get("GEN_TARGET_HIGH")));

        _this.targetDao.writeSettings(targetMap);

        // The same nine threshold keys as in the preference block form the third and last map.
        HashMap<String, Float> thresholdMap = new HashMap<String, Float>();

        thresholdMap.put("HBA1C_HIGH",
                NumberUtils.parseFloatLocalized(_this.currentValues.get("HBA1C_HIGH")));
        thresholdMap.put("KT_LOW",
                NumberUtils.parseFloatLocalized(_this.currentValues.get("KT_LOW")));
        thresholdMap.put("HB_LOW",
                NumberUtils.parseFloatLocalized(_this.currentValues.get("HB_LOW")));
        thresholdMap.put("HB_HIGH",
                NumberUtils.parseFloatLocalized(_this.currentValues.get("HB_HIGH")));
        thresholdMap.put("TG_LOW",
                NumberUtils.parseFloatLocalized(_this.currentValues.get("TG_LOW")));
        thresholdMap.put("TG_HIGH",
                NumberUtils.parseFloatLocalized(_this.currentValues.get("TG_HIGH")));
        thresholdMap.put("LACTATE_HIGH",
                NumberUtils.parseFloatLocalized(_this.currentValues.get("LACTATE_HIGH")));
        thresholdMap.put("UA_HIGH",
                NumberUtils.parseFloatLocalized(_this.currentValues.get("UA_HIGH")));
        thresholdMap.put("CHOL_HIGH",
                NumberUtils.parseFloatLocalized(_this.currentValues.get("CHOL_HIGH")));

        _this.targetDao.writeSettings(thresholdMap);
        _this.saveSnapshot();
        final Object v = this.data;
        // The choice is acted on only after both stores hold the values. The request code and data
        // are the ones captured when this listener was built.
        _this.handleLeaveChoice(requestCode, R.string.yes, v);
        // Cleared last. DismissSettingsListener clears the same flag when the dialog is answered
        // without saving.
        _this.switchingTab = false;
    }
}
