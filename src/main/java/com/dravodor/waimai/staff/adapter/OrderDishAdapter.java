package com.dravodor.waimai.staff.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.model.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单的菜品
 */
public class OrderDishAdapter extends BaseAdapter {

    private final Context context;
    private final List<Product> datas = new ArrayList<>();

    public OrderDishAdapter(Context context) {
        this.context = context;
    }

    public void setDatas(List<Product> datas) {
        this.datas.clear();
        if (datas != null) {
            this.datas.addAll(datas);
        }
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_order_dish, parent, false);
        }
        Product item = datas.get(position);
        ((TextView) convertView.findViewById(R.id.tv_dish_name)).setText(item.product_name);
        ((TextView) convertView.findViewById(R.id.tv_dish_number)).setText("x" + item.product_number);
        ((TextView) convertView.findViewById(R.id.tv_dish_price)).setText("￥" + item.amount);
        return convertView;
    }
}
