package util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberFormatUtil {

    /**
     * Rounds half up to the given decimals, e.g. (12.5, 2, false) gives "12.50" and (2.0, 2, true)
     * gives "2". removeEndZero drops trailing zeros (and the point) as quantities are shown.
     */
    public static String formatNum(double num, int decimals, boolean removeEndZero) {
        return format(toBigDecimal(num), decimals, removeEndZero);
    }

    /**
     * As formatNum(double…) for a number in text; text that is not a number counts as 0.
     */
    public static String formatNum(String num, int decimals, boolean removeEndZero) {
        return format(toBigDecimal(num), decimals, removeEndZero);
    }

    private static String format(BigDecimal num, int decimals, boolean removeEndZero) {
        BigDecimal value = num.setScale(decimals, RoundingMode.HALF_UP);
        if (removeEndZero) {
            return stripZeros(value);
        }
        return value.toPlainString();
    }

    /**
     * The number without trailing zeros, e.g. 3.50 gives "3.5" and 10.0 gives "10".
     */
    public static String getShortString(double num) {
        return stripZeros(toBigDecimal(num));
    }

    /**
     * As getShortString(double) for a number in text; text that is not a number gives "0".
     */
    public static String getShortString(String num) {
        return stripZeros(toBigDecimal(num));
    }

    public static String removeDoubleEndZero(double num) {
        return getShortString(num);
    }

    /**
     * The first number minus the others, exactly.
     */
    public static BigDecimal minusNumbers(Object first, Object... others) {
        BigDecimal result = toBigDecimal(first);
        for (Object other : others) {
            result = result.subtract(toBigDecimal(other));
        }
        return result;
    }

    /**
     * The sum of the numbers, exactly.
     */
    public static BigDecimal addNumber(Object... nums) {
        BigDecimal result = BigDecimal.ZERO;
        for (Object num : nums) {
            result = result.add(toBigDecimal(num));
        }
        return result;
    }

    public static boolean isNumeric(String s) {
        if (StringUtils.isNullOrTrimEmpty(s)) {
            return false;
        }
        try {
            new BigDecimal(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isInteger(String s) {
        if (StringUtils.isNullOrTrimEmpty(s)) {
            return false;
        }
        try {
            Integer.parseInt(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String stripZeros(BigDecimal value) {
        if (value.signum() == 0) {
            return "0";
        }
        return value.stripTrailingZeros().toPlainString();
    }

    // Numbers, numeric strings and BigDecimals; null or text that is not a number counts as 0.
    private static BigDecimal toBigDecimal(Object num) {
        if (num == null) {
            return BigDecimal.ZERO;
        }
        if (num instanceof BigDecimal) {
            return (BigDecimal) num;
        }
        if (num instanceof Double || num instanceof Float) {
            double d = ((Number) num).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return BigDecimal.ZERO;
            }
            // Float goes through its own decimal text so 0.1f stays 0.1.
            return num instanceof Float ? new BigDecimal(num.toString()) : BigDecimal.valueOf(d);
        }
        if (num instanceof Number) {
            return BigDecimal.valueOf(((Number) num).longValue());
        }
        String s = num.toString().trim();
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
