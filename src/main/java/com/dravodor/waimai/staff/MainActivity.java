/*
 * Main screen: four tabs backed by a ViewPager whose selected page drives the tab icon and text
 * highlight. On creation it starts LocationService, starts or stops BrivevelService according to
 * the saved isOrderRemind setting, and asks the server for the latest staff app version, offering
 * an update dialog when it differs. A locally registered receiver turns MESSAGE_RECEIVED_ACTION
 * broadcasts into new-order or reminder notifications. The static instance lets HttpUtil read
 * stored preferences through this activity when SplashActivity.instance is null.
 */
package com.dravodor.waimai.staff;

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

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Selected tab index: 0 home, 1 order, 2 run, 3 count, matching the checks in show.
     */
    private int CURRENTPAGE = 0;

    private LinearLayout home_page;
    private LinearLayout order_page;
    private LinearLayout count_page;
    private LinearLayout run_page;
    private ImageView mHomeIv;
    private ImageView mOrderIv;
    private ImageView mRunIv;
    private ImageView mCountIv;
    private TextView mHomeTv;
    private TextView mOrderTv;
    private TextView mRunTv;
    private TextView mCountTv;

    private MainPagerAdapter adapter;
    NoSlideViewPager viewPager;

    private SharedPreferences  sharedPreferences;
    NotificationManager manager;

    /**
     * Senders must broadcast this action through LocalBroadcastManager, putting the tag and
     * message under KEY_TAG and KEY_MESSAGE.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "com.brivevel.staff.MESSAGE_RECEIVED_ACTION";

    public static final String KEY_TAG = "tag";

    public static final String KEY_MESSAGE = "message";

    private MessageReceiver mMessageReceiver;

    /**
     * mVersion, mDownUrl and mStaffInfo are filled from the upgrade-check response before
     * showUpdateDialog reads them.
     */
    private String mVersion;

    private String mDownUrl;

    private String mStaffInfo;

    public static MainActivity instance = null;

    public MyApplication app = MyApplication.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and init because init posts the upgrade request, and
        // HttpUtil.post falls back to MainActivity.instance for preferences when
        // SplashActivity.instance is null.
        instance = this;
        app.addActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // SettingData holds the isOrderRemind and isVibrate switches; the token HttpUtil sends
        // lives in a separate UserInfo file.
        sharedPreferences = this.getSharedPreferences("SettingData", MODE_PRIVATE);
        init();
    }

    /**
     * The positive button opens mDownUrl in whatever app handles ACTION_VIEW, but only when
     * external storage is mounted; otherwise it shows a toast and opens nothing.
     */
    protected void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("发现新版本");
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();

            }
        });
        builder.setMessage(mStaffInfo);
        builder.setPositiveButton("立刻升级", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    Toast.makeText(MainActivity.this, "没有sdcard，请安装上在试", Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mDownUrl)));
            }
        });
        builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Returns the installed versionName, or "" if the package lookup fails, in which case any
     * server version counts as different.
     */
    private String getVersionName() {
        PackageManager pm = getPackageManager();
        String versionName = "";

        try {
            PackageInfo info = pm.getPackageInfo(getContext().getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Posts with no parameters of its own; HttpUtil adds the common fields and the answer arrives
     * in onSuccessOperation under the same url.
     */
    public void requestUpdate(String url) {
        RequestParams params = new RequestParams(this);
        HttpUtil.post(url, params, this);
    }

    private void init() {
        initLocation(this);
        this.instance = this;
        startService(new Intent(this, LocationService.class));

        // With the preference missing the default is false, so BrivevelService is stopped;
        // stopService on a service that is not running does nothing.
        if (sharedPreferences.getBoolean("isOrderRemind", false)) {
            Intent i = new Intent();
            i.setClass(this, BrivevelService.class);
            startService(i);
        } else {
            Intent i = new Intent();
            i.setClass(this, BrivevelService.class);
            stopService(i);
        }
        //实例化notification对象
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
        // A limit of 3 beside the current page keeps all four pages alive, so switching tabs does
        // not recreate fragments.
        viewPager.setOffscreenPageLimit(3);
        // Keeps the tab highlight in sync whenever the page changes, including changes made by
        // setCurrentItem from the tab clicks.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int num) {
                show(num);
            }
        });
        viewPager.setCurrentItem(CURRENTPAGE,false);
        // Called directly because setting the pager to the page it already shows (0 at start) does
        // not fire onPageSelected.
        show(CURRENTPAGE);
        //监听事件
        home_page.setOnClickListener(this);
        order_page.setOnClickListener(this);
        count_page.setOnClickListener(this);
        run_page.setOnClickListener(this);

        //绑定广播接收者
        registerMessageReceiver();
        requestUpdate("app/checkupgrade");
    }

    @Override
    protected void onDestroy() {
        // Stops both services and unregisters the receiver that init registered, so none of them
        // outlive the activity.
        super.onDestroy();
        stopService(new Intent(this, LocationService.class));
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        Intent i = new Intent();
        i.setClass(this, BrivevelService.class);
        stopService(i);

    }



    /**
     * On error "0" any difference between the strings counts as new: installed "1.2" with server
     * "1.3" shows the dialog, and so would a server "1.1"; only an exact match shows nothing.
     */
    @Override
    public void onSuccessOperation(String url, ApiResponse response) {
        switch (url) {
            case "app/checkupgrade":
                if (response.error.equals("0")) {
                    mVersion = response.data.staff_version;
                    mDownUrl = response.data.staff_download;
                    mStaffInfo = response.data.staff_intro;
                    if (!getVersionName().equals(mVersion)){
                        showUpdateDialog();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailureOperation(String url) {

    }

    /**
     * Highlights exactly the tab whose index equals position and resets the other three; a
     * position outside 0..3 leaves all four in the default style.
     */
    private void show(int position) {
        mHomeIv.setImageResource(position==0 ? R.mipmap.icon_home_press : R.mipmap.icon_home);
        mHomeTv.setTextColor(getResources().getColor(position==0 ? R.color.theme_color : R.color.tab_txt_color_default));

        mOrderIv.setImageResource(position==1 ? R.mipmap.icon_order_press : R.mipmap.icon_order);
        mOrderTv.setTextColor(getResources().getColor(position==1 ? R.color.theme_color : R.color.tab_txt_color_default));

        mRunIv.setImageResource(position==2 ? R.mipmap.icon_run_press : R.mipmap.icon_run);
        mRunTv.setTextColor(getResources().getColor(position==2 ? R.color.theme_color : R.color.tab_txt_color_default));

        mCountIv.setImageResource(position==3 ? R.mipmap.icon_count_press : R.mipmap.icon_count);
        mCountTv.setTextColor(getResources().getColor(position==3 ? R.color.theme_color : R.color.tab_txt_color_default));

    }

    /**
     * Maps each tab container to its page index; the page listener then updates the highlight.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.home_page:
                CURRENTPAGE = 0;
                viewPager.setCurrentItem(CURRENTPAGE,false);
                break;
            case R.id.order_page:
                CURRENTPAGE = 1;
                viewPager.setCurrentItem(CURRENTPAGE,false);
                break;
            case R.id.run_page:
                CURRENTPAGE = 2;
                viewPager.setCurrentItem(CURRENTPAGE,false);
                break;
            case R.id.count_page:
                CURRENTPAGE = 3;
                viewPager.setCurrentItem(CURRENTPAGE,false);
                break;
        }

    }

    /**
     * Switches to the order tab, then selects a sub-page through the static
     * OrderFragment.instance, which must already be set when this is called.
     */
    public void enterOrder(int index) {
        CURRENTPAGE = 1;
        viewPager.setCurrentItem(CURRENTPAGE,false);
        OrderFragment.instance.selectPage(index);
    }

    /**
     * Jumps straight to the count tab, index 3.
     */
    public void enterCount(){
        CURRENTPAGE = 3;
        viewPager.setCurrentItem(CURRENTPAGE,false);
    }

    /**
     * Time of the last back press that showed the exit toast; 0 until the first press.
     */
    private long time = 0;
    @Override
    public void onBackPressed() {
        long temp = System.currentTimeMillis();
        // Exit needs two presses within 2000 ms. A press at 10000 shows the toast, a press at
        // 11500 (1500 later) finishes, while one at 12500 (2500 later) shows the toast again and
        // restarts the window.
        if (time == 0 || temp - time > 2000) {
            time = temp;
            Toast.makeText(MainActivity.this, "再按一次退出外卖配送端", Toast.LENGTH_SHORT).show();
        } else {
            this.finish();
        }
    }

    /**
     * Always uses notification id 1, so each new notification replaces the one before. The fixed
     * request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
     */
    private void sendNotification(String tag,String message){
        //点击时进入的是MessageActivity界面
        Intent i = new Intent(getApplication(),MessageActivity.class);
        i.putExtra("status", 0);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this);

        builder.setSmallIcon(R.mipmap.ic_launcher);//设置小图标
        builder.setTicker("新消息来啦");
        builder.setWhen(System.currentTimeMillis());//设置显示的时间
        builder.setAutoCancel(true);//设置点击后自动删除
        // Vibrates only when isVibrate is enabled in SettingData; the custom raw sound below is
        // set in every case.
        if (sharedPreferences.getBoolean("isVibrate", false)) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE); //设置默认震动
        }
        //拿到包名然后拼装资源文件路径
        Uri uri=Uri.parse("android.resource://"+getPackageName() + "/raw/sound");
        builder.setSound(uri);
        // A tag of "new_order" gives the new-order title; any other tag gives the reminder title.
        // The message is placed in the text as the count.
        if(tag.equals("new_order")){
            builder.setContentTitle("您有新订单"+message+"个，快点接单吧");//设置标题
        }else{
            builder.setContentTitle("您有新催单"+message+"个，快点处理吧");
        }

        builder.setContentIntent(contentIntent);
        //发动通知
        manager.notify(1, builder.build());
    }

    /**
     * 注册广播，接收数据
     */
    public void registerMessageReceiver() {
        // The receiver is kept in a field so onDestroy can unregister the same instance.
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        // Only this app's own broadcasts reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    /**
     * 广播接收者，接收信息
     */
    class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores intents with any other action, even though the filter only lists this one.
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                String message = intent.getStringExtra(KEY_MESSAGE);
                String tag = intent.getStringExtra(KEY_TAG);
                sendNotification(tag,message);
            }
        }
    }
}
