package channel;

import android.content.Context;

import com.google.gson.JsonObject;

import http.HttpClient;
import http.ResponseCallback;
import util.AppUtil;
import util.StringUtils;

/**
 * Reports this client (shop, device, channel, versions) to the cloud service after the shop
 * server has answered, and holds the build-channel codes the screens compare with the build's
 * channel (401).
 */
public class ClientReporter {
    // build channels (how the device gets its terminal serial number)
    public static final int typeDefault = 401;
    public static final int typeLakala = 402;
    public static final int typeSunmi = 403;
    public static final int typeSerial = 404;
    public static final int typeSerialProp = 405;
    public static final int typeImei = 406;

    // channels whose updates come from the device's app store
    public static final int STATUS_CODE_1 = typeLakala;
    public static final int STATUS_CODE_2 = typeSunmi;
    public static final int STATUS_CODE_3 = typeImei;

    // device families offered in the device-type setting, by channel
    public static final int mobile = typeDefault;
    public static final int lakala = typeLakala;
    public static final int woyoujihe = typeSunmi;
    public static final int shangrui = 407;
    public static final int ipos = 408;
    public static final int xindalu = 409;

    private static final String REPORT_PATH = "api/client/report";

    public static void reportClientInfo(Object tag, Context context, String dogNo, String terminalSn, String deviceModel,
                                        String remark, String serverVer, int channel, ResponseCallback callback) {
        String baseUrl = HttpClient.cloudServiceUrl();
        JsonObject json = new JsonObject();
        json.addProperty("DogNo", StringUtils.notNullString(dogNo));
        json.addProperty("DevSerial", AppUtil.getUniqueNo(context));
        json.addProperty("TerminalSn", StringUtils.notNullString(terminalSn));
        json.addProperty("DeviceModel", StringUtils.notNullString(deviceModel));
        json.addProperty("Remark", StringUtils.notNullString(remark));
        json.addProperty("ServerVer", StringUtils.notNullString(serverVer));
        json.addProperty("Channel", channel);
        json.addProperty("AppVer", AppUtil.getVersionName(context));
        HttpClient.postJson(tag, baseUrl.isEmpty() ? null : HttpClient.joinUrl(baseUrl, REPORT_PATH), json.toString(), callback);
    }
}
