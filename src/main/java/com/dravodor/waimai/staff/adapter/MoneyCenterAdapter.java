/*
 * Fills a money-log row with its description, amount and time, reusing a recycled row when one is
 * given. CashWithdrawAdapter builds on these rows.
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
 * 资金明细
 */
public class MoneyCenterAdapter extends BaseAdp {

    public MoneyCenterAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_money_log, parent, false);
        }
        Data item = datas.get(position);
        ((TextView) convertView.findViewById(R.id.tv_log_intro)).setText(item.intro);
        ((TextView) convertView.findViewById(R.id.tv_log_money)).setText(item.money);
        ((TextView) convertView.findViewById(R.id.tv_log_time)).setText(Utils.convertDate(item.dateline, "yyyy-MM-dd HH:mm"));
        return convertView;
    }
}
