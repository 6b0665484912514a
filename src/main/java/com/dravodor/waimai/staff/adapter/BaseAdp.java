/*
 * Keeps the list of Data rows behind a list view; the count and items come straight from that
 * list.
 */
package com.dravodor.waimai.staff.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.dravodor.waimai.staff.model.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页列表的 Adapter: setDatas 换成第一页, appendDatas 接上后面的页.
 */
public abstract class BaseAdp extends BaseAdapter {

    protected Context context;
    protected List<Data> datas = new ArrayList<>();

    public BaseAdp(Context context) {
        this.context = context;
    }

    /**
     * Clears first, so a null page leaves the adapter empty. For example, 10 rows followed by
     * setDatas of 3 rows leaves 3.
     */
    public void setDatas(List<Data> datas) {
        this.datas.clear();
        appendDatas(datas);
    }

    /**
     * A null list adds nothing. Neither method calls notifyDataSetChanged, so callers must.
     */
    public void appendDatas(List<Data> datas) {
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
        // The row id is the position, not a value from the data.
        return position;
    }
}
