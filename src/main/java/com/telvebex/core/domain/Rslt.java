/*
 * Generic result holder with a business code, an access code, a message and a payload, and no JSON
 * parsing of its own. The four builder methods each set these fields in one call and return this,
 * so a result can be built and returned in a single expression. The error builders set bizCode 0
 * and RsltAccessCode.Error's value, and the success builders set 1 and Success's value. The
 * setters accept any codes without checks.
 */
package com.telvebex.core.domain;

import telvebex.model.system.RsltAccessCode;

/**
 * 该类作为所有返回结果的基类。后面所有返回结果都可以分为消息、返回代码 以及需要的信息部分
 */
public class Rslt<T> {
	/**
	 * Bizcode业务码<br></br>
	 * 1成功<br></br>
	 * !=1默认表示失败
	 */
	private int bizCode;

	/**
	 * AccessCode 请求状态值
	 */
	private int accessCode;

	/**
	 * 返回消息
	 */
	private String message;

	private T data;

	/**
	 * 返回错误结果
	 */
	public Rslt<T> bizErrorRslt(String message) {
		// This one-argument error form leaves data as it was, while the one-argument success form
		// clears it.
		accessCode = RsltAccessCode.Error.getValue();
		bizCode = 0;
		this.message = message;
		return this;
	}

	/**
	 * 返回错误结果
	 */
	public Rslt<T> bizErrorRslt(String message, T data) {
		accessCode = RsltAccessCode.Error.getValue();
		bizCode = 0;
		this.message = message;
		this.data = data;
		return this;
	}

	/**
	 * 返回成功结果
	 */
	public Rslt<T> bizSuccessRslt(String message) {
		accessCode = RsltAccessCode.Success.getValue();
		bizCode = 1;
		this.message = message;
		// Clears any earlier payload so that a reused instance carries no old data into a success
		// result.
		this.data = null;
		return this;
	}

	/**
	 * 返回成功结果
	 */
	public Rslt<T> bizSuccessRslt(String message, T data) {
		accessCode = RsltAccessCode.Success.getValue();
		bizCode = 1;
		this.message = message;
		this.data = data;
		return this;
	}

	/**
	 * 返回是否成功<br>
	 * 1:默认为1时成功(可以覆盖该方法实现自定义的成功逻辑)
	 */
	public boolean isDefaultBizSuccess() {
		// Matches the value 1 that both success builders set. Any other bizCode, including the 0
		// set by the error builders, returns false.
		return 1 == this.bizCode;
	}

	/**
	 * <h1>Bizcode业务码</h1></br>
	 * <p>1成功</br>
	 * default:失败
	 */
	public int getBizCode() {
		return bizCode;
	}

	/**
	 * <h1>Bizcode业务码</h1></br>
	 * <p>1成功</br>
	 * default:失败
	 */
	public void setBizCode(int bizCode) {
		// Any int is accepted here, and only 1 makes isDefaultBizSuccess return true.
		this.bizCode = bizCode;
	}

	/**
	 * <h1>AccessCode 请求状态值</h1>
	 */
	public int getAccessCode() {
		return accessCode;
	}

	/**
	 * <h1>AccessCode 请求状态值</h1>
	 */
	public void setAccessCode(int accessCode) {
		this.accessCode = accessCode;
	}

	/**
	 * 说明消息
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * 说明消息
	 */
	public void setMessage(String message) {
		this.message = message;
	}


	/**
	 * 对应的实体
	 */
	public T getData() {
		return data;
	}

	/**
	 * 对应的实体
	 */
	public void setData(T data) {
		this.data = data;
	}
}
