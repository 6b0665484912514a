/*
 * Serializable detail view of one order. It holds totals, buyer contact and address, payment and
 * delivery fields, status, and payout-account fields. It also nests the shop, the product lines
 * and the history logs. All scalar values are strings.
 */
package com.dravodor.waimai.staff.model;

import java.io.Serializable;
import java.util.List;

public class OrderInfos implements Serializable {

    public String online_pay;
    public String total_count;
    public String total_money;
    public String pid;
    public String order_id;
    public String uid;
    public String contact;
    public String mobile;
    public String addr;
    public String house;
    public String lng;
    public String lat;
    public String amount;
    public String hongbao_id;
    public String hongbao;
    public String product_price;
    public String pay_status;
    public String order_status;
    public String freight;
    public String dateline;
    public String pay_code;
    public String pay_time;
    public String pei_type;
    public String note;
    public String pei_time;
    public String order_status_label;
    public String title;
    public String money;

    public String pei_amount;
    public String order_youyi;
    public String first_youhui;
    public String staff_id;
    public String shop_id;
    public String product_number;
    public String city_id;
    public String city_name;

    public String package_price;//餐盒费
    //骑手信息
    public String pmid;
    public String account_name;
    public String account_type;
    public String account_number;
    public String audit;


    /**
     * Counter fields, all strings, that sit beside the order's own data.
     */
    public String msg_new_count;
    public String order_pei_count;
    public String orders;
    public String order_jie_count;
    public String order_end_count;

    public ShopInfos shop;
    /**
     * One Product per line item, each carrying its own price, number, amount and package_price.
     */
    public List<Product> products;
    /**
     * Chronological entries are not guaranteed; the order is whatever the list holds.
     */
    public List<Log> logs;

}
