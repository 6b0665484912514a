/*
 * Background service that tracks the device with the AMap location client and uploads the
 * courier's position. onCreate starts continuous high-accuracy updates every 2000 ms. Each
 * successful fix reaches onLocationChanged, which uploads the first fix and then any fix whose
 * Utils.getShortDistance from the last uploaded point is more than 20. Upload replies are only
 * logged. onDestroy releases the client and removes pending HTTP tasks tagged with this service's
 * key.
 */
package com.dravodor.waimai.staff.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.finalteam.okhttpfinal.HttpCycleContext;
import cn.finalteam.okhttpfinal.HttpTaskHandler;
import cn.finalteam.okhttpfinal.RequestParams;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.dravodor.waimai.staff.untils.ApiResponse;
import com.dravodor.waimai.staff.untils.HttpOperation;
import com.dravodor.waimai.staff.untils.HttpUtil;
import com.dravodor.waimai.staff.untils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service implements AMapLocationListener, HttpCycleContext, HttpOperation {
    //声明AMapLocationClient类对象
    private AMapLocationClient mLocationClient;

    /**
     * Kept as a field so the options set in onCreate can still be reached after setup.
     */
    public AMapLocationClientOption mLocationOption = null;
    /**
     * Last uploaded position. Each new fix is measured against it.
     */
    private double prelongitude = 0;
    private double prelatitude = 0;
    /**
     * Latest successful fix, overwritten on every callback.
     */
    private double currentlongitude = 0;
    private double currentlatitude = 0;
    /**
     * Built from this instance's hashCode. getHttpTaskKey hands it out, and onDestroy removes
     * pending requests tagged with it.
     */
    protected final String HTTP_TASK_KEY = "HttpTaskKey_" + this.hashCode();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not offered.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //初始化定位
        mLocationClient = new AMapLocationClient(getApplicationContext());

        //设置定位回调监听
        mLocationClient.setLocationListener(this);
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否返回地址信息（默认返回地址信息）
        mLocationOption.setNeedAddress(true);
        //设置是否只定位一次,默认为false
        mLocationOption.setOnceLocation(false);
        //设置是否强制刷新WIFI，默认为强制刷新
        mLocationOption.setWifiActiveScan(true);
        //设置是否允许模拟位置,默认为false，不允许模拟位置
        mLocationOption.setMockEnable(false);
        //设置定位间隔,单位毫秒,默认为2000ms
        mLocationOption.setInterval(2000);
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient.startLocation();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client is created in onCreate, so this relies on onCreate having run first.
        mLocationClient.onDestroy();
        HttpTaskHandler.getInstance().removeTask(HTTP_TASK_KEY);
    }

    /**
     * Stays true until the first successful fix has been uploaded.
     */
    boolean isFirst = true;

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // A failed fix carries no position.
        if (aMapLocation.getErrorCode() != 0) return;
        // Replaced on every fix, whether or not it ends up being uploaded.
        currentlatitude = aMapLocation.getLatitude();
        currentlongitude = aMapLocation.getLongitude();
        // The first fix is uploaded without a distance check and becomes the reference point. The
        // check below then compares the fix with itself.
        if (isFirst == true) {
            sendLatLngToServer("staff/location", currentlatitude + "", currentlongitude + "");
            prelatitude = currentlatitude;
            prelongitude = currentlongitude;
            isFirst = false;
        }
        // Must return a numeric string, or Double.parseDouble throws NumberFormatException.
        // Example: if later fixes measure 15 and then 25 from the reference, the first is skipped
        // and the second is uploaded and becomes the new reference.
        String shortDistance = Utils.getShortDistance(currentlatitude, currentlongitude, prelatitude, prelongitude);
        if (Double.parseDouble(shortDistance) > 20) {
            sendLatLngToServer("staff/location", currentlatitude + "", currentlongitude + "");
            // The reference moves as soon as the request is sent, not when the server confirms it.
            // A failed upload is therefore not repeated unless the device moves more than 20
            // further.
            prelatitude = currentlatitude;
            prelongitude = currentlongitude;
        }

    }

    /**
     * Sends lat and lng as strings inside a JSON object in the "data" form field. The strings come
     * from concatenating the doubles, e.g. 31.2 becomes "31.2".
     */
    public void sendLatLngToServer(String api, String lat, String lng) {
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("lat", lat);
            obj.put("lng", lng);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data", data);
        HttpUtil.post(api, params, this);
    }

    @Override
    public String getHttpTaskKey() {
        // Same key that onDestroy passes to removeTask.
        return HTTP_TASK_KEY;
    }

    @Override
    public void onSuccessOperation(String api, ApiResponse apiResponse) {
        switch (api) {
            case "staff/location":
                // error is compared with the string "0"; a successful reply only triggers a log
                // line.
                if (apiResponse.error.equals("0")) {
                    Log.e("上传成功", "++++上传成功+++");
                }
                break;
        }
    }

    @Override
    public void onFailureOperation(String api) {
        // Failures are only logged; nothing is resent.
        Log.e("上传失败", "++++上传失败+++");
    }
}
