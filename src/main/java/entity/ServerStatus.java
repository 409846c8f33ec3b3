package entity;

import model.ApiResult;

/**
 * The shop server's answer to CheckServerStatus: which shop (DogNo) it serves, its version and
 * the shop's app serial id.
 */
public class ServerStatus {
    private static final String[] FIELDS = {"DogNo", "ServerVer", "AppSerialId"};

    private String dogNo;
    private String serverVer;
    private String appSerialId;

    public static ServerStatus parseStoreInfo(String body) {
        ApiResult result = new ApiResult();
        result.parseResult(body, FIELDS);
        ServerStatus status = new ServerStatus();
        status.dogNo = result.getField("DogNo");
        status.serverVer = result.getField("ServerVer");
        status.appSerialId = result.getField("AppSerialId");
        return status;
    }

    public String getDogNo() {
        return dogNo;
    }

    public String getServerVer() {
        return serverVer;
    }

    public String getAppSerialId() {
        return appSerialId;
    }
}
