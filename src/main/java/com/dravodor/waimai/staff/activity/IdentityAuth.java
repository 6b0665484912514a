/*
 * Shows and submits a staff member's identity verification. initView wires the views and at once
 * posts staff/info; the reply fills in any saved name, ID number and photo and sets which inputs
 * stay editable according to verify_name and verify_status. Tapping the photo opens
 * MultiImageSelectorActivity with request code 200; onActivityResult keeps the chosen file in path
 * and shows a preview from convertToBitmap. The confirm button runs identityAuth, which validates
 * the inputs and calls request to post name and number as JSON together with the photo file to
 * staff/verify.
 */
package com.dravodor.waimai.staff.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.RequestParams;

import com.dravodor.waimai.staff.BaseActivity;
import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.model.DataInfos;
import com.dravodor.waimai.staff.untils.ApiResponse;
import com.dravodor.waimai.staff.untils.HttpUtil;
import com.dravodor.waimai.staff.untils.Utils;
import com.dravodor.waimai.staff.widget.ProgressHUD;

import java.io.File;
import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * description:身份认证
 */
public class IdentityAuth extends BaseActivity implements View.OnClickListener {
    //返回标题
    private TextView mTitle;
    //返回
    private TextView mBack;
    /**
     * 身份认证界面参数
     */
    private EditText mTruthNameEt; //真实姓名
    private ImageView mAddIdCard; //身份证正面照片
    private EditText mIdCardAccountEt; //身份证号码
    private Button mConfirmBtn; //确认按钮
    private TextView mTipTv;   //提示信息
    private LayoutInflater layoutInflater;
    /*** 调用相册变量*/
    private ArrayList<String> mSelectPath;
    /**
     * All selected paths are joined with no separator; since max_select_count is 1 this is one
     * file path. It stays null until a picture is chosen. The photo loaded from staff/info never
     * sets it, so a resubmission needs a newly chosen picture.
     */
    private String path;//拼接之后的所有照片路径

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identity_auth);
        initView();
    }
    //初始化
    private void initView() {
        mBack=(TextView)findViewById(R.id.title_back);
        mBack.setOnClickListener(this);
        mTitle=(TextView)findViewById(R.id.title_name);
        mTitle.setText("身份认证");
        mAddIdCard = (ImageView) findViewById(R.id.iv_add_id_card);
        mAddIdCard.setOnClickListener(this);
        // Starting state; the staff/info reply may turn it off for pending or approved records.
        mAddIdCard.setClickable(true);
        mTruthNameEt = (EditText) findViewById(R.id.et_truth_name);
        mIdCardAccountEt = (EditText) findViewById(R.id.et_id_card);
        mConfirmBtn = (Button) findViewById(R.id.comfirm_button);
        mConfirmBtn.setOnClickListener(this);
        mTipTv=(TextView)findViewById(R.id.tv_tip);
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //获取网络数据
        requestData("staff/info");
    }
    /**
     * 获取网络数据
     */
    public void requestData(String url) {
        // Posts no fields of its own; the dialog is closed in the staff/info branch of
        // onSuccessOperation or in onFailureOperation.
        ProgressHUD.showLoadingMessage(this,"正在加载数据...",false);
        RequestParams params =new RequestParams(this);
        HttpUtil.post(url, params, this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()){
            //添加身份证照片
            case R.id.iv_add_id_card:
                // The extras are options read by the selector, and 200 must equal the request code
                // checked in onActivityResult.
                intent = new Intent(IdentityAuth.this, MultiImageSelectorActivity.class);
                // 是否显示调用相机拍照
                intent.putExtra("show_camera", true);
                // 最大图片选择数量
                intent.putExtra("max_select_count", 1);
                // 设置模式 (0 为单选)
                intent.putExtra("select_count_mode", 0);
                // 默认选择
                intent.putExtra("default_list", 1);
                startActivityForResult(intent, 200);
                break;
            //确认提交认证
            case R.id.comfirm_button:
                identityAuth();
                break;
            //返回按钮
            case R.id.title_back:
                finish();
                break;
        }
    }

    /**
     * 选择图片返回
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply for code 200 is used; a cancelled pick keeps the earlier path and
        // preview.
        if (requestCode == 200){
            if (resultCode == RESULT_OK){
                mSelectPath = data.getStringArrayListExtra("select_result");
                StringBuilder sb = new StringBuilder();
                for (String p : mSelectPath){
                    sb.append(p);
                }
                path = sb.toString();
                //设置图片
                //将图片大小统一
                Bitmap bitmap =convertToBitmap(path, 280, 180);//压缩图片
                mAddIdCard.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * 压缩图片
     */
    public Bitmap convertToBitmap(String path, int w, int h) {
        // The first decode reads only the size (outWidth and outHeight); the second decodes pixels
        // with inSampleSize taken from the larger of the two size ratios. Example: 1120×720 gives
        // ratios 4.0 and 4.0, so the sample size is 4 and about 280×180 is decoded. For 1000×600
        // the ratios are 3.57 and 3.33, and the max, 3.57, is cast to 3.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // 设置为ture只获取图片大小
        opts.inJustDecodeBounds = true;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // 返回为空
        BitmapFactory.decodeFile(path, opts);
        int width = opts.outWidth;
        int height = opts.outHeight;
        float scaleWidth = 0.f, scaleHeight = 0.f;
        // An image that already fits inside w×h keeps both scales at 0, so inSampleSize becomes 0,
        // which BitmapFactory treats as 1, meaning no subsampling.
        if (width > w || height > h) {
            // 缩放
            scaleWidth = ((float) width) / w;
            scaleHeight = ((float) height) / h;
        }
        opts.inJustDecodeBounds = false;
        // Taking the larger ratio makes the decoded image fit both bounds, not just one of them.
        float scale = Math.max(scaleWidth, scaleHeight);
        opts.inSampleSize = (int)scale;
        Bitmap decoded = BitmapFactory.decodeFile(path, opts);
        // The result is always stretched to exactly w×h, so the aspect ratio is not kept. A file
        // that cannot be decoded gives no picture.
        return decoded == null ? null : Bitmap.createScaledBitmap(decoded, w, h, true);
    }

    /**
     * 身份认证
     */
    public void identityAuth() {
        // The checks run in order: the name must not be empty, then Utils.isIDCard must accept the
        // number, then a picture must have been chosen. Only the first failing check shows a
        // toast.
        String truthName = mTruthNameEt.getText().toString().trim();
        String idCardAccount = mIdCardAccountEt.getText().toString().trim();
        if (Utils.isEmpty(truthName)){
            Toast.makeText(this,"姓名为空!",Toast.LENGTH_SHORT).show();
        }else if (!Utils.isIDCard(idCardAccount)){
            Toast.makeText(this,"身份证不合法!",Toast.LENGTH_SHORT).show();
        }else if (Utils.isEmpty(path)){
            Toast.makeText(this,"请选择图片",Toast.LENGTH_SHORT).show();
        }else {
            request("staff/verify",truthName,idCardAccount,path);
        }
    }

    //身份认证网络请求
    public void request(String url,String userName, String iDNumber, String photoStr) {
        // Name and number go as JSON in the data field, while the photo goes as a separate file
        // part, id_photo, built from the stored path.
        ProgressHUD.showLoadingMessage(getContext(),"请稍等...", false);
        RequestParams params =new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("id_name", userName);
            obj.put("id_number", iDNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data", data);
        params.put("id_photo", new File(photoStr));
        HttpUtil.post(url, params, this);
    }


    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        switch (url){
            case "staff/verify":
                ProgressHUD.dismiss();
                // On success only a toast is shown; staff/info is not requested again, so the form
                // keeps its current editable state.
                if (apiResponse.error.equals("0")){
                    Toast.makeText(this,"请等待审核",Toast.LENGTH_SHORT).show();
                }else {
                    Utils.tipDialog(this,apiResponse.message);
                }
                break;
            /**
             * 获取网络数据
             */
            case "staff/info":
                ProgressHUD.dismiss();
                if (apiResponse.error.equals("0")){
                    DataInfos dataInfos=apiResponse.data;
                    //设置对应参数
                    if (!Utils.isEmpty(dataInfos.id_name)){
                        mTruthNameEt.setText(dataInfos.id_name);
                        mIdCardAccountEt.setText(dataInfos.id_number);
                        //设置身份证认证照片
                        Utils.displayImage("http://www.staff-files.example/attachs/"+dataInfos.id_photo,mAddIdCard);
                    }
                    //判断认证信息
                    if (dataInfos.verify_name.equals("0")){
                        //认证字段 展示
                        if (dataInfos.verify_status.equals("您还未提交身份认证资料")){
                            mTruthNameEt.setEnabled(true);
                            mIdCardAccountEt.setEnabled(true);
                            mAddIdCard.setClickable(true);
                            //设置确认按钮可以点击
                            mConfirmBtn.setClickable(true);
                            mConfirmBtn.setVisibility(View.VISIBLE);
                            mTipTv.setVisibility(View.GONE);
                            //设置按钮样式
                            mConfirmBtn.setBackgroundResource(R.drawable.blu_btn_bg);
                        }else if (dataInfos.verify_status.equals("已提交认证资料等待管理员审核")){
                            mTruthNameEt.setEnabled(false);
                            mIdCardAccountEt.setEnabled(false);
                            mAddIdCard.setClickable(false);
                            //设置确认按钮不可点击
                            mConfirmBtn.setClickable(false);
                            mConfirmBtn.setVisibility(View.VISIBLE);
                            //设置提示语
                            mTipTv.setText("等待管理员审核,请耐心等待...");
                            //显示信息
                            mTipTv.setVisibility(View.VISIBLE);
                            //设置按钮样式
                            mConfirmBtn.setBackgroundResource(R.drawable.gray_btn_bg);
                            //隐藏确认按钮
                            mConfirmBtn.setVisibility(View.INVISIBLE);
                        }

                    }
                    //是否通过审核
                    if (dataInfos.verify_name.equals("1")){
                        //设置不可点击身份证照片
                        mAddIdCard.setClickable(false);
                        //设置确认按钮隐藏
                        mConfirmBtn.setVisibility(View.INVISIBLE);
                        //设置信息不可编辑
                        mTruthNameEt.setEnabled(false);
                        mIdCardAccountEt.setEnabled(false);
                        //显示提示语句
                        mTipTv.setText("认证通过");
                        mTipTv.setVisibility(View.VISIBLE);
                    }
                    //是否不通过审核
                    if (dataInfos.verify_name.equals("2")){

                        //审核没通过，重新认证
                        mTruthNameEt.setEnabled(true);
                        mIdCardAccountEt.setEnabled(true);
                        mAddIdCard.setClickable(true);
                        //设置确认按钮可以点击
                        mConfirmBtn.setClickable(true);
                        mConfirmBtn.setVisibility(View.VISIBLE);
                        mConfirmBtn.setText("重新认证");
                        mTipTv.setVisibility(View.GONE);
                        //设置按钮样式
                        mConfirmBtn.setBackgroundResource(R.drawable.blu_btn_bg);
                    }
                }else {

                    Utils.tipDialog(this,apiResponse.message);
                }
                break;
        }
    }
    @Override
    public void onFailureOperation(String url) {
        // The loading dialog is closed for any path; the staff/verify case adds nothing, so every
        // failure ends with the same network tip.
        ProgressHUD.dismiss();
        switch (url){
            case "staff/verify":

                break;
        }
        Utils.tipDialog(this,"网络可能异常,请检查网络");
    }
}
