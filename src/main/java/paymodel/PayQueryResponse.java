package paymodel;

import com.telvebex.core.domain.Rslt;

import qrpay.PayResponse;
import util.JsonUtil;

/**
 * What PayService hands its callbacks, for every call: the pay service's Rslt reply
 * {"BizCode":1|0,"Message":"...","Data":{trade}} read as a PayResponse.
 */
public class PayQueryResponse extends PayResponse {

    private PayQueryResponse(boolean success, String resultMsg, Trade resultVal) {
        super(success, resultMsg, resultVal);
    }

    /** A body that is not such a reply gives a failed response with the parse message. */
    public static PayQueryResponse parse(String body) {
        Rslt<Trade> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(body, Trade.class);
        return new PayQueryResponse(rslt.isDefaultBizSuccess(), rslt.getMessage(), rslt.getData());
    }
}
