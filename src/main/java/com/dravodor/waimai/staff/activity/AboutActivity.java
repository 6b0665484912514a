/*
 * Shows the About screen with a fixed title and the app's versionName, read from PackageManager
 * and shown after "版本 ". The back button closes the screen.
 */
package com.dravodor.waimai.staff.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dravodor.waimai.staff.R;

/**
 * 关于我们
 */
public class AboutActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViewById(R.id.title_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_name)).setText("关于我们");
        try {
            // Looks up this app's own package with no flags, only to read the versionName from its
            // manifest.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.tv_version)).setText("版本 " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Only title_back is registered, so any click here means back.
        finish();
    }
}
