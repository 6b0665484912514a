/*
 * Server addresses: the API script, a reassignable base API address, and the attachment folder
 * prefix used for pictures.
 */
package com.dravodor.waimai.staff.model;

public class Api {
    public static final String URL = "http://www.shop-platform.example/api.php";
    public static String BASE_API_URL = "http://www.shop-platform.example/api.php";
    public static final String PIC_URL = "http://www.shop-platform.example/attachs/";
    public static final String API_URL = "http://www.shop-platform.example/attachs/";
}
