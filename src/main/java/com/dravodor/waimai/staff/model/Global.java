/*
 * Process-wide mutable settings held in static fields: client tags, reminder and working flags,
 * the session token, and the last coordinates, which start at 0,0.
 */
package com.dravodor.waimai.staff.model;

public class Global {
    public static String city_id = "7";
    public static String CUSTOM = "STAFF";
    public static String ANDROID = "ANDROID";
    public static boolean isOrderRemind = false;//订单消息提醒
    public static boolean isVibrate = false;//震动提醒
    public static boolean isWork = false;//开始工作标识
    public static String token;
    public static double longitude = 0; //经度
    public static double latitude = 0;  //纬度
}
