/*
 * Holds one set of filters, sends them as the query of three requests, and turns each reply into
 * handler messages for the order list. getQuery builds the same map for all three, so new filters
 * need a new service. getOrderList also regroups a page under day headers, and it keeps
 * OrderFragment.mtempTime as state shared across pages. A new list should start with mtempTime
 * cleared; otherwise a first day equal to the last one shown gets no header.
 */
package com.ixderio.haifu.haifu.application.main.orderlist;

import android.content.Context;
import android.os.Handler;

import com.ixderio.haifu.haifu.base.component.http.bean.OrderPaySum;
import com.ixderio.haifu.haifu.base.component.http.bean.PrintSearchDtoBean;
import com.ixderio.haifu.haifu.base.component.http.response.ResponsePrintStatistics;
import com.ixderio.haifu.haifu.base.component.utils.RetrofitUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The order list's requests: a page of orders, and the print totals and detail of a time range.
 * Empty times, storeId -1 and status -1 mean no filter.
 */
public class OrderListService {

    private Context context;
    private int role;
    private String orderNumber;
    private Integer storeId;
    private String timeStart;
    private String timeEnd;
    private Integer pageNo;
    private Integer status;
    private String token;
    private Handler handler;

    public OrderListService(Context context, int role, String orderNumber, Integer storeId, String timeStart,
                            String timeEnd, Integer pageNo, Integer status, String token, Handler handler) {
        this.context = context;
        this.role = role;
        this.orderNumber = orderNumber;
        this.storeId = storeId;
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
        this.pageNo = pageNo;
        this.status = status;
        this.token = token;
        this.handler = handler;
    }

    /**
     * Filters by time range alone: empty order number, storeId -1, page 1 and status -1.
     */
    public OrderListService(Context context, int role, String timeStart, String timeEnd, String token, Handler handler) {
        this(context, role, "", -1, timeStart, timeEnd, 1, -1, token, handler);
    }

    /**
     * All seven filters go into each of the three requests, the no-filter values included, so the
     * server receives -1 and empty strings rather than absent keys.
     */
    private Map<String, Object> getQuery() {
        Map<String, Object> query = new HashMap<>();
        query.put("role", role);
        query.put("orderNumber", orderNumber);
        query.put("storeId", storeId);
        query.put("timeStart", timeStart);
        query.put("timeEnd", timeEnd);
        query.put("pageNo", pageNo);
        query.put("status", status);
        return query;
    }

    /**
     * Replies 1 with the rows, a day header before the first order of each day that the list does
     * not show yet (OrderFragment.mtempTime is the last day shown), 5 with the page number when the
     * page is empty, and 2 when the request fails.
     */
    public void getOrderList() {
        RetrofitUtil.createHttpApiInstance().getOrderList(token, getQuery())
                .enqueue(new RetrofitUtil.HandlerCallback<ArrayList<OrderPaySum>>(handler, 1, 2) {
                    @Override
                    protected void onData(ArrayList<OrderPaySum> orders) {
                        // An empty page replies 5 with the requested page number and no rows, and
                        // mtempTime stays as it was.
                        if (orders.isEmpty()) {
                            handler.obtainMessage(5, pageNo).sendToTarget();
                            return;
                        }
                        // Days are formatted in the device's default time zone, so orders near
                        // midnight are grouped by local day.
                        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
                        ArrayList<OrderPaySum> rows = new ArrayList<>();
                        for (OrderPaySum order : orders) {
                            String day = dayFormat.format(new Date(order.payTime));
                            // Example: mtempTime is day A, and the page holds two orders of day A,
                            // then one of day B. The rows become order, order, header B, order,
                            // and mtempTime ends as B.
                            if (!day.equals(OrderFragment.mtempTime)) {
                                OrderPaySum dayRow = new OrderPaySum();
                                dayRow.time = day;
                                // The header keeps the order's pay time so the adapter can work
                                // out its weekday.
                                dayRow.payTime = order.payTime;
                                rows.add(dayRow);
                                OrderFragment.mtempTime = day;
                            }
                            rows.add(order);
                        }
                        // Sends the regrouped rows rather than the raw page, so the row count
                        // exceeds the order count by the number of headers added.
                        handler.obtainMessage(1, rows).sendToTarget();
                    }
                });
    }

    /**
     * 流水汇总: replies 111 with the ResponsePrintStatistics.
     */
    public void getPrintTotalMessage() {
        RetrofitUtil.createHttpApiInstance().getPrintStatistics(token, getQuery())
                .enqueue(new RetrofitUtil.HandlerCallback<ResponsePrintStatistics>(handler, 111, 1002));
    }

    /**
     * 流水明细: replies 100 with the ArrayList of PrintSearchDtoBean, 101 when it is empty.
     */
    public void getPrintMessage() {
        RetrofitUtil.createHttpApiInstance().getPrintList(token, getQuery())
                .enqueue(new RetrofitUtil.HandlerCallback<ArrayList<PrintSearchDtoBean>>(handler, 100, 1002) {
                    @Override
                    protected void onData(ArrayList<PrintSearchDtoBean> list) {
                        // An empty detail replies 101 with no object, instead of 100 with an empty
                        // list.
                        if (list.isEmpty()) {
                            handler.sendEmptyMessage(101);
                        } else {
                            handler.obtainMessage(100, list).sendToTarget();
                        }
                    }
                });
    }
}
