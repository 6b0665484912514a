/*
 * Serializable record for one list item returned by the server, covering messages, orders with two
 * address blocks, withdrawals and balance-log entries. Every scalar is a string, including
 * amounts, coordinates, counts and status codes, so callers must parse numbers themselves.
 */
package com.dravodor.waimai.staff.model;

import java.io.Serializable;

/**
 * Serializable lets instances travel in a Bundle or Intent extra. The nested shop qualifies
 * because ShopInfos is Serializable too.
 */
public class Data implements Serializable {

    //消息
    public String msg_id;
    public String title;
    public String content;
    public String dateline;
    public String is_read;
    public String type;

    //订单骑手信息
    public String order_id;
    public String uid;
    public String staff_id;
    public String shop_id;
    public String money;
    public String jiesuan_amount;
    public String paotui_id;
    public String paotui_amount;
    public String amount;
    public String danbao_amount;
    public String pei_amount;
    public String freight;
    public String contact;
    public String mobile;
    public String addr;
    /**
     * Coordinates are kept as text, so converting them to numbers is up to the caller.
     */
    public String lng;
    public String lat;
    public String house;
    /**
     * A second contact, phone, address, coordinate and house block, parallel to the fields just
     * above.
     */
    public String o_contact;
    public String o_mobile;
    public String o_addr;
    public String o_lng;
    public String o_lat;
    public String o_house;
    /**
     * Raw status value; order_status_label is a separate string delivered alongside it.
     */
    public String order_status;
    public String order_status_label;
    public String note;
    public String pay_code;
    public String pay_ip;
    public String pay_time;
    public String pei_time;
    public String pei_type;

    //商铺信息
    public ShopInfos shop;

    //商品信息
    public String product_price;
    public String product_number;

    public String hongbao_id;
    public String hongbao;
    public String updatetime;
    public String clientip;
    public String date;
    public String count;
    public String status;
    public String pay_status;
    public String first_youhui;
    public String order_youyi;
    public String online_pay;
    public String city_id;
    public String time;
    public String voice_time;
    public String day;
    public String tixian_id;
    public String reason;
    public String account_info;
    public String intro;
    public String photo;

    //余额调整记录
    public String log_id;
    public String o_time;


}
