/*
 * Fetches the signed-in user's details synchronously and saves role, storeName and merchantName
 * into MyInfoUtils' preferences, where BackScanActivity later reads role.
 */
package com.ixderio.haifu.haifu.base.service;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixderio.haifu.haifu.base.component.http.response.ResponsData;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;
import com.ixderio.haifu.haifu.base.component.utils.RetrofitUtil;

import java.io.IOException;

/**
 * 个人信息: fetches the user's details and keeps role, storeName and merchantName.
 */
public class MySelfDetialService {

    private Context context;

    public MySelfDetialService(Context context) {
        this.context = context;
    }

    /**
     * Synchronous; true when the details came and were stored.
     */
    public boolean setMsg(String url, String token) throws IOException {
        // Same blocking call as ComponentService.setMsg: IOException on transport failure, false
        // on a null body or when success is false.
        ResponsData<JsonElement> body = RetrofitUtil.createHttpApiInstance().get(url, token).execute().body();
        if (body == null || !body.success) {
            return false;
        }
        // data must be an object holding all three keys; a missing key makes get return null, and
        // the chain throws before anything is written.
        JsonObject data = body.data.getAsJsonObject();
        MyInfoUtils.getInstance(context).getEditor()
                .putInt("role", data.get("role").getAsInt())
                .putString("storeName", data.get("storeName").getAsString())
                .putString("merchantName", data.get("merchantName").getAsString())
                .commit();
        return true;
    }
}
