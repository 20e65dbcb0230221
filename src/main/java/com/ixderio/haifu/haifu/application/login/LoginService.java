/*
 * Asks the server for the functions of the logged-in user's role and reports the outcome to the
 * handler given at construction.
 */
package com.ixderio.haifu.haifu.application.login;

import android.content.Context;
import android.os.Handler;

import com.ixderio.haifu.haifu.base.component.http.bean.RoleFunctionBean;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;
import com.ixderio.haifu.haifu.base.component.utils.RetrofitUtil;

import java.util.ArrayList;

public class LoginService {

    private Context context;
    private Handler handler;

    public LoginService(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * 获取角色功能: replies 200 with the ArrayList of RoleFunctionBean.
     */
    public void getRoleFunction() {
        // Sends the stored token, or the text "null" when none is saved.
        String token = MyInfoUtils.getInstance(context).getMySharedPreferences().getString("token", "null");
        // A failed request replies 1002; an expired token and server messages are handled as
        // HandlerCallback does.
        RetrofitUtil.createHttpApiInstance().getRoleFunction(token)
                .enqueue(new RetrofitUtil.HandlerCallback<ArrayList<RoleFunctionBean>>(handler, 200, 1002));
    }
}
