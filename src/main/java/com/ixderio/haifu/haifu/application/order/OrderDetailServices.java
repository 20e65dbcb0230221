/*
 * Fetches one order from a URL the caller gives. Instead of passing the order in the message, it
 * stores the raw JSON in the common preferences, where the next screen reads it.
 */
package com.ixderio.haifu.haifu.application.order;

import android.content.Context;
import android.os.Handler;

import com.google.gson.JsonElement;
import com.ixderio.haifu.haifu.base.component.utils.CommonUtils;
import com.ixderio.haifu.haifu.base.component.utils.RetrofitUtil;

public class OrderDetailServices {

    private Context context;

    public OrderDetailServices(Context context) {
        this.context = context;
    }

    /**
     * 订单详情: keeps the order under "orderDetail" in the common data, where OrderDetailActivity
     * reads it, and replies 1.
     */
    public void getOrderDetail(String url, String orderNumber, String token, Handler handler) {
        RetrofitUtil.createHttpApiInstance().getOrderDetail(url, token, orderNumber)
                .enqueue(new RetrofitUtil.HandlerCallback<JsonElement>(handler, 1, 1002) {
                    @Override
                    protected void onData(JsonElement order) {
                        // commit writes synchronously, so the JSON is saved before message 1 goes
                        // out, and the detail page can read it at once; the message itself carries
                        // no object.
                        CommonUtils.getInstance(context).getEditor().putString("orderDetail", order.toString()).commit();
                        handler.sendEmptyMessage(1);
                    }
                });
    }
}
