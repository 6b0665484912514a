/*
 * A single static post helper used for every API call. It adds the client version, city, client
 * type, stored token, OS and the API name to the caller's params and posts everything to the one
 * Api.BASE_API_URL endpoint. The result goes back to the given HttpOperation along with the
 * original url, so callers switch on that url to tell responses apart. Preferences come from
 * SplashActivity.instance when it is set, otherwise from MainActivity.instance, so one of the two
 * must exist before any call.
 */
package com.dravodor.waimai.staff.untils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.finalteam.okhttpfinal.BaseHttpRequestCallback;
import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.dravodor.waimai.staff.MainActivity;
import com.dravodor.waimai.staff.activity.SplashActivity;
import com.dravodor.waimai.staff.model.Api;
import com.dravodor.waimai.staff.model.Global;

public class HttpUtil {

    /**
     * One shared client serves every request in the process.
     */
    private static HttpRequest client = new HttpRequest();

    public static void post(final  String url, RequestParams params, final HttpOperation operation) {
        SharedPreferences sharedPreferences ;
        if (SplashActivity.instance!=null){
            sharedPreferences = SplashActivity.instance.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        }else {
            sharedPreferences = MainActivity.instance.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        }
        params.put("CLIENT_VER", "1.0");
        params.put("CITY_ID", Global.city_id);
        params.put("CLIENT_API", Global.CUSTOM);
        // Sends "" when no token has been stored yet.
        params.put("TOKEN", sharedPreferences.getString("token", ""));
        params.put("CLIENT_OS", Global.ANDROID);
        // The endpoint never changes; the server chooses the action from this API parameter, such
        // as "staff/location" or "app/checkupgrade".
        params.put("API", url);

        client.post(Api.BASE_API_URL,params,new BaseHttpRequestCallback<ApiResponse>() {
            @Override
            protected void onSuccess(ApiResponse apiResponse) {
                // Passes the url back unchanged so callers like MainActivity and LocationService
                // can match it in their switch.
                operation.onSuccessOperation(url, apiResponse);

            }

            @Override
            public void onFailure(int errorCode,String msg) {
                Log.e("-------", msg);
                operation.onFailureOperation(url);
            }
        });
    }
}
