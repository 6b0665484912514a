package com.dravodor.waimai.staff.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 开户行下拉列表
 */
public class DropTextAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> datas = new ArrayList<>();

    public DropTextAdapter(Context context) {
        this.context = context;
    }

    public void setDatas(List<String> datas) {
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
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(datas.get(position));
        return convertView;
    }
}
