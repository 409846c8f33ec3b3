package util;

public class HexUtils {

    /**
     * "FFA0" gives {(byte) 0xFF, (byte) 0xA0}. Text that is not an even number of hex digits gives
     * no bytes.
     */
    public static byte[] hexStr2Bytes(String hex) {
        String s = StringUtils.notNullString(hex).trim();
        if (s.length() % 2 != 0) {
            return new byte[0];
        }
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; ++i) {
            int high = Character.digit(s.charAt(2 * i), 16);
            int low = Character.digit(s.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return new byte[0];
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
