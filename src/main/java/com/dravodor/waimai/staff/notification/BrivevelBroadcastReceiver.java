/*
 * Polls the server for order reminders each time a broadcast arrives and passes non-zero counts to
 * the rest of the app. The first broadcast sends the current Unix time in seconds as dateline.
 * Later broadcasts send the dateline that the last successful reply returned. Replies arrive in
 * onSuccessOperation, which stores the new dateline and posts local broadcasts tagged "new_order"
 * or "cui_order".
 */
package com.dravodor.waimai.staff.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import cn.finalteam.okhttpfinal.HttpCycleContext;
import cn.finalteam.okhttpfinal.RequestParams;

import com.dravodor.waimai.staff.MainActivity;
import com.dravodor.waimai.staff.untils.ApiResponse;
import com.dravodor.waimai.staff.untils.HttpOperation;
import com.dravodor.waimai.staff.untils.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BrivevelBroadcastReceiver extends BroadcastReceiver implements HttpCycleContext, HttpOperation {
    /**
     * Context from the latest onReceive. sendMessage uses it later, when the asynchronous reply
     * arrives.
     */
    Context context;
    /**
     * Value sent with the next poll. It stays null until a "success" reply sets it, and
     * JSONObject.put with a null value leaves the key out.
     */
    String dateline;
    String new_order;
    String cui_order;
    /**
     * This flag lives only in this instance. It stays false across broadcasts only if the same
     * registered object keeps receiving them; Android builds a fresh instance for each broadcast
     * to a manifest-declared receiver.
     */
    boolean isFirst = true;


    public BrivevelBroadcastReceiver() {
        Log.e("BroadcastReceiver", "BrivevelBroadcastReceiver");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("广播接收", "BrivevelBroadcastReceiver");
        this.context = context;
        if (isFirst == true) {
            // Milliseconds divided by 1000 gives whole seconds, e.g. 12345678 ms becomes "12345".
            String now = "" + (System.currentTimeMillis() / 1000);
            Log.e("time = ", "time = " + now);
            requestRemind("staff/order/tixing", now);
            isFirst = false;
        } else {
            requestRemind("staff/order/tixing", dateline);
        }

    }


    /**
     * Wraps dateline in a JSON object and posts it as the single "data" form field, with this
     * object as the callback.
     */
    private void requestRemind(String api, String dateline) {
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("dateline", dateline);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data", data);
        HttpUtil.post(api, params, this);
    }

    @Override
    public String getHttpTaskKey() {
        // No task key, so nothing here cancels pending requests by key.
        return null;
    }

    @Override
    public void onSuccessOperation(String api, ApiResponse apiResponse) {
        switch (api) {
            case "staff/order/tixing":
                // Any other message leaves dateline and the counts unchanged, so the next poll
                // resends the previous dateline.
                if (apiResponse.message.equals("success")) {
                    dateline = apiResponse.data.dateline;
                    new_order = apiResponse.data.new_order;
                    cui_order = apiResponse.data.cui_order;
                    Log.e("++++", "cui_order=" + cui_order);
                    Log.e("++++", "new_order=" + new_order);
                    // "0" means nothing to report. Any other value, e.g. "2", is forwarded as the
                    // message extra.
                    if (!new_order.equals("0")) {
                        sendMessage(context, "new_order", new_order);
                    }
                    if (!cui_order.equals("0")) {
                        sendMessage(context, "cui_order", cui_order);
                    }
                }
                break;
        }
    }

    /**
     * A failure changes nothing: dateline keeps its old value and no message is sent.
     */
    @Override
    public void onFailureOperation(String api) {


    }


    /**
     * Uses MainActivity's action, with the count under KEY_MESSAGE and the kind under KEY_TAG.
     * LocalBroadcastManager delivers it only to receivers registered inside this app process.
     */
    private void sendMessage(Context context, String tag, String message) {
        Intent msgIntent = new Intent(MainActivity.MESSAGE_RECEIVED_ACTION);
        msgIntent.putExtra(MainActivity.KEY_MESSAGE, message);
        msgIntent.putExtra(MainActivity.KEY_TAG, tag);
        LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
    }


}
