/*
 * Turns an order into an AMap navigation link, hands it to whatever app opens it, then closes
 * itself without a layout. showRoute reads the order from the intent and passes the shop as the
 * waypoint and the customer address as the destination. openMap builds the link with each point in
 * longitude, latitude, name order. Subclasses override showRoute to pick other points.
 */
package com.dravodor.waimai.staff.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dravodor.waimai.staff.model.Data;
import com.dravodor.waimai.staff.model.OrderInfos;
import com.dravodor.waimai.staff.model.ShopInfos;
import com.dravodor.waimai.staff.untils.Utils;

/**
 * 外卖订单路线: 代替地图控件, 交给地图应用显示 骑手(当前位置) → 商家 → 顾客 的路线.
 */
public class MapRoadActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showRoute();
        // Finishing right after launching the map keeps this empty screen out of the back stack.
        finish();
    }

    protected void showRoute() {
        // An "order" extra wins; otherwise the same fields are read from a "data" extra.
        OrderInfos order = (OrderInfos) getIntent().getSerializableExtra("order");
        if (order != null) {
            openMap(order.shop, order.lat, order.lng, order.addr);
        } else {
            Data data = (Data) getIntent().getSerializableExtra("data");
            openMap(data.shop, data.lat, data.lng, data.addr);
        }
    }

    private void openMap(ShopInfos shop, String lat, String lng, String addr) {
        openMap(shop.lat, shop.lng, shop.title, lat, lng, addr);
    }

    /** 起点留空, 地图应用以本机当前位置为起点; 途经点为空时只到终点. */
    protected void openMap(String viaLat, String viaLng, String viaName, String lat, String lng, String name) {
        Uri.Builder uri = Uri.parse("https://uri.amap.com/navigation").buildUpon();
        if (!Utils.isEmpty(viaLat)) {
            // Only viaLat is tested. For example, lat 30.1, lng 120.2 and name A give
            // via=120.2,30.1,A, with the builder encoding the values.
            uri.appendQueryParameter("via", viaLng + "," + viaLat + "," + viaName);
        }
        uri.appendQueryParameter("to", lng + "," + lat + "," + name)
                .appendQueryParameter("mode", "car")
                .appendQueryParameter("src", getPackageName())
                .appendQueryParameter("callnative", "1");
        // ACTION_VIEW leaves the choice of app to the system, either a map app or a browser.
        startActivity(new Intent(Intent.ACTION_VIEW, uri.build()));
    }
}
