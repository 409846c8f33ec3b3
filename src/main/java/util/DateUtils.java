package util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static long millisecondsSince1970() {
        return System.currentTimeMillis();
    }

    /**
     * Milliseconds from the time (text in pattern) until now; defaultValue when it cannot be read.
     */
    public static long calculateDifference(String time, String pattern, long defaultValue) {
        if (StringUtils.isNullOrTrimEmpty(time)) {
            return defaultValue;
        }
        try {
            Date date = new SimpleDateFormat(pattern, Locale.CHINA).parse(time.trim());
            return System.currentTimeMillis() - date.getTime();
        } catch (ParseException | IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * The date text (as the server sends it: "yyyy-MM-dd HH:mm:ss", ISO "yyyy-MM-ddTHH:mm:ss…"
     * or "/Date(ms)/") shown in pattern; text that cannot be read is returned as it is.
     */
    public static String getDateFormatString(String date, String pattern) {
        if (StringUtils.isNullOrTrimEmpty(date)) {
            return StringUtils.emptyString();
        }
        Date parsed = parseDate(date.trim());
        if (parsed == null) {
            return date;
        }
        return new SimpleDateFormat(pattern, Locale.CHINA).format(parsed);
    }

    private static Date parseDate(String s) {
        if (s.startsWith("/Date(") && s.endsWith(")/")) {
            try {
                String ms = s.substring(6, s.length() - 2);
                // A zone suffix such as "+0800" may follow the milliseconds.
                int zone = Math.max(ms.indexOf('+', 1), ms.indexOf('-', 1));
                return new Date(Long.parseLong(zone > 0 ? ms.substring(0, zone) : ms));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        String text = s.replace('T', ' ');
        int dot = text.indexOf('.');
        if (dot > 0) {
            text = text.substring(0, dot);
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss"};
        for (String p : patterns) {
            try {
                return new SimpleDateFormat(p, Locale.CHINA).parse(text);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
