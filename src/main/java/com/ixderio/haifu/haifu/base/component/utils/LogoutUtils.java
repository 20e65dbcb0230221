/*
 * Handles logout in two steps. logout asks the server to drop the token and reports the outcome
 * through a handler. On 1001 a page then calls logoutClearContent to wipe saved data and return to
 * login, as SelectStoreActivity does.
 */
package com.ixderio.haifu.haifu.base.component.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.gson.JsonElement;
import com.ixderio.haifu.haifu.application.MyApplication;
import com.ixderio.haifu.haifu.application.login.LoginActivity;
import com.ixderio.haifu.haifu.base.component.http.response.ResponsData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LogoutUtils {

    /**
     * 退出登录: replies 1001 once the server has dropped the token (an expired one is dropped
     * already), 1000 with the server's message, 1002 when the request fails.
     */
    public static void logout(Context context, final Handler handler) {
        String token = MyInfoUtils.getInstance(context).getMySharedPreferences().getString("token", "null");
        // A plain Callback is used because HandlerCallback would turn an expired token into 1111,
        // and that makes a page call logout again.
        RetrofitUtil.createHttpApiInstance().logout(token).enqueue(new Callback<ResponsData<JsonElement>>() {
            @Override
            public void onResponse(Call<ResponsData<JsonElement>> call, Response<ResponsData<JsonElement>> response) {
                ResponsData<JsonElement> body = response.body();
                if (body == null) {
                    // No body, as with a non-2xx status, counts as a failed request.
                    handler.sendEmptyMessage(1002);
                } else if (body.success || body.code == ResponsData.CODE_TOKEN_EXPIRED) {
                    handler.sendEmptyMessage(1001);
                } else {
                    handler.obtainMessage(1000, body.err_msg).sendToTarget();
                }
            }

            @Override
            public void onFailure(Call<ResponsData<JsonElement>> call, Throwable t) {
                handler.sendEmptyMessage(1002);
            }
        });
    }

    /**
     * 清除登录信息, closes every open page and shows the login page.
     */
    public static void logoutClearContent(Context context) {
        // Both preference files are cleared with synchronous commits before any page closes, so
        // the login page starts without a token.
        MyInfoUtils.getInstance(context).getEditor().clear().commit();
        CommonUtils.getInstance(context).getEditor().clear().commit();
        MyApplication.getInstance().finishAllActivity();
        context.startActivity(new Intent(context, LoginActivity.class));
    }
}
