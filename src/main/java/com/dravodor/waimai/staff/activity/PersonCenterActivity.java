/*
 * Shows the staff member's profile: name, mobile, avatar, bank-account status and
 * identity-verification status, with rows that open the change-phone, identity, bank and about
 * screens, plus a logout button. On creation the views are first filled from cached StaffInfo and
 * User values when logged in, then a "staff/info" POST is sent, and sent again on every resume.
 * onSuccessOperation overwrites the views from the response and reveals the person panel only when
 * error is "0". A new phone number comes back through onActivityResult without a refetch.
 */
package com.dravodor.waimai.staff.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.RequestParams;

import com.dravodor.waimai.staff.BaseActivity;
import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.model.AccountInfo;
import com.dravodor.waimai.staff.model.DataInfos;
import com.dravodor.waimai.staff.model.Global;
import com.dravodor.waimai.staff.model.StaffInfo;
import com.dravodor.waimai.staff.model.User;
import com.dravodor.waimai.staff.untils.ApiResponse;
import com.dravodor.waimai.staff.untils.HttpUtil;
import com.dravodor.waimai.staff.untils.Utils;
import com.dravodor.waimai.staff.widget.MyApplication;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * 个人中心
 */
public class PersonCenterActivity extends BaseActivity implements View.OnClickListener {

	private ImageView mBack;
	private TextView mTitle;
	private RelativeLayout mChangePhone, mChangeGen, mAbout, mIdentityAuth,
					mOpenBank;
	private Button mExitBtn;
	private TextView mName, mMobile,mPhone, mBankStatus,mCardStatus;
	private CircleImageView mFace;
	private LinearLayout mPerson;
	/**
	 * Set to this activity in initView and reset to null in onDestroy, so it is null whenever no
	 * instance is alive.
	 */
	public static PersonCenterActivity instance = null;
	public MyApplication app = MyApplication.getInstance();
	/**
	 * Used both as the request code for ChangePhoneActivity and as the result code that
	 * onActivityResult expects back.
	 */
	public static final int REQUEST_CHANGE_PHONE_CODE = 200;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_center);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so details edited on the bank or identity
		// screens show up again; on first launch initView has already sent the same request.
		requestData("staff/info");	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	private void initView() {
		instance = this;
		// Registered with MyApplication, whose exit() is called on logout.
		app.addActivity(this);
		mBack = (ImageView) findViewById(R.id.title_back);
		mBack.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.title_name);
		mTitle.setText("个人中心");

		mChangePhone = (RelativeLayout) findViewById(R.id.rl_change_phone);
		mChangePhone.setOnClickListener(this);
		mPhone =(TextView) findViewById(R.id.tv_staff_phone);
		mIdentityAuth = (RelativeLayout) findViewById(R.id.rl_identity_auth);
		mIdentityAuth.setOnClickListener(this);
		mOpenBank = (RelativeLayout) findViewById(R.id.rl_open_bank);
		mOpenBank.setOnClickListener(this);
		mAbout = (RelativeLayout) findViewById(R.id.rl_about);
		mAbout.setOnClickListener(this);
		mFace = (CircleImageView) findViewById(R.id.iv_staff_face);
		mName = (TextView) findViewById(R.id.tv_staff_name);
		mMobile = (TextView) findViewById(R.id.tv_staff_mobile);
		mBankStatus = (TextView) findViewById(R.id.tv_bank_status);
		mCardStatus=(TextView) findViewById(R.id.tv_id_status);
		mPerson=(LinearLayout) findViewById(R.id.ll_person);
		// Initial bank label comes from cached StaffInfo.account_name: empty shows "not set",
		// anything else "set"; the staff/info response repeats the same check.
		if (Utils.isEmpty(StaffInfo.account_name)) {
			mBankStatus.setText("未设置");
		} else {
			mBankStatus.setText("已设置");
		}
		// Cached User fields fill the views before the network answers; the avatar address is the
		// attachment base path with User.face appended.
		if (AccountInfo.getInstance().isLogin()) {			
			AccountInfo.getInstance().loadAccount();
			mName.setText(User.name);
			AccountInfo.getInstance().loadAccount();
			mMobile.setText(User.mobile);
			AccountInfo.getInstance().loadAccount();
			mPhone.setText(User.mobile);
			AccountInfo.getInstance().loadAccount();
			Utils.displayImage("http://www.shop.example/attachs/" + User.face,mFace);		
		}	
		
		mExitBtn = (Button) findViewById(R.id.exit_button);
		mExitBtn.setOnClickListener(this);
		requestData("staff/info");	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CHANGE_PHONE_CODE:
			// Accepts only result code 200 from ChangePhoneActivity and copies its "new_phone"
			// extra into both mobile views.
			if(resultCode == REQUEST_CHANGE_PHONE_CODE) {
				
				String newPhone = data.getStringExtra("new_phone");
				mMobile.setText(newPhone);
				mPhone.setText(newPhone);
			}
			break;

		default:
			break;
		}
		
	}

	@Override
	public void onClick(View v) {
		// One Intent is shared by all cases; each case sets its own target class.
		Intent i = new Intent();
		switch (v.getId()) {
			case R.id.rl_change_phone:
				i.setClass(this, ChangePhoneActivity.class);
				startActivityForResult(i, REQUEST_CHANGE_PHONE_CODE);
				break;
			case R.id.rl_identity_auth:
				i.setClass(this, IdentityAuth.class);
				startActivity(i);
				break;
			case R.id.rl_open_bank:
				i.setClass(this, BankSetActivity.class);
				startActivity(i);
				break;
			case R.id.rl_about:
				i.setClass(this, AboutActivity.class);
				startActivity(i);
				break;
			// Logout: wipes the "UserInfo" preferences, nulls the tokens in Global and User,
			// clears the account, starts LoginActivity and only then calls app.exit().
			case R.id.exit_button:
				SharedPreferences sharedPreferences = getSharedPreferences(
						"UserInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.clear();
				editor.commit();
				Global.token = null;
				AccountInfo.getInstance().loadAccount();
				User.token = null;
				AccountInfo.getInstance().clearAccount();
				i.setClass(this, LoginActivity.class);
				startActivity(i);
				app.exit();
				break;
			case R.id.title_back:
				this.finish();
				break;
	
			default:
				break;
		}
	}
	
	public void requestData(String url) {	
		// Sends no fields beyond what RequestParams builds from this activity; the reply arrives
		// in onSuccessOperation or onFailureOperation keyed by the same url string.
		RequestParams params = new RequestParams(this);
		HttpUtil.post(url, params, this);
	}
	
	@Override
	public void onSuccessOperation(String url, ApiResponse apiResponse) {
		switch (url) {
		case "staff/info":
			// An error value of "0" is success; any other value leaves every view unchanged and
			// the person panel at its layout visibility.
			if(apiResponse.error.equals("0")){
				mPerson.setVisibility(View.VISIBLE);//身份验证成功才显示个人信息页面
				DataInfos dataInfos=apiResponse.data;
				if (Utils.isEmpty(dataInfos.account_name)) {
					mBankStatus.setText("未设置");
				} else {
					mBankStatus.setText("已设置");
				}
				
				mName.setText(dataInfos.name);
				mMobile.setText(dataInfos.mobile);
				mPhone.setText(dataInfos.mobile);
				Utils.displayImage("http://www.shop.example/attachs/" + dataInfos.face,mFace);
				// For verify_name "0", the label is picked by matching verify_status text exactly:
				// "not submitted" gives "unverified", "submitted, awaiting review" gives "pending
				// review", and any other text leaves the label as it was. "1" shows "verified" and
				// "2" shows "rejected".
				if(dataInfos.verify_name.equals("0")){
					if(dataInfos.verify_status.equals("您还未提交身份认证资料")){
						mCardStatus.setText("未认证");
					}else if(dataInfos.verify_status.equals("已提交认证资料等待管理员审核")){
						mCardStatus.setText("待审核");
					}
				}
				if(dataInfos.verify_name.equals("1")){
					mCardStatus.setText("已认证");
				}
				if(dataInfos.verify_name.equals("2")){
					mCardStatus.setText("拒绝");
				}
			
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Failures are ignored here, so the screen keeps the cached values set in initView.
	 */
	@Override
	public void onFailureOperation(String url) {

	}

}
