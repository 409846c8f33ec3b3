package com.telvebex.fwyzl.model;

/**
 * A report to the shop server (e.g. the PayDesk command) kept locally until it is sent.
 */
public class SendOrderPackFlow {
    public int biz_type;            // 1 free submit, 0 normal
    public String dogNo;
    public String cmdName;
    public String content;          // the command XML
    public String flowNo;
    public String clientContent;    // the shop server's last failure message
    public String create_time;      // yyyy-MM-dd HH:mm:ss
}
