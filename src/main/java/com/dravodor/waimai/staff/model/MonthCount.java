/*
 * Counts per client channel, as strings: android, ios, wap, weixin.
 */
package com.dravodor.waimai.staff.model;

public class MonthCount {
    public String android_count;
    public String ios_count;
    public String wap_count;
    public String weixin_count;
}
