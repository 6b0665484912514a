/*
 * Holds strings in plain one-line rows. setDatas replaces them, and a null list only clears them;
 * ArrayAdapter's clear and addAll refresh the view themselves.
 */
package com.dravodor.waimai.staff.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * 开户行下拉列表
 */
public class DropTextAdapter extends ArrayAdapter<String> {

    public DropTextAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    public void setDatas(List<String> datas) {
        clear();
        if (datas != null) {
            addAll(datas);
        }
    }
}
