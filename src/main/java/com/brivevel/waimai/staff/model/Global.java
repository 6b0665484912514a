/*
 * Process-wide mutable static settings. HttpUtil sends city_id (default "7"), CUSTOM and ANDROID
 * with every request, and the location fields start at 0.0.
 */
package com.brivevel.waimai.staff.model;

public class Global {
    public static String city_id="7";

    public static String token;

    public static String CUSTOM="STAFF";

    public static String ANDROID="ANDROID";

    public static boolean isOrderRemind = false;

    public static boolean isVibrate = false;

    public static boolean isWork= false;

    public  static double latitude= 0.0; //local latitude

    public static double longitude=0.0; //local longitude
}
