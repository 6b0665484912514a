/*
 * Staff sign-in screen. init wires the phone and password fields, a show-password checkbox and
 * three clickable views, and onClick routes the login button to login. login checks the input
 * before requestlogin posts the credentials as one JSON string under the "data" parameter. The
 * reply comes back through onSuccessOperation or onFailureOperation under the same "staff/login"
 * url string. When the error value is "0", the returned profile fields are saved to the "UserInfo"
 * preferences and the screen is replaced by MainActivity; otherwise a dialog shows the server's
 * message.
 */
package com.dravodor.waimai.staff.activity;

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

/**
 * @description：登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private Button loginBtn;
    private TextView forgetText,registerText;
    private EditText phoneEdt,passwordEdt;
    /**
     * Trimmed copies of the inputs, taken on each login attempt; requestlogin receives them as
     * parameters that shadow these fields.
     */
    private String mPhone,mPassword;
    private CheckBox displayBox;
    /**
     * Assigned only after a successful login, so it stays null until then.
     */
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        init();
    }
    /**
     * Must run after setContentView, because every findViewById here looks up views in the
     * activity_login layout. The listeners it sets are the only route into onClick and the
     * checkbox handler.
     */
    private void init(){
        loginBtn = (Button)findViewById(R.id.button);
        forgetText = (TextView)findViewById(R.id.forget);
        registerText = (TextView)findViewById(R.id.register);
        phoneEdt = (EditText)findViewById(R.id.phoneedt);
        passwordEdt = (EditText)findViewById(R.id.passwordEdt);
        loginBtn.setOnClickListener(this);
        forgetText.setOnClickListener(this);
        registerText.setOnClickListener(this);
        displayBox = (CheckBox)findViewById(R.id.display);
        // The field starts masked with the "no" icon, so the unchecked box and the text state
        // agree from the start.
        passwordEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        displayBox.setBackgroundResource(R.mipmap.displayno);
        displayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked reveals the password through HideReturnsTransformationMethod and shows
                // the "yes" icon; unchecked restores masking. The icon and the transformation
                // always change together.
                if (isChecked){
                    passwordEdt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    displayBox.setBackgroundResource(R.mipmap.displayyes);
                }else{
                    passwordEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    displayBox.setBackgroundResource(R.mipmap.displayno);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // A new Intent is built on every click, but only the register and forget branches use it.
        Intent intent = new Intent();
        switch (v.getId()){
            case R.id.button:
                login();
                break;
            case R.id.register:
                intent.setClass(getApplicationContext(),RegisterActivity.class);
                startActivity(intent);
                break;
            case R.id.forget:
                intent.setClass(getApplicationContext(),ForgetActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
    /**
     * The checks run in order and stop at the first failure: empty phone, then
     * Utils.isMobileNumber, then empty password. A request is sent only when all of them pass. For
     * example, a phone entered as " 123 " trims to "123", which is not empty; if isMobileNumber
     * rejects it, the length toast shows and no network call is made.
     */
    private void login(){
        mPhone = phoneEdt.getText().toString().trim();
        mPassword = passwordEdt.getText().toString().trim();
        if (mPhone.equals("")){
            Toast.makeText(getApplicationContext(),"手机号为空!",Toast.LENGTH_SHORT).show();
        }else if (!Utils.isMobileNumber(mPhone)){
            Toast.makeText(getApplicationContext(),"手机号长度为11位!",Toast.LENGTH_SHORT).show();
        }else if (mPassword.equals("")){
            Toast.makeText(getApplicationContext(),"密码为空",Toast.LENGTH_SHORT).show();
        }else{
            requestlogin("staff/login",mPhone,mPassword);
        }
    }
    private void requestlogin(String url,String mPhone,String mPassword){
        // The overlay cannot be cancelled and stays up until one of the callbacks dismisses it.
        ProgressHUD.showLoadingMessage(this, "正在登录...", false);
        final RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try{
            obj.put("mobile",mPhone);
            obj.put("passwd",mPassword);
        }catch (JSONException e){
            e.printStackTrace();
        }
        String data = obj.toString();
        // The body {"mobile":…, "passwd":…} is serialised and sent as a single form parameter
        // named data.
        params.put("data",data);
        HttpUtil.post(url,params, this);
    }
    /**
     * Posts {"mobile": mPhone} as the data parameter to the given url, with this activity as the
     * callback; unlike login, it shows no loading overlay.
     */
    public void sendSMS(String url,String mPhone){
        final RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try{
            obj.put("mobile",mPhone);
        }catch (JSONException e){
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data",data);
        HttpUtil.post(url,params, this);
    }
    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        // Dispatches on the url string that was passed to HttpUtil.post; only "staff/login" is
        // handled here.
        switch (url){
            case "staff/login":
                ProgressHUD.dismiss();
                // An error value of "0" counts as success; any other value shows the server's
                // message in a dialog and leaves the user on this screen.
                if (apiResponse.error.equals("0")){
                    // Stores six profile strings in the private "UserInfo" file. commit writes
                    // synchronously, so the values are on disk before MainActivity starts.
                    sharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("token",apiResponse.data.token);
                    editor.putString("name",apiResponse.data.name);
                    editor.putString("face",apiResponse.data.face);
                    editor.putString("mobile",apiResponse.data.mobile);
                    editor.putString("staff_id", apiResponse.data.staff_id);
                    editor.putString("money", apiResponse.data.money);
                    editor.commit();
                    //登录成功
                    Intent i = new Intent();
                    i.setClass(getApplicationContext(), MainActivity.class);
                    startActivity(i);
                    // finish takes this screen off the back stack, so pressing Back in
                    // MainActivity does not return to the login form.
                    finish();
                }else{
                    Utils.tipDialog(this, apiResponse.message);
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void onFailureOperation(String url) {
        // Dismissed before the switch, so the overlay closes for any failed url, even though the
        // dialog appears only for a login failure.
        ProgressHUD.dismiss();
        switch (url){
            case "staff/login":
                Utils.tipDialog(this, "网络可能异常,请检查网络");
                break;
            default:
                break;
        }
    }
}
