/*
 * Runs a staff identity verification form. Creating the screen sends the status request at once,
 * and its reply fills the fields and decides which inputs, the photo button and the confirm button
 * can be used. Picking a photo goes through an image selector started for a result. The returned
 * file path is kept in the path field, which is the only photo source the submit step accepts, so
 * an image shown from the server does not count. Submitting checks name, ID number and path in
 * that order before posting, and both replies and any failures come back to this activity as the
 * HTTP callback.
 */
package com.brivevel.waimai.staff.activity;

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
 * Identity verification screen for staff. It loads the current status from "staff/info", lets the
 * user pick one ID photo, and submits name, ID number and photo to "staff/verify". Both replies
 * arrive in onSuccessOperation, told apart by url.
 */
public class IdentityAuth extends BaseActivity implements View.OnClickListener {

    private TextView mBack;
    private TextView mTitle;
    private ImageView mAddIdCard;
    private Button mConfirmBtn;
    private EditText mTruthNameEt, mIdCardAccountEt;
    /**
     * Paths returned by the image selector for the last successful pick.
     */
    private ArrayList<String> mSelectPath;
    private LayoutInflater layoutInflater;
    private TextView mTipTv;
    /**
     * Local file path of the chosen photo. It stays null until a pick succeeds and is uploaded as
     * the ID photo.
     */
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identity_auth);
        initView();
    }

    private void initView() {
        mBack = (TextView) findViewById(R.id.title_back);
        mBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.title_name);
        mTitle.setText("身份认证");
        mAddIdCard = (ImageView) findViewById(R.id.iv_add_id_card);
        mAddIdCard.setOnClickListener(this);
        mAddIdCard.setClickable(true);
        mTruthNameEt = (EditText) findViewById(R.id.et_truth_name);
        mIdCardAccountEt = (EditText) findViewById(R.id.et_id_card);
        mConfirmBtn = (Button) findViewById(R.id.comfirm_button);
        mConfirmBtn.setOnClickListener(this);
        mTipTv = (TextView) findViewById(R.id.tv_tip);
        layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Sent here so the form matches the server before the user acts. The loading HUD it shows
        // is dismissed in both the success and the failure callback.
        requestData("staff/info");
    }

    public void requestData(String url) {
        ProgressHUD.showLoadingMessage(this, "正在加载数据...", false);
        RequestParams params = new RequestParams(this);
        HttpUtil.post(url, params, this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.iv_add_id_card:
                // Request code 200 links this launch to onActivityResult. The selector allows one
                // image and shows the camera option.
                intent = new Intent(IdentityAuth.this, MultiImageSelectorActivity.class);
                intent.putExtra("show_camera", true);
                intent.putExtra("max_select_count", 1);
                intent.putExtra("select_count_mode", 0);
                intent.putExtra("default_list", 1);
                startActivityForResult(intent, 200);
                break;
            case R.id.comfirm_button:
                identityAuth();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves path and the preview as they were.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            mSelectPath = data.getStringArrayListExtra("select_result");
            StringBuilder sb = new StringBuilder();
            // With only one image allowed, joining the list yields that single path.
            for (String p : mSelectPath) {
                sb.append(p);
            }
            path = sb.toString();
            // The preview is fitted to 280 by 180 pixels, but the upload later sends the original
            // file, not this bitmap.
            Bitmap mBitmap = convertToBitmap(path, 280, 180);
            mAddIdCard.setImageBitmap(mBitmap);
        }
    }

    /**
     * Decodes in two passes, first bounds only, then a subsampled decode, and finally stretches
     * the result to exactly w by h, so aspect ratio is not kept. Example with a 1120 by 540 file
     * and 280 by 180: the ratios are 4.0 and 3.0, the larger is 4, inSampleSize 4 gives about 280
     * by 135, then scaled to 280 by 180.
     */
    public Bitmap convertToBitmap(String path, int w, int h) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // 设置为ture只获取图片大小
        opts.inJustDecodeBounds = true;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // 返回为空
        BitmapFactory.decodeFile(path, opts);
        int width = opts.outWidth;
        int height = opts.outHeight;
        float scaleWidth = 0.f, scaleHeight = 0.f;
        // When the image already fits, both ratios stay 0 and inSampleSize becomes 0, which
        // BitmapFactory treats as 1, meaning full size.
        if (width > w || height > h) {
            // 缩放
            scaleWidth = ((float) width) / w;
            scaleHeight = ((float) height) / h;
        }
        opts.inJustDecodeBounds = false;
        float scale = Math.max(scaleWidth, scaleHeight);
        // The cast truncates, so a ratio of 2.9 samples by 2 and the decoded bitmap can be larger
        // than the target before the final scaling.
        opts.inSampleSize = (int) scale;
        Bitmap decoded = BitmapFactory.decodeFile(path, opts);
        // A file that cannot be decoded gives no picture.
        return decoded == null ? null : Bitmap.createScaledBitmap(decoded, w, h, true);
    }

    /**
     * Checks run in order and stop at the first failure with a toast, so only one message shows at
     * a time. The ID number format is judged by Utils.isIDCard.
     */
    public void identityAuth() {
        String truthName = mTruthNameEt.getText().toString().trim();
        String idCardAccount = mIdCardAccountEt.getText().toString().trim();
        if (Utils.isEmpty(truthName)) {
            Toast.makeText(this, "姓名为空!", Toast.LENGTH_SHORT).show();
        } else if (!Utils.isIDCard(idCardAccount)) {
            Toast.makeText(this, "身份证不合法!", Toast.LENGTH_SHORT).show();
        } else if (Utils.isEmpty(path)) {
            Toast.makeText(this, "请选择图片", Toast.LENGTH_SHORT).show();
        } else {
            request("staff/verify", truthName, idCardAccount, path);
        }
    }

    /**
     * Name and ID number go as one JSON string under data, and the photo file goes under id_photo.
     * A JSONException is only printed, and the post is still sent.
     */
    public void request(String url, String userName, String iDNumber, String photoStr) {
        ProgressHUD.showLoadingMessage(getContext(), "请稍等...", false);
        RequestParams params = new RequestParams(this);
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
        switch (url) {
            case "staff/info":
                ProgressHUD.dismiss();
                // Error "0" marks success. Any other value shows the server message in a dialog.
                if (apiResponse.error.equals("0")) {
                    DataInfos dataInfos = apiResponse.data;
                    // Fields are filled only when a name exists. The photo is loaded by joining
                    // id_photo to a fixed attachment base url.
                    if (!Utils.isEmpty(dataInfos.id_name)) {
                        mTruthNameEt.setText(dataInfos.id_name);
                        mIdCardAccountEt.setText(dataInfos.id_number);
                        Utils.displayImage("http://waimai.example/attachs/" + dataInfos.id_photo, mAddIdCard);
                    }
                    // verify_name "0" has two sub-states, chosen by comparing verify_status with
                    // two fixed messages. Any other text leaves the controls as initView set them.
                    if (dataInfos.verify_name.equals("0")) {
                        if (dataInfos.verify_status.equals("您还未提交身份认证资料")) {
                            mTruthNameEt.setEnabled(true);
                            mIdCardAccountEt.setEnabled(true);
                            mAddIdCard.setClickable(true);
                            mConfirmBtn.setClickable(true);
                            mConfirmBtn.setVisibility(View.VISIBLE);
                            mTipTv.setVisibility(View.GONE);
                            mConfirmBtn.setBackgroundResource(R.drawable.blu_btn_bg);
                        } else if (dataInfos.verify_status.equals("已提交认证资料等待管理员审核")) {
                            // Awaiting review: the text fields and the photo button are locked and
                            // the tip text is shown.
                            mTruthNameEt.setEnabled(false);
                            mIdCardAccountEt.setEnabled(false);
                            mAddIdCard.setClickable(false);
                            mConfirmBtn.setClickable(false);
                            mConfirmBtn.setVisibility(View.VISIBLE);
                            mTipTv.setText("等待管理员审核,请耐心等待...");
                            mTipTv.setVisibility(View.VISIBLE);
                            mConfirmBtn.setBackgroundResource(R.drawable.gray_btn_bg);
                            mConfirmBtn.setVisibility(View.INVISIBLE);
                        }
                    }
                    // Value "1" locks the form and hides the confirm button, showing the tip
                    // instead.
                    if (dataInfos.verify_name.equals("1")) {
                        mAddIdCard.setClickable(false);
                        mConfirmBtn.setVisibility(View.INVISIBLE);
                        mTruthNameEt.setEnabled(false);
                        mIdCardAccountEt.setEnabled(false);
                        mTipTv.setText("认证通过");
                        mTipTv.setVisibility(View.VISIBLE);
                    }
                    // Value "2" reopens the form and relabels the button for a new submission.
                    if (dataInfos.verify_name.equals("2")) {
                        mTruthNameEt.setEnabled(true);
                        mIdCardAccountEt.setEnabled(true);
                        mAddIdCard.setClickable(true);
                        mConfirmBtn.setClickable(true);
                        mConfirmBtn.setVisibility(View.VISIBLE);
                        mConfirmBtn.setText("重新认证");
                        mTipTv.setVisibility(View.GONE);
                        mConfirmBtn.setBackgroundResource(R.drawable.blu_btn_bg);
                    }
                } else {
                    Utils.tipDialog(this, apiResponse.message);
                }
                break;
            case "staff/verify":
                ProgressHUD.dismiss();
                // Success only shows a toast. The form is not reloaded, so its locked state
                // appears after the next status load.
                if (apiResponse.error.equals("0")) {
                    Toast.makeText(this, "请等待审核", Toast.LENGTH_SHORT).show();
                } else {
                    Utils.tipDialog(this, apiResponse.message);
                }
                break;
        }
    }

    @Override
    public void onFailureOperation(String url) {
        // Every failed request, whatever its url, dismisses the HUD and shows the same network
        // dialog.
        ProgressHUD.dismiss();
        switch (url) {
            case "staff/verify":
                break;
        }
        Utils.tipDialog(this, "网络可能异常,请检查网络");
    }
}
