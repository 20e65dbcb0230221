/*
 * Login page: it checks the account and password, then posts them with the push client id, a new
 * UUID as macCode and deviceType "1". On success the token is committed, and a chain of handler
 * messages follows. Code 2 loads components, 6 loads the user's details, 4 requests role
 * functions, and 200 stores them and opens MainActivity. Each step runs only after the previous
 * one reports success. It reads the token that login saved, and on failure it hides the loading
 * view and clears one of the two preference stores.
 */
package com.ixderio.haifu.haifu.application.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.igexin.sdk.PushManager;
import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.application.MyApplication;
import com.ixderio.haifu.haifu.application.forgetpassword.ForgotPasswordStepOneActivity;
import com.ixderio.haifu.haifu.application.main.MainActivity;
import com.ixderio.haifu.haifu.base.component.http.bean.RoleFunctionBean;
import com.ixderio.haifu.haifu.base.component.http.response.ResponsToken;
import com.ixderio.haifu.haifu.base.component.utils.CommonUtils;
import com.ixderio.haifu.haifu.base.component.utils.ConstraintUtils;
import com.ixderio.haifu.haifu.base.component.utils.InternetUtils;
import com.ixderio.haifu.haifu.base.component.utils.LoadingUtil;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;
import com.ixderio.haifu.haifu.base.component.utils.RetrofitUtil;
import com.ixderio.haifu.haifu.base.service.ComponentService;
import com.ixderio.haifu.haifu.base.service.MySelfDetialService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qiu.niorgai.StatusBarCompat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 登录页
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Code LoginService posts with the role list in obj; the handler stores it and opens
     * MainActivity.
     */
    private final static int GET_DATA_SUCCESS = 200;
    private final static int GET_DATA_FAIL = 201;

    /**
     * These static URLs are built once, when the class is loaded, from InternetUtils.getBaseUrl,
     * so a later change of base URL is not seen here.
     */
    private static String BASE_URL = InternetUtils.getBaseUrl();
    private static String URL_COMPONENT = BASE_URL + "/main/componentList";
    /**
     * Used by setMyselfInfo; URL_COMPONENT above is used by setComponent.
     */
    private static String URL_SEACHER_MY_DETAILS = BASE_URL + "/main/app/search-my-details";
    private static String url = BASE_URL + "/main/app/login";
    private SharedPreferences sharedPreferences;
    private SharedPreferences commonSharedPreferences;
    private String clientId;
    private Context context;
    private EditText account;
    private EditText password;
    private LinearLayout progressBar ;
    private ImageView loadingImageView;

    private MyInfoUtils myInfoUtils;
    private CommonUtils comInfoUtils;
    private PushManager pushManager;
    private GoogleApiClient client;

    // 避免快速点击按钮
    boolean flagClick = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        //状态栏透明化
        StatusBarCompat.translucentStatusBar(this);
        StatusBarCompat.translucentStatusBar(this, true);

        MyApplication.getInstance().addActivity(this);//管理全局activity

        progressBar = findViewById(R.id.progress_bar) ;
        account = findViewById(R.id.account);
        account.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password = findViewById(R.id.password);
        loadingImageView = findViewById(R.id.iv_loading);

        context = this;
        //推送信息初始化
        pushManager = PushManager.getInstance();
        pushManager.initialize(this);
        //sharedPreferences初始化
        myInfoUtils = MyInfoUtils.getInstance(context);
        comInfoUtils = CommonUtils.getInstance(context);
        sharedPreferences = myInfoUtils.getMySharedPreferences();
        commonSharedPreferences = comInfoUtils.getMySharedPreferences();
        // This follows the same scheme as the launch page: "null" marks a missing id, and up to
        // 100 extra calls are made. If every call returns null, the key is removed and login sends
        // cid as null.
        if (sharedPreferences.getString("clientId", "null").equals("null")) {
            clientId = pushManager.getClientid(this);
            int i=0;
            while (clientId == null&&i<100) {
                i++;
                clientId = pushManager.getClientid(this);
            }

            // commit writes synchronously, so the id is stored before the user can press login.
            sharedPreferences.edit().putString("clientId", clientId).commit();
        } else {
            clientId = sharedPreferences.getString("clientId", "null");
        }
    }

    /**
     * 忘记密码
     * @param view
     */
    public void fogetPassword(View view) {
        String user = account.getText().toString().trim();
        // Passes the trimmed account text under "account"; an empty field passes an empty string.
        Intent intent = new Intent(context, ForgotPasswordStepOneActivity.class);
        intent.putExtra("account",user);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * 加载中
     */
     public void loadingShow(){
        // Starts the image animation through LoadingUtil and shows the container; loadingHide only
        // hides the container again.
        LoadingUtil.loadingShow(this,loadingImageView);
         progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * 加载结束
     */
    public  void loadingHide(){
        // Called on every failure path and once the user details are loaded, so the overlay does
        // not stay up after an error.
        progressBar.setVisibility(View.GONE);}

    /**
     * 获取UUID
     *
     * @return
     */
    private String getMyUUID() {
        // A new random id is made on each attempt and saved as macCode after okEvent has cleared
        // the store, so each login sends a different macCode.
        UUID uuid = UUID.randomUUID();
        String uniqueId = uuid.toString();//这就是UUID
        Log.d("debug", "----->UUID" + uuid);
        sharedPreferences.edit().putString("macCode", uniqueId).commit();
        return uniqueId;
    }

    /**
     * Reports false when there is no active network; otherwise it reports isAvailable of that
     * network.
     */
    public boolean isNetworkConnected() {
        //检测互联网是否连接
        ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null) {
            return mNetworkInfo.isAvailable();
        }
        return false;
    }

    public void okEvent(View v) {
        // Blocks repeated taps: the flag goes false and a worker thread restores it after 2000 ms.
        // For example, taps at 0 s and 1.5 s start one login, and a tap at 2.1 s starts another.
        if (flagClick) {
            flagClick = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                        flagClick = true;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            // With no network nothing is cleared, so stored data survives a tap while offline.
            if (!isNetworkConnected()) {
                Toast tt = Toast.makeText(context, "网络未连接", Toast.LENGTH_SHORT);
                tt.setGravity(Gravity.CENTER, 0, 0);
                tt.show();
            } else {
                // Both stores are cleared before the input is checked, including the saved
                // clientId and token. An attempt rejected by validation therefore still leaves
                // them empty, while the in-memory clientId is still sent to login.
                commonSharedPreferences.edit().clear().commit();
                sharedPreferences.edit().clear().commit();
                loadingShow();
                String user = account.getText().toString().trim();
                String pwd = password.getText().toString().trim();
                // && stops after a bad account, so only the account message is shown.
                if (testUserName(user) && testPassword(pwd)) {
                    String macCode = getMyUUID();
                    login(user, pwd, clientId, macCode);
                } else {
                    loadingHide();
                }

            }
        }
    }

    /**
     * 密码检验
     *
     * @return
     */
    private boolean testPassword(String pwd) {
        // The pattern allows 6 to 16 ASCII letters or digits, and the two lookaheads reject a
        // string made only of digits or only of letters. For example, "abc123" passes, while
        // "123456", "abcdef" and "ab12" fail.
        Pattern pattern = Pattern.compile("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,16}$");
        Matcher matcher = pattern.matcher(pwd);
        // The empty case is checked first so it gets its own message; matches runs only on
        // non-empty input.
        if (!pwd.isEmpty()) {
            boolean rs = matcher.matches();
            if (rs) {
                return true;
            } else {
                ConstraintUtils.showMessageCenter(LoginActivity.this, "请输入6-16位字母+数字组合的密码");
            }
        } else {
            ConstraintUtils.showMessageCenter(LoginActivity.this, "密码不能为空");
        }
        return false;
    }

    /**
     * 账号检验
     *
     * @return
     */
    private boolean testUserName(String user) {
        if (TextUtils.isEmpty(user)) {
            ConstraintUtils.showMessageCenter(LoginActivity.this, "账号不能为空");
        } else {
            // This keeps the same rule as the password, in two steps: first the character set and
            // the length, then a check that rejects an account made only of letters or only of
            // digits. For example, "user01" passes, "user_01" fails the first test, and "useronly"
            // fails the second.
            if (user.matches("^[a-zA-Z\\d]{6,16}$")) {
                if (user.matches("^[a-zA-Z]{6,16}$") || user.matches("^[\\d]{6,16}$")) {
                    ConstraintUtils.showMessageCenter(LoginActivity.this, "请输入6-16位字母+数字组合的账户");
                } else {
                    return true;
                }
            } else {
                ConstraintUtils.showMessageCenter(LoginActivity.this, "请输入6-16位字母+数字组合的账户");
            }
        }
        return false;
    }


    private void setMyselfInfo() {
        // Nothing is sent when no token is stored, so the chain simply stops at this step.
        final String token = sharedPreferences.getString("token", "null");

        if (!token.equals("null")) {
            final MySelfDetialService myInfo = new MySelfDetialService(context);
            // The blocking request runs on a worker thread; only the result code reaches the UI
            // through the handler.
            new Thread() {
                public void run() {
                    super.run();
                    // An IOException is a failure too and sends 5.
                    try {
                        if (myInfo.setMsg(URL_SEACHER_MY_DETAILS, token)) {
                            handler.sendEmptyMessage(4);
                        } else {
                            handler.sendEmptyMessage(5);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(5);
                    }
                }
            }.start();

        }
    }

    /**
     * 获取组件信息
     */
    private void setComponent() {
        final String token = sharedPreferences.getString("token", "null");

        if (!token.equals("null")) {
            // ComponentService fills in component data with the token; success moves the chain on
            // to the user details through code 6.
            final ComponentService com = new ComponentService(context);
            new Thread() {
                public void run() {
                    super.run();
                    // An IOException is a failure too and sends 7.
                    try {
                        if (com.setMsg(URL_COMPONENT, token)) {
                            handler.sendEmptyMessage(6);
                        } else {
                            handler.sendEmptyMessage(7);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(7);
                    }
                }
            }.start();

        }
    }

    /**
     * The Handler is created when the activity is constructed, on the main thread, so codes posted
     * by worker threads and by LoginService are handled on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_DATA_SUCCESS:
                    ArrayList<RoleFunctionBean> list = (ArrayList<RoleFunctionBean>) msg.obj;
                    MyInfoUtils.getInstance(LoginActivity.this).setDataList(MyInfoUtils.getInstance(LoginActivity.this).getEditor(), "RoleFunctionBean", list);
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    finish();
                    break;
                // Sent after the token has been committed; starts the component step.
                case 2:
                    setComponent();
                    break;
                // Sent after the user details load. The overlay is already hidden here, so it is
                // not shown while the role-function request runs.
                case 4:
                    loadingHide();
                    //网络请求
                    if(!InternetUtils.isNetworkConnected(LoginActivity.this )){
                        ConstraintUtils.showMessageCenter(LoginActivity.this ,"网络未连接");
                        return;
                    }
                    LoginService service = new LoginService(LoginActivity.this , handler);
                    service.getRoleFunction();
                    break;
                // The user details failed: only the common store is cleared, and the token stays
                // in sharedPreferences.
                case 5:
                    loadingHide();
                    commonSharedPreferences.edit().clear().commit();
                    break;
                // Login was rejected: the user store is cleared, although the token was never
                // written in this case.
                case 3:
                    loadingHide();
                    sharedPreferences.edit().clear().commit();
                    break;
                case 6:
                    setMyselfInfo();
                    break;
                // The component request failed; as with 5, only the common store is cleared.
                case 7:
                    loadingHide();
                    commonSharedPreferences.edit().clear().commit();
                    break;
                // Shows the String a sender puts in obj with this code.
                case 1003:
                    String errMsg = (String) msg.obj;
                    ConstraintUtils.showMessageCenter(LoginActivity.this, errMsg);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 登录接口
     *
     * @param user
     * @param pwd
     * @param clientId
     * @param macCode
     */

    private void login(String user, String pwd, String clientId, String macCode) {
        System.out.println("aaa" + clientId);
        // Request fields; cid is null when the push SDK never returned an id.
        Map<String, String> map = new HashMap<>();
        map.put("username", user);
        map.put("password", pwd);
        map.put("cid", clientId);
        map.put("macCode", macCode);
        map.put("deviceType", "1");


        // The call runs asynchronously, and Retrofit on Android delivers both callbacks on the
        // main thread by default, so they can touch views.
        RetrofitUtil.createHttpApiInstance().appLogin(map).

                enqueue(new Callback<ResponsToken>() {
                    @Override
                    public void onResponse(Call<ResponsToken> call, Response<ResponsToken> response) {
                        // A non-2xx response fails as a failed request does.
                        if (response.isSuccessful()) {
                            ResponsToken body = response.body();
                            if (body.success) {
                                String token = body.data;
                                MyInfoUtils myInfo = MyInfoUtils.getInstance(LoginActivity.this);
                                SharedPreferences.Editor edit = myInfo.getEditor();
                                edit.putString("token", token);
                                // commit is synchronous, so setComponent, started by code 2, finds
                                // the token when it reads the store.
                                edit.commit();
                                handler.sendEmptyMessage(2);
                                ConstraintUtils.showMessageCenter(LoginActivity.this, "登录成功");
                            } else {

                                String errMsg = null;
                                try {

                                    // A missing err_msg, or any exception while reading it, falls
                                    // back to the default message.
                                    if ((errMsg = body.err_msg) == null) {
                                        errMsg = "密码错误";
                                    }
                                } catch (Exception e) {
                                    errMsg = "密码错误";
                                }
                                handler.sendEmptyMessage(3);
                                ConstraintUtils.showMessageCenter(LoginActivity.this, errMsg);

                            }
                        } else {
                            // The status goes into the exception text, for example "HTTP 500".
                            // That text is only printed; the user sees the generic failure
                            // message.
                            onFailure(call, new IOException("HTTP " + response.code()));
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponsToken> call, Throwable t) {
                        System.out.println(t);
                        // The overlay is hidden and the preferences are left as okEvent cleared
                        // them.
                        loadingHide();
                        ConstraintUtils.showMessageCenter(LoginActivity.this, "操作失败");
                    }
                });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();


    }
}
