/*
 * Routes app launch by the saved token: an empty or missing token opens LoginActivity, and any
 * other value opens MainActivity. This screen then finishes at once.
 */
package com.dravodor.waimai.staff.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravodor.waimai.staff.MainActivity;
import com.dravodor.waimai.staff.untils.Utils;

/**
 * 启动页: 已登录 (UserInfo 里有 token) 进入首页, 否则进入登录页.
 * instance 一直保留, HttpUtil 通过它读取 token.
 */
public class SplashActivity extends Activity {

    public static SplashActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else; the static reference stays in place after finish().
        instance = this;
        String token = getSharedPreferences("UserInfo", MODE_PRIVATE).getString("token", "");
        startActivity(new Intent(this, Utils.isEmpty(token) ? LoginActivity.class : MainActivity.class));
        finish();
    }
}
