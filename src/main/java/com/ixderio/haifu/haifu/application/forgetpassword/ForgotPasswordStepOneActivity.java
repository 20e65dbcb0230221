/*
 * Builds its screen in code as one padded TextView showing the "account" string extra of the
 * starting intent; without that extra the label ends in the text null.
 */
package com.ixderio.haifu.haifu.application.forgetpassword;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * 忘记密码第一步: shows the account typed on the login page.
 */
public class ForgotPasswordStepOneActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView account = new TextView(this);
        account.setPadding(48, 48, 48, 48);
        account.setText("账号: " + getIntent().getStringExtra("account"));
        setContentView(account);
    }
}
