/*
 * Serializable record of a single order, delivery or account entry, with every value held as a
 * public String except the nested shop. Amounts, prices, counts and coordinates must be parsed
 * before any arithmetic, and a field that is never set stays null. DataInfos holds a list of these
 * in its items field.
 */
package com.brivevel.waimai.staff.model;

import java.io.Serializable;
import com.dravodor.waimai.staff.model.ShopInfos;

public class Data implements Serializable{

    public String order_id;

    public String shop_id;

    public String order_status;

    public String city_id;

    public String uid;

    public String order_status_label;

    public String amount;

    public String money;

    public String freight;

    public String date;

    public String day;

    public String product_number;

    public String product_price;

    public String online_pay;

    public String pei_amount;

    public String title;

    public String order_youyi;

    public String dateline;

    public String addr;

    public String time;

    /**
     * The only field that is not a String; it holds the related shop as its own ShopInfos object.
     */
    public ShopInfos shop;

    public String contact;

    public String mobile;

    public String paotui_amount;

    public String house;

    public String note;

    public String log_id;

    public String is_read;

    public String status;

    /**
     * The o_ prefixed fields form a second contact and address set beside addr, contact, mobile
     * and house, and pair with the o_lat and o_lng origin coordinates.
     */
    public String o_addr;

    public String o_contact;

    public String o_mobile;

    public String o_house;

    public String pei_time;

    public String intro;

    public String hongbao;

    public String pay_code;

    public String voice_time;

    public String first_youhui;

    public String hongbao_id;

    public  String content;

    public  String photo;

    public String pei_type;

    public String tixian_id;

    public String msg_id;

    public String account_info;

    public  String reason;

    public String o_time;

    public String o_lat; //origin

    public String o_lng;

    public String lat; //destination

    public String lng;

    public String pay_status;

    public String pay_time;

    public String type;

    public String pay_ip;

    public String clientip;

    public String staff_id;

    public String updatetime;

    public String danbao_amount;

    public String jiesuan_amount;

    public String paotui_id;

    public String count;

}
