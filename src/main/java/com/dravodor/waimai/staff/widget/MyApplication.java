/*
 * An Application that stores itself for getInstance, which returns null until onCreate runs. It
 * sets up Hawk storage in onCreate before any screen runs, and keeps the activities that
 * addActivity registers. exit finishes those not already finishing and then empties the list.
 */
package com.dravodor.waimai.staff.widget;

import android.app.Activity;
import android.app.Application;

import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

    private static MyApplication instance;

    private final List<Activity> activities = new ArrayList<>();

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Hawk.init(this).build();
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * 关闭登记过的界面 (退出登录后只留下登录页).
     */
    public void exit() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
