/*
 * Robolectric tests of the launch and login flow against StandInServer, checking which activity
 * starts, which toast shows and what lands in MyInfoUtils' preferences. Each test starts the
 * server and drives the screens through Host. Server faults are set through StandInServer.FAULTS
 * and cleared before asserting.
 */
package com.ixderio.haifu.haifu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixderio.haifu.haifu.application.forgetpassword.ForgotPasswordStepOneActivity;
import com.ixderio.haifu.haifu.application.launch.LaunchActivity;
import com.ixderio.haifu.haifu.application.login.LoginActivity;
import com.ixderio.haifu.haifu.application.main.MainActivity;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;
import com.ixderio.haifu.haifu.base.service.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch, login, forgot password and an expired session. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        // The same preferences MyInfoUtils gives the app, so writes here are seen by the screens,
        // and the screens' writes are seen here.
        preferences = MyInfoUtils.getInstance(RuntimeEnvironment.getApplication()).getMySharedPreferences();
    }

    private LaunchActivity launch;

    private Intent launch() {
        launch = Host.start(LaunchActivity.class, null);
        // Advancing the looper clock by one second runs tasks that the launch page posts with a
        // delay of up to that long.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        // May be null if nothing was started within that second.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void launchWithoutTokenOpensLoginAndSavesClientId() {
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
        // "null" is the default when the key is absent, so this proves a client id was written.
        assertNotEquals("null", preferences.getString("clientId", "null"));
        assertEquals(DownloadService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void launchWithoutNetworkOpensLogin() {
        preferences.edit().putString("token", "any").commit();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the launch page falls back to login with a toast even though a
        // token is saved.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
        assertTrue(launch.isFinishing());
    }

    @Test
    public void launchWithTokenLogsInAgain() throws Exception {
        Host.loginAs("shop01");
        // Removing the saved functions shows that launching with a token fetches them again rather
        // than reusing them.
        preferences.edit().remove("RoleFunctionBean").commit();
        Host.start(LaunchActivity.class, null);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(MainActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertTrue(preferences.getString("RoleFunctionBean", "").contains("print"));
    }

    @Test
    public void loginRunsTheChainToMain() throws Exception {
        Host.loginAs("shop01");
        assertEquals(36, preferences.getString("token", "null").length());
        // Role and both names come from MySelfDetialService, the last step before the main page
        // opens.
        assertEquals(1, preferences.getInt("role", -1));
        assertEquals("东门店", preferences.getString("storeName", null));
        assertEquals("一号商户", preferences.getString("merchantName", null));
    }

    @Test
    public void aFailedStepOfTheLoginHidesTheLoading() throws Exception {
        Object[][] faults = {{"/main/app/login", 0}, {"/main/app/login", 500}, {"/main/componentList", 0},
                {"/main/componentList", 500}, {"/main/app/search-my-details", 0}};
        // Each fault breaks one step of the chain in turn; the loading view must be hidden again
        // whichever step failed.
        for (Object[] fault : faults) {
            StandInServer.FAULTS.put((String) fault[0], (Integer) fault[1]);
            LoginActivity login = Host.start(LoginActivity.class, null);
            Host.typeLogin(login, "shop01", "abc123");
            View loading = login.findViewById(R.id.progress_bar);
            Host.waitFor(() -> loading.getVisibility() == View.GONE);
            // Cleared before asserting, so a failed case leaves no fault set for the next one.
            StandInServer.FAULTS.clear();
            assertEquals(fault[0] + " " + fault[1], View.GONE, loading.getVisibility());
        }
        // None of the broken logins may reach the main page.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        Host.typeLogin(Host.start(LoginActivity.class, null), "shop01", "abc124");
        // The toast carries the server's message, so the wait ends only once the reply has been
        // handled.
        Host.waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(preferences.contains("token"));
    }

    @Test
    public void inputRulesSendNothing() {
        // Failing accounts: empty, letters only, digits only, five characters; failing passwords:
        // empty, letters only, five characters.
        String[][] cases = {
                {"", "abc123", "账号不能为空"},
                {"shopshop", "abc123", "请输入6-16位字母+数字组合的账户"},
                {"12345678", "abc123", "请输入6-16位字母+数字组合的账户"},
                {"shop1", "abc123", "请输入6-16位字母+数字组合的账户"},
                {"shop01", "", "密码不能为空"},
                {"shop01", "abcdef", "请输入6-16位字母+数字组合的密码"},
                {"shop01", "abc12", "请输入6-16位字母+数字组合的密码"},
        };
        for (String[] input : cases) {
            Host.typeLogin(Host.start(LoginActivity.class, null), input[0], input[1]);
            // Checked right after the click, so validation runs on the click itself, before any
            // request.
            assertEquals(input[2], ShadowToast.getTextOfLatestToast());
        }
        // After half a second of looper time, no token or macCode may exist, showing that no login
        // request went out.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(preferences.contains("token"));
        assertFalse(preferences.contains("macCode"));
    }

    @Test
    public void forgotPasswordCarriesTheAccount() throws Exception {
        LoginActivity login = Host.start(LoginActivity.class, null);
        TextView account = login.findViewById(R.id.account);
        // The forgot-password link is the fourth child of the account field's parent.
        account.setText("shop01");
        ((ViewGroup) account.getParent()).getChildAt(3).performClick();
        Intent next = Host.nextStarted();
        assertEquals("shop01", next.getStringExtra("account"));
        ViewGroup content = Host.start(ForgotPasswordStepOneActivity.class, next).findViewById(android.R.id.content);
        // Step one shows the carried account in its first content view.
        assertTrue(((TextView) content.getChildAt(0)).getText().toString().contains("shop01"));
    }

    @Test
    public void expiredTokenGoesBackToLogin() throws Exception {
        preferences.edit().putString("token", "expired").putInt("role", 1).commit();
        // Whatever launch() returns is ignored; nextStarted then waits for the login page that
        // follows the server's rejection.
        launch();
        assertEquals(LoginActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        // The rejected token must be removed so that the next launch does not try it again.
        assertFalse(preferences.contains("token"));
        assertTrue(launch.isFinishing());
    }
}
