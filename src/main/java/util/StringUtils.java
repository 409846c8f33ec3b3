package util;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

public class StringUtils {

    public static String emptyString() {
        return "";
    }

    public static boolean isNullOrTrimEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static String notNullString(String s) {
        return s == null ? emptyString() : s;
    }

    public static String notNullString(String s, String defaultValue) {
        return s == null ? defaultValue : s;
    }

    public static int parseToInt(String s, int defaultValue) {
        if (isNullOrTrimEmpty(s)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double parseToDouble(String s, double defaultValue) {
        if (isNullOrTrimEmpty(s)) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static float parseToFloat(String s, float defaultValue) {
        if (isNullOrTrimEmpty(s)) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Fen to yuan with two decimals, e.g. 333 gives "3.33".
     */
    public static String convertFenToYuan(long fen) {
        return BigDecimal.valueOf(fen).movePointLeft(2).setScale(2).toPlainString();
    }

    /**
     * True when the text encoded in charsetName takes at most sizeMB megabytes (an Intent extra
     * must stay under the binder limit).
     */
    public static boolean isStringWithinSize(String s, double sizeMB, String charsetName) {
        if (s == null) {
            return true;
        }
        long length;
        try {
            length = s.getBytes(charsetName).length;
        } catch (UnsupportedEncodingException e) {
            length = s.getBytes().length;
        }
        return length <= sizeMB * 1024 * 1024;
    }

    /**
     * Drops the last character, e.g. "A,B," gives "A,B"; null or empty gives "".
     */
    public static String safeTrimLastChar(String s) {
        if (s == null || s.isEmpty()) {
            return emptyString();
        }
        return s.substring(0, s.length() - 1);
    }

    /**
     * Splits s into groups of groupSize characters joined by separator, counted from the start
     * (fromStart) or from the end, e.g. ("1234567890", 4, ' ', true) gives "1234 5678 90".
     */
    public static String splitStringWith(String s, int groupSize, char separator, boolean fromStart) {
        if (s == null) {
            return emptyString();
        }
        if (groupSize <= 0) {
            return s;
        }
        StringBuilder builder = new StringBuilder();
        int first = fromStart ? groupSize : (s.length() % groupSize == 0 ? groupSize : s.length() % groupSize);
        int next = first;
        for (int i = 0; i < s.length(); ++i) {
            if (i == next) {
                builder.append(separator);
                next += groupSize;
            }
            builder.append(s.charAt(i));
        }
        return builder.toString();
    }

    /**
     * The part of s after the last occurrence of marker, or defaultValue when s does not hold it.
     */
    public static String substringFromEnd(String s, String marker, String defaultValue) {
        if (s == null || isNullOrTrimEmpty(marker)) {
            return defaultValue;
        }
        int index = s.lastIndexOf(marker);
        if (index < 0) {
            return defaultValue;
        }
        return s.substring(index + marker.length());
    }

    /** The text with XML's five special characters escaped; null becomes empty. */
    public static String escapeXml(String s) {
        String text = notNullString(s);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
