package e1;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Trade numbers for payments, orders and coupon calls, and the time stamps the POS payment apps
 * take.
 */
public class TradeNoGenerator {

    private static final Random random = new Random();

    /**
     * Time to the millisecond and four random digits, e.g. "202401021530451234567".
     */
    public static String genTradeNo() {
        return now("yyyyMMddHHmmssSSS") + randomDigits(4);
    }

    /**
     * The prefix (a DogNo) followed by genTradeNo().
     */
    public static String genTradeNo(String prefix) {
        return (prefix == null ? "" : prefix) + genTradeNo();
    }

    /**
     * Time to the second and a random number below bound, padded to bound's width less one,
     * e.g. bound 100000 gives "20240102153045" + "04271".
     */
    public static String genTradeNo(int bound) {
        int width = String.valueOf(Math.max(bound - 1, 1)).length();
        int value;
        synchronized (random) {
            value = random.nextInt(Math.max(bound, 1));
        }
        return now("yyyyMMddHHmmss") + String.format(Locale.US, "%0" + width + "d", value);
    }

    /**
     * A random code of count digits, e.g. an SMS check code.
     */
    public static String generateNumberCode(int count) {
        return randomDigits(count);
    }

    public static String getLakalaTimeStamp() {
        return now("yyyyMMddHHmmss");
    }

    public static String getNewlandTimeStamp() {
        return now("yyyyMMddHHmmss");
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date());
    }

    private static String randomDigits(int count) {
        StringBuilder builder = new StringBuilder();
        synchronized (random) {
            for (int i = 0; i < count; ++i) {
                builder.append(random.nextInt(10));
            }
        }
        return builder.toString();
    }
}
