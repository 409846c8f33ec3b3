/*
 * Holds one payment record of an order as public fields, with the lifecycle kept in the integer
 * Status. The helpers read and write the codes -1 (prepare), 0 (new and valid here), 1 (sent to
 * client), 2 (cancelled) and 3 (deleted). getStatusDesc turns a code into a localized label.
 * parsePayContent turns the JSON in PayContent into an OrderPayFlowContent.
 */
package com.telvebex.fwyzl.model;

import android.content.Context;
import android.content.res.Resources;

import com.telvebex.fwyzl.saas.R;

import java.util.Locale;

import util.JsonUtil;
import util.StringUtils;

/**
 * 订单的支付流水
 */
public class OrderPayFlow {
    public int TId;
    public String UniqueFlowNo; // 唯一流水号
    public String DogNo;
    public String PayFlowNo; // 支付流水号
    public String PayName;
    public String PayTime;
    public String PayContent; // 支付内容
    /**
     * Only -1 to 3 have setters and labels. Any other value still formats through the
     * unknown-status branch of getStatusDesc.
     */
    public int Status;
    public String PayAmt; // 支付金额
    public String DiscountAmt;
    public String ChangeAmt; // 找零金额
    public long CreateTime;

    public boolean isPrepare() {
        return Status == -1;
    }

    public void setPrepare() {
        Status = -1;
    }

    public void setAddNew() {
        Status = 0;
    }

    /**
     * True for -1, 0 and any unlisted code. False only for 1, 2 and 3.
     */
    public boolean isValidForUseCoupon() { // 是否可以使用优惠券被接受
        return Status != 1
                && Status != 2
                && Status != 3;
    }

    public boolean isSendToClient() {
        return Status == 1;
    }

    public void setSendToClient() {
        Status = 1;
    }

    /**
     * Only code 0 counts. A record that is being prepared (-1) or sent (1) is not valid here.
     */
    public boolean isValidForCurrentUse() { // 在本机操作中，付款流水是否有效
        return Status == 0;
    }

    public void setCancelled() {
        Status = 2;
    }

    public void setDeleted() {
        Status = 3;
    }

    public String getStatusDesc(Context ctx) {
        Resources res = ctx.getResources();
        String result = null;
        if (Status == -1) {
            result = res.getString(R.string.order_pay_flow_status_fu_1);
        } else if (Status == 0) {
            result = res.getString(R.string.order_pay_flow_status_0);
        } else if (Status == 1) {
            result = res.getString(R.string.order_pay_flow_status_1);
        } else if (Status == 2) {
            result = res.getString(R.string.order_pay_flow_status_2);
        } else if (Status == 3) {
            result = res.getString(R.string.order_pay_flow_status_3);
        } else {
            String msgPtn = res.getString(R.string.order_pay_flow_status_unknow);
            // An unlisted code such as 7 gives the unknown label followed by "(7)".
            result = String.format(Locale.getDefault(), "%s(%d)", msgPtn, Status);
        }
        return result;
    }

    public OrderPayFlowContent parsePayContent() {
        // Null or whitespace content returns null without parsing, so callers must handle null.
        if (StringUtils.isNullOrTrimEmpty(PayContent)) {
            return null;
        }
        return JsonUtil.defaultInstance().fromJson(PayContent, OrderPayFlowContent.class);
    }
}
