/*
 * Serializable target for a response's data object. It merges the fields of several responses,
 * such as registration, profile edits, login, startup checks, statistics, reminders and order
 * details, so any one response fills only some of them and leaves the rest null. Every scalar is a
 * string.
 */
package com.dravodor.waimai.staff.model;

import java.io.Serializable;
import java.util.List;

public class DataInfos implements Serializable {
    //注册返回
    public String token;
    public String staff_id;
    public String name;
    public String mobile;
    public String money;
    public String pid;

    //修改个人信息
    public String photo;
    public String lng;
    public String lat;

    //登陆信息
    public String type;
    public String city_name;
    public String city_id;
    public String account_type;
    public String account_name;
    public String account_number;
    public String intro;
    /**
     * intro and intor are separate fields; each takes only a value sent under exactly that name.
     */
    public String intor;
    public String code;

    //起动清单
    public String orders;
    public String staff_version;
    public String staff_download;
    public String staff_intro;
    /**
     * Plain list of strings, with no bank id attached to each entry.
     */
    public List<String> bank_list;

    /**
     * Totals and period figures are strings, e.g. "12", and must be parsed before doing
     * arithmetic.
     */
    public String total_count;
    public String week_count;
    public String month_count;
    public String total_money;
    public String week_money;
    public String month_money;
    public String cui_order;

    public String order_end_count;
    public String order_jie_count;
    public String order_pei_count;


    /**
     * One Data per list row when the response is a list.
     */
    public List<Data> items;

    public String audit;
    public String uid;
    public String id_number;
    public String id_name;
    public String id_photo;
    public String msg_new_count;
    public String addr;
    public String contact;
    public String house;
    public String o_contact;
    public String o_mobile;
    public String o_addr;
    public String o_lng;
    public String o_lat;
    public String o_house;
    public String shop_id;
    public String dateline;
    public String face;//骑手头像
    /**
     * Like new_order, these counts arrive as strings; reminder polling compares them against "0".
     */
    public String today_count;//今日单数
    public String new_order;//新订单数
    public String today_money;//现金
    public String voice_time;//语音时间
    public String voice;//语音文件
    public String verify_status;//身份认证描述
    public String verify_name;//身份认证状态
    public String jiesuan_amount;
    public String danbao_amount;
    public String paotui_id;
    public String paotui_amount;
    public String order_id;
    public String order_status;
    public String time;
    public String title;
    public String o_time;
    public String order_status_label;
    public String pmid;

    //商铺信息
    public ShopInfos shop;

    //详情
    public OrderInfos order;

}
