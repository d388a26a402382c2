/*
 * Formats the current local time as HH:mm:ss and the date as year.MM.dd, zero-padding each field
 * with Utils.padTwoDigits.
 */
package app.util;

import java.util.Calendar;

public class TimeUtils {
    public static String currentTime() {
        Calendar cal = Calendar.getInstance();
        String hours = Utils.padTwoDigits(cal.get(Calendar.HOUR_OF_DAY));
        String minutes = Utils.padTwoDigits(cal.get(Calendar.MINUTE));
        String seconds = Utils.padTwoDigits(cal.get(Calendar.SECOND));
        return hours + ":" + minutes + ":" + seconds;
    }

    public static String currentDate() {
        Calendar cal = Calendar.getInstance();
        // Calendar months start at 0, so March comes back as 2 and becomes "03".
        String months = Utils.padTwoDigits(cal.get(Calendar.MONTH) + 1);
        String days = Utils.padTwoDigits(cal.get(Calendar.DAY_OF_MONTH));
        return cal.get(Calendar.YEAR) + "." + months + "." + days;
    }

}
