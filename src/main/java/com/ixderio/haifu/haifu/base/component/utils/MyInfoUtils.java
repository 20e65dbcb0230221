/*
 * Wraps one named private SharedPreferences file: "myInfo" here and "common" in CommonUtils.
 * getInstance makes a new wrapper on every call. All wrappers of one name share the same
 * underlying preferences, so their reads and writes agree.
 */
package com.ixderio.haifu.haifu.base.component.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.List;

/**
 * The user's own data: "token", "clientId", "macCode", "role", "storeName", "merchantName", the
 * printer settings ("deviceAddress", "printCount", "printDelayTime", "isPrinterOpenCurrent") and the
 * store choice ("storeNameSelect", "storeIdSelect").
 */
public class MyInfoUtils {

    private SharedPreferences mySharedPreferences;

    protected MyInfoUtils(Context context, String name) {
        // Uses the application context, so a wrapper never holds on to an activity.
        mySharedPreferences = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static MyInfoUtils getInstance(Context context) {
        return new MyInfoUtils(context, "myInfo");
    }

    public SharedPreferences getMySharedPreferences() {
        return mySharedPreferences;
    }

    public SharedPreferences.Editor getEditor() {
        // Returns a new editor on each call, and its changes apply only after commit, so chain all
        // puts on one editor.
        return mySharedPreferences.edit();
    }

    /**
     * 保存List, as JSON under key
     */
    public <T> void setDataList(SharedPreferences.Editor editor, String key, List<T> list) {
        editor.putString(key, new Gson().toJson(list)).commit();
    }
}
