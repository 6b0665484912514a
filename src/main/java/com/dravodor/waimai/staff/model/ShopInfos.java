/*
 * Serializable shop summary nested in orders: id, title, logo, phone, coordinates and address, all
 * strings.
 */
package com.dravodor.waimai.staff.model;

import java.io.Serializable;

public class ShopInfos implements Serializable {

    public String shop_id;
    public String title;
    //商家头像
    public String logo;
    public String phone;
    public String lat;
    public String lng;
    public String addr;


}
