/*
 * Lists an order's dishes from the ArrayAdapter's own storage, one row per Product showing its
 * name, count and amount.
 */
package com.dravodor.waimai.staff.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.model.Product;

import java.util.List;

/**
 * 订单的菜品
 */
public class OrderDishAdapter extends ArrayAdapter<Product> {

    public OrderDishAdapter(Context context) {
        // getView is overridden and inflates its own rows, so it does not use the layout id given
        // to the parent.
        super(context, R.layout.adapter_order_dish);
    }

    public void setDatas(List<Product> datas) {
        // clear and addAll notify the list themselves; a null list just empties it.
        clear();
        if (datas != null) {
            addAll(datas);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_order_dish, parent, false);
        }
        Product item = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_dish_name)).setText(item.product_name);
        ((TextView) convertView.findViewById(R.id.tv_dish_number)).setText("x" + item.product_number);
        ((TextView) convertView.findViewById(R.id.tv_dish_price)).setText("￥" + item.amount);
        return convertView;
    }
}
