/*
 * Holds the running Application in a static field and a list of registered activities, so that
 * finishAllActivity can close every page at once.
 */
package com.ixderio.haifu.haifu.application;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;

/**
 * 全局 application: keeps the open activities so that logout can finish them all.
 */
public class MyApplication extends Application {

    private static MyApplication instance;
    private ArrayList<Activity> activityList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set when the application is created, before any activity runs, so getInstance returns
        // null only before this point.
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    /**
     * 关闭所有activity
     */
    public void finishAllActivity() {
        for (Activity activity : activityList) {
            activity.finish();
        }
        activityList.clear();
    }
}
