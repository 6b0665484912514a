/*
 * Broad serializable response payload that mixes account, identity, earnings statistics, order and
 * notification-count fields, so one class can hold the data of many different API calls. All
 * fields are Strings except four: bank_list, items, shop and order. Only the fields a given
 * response supplies are filled; the rest stay null. MainActivity reads
 * response.data.staff_version, staff_download and staff_intro, the names of fields declared here.
 */
package com.brivevel.waimai.staff.model;

import java.io.Serializable;
import java.util.List;
import com.dravodor.waimai.staff.model.OrderInfos;
import com.dravodor.waimai.staff.model.ShopInfos;

public class DataInfos implements Serializable{

    public String pid;

    public String pmid;

    public String uid;

    public String staff_id;

    public String face;

    public String account_type;

    public String city_id;

    public String verify_status;

    public String verify_name;

    public String shop_id;

    public String id_name;

    public String id_number;

    public String id_photo;

    public String account_name;

    public String account_number;

    /**
     * HttpUtil sends the token stored under "token" in the UserInfo preferences, not this field,
     * so a received token only takes effect once it is saved there.
     */
    public String token;

    /**
     * Used by MainActivity's upgrade check: the version is compared with the installed
     * versionName, the download link is opened from the dialog, and the intro text is the dialog
     * message.
     */
    public String staff_download;

    public String staff_version;

    public String staff_intro;

    /**
     * Earnings and counts for today, week, month and overall are kept as Strings and must be
     * parsed before they are compared or summed.
     */
    public String today_money;

    public String total_money;

    public String total_count;

    public String order_end_count;

    public String week_money;

    public String week_count;

    public String month_money;

    public String month_count;

    public String today_count;

    public String paotui_id;

    public String danbao_amount;

    public String paotui_amount;

    public String order_pei_count;

    public String order_jie_count;

    public String jiesuan_amount;

    public String money;

    public String lat;

    public String lng;

    public String intro;

    public String addr;

    public String order_id;

    public String contact;

    public String mobile;

    public String intor;

    public String house;

    public String time;

    public List<String> bank_list;

    public String name;

    public String o_time;

    public String o_lat; //origin

    public String o_lng;

    public String o_addr;

    public String o_contact;

    public String o_mobile;

    public String o_house;


    public String type;

    public String title;

    public String voice_time;



    public String code;

    public String dateline;

    public String order_status;

    public String order_status_label; //外卖订单状态label



    /**
     * One Data record per entry of a list response; each Data repeats many order fields that are
     * also declared here.
     */
    public List<Data> items;

    public String msg_new_count;

    public String orders;  //代表订单列表是否有新数据（区别于用户有新消息）

    public String audit;

    public String voice;

    public String  new_order;  //有几个新接单

    public String cui_order; //有几个需要催单

    public ShopInfos shop;

    public OrderInfos order;

    public String city_name;

    public String photo;
}
