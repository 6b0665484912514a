package com.dravodor.waimai.staff;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import cn.finalteam.okhttpfinal.HttpTaskHandler;

import com.dravodor.waimai.staff.untils.ApiResponse;
import com.dravodor.waimai.staff.untils.HttpOperation;
import com.dravodor.waimai.staff.untils.MyHttpCycleContext;

/**
 * Base fragment that gives each instance its own hash-based HTTP task key and empty HTTP callbacks
 * for subclasses to override. onDestroy removes the tasks registered under that key.
 */
public class BaseFragment extends Fragment implements MyHttpCycleContext, HttpOperation {

    protected final String HTTP_TASK_KEY = "HttpTaskKey_" + hashCode();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public String getHttpTaskKey() {
        return HTTP_TASK_KEY;
    }

    @Override
    public void onSuccessOperation(String url, ApiResponse response) {

    }

    @Override
    public void onFailureOperation(String url) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and drops any requests still registered under this fragment's
        // key.
        HttpTaskHandler.getInstance().removeTask(HTTP_TASK_KEY);
    }
}
