/*
 * Turns the bit-packed date in packedDate into a calendar date, moves it and the current time to
 * the start of their days with DateFormatter.startOfDay, and compares them. The ExpiryResult says
 * whether today is past that date and, if not, how many whole days remain.
 */
package meter;

import format.DateFormatter;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class ExpiryChecker {
    public int status = 0;
    public int packedDate = 0;

    public static ExpiryResult checkExpiry(ExpiryChecker checker) {
        // packed as 7 bits year since 2000, 4 bits month, 5 bits day
        int packed = checker.packedDate;
        int year = (packed & 0xFE00) >> 9;
        int month = (packed & 480) >> 5;
        int day = packed & 31;
        Calendar ruleCalendar = Calendar.getInstance();
        // Calendar months count from 0, so the packed month is shifted down by one.
        ruleCalendar.set(year + 2000, month - 1, day, 0, 0, 0);
        Date ruleDate = ruleCalendar.getTime();
        Date currentDate = Calendar.getInstance(Locale.getDefault()).getTime();
        Date ruleDate2 = DateFormatter.startOfDay(ruleDate);
        Date currentDate2 = DateFormatter.startOfDay(currentDate);
        ExpiryResult result = new ExpiryResult();
        // Only a later day counts as expired; on the date itself the result is not expired and
        // daysLeft comes out 0.
        if(currentDate2.getTime() > ruleDate2.getTime()) {
            result.expired = true;
            result.daysLeft = 0;
        } else {
            result.expired = false;
            long remaining = ruleDate2.getTime() - currentDate2.getTime();
            result.daysLeft = (int)(remaining / 1000L / 60L / 60L / 24L);
        }

        return result;
    }

    public static final class ExpiryResult {
        public boolean expired = false;
        public int daysLeft = 0;
    }
}
