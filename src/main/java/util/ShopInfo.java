package util;

/**
 * A SaaS DogNo is "account-warehouse" (see SettingActivity): shopId is the account, shopNo the
 * warehouse.
 */
public class ShopInfo {

    public String shopId;
    public String shopNo;

    /**
     * Splits at the last dash; without one, the whole DogNo is the shopId and shopNo is "".
     */
    public static ShopInfo parse(String dogNo) {
        ShopInfo info = new ShopInfo();
        String s = StringUtils.notNullString(dogNo);
        int index = s.lastIndexOf('-');
        if (index < 0) {
            info.shopId = s;
            info.shopNo = StringUtils.emptyString();
        } else {
            info.shopId = s.substring(0, index);
            info.shopNo = s.substring(index + 1);
        }
        return info;
    }
}
