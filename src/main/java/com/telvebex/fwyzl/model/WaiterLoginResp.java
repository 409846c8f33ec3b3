/*
 * SaaS waiter login response, which carries only the Token.
 */
package com.telvebex.fwyzl.model;

/**
 * SaaS 服务员登录的返回
 */
public class WaiterLoginResp {
    public String Token;
}
