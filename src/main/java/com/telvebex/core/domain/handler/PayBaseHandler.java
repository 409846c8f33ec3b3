/*
 * Callback contract: onSuccess carries the parsed response, and the two onFailure forms differ
 * only in passing an exception.
 */
package com.telvebex.core.domain.handler;

/**
 * 线上支付请求（下单/查询/关单）的回调；tag 为本次请求的交易号
 */
public abstract class PayBaseHandler<T> {

    public abstract void onSuccess(String tag, String msg, T response);

    public abstract void onFailure(String tag, String msg);

    public abstract void onFailure(String tag, String msg, Exception e);
}
