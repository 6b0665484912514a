/*
 * Settings screen with three toggles (order reminder, vibration, on-duty status) plus logout. Each
 * toggle is saved in the "SettingData" preferences and copied into a Global flag. The reminder
 * toggle also starts or stops BrivevelService, and the duty toggle posts "staff/set_status". When
 * the screen opens, the saved duty state is sent to the server once. Logout matches the one in
 * PersonCenterActivity.
 */
package com.dravodor.waimai.staff.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.finalteam.okhttpfinal.RequestParams;

import com.dravodor.waimai.staff.BaseActivity;
import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.model.AccountInfo;
import com.dravodor.waimai.staff.model.Global;
import com.dravodor.waimai.staff.model.User;
import com.dravodor.waimai.staff.notification.BrivevelService;
import com.dravodor.waimai.staff.untils.ApiResponse;
import com.dravodor.waimai.staff.untils.HttpUtil;
import com.dravodor.waimai.staff.untils.Utils;
import com.dravodor.waimai.staff.widget.MyApplication;
import com.dravodor.waimai.staff.widget.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

public class SetUpActivity extends BaseActivity implements View.OnClickListener {

	private ImageView mBack;
	private TextView mTitle;
	private ToggleButton mRemindSwitchButton, mShockSwitchButton,mWorkStatusButton;
	private Button mExitButton;
	/**
	 * "SettingData" preferences holding isOrderRemind, isVibrate and isWork, each false when
	 * absent.
	 */
	private SharedPreferences sharedPreferences;
	public MyApplication app = MyApplication.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_up);
		initView();
	}

	private void initView() {
		app.addActivity(this);	
		sharedPreferences = getSharedPreferences("SettingData",	Context.MODE_PRIVATE);
		mBack = (ImageView)findViewById(R.id.title_back);
		mBack.setOnClickListener(this);

		mTitle = (TextView) findViewById(R.id.title_name);
		mTitle.setText("设置");
		
		mRemindSwitchButton = (ToggleButton) findViewById(R.id.remind_switch_button);
		// The saved state is restored before the listener is attached, so restoring it neither
		// starts nor stops the service.
		mRemindSwitchButton.setChecked(sharedPreferences.getBoolean("isOrderRemind", false));
		mRemindSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// commit() writes synchronously, so the saved flag is stored before the
						// service is started or stopped.
						sharedPreferences.edit().putBoolean("isOrderRemind", isChecked).commit();
						if (isChecked) {
							Global.isOrderRemind = true;
							Intent i = new Intent();	
							i.setClass(SetUpActivity.this, BrivevelService.class);
							startService(i);
						} else {
							Global.isOrderRemind = false;
							Intent i = new Intent();	
							i.setClass(SetUpActivity.this, BrivevelService.class);
							stopService(i);
						}
					}
				});
		mShockSwitchButton = (ToggleButton) findViewById(R.id.shock_switch_button);
		mShockSwitchButton.setChecked(sharedPreferences.getBoolean("isVibrate", false));
		mShockSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						sharedPreferences.edit().putBoolean("isVibrate", isChecked).commit();
						if (isChecked) {
							Global.isVibrate = true;

						} else {
							Global.isVibrate = false;
						}
					}
				});

		mExitButton = (Button) findViewById(R.id.exit_bt);
		mExitButton.setOnClickListener(this);
		mWorkStatusButton = (ToggleButton)findViewById(R.id.work_switch_button);
		// Restored before its listener is attached, so it sends no request here; the initial sync
		// below sends the saved state instead.
		mWorkStatusButton.setChecked(sharedPreferences.getBoolean("isWork", false));
		
		mWorkStatusButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				sharedPreferences.edit().putBoolean("isWork", isChecked).commit();
				if(isChecked){
					Global.isWork = true;
					// Checked (on duty) sends status "0"; unchecked sends "1".
					request("staff/set_status", "0");
				}else{
					Global.isWork =false;
					request("staff/set_status", "1");
				}
				
			}
		});
		// Runs on each creation, e.g. saved isWork true sends status "0", matching the toggle's
		// mapping.
		if(mWorkStatusButton.isChecked()){
			request("staff/set_status", "0");
		}
		else{		
			request("staff/set_status", "1");
		}
		
		 
	}

	/**
	 * Posts {"status":status} as the single "data" parameter.
	 */
	private void request(String url, String status) {
		RequestParams params = new RequestParams(this);
		JSONObject obj = new JSONObject();
		try {
			obj.put("status", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = obj.toString();
		params.put("data", data);
		HttpUtil.post(url, params, this);
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent();	
		switch (v.getId()) {
			case R.id.exit_bt:
				//退出登录
				SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE); 
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.clear();
				editor.commit();
				Global.token = null;
				AccountInfo.getInstance().loadAccount();
				User.token = null;
				AccountInfo.getInstance().clearAccount();
				i.setClass(SetUpActivity.this, LoginActivity.class);
				startActivity(i);
				app.exit();
				break;			
			case R.id.title_back:
				this.finish();
				break;
		}			
	}

	@Override
	public void onSuccessOperation(String url, ApiResponse apiResponse) {
		switch (url) {
		case "staff/set_status":
			// Only failures are reported, as a dialog with the server's message; success shows
			// nothing.
			if(!apiResponse.error.equals("0")){
				Utils.tipDialog(this, apiResponse.message);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onFailureOperation(String url) {
		// Any failed set_status request, including the one sent on opening, shows this network
		// dialog.
		ProgressHUD.dismiss();
		// 网络问题
		Utils.tipDialog(this, "网络可能异常,请检查网络");
	}
}
