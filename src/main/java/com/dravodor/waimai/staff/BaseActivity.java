/*
 * Base for plain activities that make HTTP calls: each instance supplies itself as the context and
 * a task key. Subclasses override the empty success and failure callbacks they need. onDestroy
 * removes the tasks filed under the key from the okhttpfinal task handler.
 */
package com.dravodor.waimai.staff;

import android.app.Activity;
import android.content.Context;

import cn.finalteam.okhttpfinal.HttpTaskHandler;

import com.dravodor.waimai.staff.untils.ApiResponse;
import com.dravodor.waimai.staff.untils.HttpOperation;
import com.dravodor.waimai.staff.untils.MyHttpCycleContext;

public class BaseActivity extends Activity implements MyHttpCycleContext, HttpOperation {

    /**
     * The key is built from this instance's hashCode, so each screen gets its own key.
     */
    protected final String HTTP_TASK_KEY = "HttpTaskKey_" + hashCode();

    @Override
    public String getHttpTaskKey() {
        return HTTP_TASK_KEY;
    }

    @Override
    public Context getContext() {
        return this;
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
        HttpTaskHandler.getInstance().removeTask(HTTP_TASK_KEY);
    }
}
