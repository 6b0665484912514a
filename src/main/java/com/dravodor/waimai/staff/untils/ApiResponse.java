package com.dravodor.waimai.staff.untils;

import com.dravodor.waimai.staff.model.DataInfos;

/**
 * 接口返回: error 为 "0" 时成功, 否则 message 是服务器的提示.
 */
public class ApiResponse {
    public String error;
    public String message;
    public DataInfos data;
}
