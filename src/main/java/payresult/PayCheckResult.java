package payresult;

import model.ApiResult;

/**
 * The shop server's reply to a PayDesk command (a pay check or a settlement report).
 */
public class PayCheckResult extends ApiResult {
}
