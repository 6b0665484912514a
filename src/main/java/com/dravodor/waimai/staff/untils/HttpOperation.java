package com.dravodor.waimai.staff.untils;

/**
 * HttpUtil.post 的回调, url 是接口名, 如 "staff/login".
 */
public interface HttpOperation {
    void onSuccessOperation(String url, ApiResponse apiResponse);

    void onFailureOperation(String url);
}
