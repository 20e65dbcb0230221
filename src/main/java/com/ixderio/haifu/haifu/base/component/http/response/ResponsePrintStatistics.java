/*
 * Gson-mapped reply of the print-statistics request, handed whole to the handler as message 111;
 * each count field has a matching amount field.
 */
package com.ixderio.haifu.haifu.base.component.http.response;

/**
 * The totals of the statement over its time range; refunds are counted in number and amount.
 */
public class ResponsePrintStatistics {
    public double amount;
    public int number;
    public long startTime;
    public long endTime;
    public int aliNumber;
    public double aliAmount;
    public int wxNumber;
    public double wxAmount;
    public int refundNumber;
    public double refundAmount;
}
