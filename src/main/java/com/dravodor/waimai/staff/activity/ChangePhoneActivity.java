/*
 * Changes the rider's mobile number in two requests. Tapping get-code validates the number, starts
 * the TimeCount on that view and posts magic/sendsms. The submit button validates the number
 * again, checks the code, and posts staff/mobile. Both requests send the number held in the phone
 * field, which checkPhone refreshes from the input each time. On success the new number is written
 * to StaffInfo, User and the UserInfo preferences, then returned to the caller.
 */
package com.dravodor.waimai.staff.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.RequestParams;

import com.dravodor.waimai.staff.BaseActivity;
import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.model.StaffInfo;
import com.dravodor.waimai.staff.model.User;
import com.dravodor.waimai.staff.untils.ApiResponse;
import com.dravodor.waimai.staff.untils.HttpUtil;
import com.dravodor.waimai.staff.untils.TimeCount;
import com.dravodor.waimai.staff.untils.Utils;
import com.dravodor.waimai.staff.widget.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改号码: 新手机号收验证码后提交 staff/mobile, 成功后以结果码 200 把 new_phone 返回个人中心.
 */
public class ChangePhoneActivity extends BaseActivity implements View.OnClickListener {

    private EditText mPhoneEt;
    private EditText mCodeEt;
    private TimeCount time;
    /**
     * Holds the last trimmed text of the number field, set by checkPhone even when the check
     * fails. Both request and the success handler read it.
     */
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);
        findViewById(R.id.title_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_name)).setText("修改号码");
        mPhoneEt = (EditText) findViewById(R.id.et_new_phone);
        mCodeEt = (EditText) findViewById(R.id.et_code);
        TextView getCode = (TextView) findViewById(R.id.tv_get_code);
        getCode.setOnClickListener(this);
        findViewById(R.id.button).setOnClickListener(this);
        // Built with 30000, 1000 and the get-code view; it is started on each valid tap before the
        // SMS request goes out.
        time = new TimeCount(30000, 1000, getCode, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_get_code:
                if (checkPhone()) {
                    time.start();
                    request("magic/sendsms", null);
                }
                break;
            case R.id.button:
                String code = mCodeEt.getText().toString().trim();
                // Validating again here also reloads phone. The number submitted is the one in the
                // field now, even if it was edited after the code was sent.
                if (!checkPhone()) {
                    break;
                } else if (code.equals("")) {
                    Toast.makeText(this, "验证码为空!", Toast.LENGTH_SHORT).show();
                } else {
                    ProgressHUD.showLoadingMessage(this, "请稍等", false);
                    request("staff/mobile", code);
                }
                break;
            case R.id.title_back:
                finish();
                break;
        }
    }

    /**
     * Returns true only for a non-empty number that Utils.isMobileNumber accepts; each failing
     * case shows its own toast.
     */
    private boolean checkPhone() {
        phone = mPhoneEt.getText().toString().trim();
        if (phone.equals("")) {
            Toast.makeText(this, "手机号为空!", Toast.LENGTH_SHORT).show();
        } else if (!Utils.isMobileNumber(phone)) {
            Toast.makeText(this, "手机号长度为11位!", Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }

    private void request(String url, String code) {
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("mobile", phone);
            // For magic/sendsms code is null, and org.json's put removes a key whose value is
            // null, so that body carries only the mobile key.
            obj.put("sms_code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("data", obj.toString());
        HttpUtil.post(url, params, this);
    }

    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        switch (url) {
            case "magic/sendsms":
                // Only a failure is reported for the SMS request; no HUD was shown for it, so none
                // is dismissed.
                if (!apiResponse.error.equals("0")) {
                    Utils.tipDialog(this, apiResponse.message);
                }
                break;
            case "staff/mobile":
                ProgressHUD.dismiss();
                if (apiResponse.error.equals("0")) {
                    StaffInfo.mobile = phone;
                    User.mobile = phone;
                    // commit writes synchronously, so the new mobile is stored before the screen
                    // finishes.
                    getSharedPreferences("UserInfo", MODE_PRIVATE).edit().putString("mobile", phone).commit();
                    Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
                    // The result code is PersonCenterActivity.REQUEST_CHANGE_PHONE_CODE rather
                    // than RESULT_OK, so the caller must test that value to read new_phone.
                    setResult(PersonCenterActivity.REQUEST_CHANGE_PHONE_CODE, new Intent().putExtra("new_phone", phone));
                    finish();
                } else {
                    Utils.tipDialog(this, apiResponse.message);
                }
                break;
        }
    }

    @Override
    public void onFailureOperation(String url) {
        // Runs for either URL, including the SMS request, which showed no HUD.
        ProgressHUD.dismiss();
        Utils.tipDialog(this, "网络可能异常,请检查网络");
    }
}
