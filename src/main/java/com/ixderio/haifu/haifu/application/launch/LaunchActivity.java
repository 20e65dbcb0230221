/*
 * Shows the launch screen for one second, then sends the user either to the login page or, when a
 * token is stored, through an automatic login that fetches role functions before opening
 * MainActivity. onCreate sets up push, the shared preferences and DownloadService, then posts one
 * delayed message, and the handler carries the rest of the flow. On the login route the handler
 * also makes sure a push client id is saved under "clientId". Codes 1000 to 1111 from LoginService
 * and LogoutUtils only show messages or clear the stored login data.
 */
package com.ixderio.haifu.haifu.application.launch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import com.igexin.sdk.PushManager;
import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.application.MyApplication;
import com.ixderio.haifu.haifu.application.login.LoginActivity;
import com.ixderio.haifu.haifu.application.login.LoginService;
import com.ixderio.haifu.haifu.application.main.MainActivity;
import com.ixderio.haifu.haifu.base.component.http.bean.RoleFunctionBean;
import com.ixderio.haifu.haifu.base.component.utils.ConstraintUtils;
import com.ixderio.haifu.haifu.base.component.utils.InternetUtils;
import com.ixderio.haifu.haifu.base.component.utils.LogoutUtils;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;
import com.ixderio.haifu.haifu.base.service.DownloadService;

import java.util.ArrayList;

import qiu.niorgai.StatusBarCompat;

/**
 * 启动页
 */
public class LaunchActivity extends AppCompatActivity {


    /**
     * Kept apart from 200 and 1000 to 1111, because every code sent by LoginService and
     * LogoutUtils reaches the same handler.
     */
    private final static int START_ACTIVITY = 0X01;
    private final static int MAIN_ACTIVITY = 0X02;
    /**
     * Delay in milliseconds before the first message is handled, so the launch layout stays
     * visible for one second.
     */
    private final static int UI_ANIMATION_DELAY = 1000 ;
    private String clientId;
    private SharedPreferences sharedPreferences;
    private Context context;
    private PushManager pushManager;
    private MyInfoUtils myInfoUtils;
    private Intent service;
    private final static  int  GET_DATA_SUCCESS = 200 ;
    private final static  int GET_DATA_FAIL = 201;

    /**
     * Drives the launch flow: START_ACTIVITY and MAIN_ACTIVITY are posted from onCreate (and
     * START_ACTIVITY by MAIN_ACTIVITY when there is no network), while GET_DATA_SUCCESS and the
     * codes 1000 to 1111 arrive through LoginService and LogoutUtils, both of which receive this
     * handler.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch (msg.what){
                case START_ACTIVITY:
                    startActivity(new Intent(LaunchActivity.this,LoginActivity.class));
                    // The literal string "null" is the default for a missing key, so a stored id
                    // is used and the push SDK is asked only on the first start.
                    if(sharedPreferences.getString("clientId","null").equals("null")){
                        clientId = pushManager.getClientid(context);
                        // Capped at 100 retries, as on the login page. If all of them fail, clientId
                        // stays null, which removes the key, so the next start tries again.
                        int i=0;
                        while(clientId == null&&i<100){
                            i++;
                            clientId = pushManager.getClientid(context);
                        }
                        System.out.println("pushManager" + pushManager.toString());
                        System.out.println("clientId" + clientId);
                        // apply writes in the background; finish right after does not wait for it.
                        sharedPreferences.edit().putString("clientId",clientId).apply();
                    }else {
                        clientId=sharedPreferences.getString("clientId","null");
                    }

                    // Finishing removes the launch page, so Back from the login page does not
                    // return to it.
                    finish();
                    break;
                case MAIN_ACTIVITY:
                    // With no network the login page opens instead, as on a start without a token.
                    if(!InternetUtils.isNetworkConnected(LaunchActivity .this)){
                        ConstraintUtils.showMessageCenter(LaunchActivity.this,"网络未连接");
                        handler.sendEmptyMessage(START_ACTIVITY);
                        return;
                    }
                    LoginService service = new LoginService(LaunchActivity.this,handler);
                    service.getRoleFunction();
                    break;
                case GET_DATA_SUCCESS:
                    // The cast is unchecked and relies on the sender putting the role list in obj
                    // whenever it uses code 200.
                    ArrayList<RoleFunctionBean> list = (ArrayList<RoleFunctionBean>) msg.obj;
                    // The list is saved under "RoleFunctionBean" before MainActivity starts, so it
                    // is already stored when that page opens.
                    MyInfoUtils.getInstance(LaunchActivity.this).setDataList(MyInfoUtils.getInstance(LaunchActivity.this).getEditor(),"RoleFunctionBean",list);
                    startActivity(new Intent(LaunchActivity.this,MainActivity.class));
                    finish();
                    break;
                case 1111:// token失效
                    LogoutUtils.logout(LaunchActivity.this,handler);
                    break;
                case 1000://弹出失败信息
                    String errMsgLogout = (String) msg.obj;
                    ConstraintUtils.showMessageCenter(LaunchActivity.this,errMsgLogout);
                    break;
                case 1001://清除登录信息
                    LogoutUtils.logoutClearContent(LaunchActivity.this);
                    break;
                case 1002:
                    ConstraintUtils.showMessageCenter(LaunchActivity.this,"操作失败");
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        //注册推送
        PushManager.getInstance().initialize(this.getApplicationContext());
        //状态栏透明化
        StatusBarCompat.translucentStatusBar(this);
        StatusBarCompat.translucentStatusBar(this, true);


        MyApplication.getInstance().addActivity(this);//管理全局activity
        context = this;
        String token = getToken();

        pushManager = PushManager.getInstance();
        pushManager.initialize(this);
        myInfoUtils = MyInfoUtils.getInstance(LaunchActivity.this);
        // The handler reads pushManager and sharedPreferences, which are set here; the message is
        // only posted further down, so both are set when it runs.
        sharedPreferences = myInfoUtils.getMySharedPreferences();
        service = new Intent(getApplicationContext(), DownloadService.class);
        startService(service);
        // "none" is the default getToken returns for a missing key, so a start with no saved token
        // takes the login route.
        if (token.equals("none")) {
            // 登录
            handler.sendEmptyMessageDelayed(START_ACTIVITY, UI_ANIMATION_DELAY);
        } else {
            // 自登录
           handler.sendEmptyMessageDelayed(MAIN_ACTIVITY, UI_ANIMATION_DELAY);
        }
    }


    /**
     * 获取token
     */

    private String getToken() {
        // This is the same MyInfoUtils store where LoginActivity saves the token after a
        // successful login.
        SharedPreferences mHaiFuDataSp=MyInfoUtils.getInstance(LaunchActivity.this).getMySharedPreferences();
        return mHaiFuDataSp.getString("token","none");
    }
}
