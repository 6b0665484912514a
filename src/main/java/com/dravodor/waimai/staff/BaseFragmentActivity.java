/*
 * Base for fragment activities that make HTTP calls and track the rider's position. onCreate
 * copies the saved staff_id into User. A subclass that calls initLocation starts an AMap client
 * whose fixes are written into Global and User. onDestroy releases that client and removes the
 * HTTP tasks filed under this instance's key. The success and failure callbacks are empty for
 * subclasses to override.
 */
package com.dravodor.waimai.staff;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.finalteam.okhttpfinal.HttpTaskHandler;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.dravodor.waimai.staff.model.Global;
import com.dravodor.waimai.staff.model.User;
import com.dravodor.waimai.staff.untils.ApiResponse;
import com.dravodor.waimai.staff.untils.HttpOperation;
import com.dravodor.waimai.staff.untils.MyHttpCycleContext;

public class BaseFragmentActivity extends FragmentActivity implements MyHttpCycleContext, HttpOperation, AMapLocationListener {

    protected final String HTTP_TASK_KEY = "HttpTaskKey_" + hashCode();

    private AMapLocationClient mLocationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 登录时 staff_id 存在 UserInfo 里, 列表和详情用 User.staff_id 判断是不是自己的订单
        User.staff_id = getSharedPreferences("UserInfo", MODE_PRIVATE).getString("staff_id", "");
    }

    @Override
    public String getHttpTaskKey() {
        return HTTP_TASK_KEY;
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * 定位, 骑手当前位置保存在 Global.latitude/longitude.
     */
    protected void initLocation(Context context) {
        // The client is built on the application context, but the listener is still this activity,
        // so onDestroy must release the client.
        mLocationClient = new AMapLocationClient(context.getApplicationContext());
        mLocationClient.setLocationListener(this);
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // Asks for a fix every 2000 ms in high-accuracy mode, and each fix arrives in
        // onLocationChanged.
        option.setInterval(2000);
        mLocationClient.setLocationOption(option);
        mLocationClient.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // An error code of 0 marks a usable fix; a failed or null fix leaves the last stored
        // position in place.
        if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
            Global.latitude = aMapLocation.getLatitude();
            Global.longitude = aMapLocation.getLongitude();
            // User keeps the same coordinates as strings, so 30.25 becomes "30.25".
            User.lat = String.valueOf(Global.latitude);
            User.lng = String.valueOf(Global.longitude);
        }
    }

    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {

    }

    @Override
    public void onFailureOperation(String url) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mLocationClient stays null when initLocation was never called.
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
        HttpTaskHandler.getInstance().removeTask(HTTP_TASK_KEY);
    }
}
