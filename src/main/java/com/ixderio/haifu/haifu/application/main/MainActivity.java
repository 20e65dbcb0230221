/*
 * Registers itself so logout can close it. On a fresh start it puts an OrderFragment over the
 * whole content area and hands it the saved role, token and store name as arguments.
 */
package com.ixderio.haifu.haifu.application.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixderio.haifu.haifu.application.MyApplication;
import com.ixderio.haifu.haifu.application.main.orderlist.OrderFragment;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;

/**
 * 主页: the order list of the logged-in user.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        // After a recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second list.
        if (savedInstanceState == null) {
            SharedPreferences sharedPreferences = MyInfoUtils.getInstance(this).getMySharedPreferences();
            Bundle arguments = new Bundle();
            // Defaults when nothing is saved: role -1, the text "null" for the token, and null for
            // the store name.
            arguments.putInt("role", sharedPreferences.getInt("role", -1));
            arguments.putString("token", sharedPreferences.getString("token", "null"));
            arguments.putString("storeName", sharedPreferences.getString("storeName", null));
            OrderFragment orderFragment = new OrderFragment();
            orderFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, orderFragment).commit();
        }
    }
}
