/*
 * Hosts the staff app's four bottom tabs (home, orders, delivery, statistics) on a pager whose
 * page changes all pass through show() to highlight the matching tab. Clicks, enterOrder and
 * enterCount set CURRENTPAGE and then move the pager. Setup starts the location service and either
 * starts or stops the reminder service according to the "isOrderRemind" switch in the
 * "SettingData" preferences. It also registers a local receiver that turns message broadcasts into
 * a status-bar notification. requestUpdate posts through HttpUtil, and the reply comes back in
 * onSuccessOperation keyed by url tag, which may open the upgrade dialog. onDestroy undoes the
 * services, the receiver and the static instance.
 */
package com.brivevel.waimai.staff;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.RequestParams;

import com.dravodor.waimai.staff.activity.MessageActivity;
import com.dravodor.waimai.staff.adapter.MainPagerAdapter;
import com.dravodor.waimai.staff.fragment.OrderFragment;
import com.dravodor.waimai.staff.notification.BrivevelService;
import com.dravodor.waimai.staff.notification.LocationService;
import com.dravodor.waimai.staff.untils.ApiResponse;
import com.dravodor.waimai.staff.untils.HttpUtil;
import com.dravodor.waimai.staff.widget.MyApplication;
import com.dravodor.waimai.staff.widget.NoSlideViewPager;
import com.dravodor.waimai.staff.BaseFragmentActivity;
import com.dravodor.waimai.staff.R;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {

	private String mDownUrl, mVersion, mStaffInfo;
	/**
	 * Other classes reach the running activity through this field, so it is null whenever no
	 * instance is alive.
	 */
	public static MainActivity instance = null;
	/**
	 * Changed only by onClick, enterOrder and enterCount; onPageSelected updates the tab look but
	 * not this field.
	 */
	private int CURRENTPAGE = 0; // 0首页 1 订单 2运送3统计
	private LinearLayout home_page, order_page, run_page, count_page;
	private ImageView mHomeIv,mOrderIv,mRunIv,mCountIv;
	private TextView mHomeTv,mOrderTv,mRunTv,mCountTv;
	private MainPagerAdapter adapter;
	NoSlideViewPager viewPager;
	
	
	private MessageReceiver mMessageReceiver;
	public static final String MESSAGE_RECEIVED_ACTION = "com.brivevel.staff.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_TAG = "tag";
	NotificationManager manager;
	public MyApplication app = MyApplication.getInstance();
	private SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		instance = this;
		// The activity is registered with the application object before its layout is built.
		app.addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Must be loaded before init, which reads "isOrderRemind"; sendNotification later reads
		// "isVibrate" from the same file.
		sharedPreferences = getSharedPreferences("SettingData", MODE_PRIVATE);
		init();

	}

	protected void showUpdateDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("发现新版本");
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});

		// mStaffInfo is filled by onSuccessOperation just before this dialog is opened.
		builder.setMessage(mStaffInfo);
		builder.setPositiveButton("立刻升级", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					Toast.makeText(MainActivity.this, "没有sdcard，请安装上在试", Toast.LENGTH_SHORT)
							.show();

				}
			}
		});
		builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();

	}

	private String getVersionName() {
		PackageManager pm = getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(this.getContext()
					.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// On a failed lookup this returns "", which differs from "2.0" in onSuccessOperation and
		// so also opens the update dialog.
		return "";
	}

	/**
	 * method doubles as the url tag that onSuccessOperation switches on, e.g. "app/checkupgrade".
	 */
	public void requestUpdate(String method) {
		// No parameters are added, and the result arrives in onSuccessOperation or
		// onFailureOperation with method as the url tag.
		RequestParams params = new RequestParams(this);

		HttpUtil.post(method, params, this);

	}
	
	private void init() {
		initLocation(this);

		instance = this;
		startService(new Intent(this, LocationService.class));
		Intent i;
		// The default is false, so the reminder service is stopped unless the switch was turned
		// on.
		if (sharedPreferences.getBoolean("isOrderRemind", false)) {
			i = new Intent();
			i.setClass(this, BrivevelService.class);
			startService(i);
		} else {
			i = new Intent();
			i.setClass(this, BrivevelService.class);
			stopService(i);
		}
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		viewPager = (NoSlideViewPager) findViewById(R.id.viewPager);
		home_page = (LinearLayout) findViewById(R.id.home_page);
		order_page = (LinearLayout) findViewById(R.id.order_page);
		count_page = (LinearLayout) findViewById(R.id.count_page);
		run_page = (LinearLayout) findViewById(R.id.run_page);
		mHomeIv = (ImageView) findViewById(R.id.img_home);
		mOrderIv = (ImageView) findViewById(R.id.img_order);
		mRunIv = (ImageView) findViewById(R.id.img_run);
		mCountIv = (ImageView) findViewById(R.id.img_count);
		
		mHomeTv = (TextView) findViewById(R.id.txt_home);
		mOrderTv = (TextView) findViewById(R.id.txt_order);
		mRunTv = (TextView) findViewById(R.id.txt_run);
		mCountTv = (TextView) findViewById(R.id.txt_count);
		
		adapter = new MainPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		// A limit of 3 keeps all four pages (index 0 to 3) alive while any one of them is shown.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				show(position);
			}
		});
		viewPager.setCurrentItem(CURRENTPAGE, false);
		// show is called directly so the starting tab is highlighted even though no page change
		// has happened yet.
		show(CURRENTPAGE);

		home_page.setOnClickListener(this);
		order_page.setOnClickListener(this);
		count_page.setOnClickListener(this);
		run_page.setOnClickListener(this);
		// Registered last, and unregistered in onDestroy.
		registerMessageReceiver();
	}

	/**
	 * Undoes what init() did: the location service, the receiver registration and the reminder
	 * service, and clears the static instance.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopService(new Intent(this, LocationService.class));
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		Intent i = new Intent();
		i.setClass(this, BrivevelService.class);
		stopService(i);
		instance = null;
	}

	@Override
	public void onSuccessOperation(String urlTag, ApiResponse apiResponse) {
		switch (urlTag) {
		case "app/checkupgrade":
			// The version, download and intro fields are read only when error is "0".
			if (apiResponse.error.equals("0")) {
				mVersion = apiResponse.data.staff_version;
				mDownUrl = apiResponse.data.staff_download;
				mStaffInfo = apiResponse.data.staff_intro;
				// Any installed version name other than exactly "2.0", including "" from a failed
				// lookup, opens the dialog.
				if (!getVersionName().equals("2.0")) {
					showUpdateDialog();
				}
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void onFailureOperation(String urlTag) {

	}

	/**
	 * Each tab tests its own index, so for 0 to 3 exactly one tab is highlighted, and for any
	 * other value none is.
	 */
	private void show(int position) {
		//首页
		mHomeIv.setImageResource(position == 0 ? R.mipmap.icon_home_press : R.mipmap.icon_home);
		mHomeTv.setTextColor(getResources().getColor(position == 0 ? R.color.theme_color : R.color.tab_txt_color_default));
		//订单
		mOrderIv.setImageResource(position == 1 ? R.mipmap.icon_order_press : R.mipmap.icon_order);
		mOrderTv.setTextColor(getResources().getColor(position == 1 ? R.color.theme_color : R.color.tab_txt_color_default));
		//运送
		mRunIv.setImageResource(position == 2 ? R.mipmap.icon_run_press : R.mipmap.icon_run);
		mRunTv.setTextColor(getResources().getColor(position == 2 ? R.color.theme_color : R.color.tab_txt_color_default));
		//统计
		mCountIv.setImageResource(position == 3 ? R.mipmap.icon_count_press : R.mipmap.icon_count);
		mCountTv.setTextColor(getResources().getColor(position == 3 ? R.color.theme_color : R.color.tab_txt_color_default));
	}
	@Override
	public void onClick(View v) {
		// The highlight is not set here; it follows through the pager's onPageSelected.
		switch (v.getId()) {
		case R.id.home_page:
			CURRENTPAGE = 0;
			viewPager.setCurrentItem(CURRENTPAGE, false);
			break;

		case R.id.order_page:
			CURRENTPAGE = 1;
			viewPager.setCurrentItem(CURRENTPAGE, false);
			break;
		case R.id.run_page:
			CURRENTPAGE = 2;
			viewPager.setCurrentItem(CURRENTPAGE, false);
			break;
		case R.id.count_page:
			CURRENTPAGE = 3;
			viewPager.setCurrentItem(CURRENTPAGE, false);
			break;
		default:
			break;
		}
	}
	
	public void enterOrder(int index){
		CURRENTPAGE = 1;
		viewPager.setCurrentItem(CURRENTPAGE, false);
		// Requires OrderFragment.instance to be non-null when this is called; index is passed on
		// unchanged.
		OrderFragment.instance.selectPage(index);
	}

	public void enterCount() {
		CURRENTPAGE = 3;
		viewPager.setCurrentItem(CURRENTPAGE, false);
	}

	private void sendNotification(String tag,String message) {
		Intent i = new Intent(getApplication(), MessageActivity.class);
		i.putExtra("status", 0);
		
		// NEW_TASK lets the activity start from the notification, and CLEAR_TOP reuses an existing
		// MessageActivity by closing the activities above it.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// With request code 0 and FLAG_UPDATE_CURRENT every notification shares one PendingIntent,
		// and its extras are refreshed each time.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(R.mipmap.ic_launcher);

		builder.setTicker("新消息来啦");
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		// Vibration is added only when the "isVibrate" switch is on, while the raw "sound"
		// resource is always set.
		if (sharedPreferences.getBoolean("isVibrate", false)) {
			builder.setDefaults(Notification.DEFAULT_VIBRATE);
		}
		builder.setSound(Uri.parse("android.resource://" + getPackageName()
				+ "/raw/sound"));
		// Only the tag "new_order" gives the new-order title; any other tag gets the reminder
		// title. tag must be non-null. message is inserted as the count, e.g. "3".
		if (tag.equals("new_order")) {
			builder.setContentTitle("您有新订单" + message + "个，快点接单吧");
		} else {
			builder.setContentTitle("您有新催单" + message + "个，快点处理吧");
		}
		builder.setContentIntent(contentIntent);
		// The fixed id 1 makes each new notification replace the previous one instead of stacking.
		manager.notify(1, builder.build());

	}

	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		// Only this app's own broadcasts reach the receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
	}

	/**
	 * 0 means no first press is pending.
	 */
	private long time = 0;// 记录第一次点击页返回按钮的时间

	@Override
	public void onBackPressed() {
		long temp = System.currentTimeMillis(); // 变量temp存放当前的时间
		// 若是第一次点击返回按钮的时间为0或当前点击返回按钮时间与上次点击返回按钮时间差大于2秒则Toast提示用户再点击返退出
		if (time == 0 || temp - time > 2000) {
			time = temp;
			Toast.makeText(this, "再按一次退出外卖配送端", Toast.LENGTH_SHORT).show();
		} else {
			this.finish();
		}

	}

	/**
	 * A non-static inner class, so it can call the enclosing activity's sendNotification.
	 */
	class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again even though the filter already allows only this action.
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String message = intent.getStringExtra(KEY_MESSAGE);
				String tag = intent.getStringExtra(KEY_TAG);
				sendNotification(tag, message);
			}
		}
	}
	

}
