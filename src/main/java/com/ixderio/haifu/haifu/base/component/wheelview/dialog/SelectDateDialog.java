/*
 * Dialog that lets the user pick a start and an end, each a date and an hour, or one of three
 * preset spans, and hands the choice to a single listener. The constructor binds the four pickers
 * and routes all five buttons to onClick. onClick reads the pickers or the clock, calls the
 * matching listener method, and dismisses unless that method returns true. The listener must be
 * set before any button is tapped, and show with eight values presets the pickers before the
 * dialog appears.
 */
package com.ixderio.haifu.haifu.base.component.wheelview.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import com.ixderio.haifu.haifu.R;

import java.util.Calendar;

/**
 * 选择时间: a start and an end, each a date and an hour, or a recent span that ends now. The dialog
 * closes unless the listener returns true.
 */
public class SelectDateDialog extends Dialog implements View.OnClickListener {

    /**
     * Month arguments are 0-based, as DatePicker returns them; time and endtime are the same picks
     * as local epoch milliseconds on the hour.
     */
    public interface OnClickListener {
        boolean onSure(int year, int month, int day, int hour, int yearend, int monthend, int dayend, int hourend, long time, long endtime);

        boolean onCancel();

        boolean onThreeDay(long setTime, long setTimeend);

        boolean onSevenDay(long setTime, long setTimeend);

        boolean onOneMonth(long setTime, long setTimeend);
    }

    /**
     * 86,400,000 ms, so spans built from it are exact multiples of 24 hours whatever the calendar
     * does.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;
    private OnClickListener onClickListener;
    private DatePicker startDate;
    private DatePicker endDate;
    private NumberPicker startHour;
    private NumberPicker endHour;

    public SelectDateDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_select_date);
        startDate = (DatePicker) findViewById(R.id.dp_start);
        endDate = (DatePicker) findViewById(R.id.dp_end);
        startHour = (NumberPicker) findViewById(R.id.np_start_hour);
        endHour = (NumberPicker) findViewById(R.id.np_end_hour);
        for (NumberPicker hour : new NumberPicker[]{startHour, endHour}) {
            hour.setMinValue(0);
            hour.setMaxValue(23);
        }
        for (int id : new int[]{R.id.bn_sure, R.id.bn_cancel, R.id.bn_three_day, R.id.bn_seven_day, R.id.bn_one_month}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Shows the dialog with the given start and end; months count from 0.
     */
    public void show(int year, int month, int day, int hour, int yearend, int monthend, int dayend, int hourend) {
        startDate.updateDate(year, month, day);
        startHour.setValue(hour);
        endDate.updateDate(yearend, monthend, dayend);
        endHour.setValue(hourend);
        show();
    }

    private static long getTime(DatePicker date, NumberPicker hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // clear() first zeroes the minutes, seconds and milliseconds, so a pick of hour 9 yields
        // exactly 09:00:00.000 in the default time zone.
        calendar.set(date.getYear(), date.getMonth(), date.getDayOfMonth(), hour.getValue(), 0);
        return calendar.getTimeInMillis();
    }

    @Override
    public void onClick(View view) {
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        boolean keep;
        switch (view.getId()) {
            // No start-before-end check happens here; the listener gets both ends exactly as
            // picked.
            case R.id.bn_sure:
                keep = onClickListener.onSure(startDate.getYear(), startDate.getMonth(), startDate.getDayOfMonth(), startHour.getValue(),
                        endDate.getYear(), endDate.getMonth(), endDate.getDayOfMonth(), endHour.getValue(),
                        getTime(startDate, startHour), getTime(endDate, endHour));
                break;
            case R.id.bn_three_day:
                keep = onClickListener.onThreeDay(now - 3 * ONE_DAY, now);
                break;
            case R.id.bn_seven_day:
                keep = onClickListener.onSevenDay(now - 7 * ONE_DAY, now);
                break;
            case R.id.bn_one_month:
                // Unlike the day spans, one month goes back by calendar month, so its length
                // follows the month it crosses.
                calendar.add(Calendar.MONTH, -1);
                keep = onClickListener.onOneMonth(calendar.getTimeInMillis(), now);
                break;
            // Among the bound buttons only bn_cancel reaches this branch.
            default:
                keep = onClickListener.onCancel();
                break;
        }
        if (!keep) {
            dismiss();
        }
    }
}
