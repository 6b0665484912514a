/*
 * Logs a staff member in by phone number and password. The login button runs local checks, then
 * posts the credentials as JSON. The success callback writes the returned session fields to
 * private preferences, opens the main screen and closes this one. The register and forgot-password
 * links open their own screens, and a checkbox switches the password field between hidden and
 * plain text.
 */
package com.brivevel.waimai.staff.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.RequestParams;

import com.dravodor.waimai.staff.BaseActivity;
import com.dravodor.waimai.staff.MainActivity;
import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.untils.ApiResponse;
import com.dravodor.waimai.staff.untils.HttpUtil;
import com.dravodor.waimai.staff.untils.Utils;
import com.dravodor.waimai.staff.widget.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;
import com.dravodor.waimai.staff.activity.ForgetActivity;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private Button loginBtn;
    private EditText phoneEdt, passwordEdt;
    private TextView forgetText, registerText;
    /**
     * Trimmed phone input from the last login attempt. It is shadowed by the parameter of the same
     * name in requestlogin.
     */
    private String mPhone;
    private String mPassword;
    private CheckBox displayBox;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        init();
    }

    private void init() {
        loginBtn = (Button) findViewById(R.id.button);
        forgetText = (TextView) findViewById(R.id.forget);
        registerText = (TextView) findViewById(R.id.register);
        phoneEdt = (EditText) findViewById(R.id.phoneedt);
        passwordEdt = (EditText) findViewById(R.id.passwordEdt);
        loginBtn.setOnClickListener(this);
        forgetText.setOnClickListener(this);
        registerText.setOnClickListener(this);
        displayBox = (CheckBox) findViewById(R.id.display);
        // The password starts hidden, matching the unchecked checkbox and its icon. The listener
        // below keeps the field's transformation and the icon in step.
        passwordEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        displayBox.setBackgroundResource(R.mipmap.displayno);
        displayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordEdt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    displayBox.setBackgroundResource(R.mipmap.displayyes);
                } else {
                    passwordEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    displayBox.setBackgroundResource(R.mipmap.displayno);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.button:
                login();
                break;
            case R.id.register:
                // Starts the screen with a plain Intent from the application context, so this
                // login screen stays in the back stack underneath it.
                intent.setClass(getApplicationContext(), RegisterActivity.class);
                startActivity(intent);
                break;
            case R.id.forget:
                intent.setClass(getApplicationContext(), ForgetActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Checks stop at the first failure: empty phone, then format via Utils.isMobileNumber, then
     * empty password. The password is trimmed, so leading or trailing spaces are never sent.
     */
    private void login() {
        mPhone = phoneEdt.getText().toString().trim();
        mPassword = passwordEdt.getText().toString().trim();
        if (mPhone.equals("")) {
            Toast.makeText(getApplicationContext(), "手机号为空!", Toast.LENGTH_SHORT).show();
        } else if (!Utils.isMobileNumber(mPhone)) {
            Toast.makeText(getApplicationContext(), "手机号长度为11位!", Toast.LENGTH_SHORT).show();
        } else if (mPassword.equals("")) {
            Toast.makeText(getApplicationContext(), "密码为空", Toast.LENGTH_SHORT).show();
        } else {
            requestlogin("staff/login", mPhone, mPassword);
        }
    }

    /**
     * Credentials are wrapped in one JSON string under data. A JSONException is only printed, and
     * the post is still sent.
     */
    private void requestlogin(String url, String mPhone, String mPassword) {
        ProgressHUD.showLoadingMessage(this, "正在登录...", false);
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("mobile", mPhone);
            obj.put("passwd", mPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data", data);
        HttpUtil.post(url, params, this);
    }


    /**
     * Posts just the mobile number as JSON under data, without showing the HUD. Its reply falls
     * through onSuccessOperation, which has a case only for the login url.
     */
    public void sendSMS(String url, String mPhone) {
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("mobile", mPhone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data", data);
        HttpUtil.post(url, params, this);
    }

    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        switch (url) {
            case "staff/login":
                ProgressHUD.dismiss();
                // Error "0" means success. The six session values are saved under UserInfo before
                // the main screen starts, so that screen can read them.
                if (apiResponse.error.equals("0")) {
                    sharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("token", apiResponse.data.token);
                    editor.putString("name", apiResponse.data.name);
                    editor.putString("face", apiResponse.data.face);
                    editor.putString("mobile", apiResponse.data.mobile);
                    editor.putString("staff_id", apiResponse.data.staff_id);
                    editor.putString("money", apiResponse.data.money);
                    // commit writes synchronously, so the values are stored before MainActivity is
                    // launched.
                    editor.commit();

                    Intent i = new Intent();
                    i.setClass(getApplicationContext(), MainActivity.class);
                    startActivity(i);
                    // finish removes the login screen, so Back from the main screen does not
                    // return here.
                    finish();
                } else {
                    Utils.tipDialog(this, apiResponse.message);
                }
                break;
        }

    }

    @Override
    public void onFailureOperation(String url) {
        ProgressHUD.dismiss();
        switch (url) {
            case "staff/login":
                Utils.tipDialog(this, "网络可能异常,请检查网络");
                break;
        }
    }

}
