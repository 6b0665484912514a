/*
 * Shows one full-screen image whose path arrives in the "photo" extra and is loaded from the
 * attachment base URL; tapping the image or pressing back closes the screen with the out1/out2
 * exit animation.
 */
package com.brivevel.waimai.staff.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dravodor.waimai.staff.BaseActivity;
import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.untils.Utils;

public class PhotoViewActivity extends BaseActivity {
    private ImageView mPhotoIv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_photoview);
        initView();
    }
    private void initView() {
        Intent i = getIntent();
        mPhotoIv = (ImageView) findViewById(R.id.iv_photo);
        Utils.displayImage("http://api.example/attachs/"+i.getStringExtra("photo"),mPhotoIv);
        mPhotoIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Must follow finish() so this pair replaces the default close animation.
                overridePendingTransition(R.anim.out1, R.anim.out2);
            }
        });
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.out1, R.anim.out2);
    }
}
