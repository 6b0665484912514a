/*
 * Shows the signed-in staff member's profile: name, mobile, avatar, whether a bank account is set
 * and the identity-verification state, with links to change phone, verify identity, set the bank
 * account and read about. initView first fills the views from locally held StaffInfo and
 * AccountInfo, then posts "staff/info"; a successful reply overwrites these fields with server
 * data and reveals the person block. The same request repeats in every onResume, so coming back
 * from a sub-screen reloads the data. The static instance field points at the live activity from
 * initView until onDestroy.
 */
package com.brivevel.waimai.staff.activity;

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
import com.dravodor.waimai.staff.untils.ApiResponse;
import com.dravodor.waimai.staff.untils.HttpUtil;
import com.dravodor.waimai.staff.untils.Utils;
import com.dravodor.waimai.staff.widget.MyApplication;

import de.hdodenhof.circleimageview.CircleImageView;
import com.dravodor.waimai.staff.activity.AboutActivity;
import com.dravodor.waimai.staff.activity.BankSetActivity;
import com.dravodor.waimai.staff.activity.ChangePhoneActivity;

/**
 * 个人中心
 */
public class PersonCenterActivity extends BaseActivity implements View.OnClickListener {

	private TextView mTitle;
	private ImageView mBack;
	private Button mExitBtn;
	private LinearLayout mPerson;
	private RelativeLayout mChangePhone; //change_phone
	private TextView mPhone; //里面的手机号
	private RelativeLayout mChangeGen;
	private RelativeLayout mIdentityAuth;
	private RelativeLayout mOpenBank;
	private RelativeLayout mAbout;
	private CircleImageView  mFace; //头像
	private TextView mName;
	private TextView mMobile;
	private TextView mBankStatus; //银行状态
	private TextView mCardStatus; //身份证状态
	public MyApplication app=MyApplication.getInstance();
	/**
	 * Set in initView and cleared in onDestroy, so other code sees either the screen currently
	 * alive or null.
	 */
	public static PersonCenterActivity instance = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_center);
		initView();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so the first display sends staff/info twice:
		// once from initView and once here.
		requestData("staff/info");

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}
	private void initView() {
		instance = this;
		// Registers this screen with MyApplication; the logout branch later calls app.exit() on
		// that same object.
		app.addActivity(this);
		mBack=(ImageView) findViewById(R.id.title_back);
		mBack.setOnClickListener(this);
		mTitle=(TextView) findViewById(R.id.title_name);
		mTitle.setText("个人中心");
		mChangePhone=(RelativeLayout) findViewById(R.id.rl_change_phone);
		mChangePhone.setOnClickListener(this);
		mPhone=(TextView) findViewById(R.id.tv_staff_phone);

		mIdentityAuth=(RelativeLayout) findViewById(R.id.rl_identity_auth);
		mIdentityAuth.setOnClickListener(this);
		mOpenBank=(RelativeLayout) findViewById(R.id.rl_open_bank);
		mOpenBank.setOnClickListener(this);
		mAbout=(RelativeLayout) findViewById(R.id.rl_about);
		mAbout.setOnClickListener(this);
		mFace=(CircleImageView) findViewById(R.id.iv_staff_face);
		mName=(TextView) findViewById(R.id.tv_staff_name);
		mMobile=(TextView) findViewById(R.id.tv_staff_mobile);
		mBankStatus=(TextView) findViewById(R.id.tv_bank_status);
		mCardStatus=(TextView) findViewById(R.id.tv_id_status);
		mPerson=(LinearLayout) findViewById(R.id.ll_person);
		/**
		 * 银行状态
		 */
		if(Utils.isEmpty(StaffInfo.account_name)) {
			// An empty account_name in the cached StaffInfo counts as no bank account set; the
			// server reply later repeats this test on its own data.
			mBankStatus.setText("未设置");
		}else{
			mBankStatus.setText("已设置");
		}

       // Only when logged in are the name, both mobile views and the avatar prefilled from the
       // stored account, so the page is populated before the network reply.
       if(AccountInfo.getInstance().isLogin()){
		mName.setText(AccountInfo.getInstance().loadAccount().name);
		mMobile.setText(AccountInfo.getInstance().loadAccount().mobile);
		mPhone.setText(AccountInfo.getInstance().loadAccount().mobile);
		   Utils.displayImage("http://api.example/attachs/"+ AccountInfo.getInstance().loadAccount().face,mFace);
       }
		mExitBtn=(Button) findViewById(R.id.exit_button);
		mExitBtn.setOnClickListener(this);
		requestData("staff/info");
	}
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is taken only when both the request code and the result code equal 200; the
		// new number is then written into both mobile views without a new request.
		if(requestCode == PersonCenterActivity.REQUEST_CHANGE_PHONE_CODE && resultCode == PersonCenterActivity.REQUEST_CHANGE_PHONE_CODE){
			String newPhone  = data.getStringExtra("new_phone");
			mMobile.setText(newPhone);
			mPhone.setText(newPhone);
		}
	}

	/**
	 * Request code for ChangePhoneActivity, also expected as that screen's result code in
	 * onActivityResult.
	 */
	public static final int REQUEST_CHANGE_PHONE_CODE = 200;
	public void onClick(View v) {
		Intent i=new Intent();
		switch (v.getId()) {
			case R.id.rl_change_phone://修改号码
				i.setClass(this, ChangePhoneActivity.class);
				startActivityForResult(i, REQUEST_CHANGE_PHONE_CODE);
				break;
			case R.id.rl_identity_auth://身份认证
				i.setClass(this, IdentityAuth.class);
				startActivity(i);
				break;
			case R.id.rl_open_bank://银行认证
				i.setClass(this, BankSetActivity.class);
				startActivity(i);
				break;
			case R.id.rl_about://关于我们
				i.setClass(this, AboutActivity.class);
				startActivity(i);
				break;
			case R.id.exit_button://退出当前账户
				//清除sharePrefence
				SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
				// Logout wipes the whole UserInfo preference file, drops the token in Global and
				// in the loaded account, clears the account, opens login, then calls app.exit().
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.clear();
				editor.commit();
				Global.token = null;
				AccountInfo.getInstance().loadAccount().token = null;
				AccountInfo.getInstance().clearAccount();
				i.setClass(this,LoginActivity.class);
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
		// The body holds only what RequestParams builds from this context; the reply returns to
		// onSuccessOperation or onFailureOperation under the same url.
		RequestParams params = new RequestParams(this);
		HttpUtil.post(url, params, this);
	}
	/* ------------------------------请求数据------------------------------- */
	@Override
	public void onSuccessOperation(String url, ApiResponse apiResponse) {
		switch (url) {
			case "staff/info":
				// Any error code other than "0" leaves the prefilled values and shows nothing.
				if (apiResponse.error.equals("0")) {
					// The person block becomes visible only after a successful staff/info reply.
					mPerson.setVisibility(View.VISIBLE);
					DataInfos dataInfos = apiResponse.data;
					if(Utils.isEmpty(dataInfos.account_name)) {
						mBankStatus.setText("未设置");
					}else{
						mBankStatus.setText("已设置");
					}
					mName.setText(dataInfos.name);
			        mMobile.setText(dataInfos.mobile);
					mPhone.setText(dataInfos.mobile);
	 				Utils.displayImage("http://api.example/attachs/"+dataInfos.face,mFace);
	 				// verify_name "0" means unverified, and the label then depends on the exact
	 				// verify_status text; any other text leaves mCardStatus unchanged. "1" shows
	 				// verified and "2" shows rejected.
	 				if (dataInfos.verify_name.equals("0")) {
	 					if(dataInfos.verify_status.equals("您还未提交身份认证资料")){
	 						mCardStatus.setText("未认证");
	 					}else if(dataInfos.verify_status.equals("已提交认证资料等待管理员审核")){
	 						mCardStatus.setText("待审核");
	 					}
		   			}
 				    if (dataInfos.verify_name.equals("1")) {
		   				mCardStatus.setText("已认证");
		   			}
	 				if (dataInfos.verify_name.equals("2")) {
		   				mCardStatus.setText("拒绝");
		   			}
		   		}
	 			break;
	 			
		}
	}
	/**
	 * Network failures are ignored, so the prefilled values stay on screen.
	 */
	@Override
	public void onFailureOperation(String url) {
	}
}
