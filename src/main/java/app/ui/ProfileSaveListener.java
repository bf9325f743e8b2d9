/*
 * Saves the profile in a fixed order. Preferences are written first, so the BMI loop reads the new
 * HEIGHT; then the records are updated, then the user store, and last comes navigation with the
 * stored requestCode and payload.
 */
package app.ui;

import android.content.DialogInterface;

import com.velveria.tdlink.hm2.R;

import db.RecordDao;
import model.MedicalRecord;
import prefs.PreferenceHelper;
import app.database.PrefsUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Confirm button: writes the edited profile to preferences, recomputes the
 * BMI of the type-8 records from the stored height and passes gender,
 * weight unit and height to the user store.
 */
public final class ProfileSaveListener implements DialogInterface.OnClickListener {

    public final ProfileFragment profile;
    public final int requestCode;
    public final Object payload;

    /**
     * requestCode and payload are only passed on to navigateAfterSave once the save is done.
     */
    public ProfileSaveListener(ProfileFragment fragment, int requestCode, Object payload) {
        profile = fragment;
        this.requestCode = requestCode;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ProfileFragment self = profile;
        // profileValues must hold GENDER_TYPE and WEIGHT_UNIT for toString, and requireActivity
        // needs the fragment to be attached.
        PrefsUtils.savePreference(self.requireActivity(), "GENDER_TYPE", self.profileValues.get("GENDER_TYPE").toString());
        PrefsUtils.savePreference(self.requireActivity(), "BIRTHDAY_YEAR", self.profileValues.get("BIRTHDAY_YEAR"));
        PrefsUtils.savePreference(self.requireActivity(), "BIRTHDAY_MONTH", self.profileValues.get("BIRTHDAY_MONTH"));
        PrefsUtils.savePreference(self.requireActivity(), "BIRTHDAY_DAY", self.profileValues.get("BIRTHDAY_DAY"));
        PrefsUtils.savePreference(self.requireActivity(), "WEIGHT_UNIT", self.profileValues.get("WEIGHT_UNIT").toString());
        PrefsUtils.savePreference(self.requireActivity(), "HEIGHT", self.profileValues.get("HEIGHT"));
        PrefsUtils.savePreference(self.requireActivity(), "HEIGHT_X_POSITION", self.profileValues.get("HEIGHT_X_POSITION"));
        self.backupValues();

        boolean demo = PreferenceHelper.getBoolean(self.requireActivity(), "DEMO_MODE", Boolean.FALSE);
        for (MedicalRecord rec : (ArrayList<MedicalRecord>) self.healthDataStore.queryRecordsByType(String.valueOf(8), demo)) {
            androidx.fragment.app.FragmentActivity activity = self.requireActivity();
            float weight = (float) rec.value1;
            // HEIGHT must be stored as an Integer; this is the value just saved above, with 170
            // used when it is absent.
            int height = (Integer) PrefsUtils.getPreference(activity, "HEIGHT", 170);
            // Weight over height in metres squared, rounded to one decimal: 70 and 175 give 70 /
            // 3.0625 = 22.857, and times 10 rounds to 229, so 22.9; a height of 0 or less stores
            // 0.0.
            double bmi = height > 0 ? Math.round((weight / Math.pow(height / 100.0D, 2)) * 10) / 10.0 : 0.0;
            rec.value3 = bmi;
            RecordDao dao = self.healthDataStore;
            HashMap values = new HashMap<>();
            values.put("value_3", rec.value3);
            values.put("rec_status", rec.recStatus);
            values.put("rec_status2", rec.recStatus2);
            HashMap where = new HashMap<>();
            where.put("_id", String.valueOf(rec.id));
            // Only value_3 and the two status columns are written back, matched on the record's
            // _id.
            dao.update(values, where);
        }

        HashMap user = new HashMap<>();
        user.put("GENDER_TYPE", self.profileValues.get("GENDER_TYPE").toString());
        user.put("WEIGHT_UNIT", self.profileValues.get("WEIGHT_UNIT").toString());
        self.userDataStore.writeSettings(user);

        HashMap heightValues = new HashMap<>();
        heightValues.put("HEIGHT", (Integer) self.profileValues.get("HEIGHT"));
        // Height is written in a second writeSettings call, after gender and weight unit.
        self.userDataStore.writeSettings(heightValues);

        self.backupValues();

        self.navigateAfterSave(requestCode, R.string.yes, payload);
        self.suppressSave = false;
    }
}
