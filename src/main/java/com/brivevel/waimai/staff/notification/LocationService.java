/*
 * Android service that starts continuous high-accuracy location updates every 2000 ms and reports
 * the device position to the "staff/location" API through HttpUtil. It sends on the first fix,
 * then only when a new fix lies more than 20 units, as measured by Utils.getShortDistance, from
 * the last position sent. prelatitude and prelongitude hold that last sent point, and isFirst
 * marks whether any point has been sent yet. onDestroy shuts down the location client and removes
 * HTTP tasks registered under HTTP_TASK_KEY.
 */
package com.brivevel.waimai.staff.notification;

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

    private AMapLocationClient mLocationClient;
    public  AMapLocationClientOption mLocationOption = null;
    private double prelongitude = 0.0;
    private double prelatitude = 0.0;
    private double currentlongitude = 0.0;
    private double currentlatitude = 0.0;
    protected final String HTTP_TASK_KEY = "HttpTaskKey_" + hashCode();
    boolean isFirst = true;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs as a started service, as MainActivity
        // does with startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocationClient = new AMapLocationClient(getApplicationContext());
        mLocationClient.setLocationListener(this);
        mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setNeedAddress(true);
        // Continuous mode: fixes keep arriving at the interval below until the client is
        // destroyed.
        mLocationOption.setOnceLocation(false);
        mLocationOption.setWifiActiveScan(true);
        // Mock locations are refused.
        mLocationOption.setMockEnable(false);
        mLocationOption.setInterval(2000);
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.startLocation();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the location client so no more fixes reach onLocationChanged after the service
        // is gone.
        mLocationClient.onDestroy();
        HttpTaskHandler.getInstance().removeTask(this.HTTP_TASK_KEY);
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {

        currentlatitude = aMapLocation.getLatitude();
        currentlongitude = aMapLocation.getLongitude();
        // The first fix is sent at once and becomes the reference point. The distance computed
        // just below is then 0, so the same fix is not sent a second time.
        if (isFirst) {
            sendLatLngToServer("staff/location", "" + currentlatitude, "" + currentlongitude);
             this.prelatitude = currentlatitude;
             this.prelongitude = currentlongitude;
            isFirst = false;
        }

        String distance = Utils.getShortDistance(currentlatitude, currentlongitude, prelatitude, prelongitude);
        // The reference point moves only when a fix is sent. Small moves therefore add up: with
        // fixes 15 and then 25 away from the last sent point, the first is skipped and the second
        // is sent. parseDouble throws if getShortDistance returns a non-numeric string.
        if (Double.parseDouble(distance) > 20) {
            sendLatLngToServer("staff/location", "" + currentlatitude, "" + currentlongitude);
            this.prelatitude = currentlatitude;
            this.prelongitude = currentlongitude;
        }
    }

    /**
     * Wraps the coordinates as strings in a JSON object and posts it as the single "data"
     * parameter; HttpUtil adds the common client fields and the API name.
     */
    public void sendLatLngToServer(String url, String lat, String lng) {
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

        HttpUtil.post(url, params, this);

    }

    @Override
    public String getHttpTaskKey() {
        return null;
    }

    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        switch (url) {
            case "staff/location":
                // Only logs; a non-"0" error or any failure is not retried, and the next send
                // happens only after another move of more than 20.
                if (apiResponse.error.equals("0")) {
                    Log.e("上传成功", "++++上传成功+++");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailureOperation(String url) {
        Log.e("上传失败", "++++上传失败+++");
    }
}
