/*
 * Statistics response envelope: an int error code, message text and the nested StatsInfos.
 */
package com.dravodor.waimai.staff.model;

public class StatsReq {
    public int error;
    public String message;
    public StatsInfos data;

}
