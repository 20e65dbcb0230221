/*
 * Backs a ListView with the OrderPaySum list it was given, held by reference, so changes to that
 * list appear after notifyDataSetChanged. Every row inflates the same layout and switches which of
 * its three text views are visible. That way a recycled view of either kind can serve a row of the
 * other kind.
 */
package com.ixderio.haifu.haifu.application.main.orderlist;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.base.component.http.bean.OrderPaySum;
import com.ixderio.haifu.haifu.base.component.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The order list's rows: a day header shows the day and its weekday, an order its number, amount,
 * status and pay time.
 */
public class OrderPayAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<OrderPaySum> list;

    public OrderPayAdapter(Context context, ArrayList<OrderPaySum> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position serves as the id, since OrderPaySum carries no id field.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are recycled. Each branch below sets both visibility and text, so nothing from a
        // previous row stays on screen.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_order_pay, parent, false);
        }
        OrderPaySum orderPaySum = list.get(position);
        TextView dayTime = (TextView) convertView.findViewById(R.id.day_time);
        TextView payOrder = (TextView) convertView.findViewById(R.id.pay_order);
        TextView payInfo = (TextView) convertView.findViewById(R.id.pay_info);
        // A row is a day header exactly when time is non-empty, matching how OrderListService
        // builds the rows.
        boolean isDay = !TextUtils.isEmpty(orderPaySum.time);
        dayTime.setVisibility(isDay ? View.VISIBLE : View.GONE);
        payOrder.setVisibility(isDay ? View.GONE : View.VISIBLE);
        payInfo.setVisibility(isDay ? View.GONE : View.VISIBLE);
        if (isDay) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(orderPaySum.payTime);
            String[] weeks = context.getResources().getStringArray(R.array.weeks);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so weeks is indexed from 0
            // starting at Sunday; a Monday reads weeks[1].
            dayTime.setText(orderPaySum.time + "  " + weeks[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
        } else {
            String[] statusTexts = context.getResources().getStringArray(R.array.order_status);
            payOrder.setText(orderPaySum.orderNumber);
            // status indexes the order_status array directly, so status 2 shows its third entry.
            payInfo.setText(orderPaySum.amount + "元  " + statusTexts[orderPaySum.status] + "  "
                    + StringUtils.getTimeForString(orderPaySum.payTime));
        }
        return convertView;
    }
}
