/*
 * Serializable entry in an order's history: source name, message, time, type and order id.
 */
package com.dravodor.waimai.staff.model;

import java.io.Serializable;

public class Log implements Serializable {

    public String log_id;
    //商家名字
    public String from;
    //提示信息
    public String log;
    public String dateline;
    public String type;

    public String order_id;


}
