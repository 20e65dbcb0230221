/*
 * Reads the order JSON that OrderDetailServices stored in the common data, parses it with Gson,
 * and shows its fields in one padded TextView built in code. It registers itself so that logout
 * closes it.
 */
package com.ixderio.haifu.haifu.application.order;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.application.MyApplication;
import com.ixderio.haifu.haifu.base.component.http.bean.OrderPaySum;
import com.ixderio.haifu.haifu.base.component.utils.CommonUtils;
import com.ixderio.haifu.haifu.base.component.utils.StringUtils;

/**
 * 订单详情: shows the order that OrderDetailServices kept.
 */
public class OrderDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        // Without a stored order, the default {} parses to an OrderPaySum holding 0 for status and
        // payType and null for its strings.
        String orderJson = CommonUtils.getInstance(this).getMySharedPreferences().getString("orderDetail", "{}");
        OrderPaySum order = new Gson().fromJson(orderJson, OrderPaySum.class);
        TextView detail = new TextView(this);
        detail.setPadding(48, 48, 48, 48);
        // status and payType index their string arrays directly, and amount prints as a double:
        // 12.5 shows as 12.5元.
        detail.setText("订单号: " + order.orderNumber
                + "\n金额: " + order.amount + "元"
                + "\n状态: " + getResources().getStringArray(R.array.order_status)[order.status]
                + "\n支付方式: " + getResources().getStringArray(R.array.pay_types)[order.payType]
                + "\n支付时间: " + StringUtils.getTimeForString(order.payTime)
                + "\n门店: " + order.storeName);
        setContentView(detail);
    }
}
