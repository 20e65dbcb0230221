/*
 * Plain Gson-mapped fields shared by the list rows, the detail page and the order-list reply; a
 * header row fills only time and payTime.
 */
package com.ixderio.haifu.haifu.base.component.http.bean;

/**
 * An order, or a day header row of the order list: a header holds its day in time, an order leaves
 * time empty.
 */
public class OrderPaySum {
    public String time;
    public String orderNumber;
    public double amount;
    public int status;
    public int payType;
    public long payTime;
    public String storeName;
}
