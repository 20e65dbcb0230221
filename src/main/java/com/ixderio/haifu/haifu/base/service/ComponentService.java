/*
 * Fetches the component list synchronously and saves its JSON text in the preferences that
 * CommonUtils provides.
 */
package com.ixderio.haifu.haifu.base.service;

import android.content.Context;

import com.google.gson.JsonElement;
import com.ixderio.haifu.haifu.base.component.http.response.ResponsData;
import com.ixderio.haifu.haifu.base.component.utils.CommonUtils;
import com.ixderio.haifu.haifu.base.component.utils.RetrofitUtil;

import java.io.IOException;

/**
 * 组件信息: fetches the component list and keeps it in the common data.
 */
public class ComponentService {

    private Context context;

    public ComponentService(Context context) {
        this.context = context;
    }

    /**
     * Synchronous; true when the list came and was stored under "componentList".
     */
    public boolean setMsg(String url, String token) throws IOException {
        // execute() blocks the calling thread, so this must not run on the main thread; transport
        // errors surface as IOException, while an HTTP error gives a null body and so false.
        ResponsData<JsonElement> body = RetrofitUtil.createHttpApiInstance().get(url, token).execute().body();
        if (body == null || !body.success) {
            return false;
        }
        // commit writes before returning, so a true result means the value is already stored.
        CommonUtils.getInstance(context).getEditor().putString("componentList", body.data.toString()).commit();
        return true;
    }
}
