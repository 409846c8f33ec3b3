/*
 * Base for V2 results. The body is parsed into a JSONObject and its "BizCode" and "Message" are
 * stored. Only when isDefaultBizSuccess returns true does the subclass's parseJsonVal fill data.
 * The byte overloads route through parseResult(String), where decoding, JSON and data-parse
 * failures each set bizCode to 0. isDefaultBizSuccess is public and not final, so a subclass can
 * override it to change which responses have their data parsed.
 */
package com.telvebex.core.domain;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsonRsltV2<T> {

    protected T data;

    public T getData() {
        return data;
    }

    /**
     * Bizcode业务码<br></br>
     */
    private int bizCode;

    /**
     * 获取Date
     */
    public Date getDate(JSONObject jsonRslt, String key, Date now) {


        try {
            // Reads the value as year-month-day with no time part. A missing key gives optString's
            // empty string, which fails to parse and returns now.
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(jsonRslt.optString(key));
            return date;
        } catch (ParseException e) {
            return now;
        }
    }

    /**
     * 错误消息
     */
    private String message;

    /**
     * 返回是否成功：默认为1时成功(可以覆盖该方法实现自定义的成功逻辑)<br>
     */
    public boolean isDefaultBizSuccess() {
        return 1 == this.bizCode;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * 解析服务器端返回的data<br>
     */
    public void parseResult(byte[] data, String charsetName) {
        try {
            this.parseResult(new String(data, charsetName));
        } catch (UnsupportedEncodingException e) {
            this.bizCode = 0;//不支持的编码
            // This path stores the exception's own text, while the JSON failure path below uses a
            // fixed message.
            this.message = e.getMessage();
        }
    }

    /**
     * 解析服务器端返回的data<br>
     */
    public void parseResultWithUTF8(byte[] data) {
        this.parseResult(data, "utf-8");
    }

    /**
     * 解析服务器端返回的data<br>
     */
    public void parseResult(String data) {
        JSONObject jsonRslt;
        try {
            jsonRslt = new JSONObject(data);
        } catch (JSONException e) {
            //按正常逻辑不应该到达这里
            this.bizCode = 0;
            this.message = "解析失败";
            return;
        }

        // With 0 as the fallback, a response lacking BizCode counts as a failure and its data is
        // skipped.
        this.bizCode = JsonUtils.getInt(jsonRslt, "BizCode", 0);
        this.message = JsonUtils.getString(jsonRslt, "Message");

        //每个业务自己的数据
        if (this.isDefaultBizSuccess()) {
            // When BizCode is not 1, this block is skipped and data keeps its previous value,
            // which is null on a fresh instance.
            try {
                this.parseJsonVal(jsonRslt);
            } catch (JSONException e) {
                this.message = "解析数据失败";
                this.bizCode = 0;
            }
        }
    }

    /**
     * 每个业务自己的数据
     */
    public abstract void parseJsonVal(JSONObject jsonRslt) throws JSONException;
}
