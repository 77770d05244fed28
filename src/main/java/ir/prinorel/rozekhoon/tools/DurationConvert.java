package ir.prinorel.rozekhoon.tools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats a duration in milliseconds as clock text, switching from mm:ss to HH:mm:ss at one hour.
 */
public class DurationConvert {
    public static String convert(long duration) {
        String dateFormat = "mm:ss";
        if (duration >= 3600000) {
            dateFormat = "HH:mm:ss";
        }
        DateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
        // UTC keeps new Date(duration) free of any local offset: 65000 gives "01:05" and 3723000
        // gives "01:02:03". HH wraps at 24 hours.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(duration));

    }
}
