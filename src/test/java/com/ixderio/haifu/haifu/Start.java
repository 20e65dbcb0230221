/*
 * Launches the app as a device would and reports what ends up on screen. The server is started
 * first through Host. The manifest's launcher activity is then built through its full lifecycle.
 * The main looper is advanced one second so a splash can start its next activity. If one was
 * started, that activity is built too. The visible texts of the final screen are printed.
 */
package com.ixderio.haifu.haifu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app (the README's start command): the stand-in server, then the manifest's launcher
 * activity as a device starts it; after the splash it prints the screen that shows and its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.startServer();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // Only tasks due within 1000 ms run. A splash that waits longer leaves next null, so the
        // splash itself is printed.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Robolectric only records the started intent and does not launch it, which is why the
        // next screen is built by hand.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("Showing " + screen.getClass().getSimpleName() + ":" + texts);
    }

    /**
     * Walks the view tree depth-first. A view that is not VISIBLE is skipped along with all of its
     * children. Buttons and edit fields count as TextViews, so their texts are collected.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field shows its hint instead. For example, an empty username box with a
            // hint adds " [hint]" rather than " []".
            texts.append(" [").append(textView.getText().length() > 0 ? textView.getText() : textView.getHint()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
