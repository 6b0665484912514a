/*
 * Reuses MapRoadActivity's launch-and-finish flow for errand orders, routing through the o_ pickup
 * point to the delivery point. A "dataInfos" extra wins; otherwise the same fields come from
 * "data".
 */
package com.dravodor.waimai.staff.activity;

import com.dravodor.waimai.staff.model.Data;
import com.dravodor.waimai.staff.model.DataInfos;

/**
 * 跑腿订单路线: 代替地图控件, 交给地图应用显示 骑手(当前位置) → 取货/购买地点 → 收货地点.
 */
public class RunMapRoadActivity extends MapRoadActivity {

    @Override
    protected void showRoute() {
        DataInfos info = (DataInfos) getIntent().getSerializableExtra("dataInfos");
        if (info != null) {
            openMap(info.o_lat, info.o_lng, info.o_addr, info.lat, info.lng, info.addr);
        } else {
            Data data = (Data) getIntent().getSerializableExtra("data");
            openMap(data.o_lat, data.o_lng, data.o_addr, data.lat, data.lng, data.addr);
        }
    }
}
