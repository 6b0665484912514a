/*
 * Keeps a repeating new-order reminder running for as long as the service lives. onCreate
 * registers a BrivevelBroadcastReceiver for ACTION_REMIND and posts mRemind at once. mRemind sends
 * that broadcast, limited to this app's package, then reposts itself every 30 seconds. onDestroy
 * stops the loop and unregisters the receiver, and the service refuses binding by returning null.
 */
package com.dravodor.waimai.staff.notification;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

/**
 * 新订单提醒: 定时发广播, 由同一个 BrivevelBroadcastReceiver 查询 staff/order/tixing.
 */
public class BrivevelService extends Service {

    static final String ACTION_REMIND = "com.dravodor.waimai.staff.ORDER_REMIND";
    private static final long PERIOD = 30 * 1000;

    private final Handler mHandler = new Handler();
    private BrivevelBroadcastReceiver mReceiver;

    private final Runnable mRemind = new Runnable() {
        @Override
        public void run() {
            sendBroadcast(new Intent(ACTION_REMIND).setPackage(getPackageName()));
            mHandler.postDelayed(this, PERIOD);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mReceiver = new BrivevelBroadcastReceiver();
        registerReceiver(mReceiver, new IntentFilter(ACTION_REMIND));
        // The receiver is registered before the first post, so even the immediate first broadcast
        // is heard.
        mHandler.post(mRemind);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mRemind);
        unregisterReceiver(mReceiver);
    }
}
