/*
 * Lets a staff user reset a forgotten password by phone number. The code link runs sendVerifyCode,
 * which checks the phone, starts the countdown and posts the number to magic/sendsms through
 * sendSMS. The submit button runs confirm, which checks every field in a fixed order before
 * requestConfirm posts phone, typed code and new password to staff/forgot. Both requests pass this
 * activity to HttpUtil.post, and onSuccessOperation tells the replies apart by those same path
 * strings, treating an error value of "0" as success.
 */
package com.dravodor.waimai.staff.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.RequestParams;

import com.dravodor.waimai.staff.BaseActivity;
import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.untils.ApiResponse;
import com.dravodor.waimai.staff.untils.HttpUtil;
import com.dravodor.waimai.staff.untils.TimeCount;
import com.dravodor.waimai.staff.untils.Utils;
import com.dravodor.waimai.staff.widget.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * description:忘记密码
 */
public class ForgetActivity extends BaseActivity implements View.OnClickListener {
    //返回按钮
    private ImageView mBack;
    //标题
    private TextView title;
    //根据手机号获取验证码
    private EditText mPhoneEdt;
    private EditText mCodeEdt;
    private TextView mObtainCode;
    /**
     * Built at the end of init with 30000, 1000 and the code link; sendVerifyCode starts it only
     * after the phone passes both checks.
     */
    private TimeCount time;
    //新密码
    private EditText mNew_pwdEdt;
    /**
     * Set by confirm from the trimmed field text, so "abc " and "abc" count as equal in the match
     * check.
     */
    private String new_pwd;
    private EditText mAgain_pwdEdt;
    private String again_pwd;

    //提交密码
    private Button button;
    //checkbox
    private CheckBox mNewBox;
    private CheckBox mAgainBox;
    //手机号变量
    private String phone;
    private String mInputCode; //输入的验证码
    private String mCode; //生成的验证码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget);
        init();
    }
    //初始化
    private void init(){
        //返回按钮初始化添加点击事件
        mBack = (ImageView) findViewById(R.id.title_back);
        mBack.setOnClickListener(this);
        //标题
        title = (TextView) findViewById(R.id.title_name);
        title.setText("忘记密码");
        //手机号输入框
        mPhoneEdt = (EditText) findViewById(R.id.et_forget_user_phone);
        //验证码输入框
        mCodeEdt = (EditText) findViewById(R.id.et_forget_identity);
        mObtainCode = (TextView) findViewById(R.id.et_forget_obtain_code);
        mObtainCode.setOnClickListener(this);
        //新的密码
        mNew_pwdEdt = (EditText) findViewById(R.id.et_new_phone);
        mAgain_pwdEdt = (EditText) findViewById(R.id.et_again_phone);
        //提交
        button = (Button) findViewById(R.id.bt_end);
        button.setOnClickListener(this);
        //checkbox
        mNewBox = (CheckBox) findViewById(R.id.new_phone_display);
        mAgainBox = (CheckBox)findViewById(R.id.confirm_phone_display);
        //密码框的默认状态
        //默认status 隐藏密码
        mNew_pwdEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mNewBox.setBackgroundResource(R.mipmap.displayno);

        //默认status 隐藏密码
        mAgain_pwdEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mAgainBox.setBackgroundResource(R.mipmap.displayno);

        //点击事件
        mNewBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    //开启明文
                    mNew_pwdEdt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    //设置背景
                    mNewBox.setBackgroundResource(R.mipmap.displayyes);
                }else {
                    //关闭明文
                    mNew_pwdEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    //设置背景
                    mNewBox.setBackgroundResource(R.mipmap.displayno);
                }
            }
        });
        mAgainBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    //开启明文
                    mAgain_pwdEdt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    //设置背景
                    mAgainBox.setBackgroundResource(R.mipmap.displayyes);
                }else {
                    //关闭明文
                    mAgain_pwdEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    //设置背景
                    mAgainBox.setBackgroundResource(R.mipmap.displayno);
                }
            }
        });
        //计时器定义
        time = new TimeCount(30000, 1000,mObtainCode,this);
        }

    @Override
    public void onClick(View v) {
        // All three views were given this listener in init, so the view id alone picks the action.
        switch (v.getId()){
            //点击获取验证码 发送验证码
            case R.id.et_forget_obtain_code:
                //发送短信验证码
                sendVerifyCode();
                break;
            //点击提交，确认更改密码
            case R.id.bt_end:
                confirm();
                break;
            //返回按钮监听
            case R.id.title_back:
                finish();
                break;
        }
    }
    //发送短信
    private void sendVerifyCode(){
        // The number is read straight from the field and not stored in phone; confirm reads the
        // field again on submit.
        String mPhone= mPhoneEdt.getText().toString().trim();
        // Empty input is caught before isMobileNumber so the user gets the more specific message.
        if (mPhone.equals("")){
            Toast.makeText(this.getApplicationContext(),"手机号为空!",Toast.LENGTH_SHORT).show();
        }else if(!Utils.isMobileNumber(mPhone)){
            Toast.makeText(this.getApplicationContext(),"手机号长度为11位!",Toast.LENGTH_SHORT).show();
        }else {
            //发送验证请求
            time.start();
            // The countdown is started before the request is sent, so it runs even if the post
            // later fails.
            sendSMS("magic/sendsms", mPhone);
        }
    }
    //发送验证码
    public void sendSMS(String url, String mPhone) {
        // Sends the number as JSON {"mobile": ...} in the single form field data; a JSONException
        // is only printed, and the object then goes out without mobile.
        RequestParams params =new RequestParams(this);
        //组装数据
        JSONObject obj = new JSONObject();
        try{
            obj.put("mobile", mPhone);
        }catch (JSONException e){
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data", data);
        HttpUtil.post(url, params, this);

    }
    /**
     * Checks stop at the first failure with a toast; for example, a valid phone with an empty code
     * shows 验证码为空 and the passwords are not looked at. The match check comes last, so an empty
     * field gets its own message first.
     */
    private void confirm(){
        phone = mPhoneEdt.getText().toString().trim();
        mInputCode = mCodeEdt.getText().toString().trim();
        new_pwd = mNew_pwdEdt.getText().toString().trim();
        again_pwd = mAgain_pwdEdt.getText().toString().trim();

        if (phone.equals("")){
            Toast.makeText(this.getApplicationContext(),"手机号为空!",Toast.LENGTH_SHORT).show();
        }else if(!Utils.isMobileNumber(phone)){
            Toast.makeText(this.getApplicationContext(),"手机号长度为11位!",Toast.LENGTH_SHORT).show();
        }else if (mInputCode.equals("")){
            Toast.makeText(this,"验证码为空!",Toast.LENGTH_SHORT).show();
        }else if (new_pwd.equals("")){
            Toast.makeText(this,"新密码为空!",Toast.LENGTH_SHORT).show();
        }else if (Utils.isEmpty(again_pwd)){
            Toast.makeText(this,"再次输入密码为空!",Toast.LENGTH_SHORT).show();
        }else if (!new_pwd.equals(again_pwd)){
            Toast.makeText(this,"两次输入密码不一致!",Toast.LENGTH_SHORT).show();
        }else {
            requestConfirm("staff/forgot",phone,mInputCode,new_pwd);
        }
    }

    /**
     * sms_code carries the code the user typed, passed in from confirm. The mobile sent is the
     * current phone field, which can differ from the number the code went to if it was edited in
     * between.
     */
    private void requestConfirm(String url,String phone,String inputCode,String new_pwd){
        // Not cancellable by the user; it is closed in the staff/forgot branch of
        // onSuccessOperation or in onFailureOperation.
        ProgressHUD.showLoadingMessage(getContext(),"请稍等",false);
        RequestParams params =new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("mobile",phone);
            obj.put("sms_code",inputCode);
            obj.put("new_passwd",new_pwd);

        }catch (JSONException e) {
            e.printStackTrace();
        }

        String data=obj.toString();
        params.put("data", data);
        HttpUtil.post(url, params, this);
    }

    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        // Replies are told apart only by the path string given to HttpUtil.post, so these case
        // labels must match the paths used in sendVerifyCode and confirm.
        switch (url){
            case "magic/sendsms":
                // A successful SMS send shows nothing; only a non-"0" error shows the server
                // message. No loading dialog was opened for this request.
                if (!apiResponse.error.equals("0")){
                    Utils.tipDialog(this, apiResponse.message);
                }
                break;
            case "staff/forgot":
                // Dismissed before the result is checked, so the dialog closes on success and on
                // error alike.
                ProgressHUD.dismiss();
                if (apiResponse.error.equals("0")){
                    Toast.makeText(this.getApplicationContext(),"找回密码成功",Toast.LENGTH_SHORT).show();
                    // LoginActivity is opened and this screen finished, so Back does not return to
                    // the reset form.
                    Intent i = new Intent(this,LoginActivity.class);
                    startActivity(i);
                    finish();
                }else {
                    Utils.tipDialog(getContext(),apiResponse.message);
                }
                break;
        }
    }
    @Override
    public void onFailureOperation(String url) {
        // Handles both request paths in the same way.
        ProgressHUD.dismiss();
        Utils.tipDialog(this,"网络可能异常,请检查网络");
    }
}
