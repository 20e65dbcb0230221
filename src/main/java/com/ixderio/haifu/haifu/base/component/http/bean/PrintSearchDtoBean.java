/*
 * Gson-mapped fields of one statement line from the print-list reply.
 */
package com.ixderio.haifu.haifu.base.component.http.bean;

/**
 * A line of the printed statement; type 0 is WeChat Pay, 1 Alipay.
 */
public class PrintSearchDtoBean {
    public int type;
    public double orderAmount;
    public long payTime;
}
