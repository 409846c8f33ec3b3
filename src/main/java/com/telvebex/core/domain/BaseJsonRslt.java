/*
 * Base for legacy-format results. A byte or string body is parsed into a JSONObject, its "code"
 * and "msg" are stored, and then the subclass's parseJsonVal fills returnValue. The byte overloads
 * funnel into parseResult(String), so they share its error handling, and each failure path sets
 * code to 2. Unlike the V2 base, parseJsonVal runs whatever code the server sent.
 */
package com.telvebex.core.domain;

import java.io.UnsupportedEncodingException;

import util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基本的解析方法
 * @param <T> 业务数据类型
 */
public abstract class BaseJsonRslt<T> {

	private static final int CodeError = 2;					//错误！
	private static final int CodeSuccess = 1;				//成功！
	private static final int CodeSuccessAndTransfer = 3;	//成功并转入！
	private static final int CodeSuccessEmpty = 4;			//成功！没有数据返回！
	private static final int CodeSqlError = 5;				//SQL生成错误！
	private static final int CodeNotLogin = 6;				//用户没有登录！

	private static final String generalError = "操作出错";

	private int code;										//返回编码
	private String msg;										//返回消息

	protected T returnValue;								//返回值

	/**
	 * 返回是否成功<br>
	 */
	public boolean isSuccess() {
		// Only code 1 counts here; any other value, including 3 and 4, returns false.
		return CodeSuccess == this.code;
	}

	/**
	 * 返回提示信息
	 */
	public String getReturnMsg() {
		return this.msg;
	}

	/**
	 * 返回值
	 */
	public T getReturnValue() {
		return this.returnValue;
	}

	/**
	 * 解析服务器端返回的data<br>
	 */
	public void parseResult(byte[] data, String charsetName) {
		try {
			this.parseResult(new String(data, charsetName));
		}
		catch (UnsupportedEncodingException e) {
			// Reached when the runtime does not know charsetName. The body is never parsed, and
			// returnValue keeps whatever it held before.
			this.code = CodeError;//不支持的编码
			this.msg = generalError;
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
		}
		catch (JSONException e) {
			//按正常逻辑不应该到达这里
			this.code = CodeError;
			this.msg = "解析失败";
			return;
		}

		//公用数据
		this.code = JsonUtils.getInt(jsonRslt, "code", CodeError);
		this.msg = JsonUtils.getString(jsonRslt, "msg");

		//每个业务自己的数据
		try {
			this.parseJsonVal(jsonRslt);
		}
		catch (JSONException e) {
			// A response already marked as an error keeps its own code and msg. Any other code,
			// including success, is replaced by the parse-failure values.
			if (this.code != CodeError) {
				this.msg = "解析数据失败";
				this.code = CodeError;
			}
		}
	}

	/**
	 * 每个业务自己的数据
	 */
	public abstract void parseJsonVal(JSONObject jsonRslt) throws JSONException;
}
