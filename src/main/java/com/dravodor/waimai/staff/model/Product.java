/*
 * Serializable order line: ids, name, price, number, amount and package fee, all kept as strings.
 */
package com.dravodor.waimai.staff.model;

import java.io.Serializable;

public class Product implements Serializable {

    public String product_id;
    public String order_id;
    public String pid;
    //商品名
    public String product_name;
    public String product_price;
    public String product_number;
    public String amount;
    public String package_price;

}
