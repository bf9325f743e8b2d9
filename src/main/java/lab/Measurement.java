package lab;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import measure.StripType;

public abstract class Measurement {

    public StripType unit;
    public double conversionFactor;
    public final List<int[]> data;

    /** 測定日時 */
    public Date date;

    public Measurement(List<int[]> rawData) {
        this.data = rawData;
    }

    /**
     * 測定日時の取得
     * @return the date of the measurement.
     */
    public Date getDate() {
        return this.date;
    }

    /**
     * @return the date of the measurement as "yyyy-MM-dd HH:mm:ss".
     */
    public String getDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(this.date);
    }

    /**
     * Joins all values with commas. Arrays of length 8 skip their first two and last two values.
     */
    public final String formatValues() {
        int j;
        StringBuilder formatBuilder = new StringBuilder("");
        for (Iterator<int[]> i = data.iterator(); i.hasNext(); ) {
            int[] values = i.next();
            if (values.length == 8) {
                for (j = 2; j < values.length - 2; j++) {
                    formatBuilder.append(values[j]);
                    formatBuilder.append(",");
                }
            } else {
                for (j = 0; j < values.length; j++) {
                    formatBuilder.append(values[j]);
                    formatBuilder.append(",");
                }
            }
        }

        return formatBuilder.length() == 0 ? "" : formatBuilder.substring(0, formatBuilder.length() - 1);
    }
}
