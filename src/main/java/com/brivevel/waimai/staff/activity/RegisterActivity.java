/*
 * Lets a new staff member apply for an account with name, phone, SMS code and password, plus a
 * checkbox that toggles password visibility. Tapping the code link checks the phone, starts a
 * 30-second countdown on that link and posts magic/sendsms; a successful reply stores the server's
 * code in mCode. Tapping the button validates the fields in order, compares the typed code with
 * mCode, and only then posts staff/signup under a loading HUD. A successful signup opens
 * LoginActivity; server errors show a dialog with the returned message.
 */
package com.brivevel.waimai.staff.activity;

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
 * 注册界面
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	private TextView mTitleName;
	private Button mCompleteBtn; // 注册完入口
	private ImageView mBack; //返回键
	private TextView mObtainCode; //验证码
	private EditText mUserNameET;
	private EditText mUserPhoneET;
	private EditText mIdentCodeET;
	private EditText mUserPasswordET;
	String mInputCode;//输入的验证码
	private CheckBox mShowpdCB;
	private TimeCount time;// 验证码倒计时
	private String mUserName;
	private String mPhone;
	/**
	 * Code returned by magic/sendsms; it stays null until that reply succeeds, so registration
	 * fails the code check before then.
	 */
	private String mCode;
	private String mPassword;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		init();
	}

	private void init() {
		mBack = (ImageView) findViewById(R.id.title_back);
		mBack.setOnClickListener(this);
		mTitleName= (TextView) findViewById(R.id.title_name);
		mTitleName.setText("申请入驻");
		mUserNameET=(EditText) findViewById(R.id.register_name);
		mUserPhoneET=(EditText) findViewById(R.id.register_phone);
		mIdentCodeET=(EditText) findViewById(R.id.et_identifying_code);
		mObtainCode=(TextView) findViewById(R.id.tv_register_code);
		mObtainCode.setOnClickListener(this);
		mUserPasswordET=(EditText) findViewById(R.id.et_user_password);
		mShowpdCB=(CheckBox) findViewById(R.id.cb_input_phone_display);
		
		//设置输入时的样式
		
		mUserPasswordET.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		// The starting icon matches the hidden-password mode set just above; the listener keeps
		// icon and mode in step afterwards.
		mShowpdCB.setBackgroundResource(R.mipmap.displayno);
		mShowpdCB
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mUserPasswordET
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
							mShowpdCB.setBackgroundResource(R.mipmap.displayyes);
						} else {
							mUserPasswordET
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());
							
							mShowpdCB.setBackgroundResource(R.mipmap.displayno);
						}
					}
				});
		// Countdown of 30000 ms in 1000 ms ticks bound to the code link, started only once a valid
		// phone has been entered.
		time  =new TimeCount(30000,1000,mObtainCode,this);
		mCompleteBtn = (Button) findViewById(R.id.button);
		mCompleteBtn.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button: //注册
			register();
			break;
		case R.id.tv_register_code: //验证码
			sendVerifyCode();
			break;
		case R.id.title_back:
			this.finish();
			break;
		default:
			break;
		}
	}

	private void register() {
	   // Every field is trimmed before the checks, so input made only of spaces counts as empty.
	   mUserName = mUserNameET.getText().toString().trim();
	   mPhone = mUserPhoneET.getText().toString().trim();
	   mInputCode = mIdentCodeET.getText().toString().trim();	
	   mPassword = mUserPasswordET.getText().toString().trim();    
	   //去掉两边空格
	   if (Utils.isEmpty(mUserName)) {  
		 	Toast.makeText(getApplicationContext(), "姓名为空!", Toast.LENGTH_SHORT).show();
		 	
		  }else if(Utils.isEmpty(mPhone)){
		    Toast.makeText(getApplicationContext(), "手机号为空!", Toast.LENGTH_SHORT).show();
		   }else if (!Utils.isMobileNumber(mPhone)) {
			//正则 不满足
				Toast.makeText(getApplicationContext(), "手机号长度为11位!", Toast.LENGTH_SHORT).show();
			} else if(Utils.isEmpty(mInputCode)){
				Toast.makeText(getApplicationContext(), "验证码为空", Toast.LENGTH_SHORT).show();
			} else if(!mInputCode.equals(mCode)){
				// Reached when the typed code differs from the one the SMS reply returned,
				// including when no reply has set mCode yet.
				Toast.makeText(getApplicationContext(), "输入验证码错误", Toast.LENGTH_SHORT).show();
			}else if(Utils.isEmpty(mPassword)){
				Toast.makeText(getApplicationContext(), "密码为空", Toast.LENGTH_SHORT).show();
			}else {
				//请求数据
				request("staff/signup", mUserName, mPhone, mInputCode, mPassword);
		}
	}
	public void request(String url,String userName,String mPhone,String inputCode,String mPassword) {
		// The HUD is closed in the signup branch of onSuccessOperation or in onFailureOperation.
		ProgressHUD.showLoadingMessage(getContext(), "请稍等...", false);

		RequestParams params = new RequestParams(this);
		// All four fields travel as one JSON string under the single "data" parameter, shaped like
		// {"name":…,"mobile":…,"sms_code":…,"passwd":…}.
		JSONObject obj = new JSONObject();
		try {
			obj.put("name", userName);
			obj.put("mobile", mPhone);
			obj.put("sms_code", inputCode);
			obj.put("passwd", mPassword);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = obj.toString();
		params.put("data", data);
		HttpUtil.post(url, params, this);
	}
	private void sendVerifyCode() {
		String mPhone = mUserPhoneET.getText().toString().trim(); //获取手机号
		// The phone checks mirror those in register, so no SMS request goes out for a blank or
		// malformed number.
		if (mPhone.equals("")) {
			Toast.makeText(getApplicationContext(), "手机号为空!", Toast.LENGTH_SHORT).show();
		
			} else if (!Utils.isMobileNumber(mPhone)) {
				Toast.makeText(getApplicationContext(), "手机号长度为11位!", Toast.LENGTH_SHORT).show();
			}else {
		// The countdown starts before the post, whether or not the SMS request then succeeds.
		time.start();//开始倒计时	
		sendSMS("magic/sendsms", mPhone);
			}
	}
	public void sendSMS(String url,String mPhone) {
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
		case "magic/sendsms":
			if (apiResponse.error.equals("0")) {
				// The server's code is kept here for the local comparison in register.
				mCode=apiResponse.data.code;
			} else {
				Utils.tipDialog(this, apiResponse.message);
			}
			break;

		case "staff/signup":
			// Closes the HUD opened in request; the sendsms path never shows one.
			ProgressHUD.dismiss();
			if (apiResponse.error.equals("0")) {
				Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_LONG)
						.show();
				Intent i=new Intent(this,LoginActivity.class);
				startActivity(i);
			} else {
				Utils.tipDialog(this, apiResponse.message);
			}
			break;
		}

	}

	@Override
	public void onFailureOperation(String url) {
		// Shared by both requests, so a failed sendsms also reaches this dismiss and shows the
		// network dialog.
		ProgressHUD.dismiss();
		Utils.tipDialog(this, "网络可能异常,请检查网络");
	}

}
