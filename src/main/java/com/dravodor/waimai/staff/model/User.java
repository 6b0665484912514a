/*
 * Session state for the logged-in courier: token, identity, balances, last login, face and current
 * coordinates, all strings. Every field is static, so all User instances share the same values.
 */
package com.dravodor.waimai.staff.model;

public class User {

    public static String token;
    public static String staff_id;
    public static String name;
    public static String mobile;
    public static String lastlogin;
    public static String money;
    public static String total_money;
    public static String loginip;
    public static String face;
    public static String temppath;
    //骑手当前的经纬度
    public static String lng;
    public static String lat;
}
