/*
 * Static holder for the courier's profile: id, name, mobile, balance, payout account, city and
 * face. Values live only in process memory and are lost when the process ends.
 */
package com.dravodor.waimai.staff.model;

public class StaffInfo {


    //个人信息
    public static String staff_id;//骑手id
    public static String name;
    public static String mobile;
    public static String money;
    public static String account_type;
    public static String account_name;
    public static String account_number;
    public static String city_id;
    public static String city_name;
    public static String face;

}
