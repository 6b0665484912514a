/*
 * Fills a message row with its title, read flag, content and time, reusing a recycled row when one
 * is given.
 */
package com.dravodor.waimai.staff.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.model.Data;
import com.dravodor.waimai.staff.untils.Utils;

/**
 * 消息列表
 */
public class MessageAdapter extends BaseAdp {

    public MessageAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_message, parent, false);
        }
        Data item = datas.get(position);
        ((TextView) convertView.findViewById(R.id.tv_msg_title)).setText(item.title);
        ((TextView) convertView.findViewById(R.id.tv_msg_status)).setText("1".equals(item.is_read) ? "已读" : "未读");
        ((TextView) convertView.findViewById(R.id.tv_msg_content)).setText(item.content);
        ((TextView) convertView.findViewById(R.id.tv_msg_time)).setText(Utils.convertDate(item.dateline, "yyyy-MM-dd HH:mm"));
        return convertView;
    }
}
