/*
 * Shared test helpers that start StandInServer, pump the Robolectric main looper while waiting for
 * replies from other threads, and drive the login page up to the main page. loginAs chains start,
 * typeLogin and nextStarted, so tests can begin from a signed-in MainActivity.
 */
package com.ixderio.haifu.haifu;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixderio.haifu.haifu.application.login.LoginActivity;
import com.ixderio.haifu.haifu.application.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stand-in server in this JVM, and the main looper run until the replies
 * that come from other threads have arrived.
 */
final class Host {

    static void startServer() throws Exception {
        StandInServer.startForApp();
    }

    /** Runs the main looper until the condition holds or 10 s have passed; the caller asserts. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs queued main-thread tasks first, so replies posted by background threads are
            // handled before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > deadline) {
                return;
            }
            // The short real sleep gives background threads time to post their replies.
            Thread.sleep(10);
        }
    }

    /** Waits for the next activity that the app starts. */
    static Intent nextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda keeps it in the
        // array instead of asking twice.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull("no activity started", next[0]);
        return next[0];
    }

    static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Types the account and password on the login page and taps its button. */
    static void typeLogin(LoginActivity login, String user, String password) {
        EditText account = login.findViewById(R.id.account);
        // The login button is taken as the third child of the account field's parent, so this
        // depends on that layout order.
        account.setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((ViewGroup) account.getParent()).getChildAt(2).performClick();
    }

    /** Logs in from the login page and opens the main page that the login opens. */
    static ActivityController<MainActivity> loginAs(String user) throws InterruptedException {
        typeLogin(start(LoginActivity.class, null), user, "abc123");
        // Builds the main page from the intent the login started and runs it through create, start
        // and resume.
        return Robolectric.buildActivity(MainActivity.class, nextStarted()).setup();
    }
}
