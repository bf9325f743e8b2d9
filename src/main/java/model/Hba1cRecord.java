package model;

import java.util.Calendar;
import java.util.List;

/**
 * One row of the hba1c table (lab HbA1c value in %).
 */
public class Hba1cRecord {

    public int id;
    public long datetime;
    public double value;
    public int isDemo;

    public Hba1cRecord() {
    }

    /**
     * Index of the first record taken on the same calendar day as {@code millis}, else -1.
     */
    public static int findIndexByTime(List<Hba1cRecord> records, long millis) {
        if (records == null) {
            return -1;
        }
        Calendar wanted = Calendar.getInstance();
        wanted.setTimeInMillis(millis);
        Calendar day = Calendar.getInstance();
        for (int i = 0; i < records.size(); i++) {
            day.setTimeInMillis(records.get(i).datetime);
            if (day.get(Calendar.YEAR) == wanted.get(Calendar.YEAR)
                    && day.get(Calendar.DAY_OF_YEAR) == wanted.get(Calendar.DAY_OF_YEAR)) {
                return i;
            }
        }
        return -1;
    }
}
