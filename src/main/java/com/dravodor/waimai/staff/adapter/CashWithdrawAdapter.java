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
 * 提现明细: status 0 审核中, 1 已打款, 2 已拒绝 (附原因)
 */
public class CashWithdrawAdapter extends BaseAdp {

    public CashWithdrawAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_money_log, parent, false);
        }
        Data item = datas.get(position);
        String status = "1".equals(item.status) ? "已打款" : "2".equals(item.status) ? "已拒绝 " + item.reason : "审核中";
        ((TextView) convertView.findViewById(R.id.tv_log_intro)).setText(item.account_info + "\n" + status);
        ((TextView) convertView.findViewById(R.id.tv_log_money)).setText("￥" + item.money);
        ((TextView) convertView.findViewById(R.id.tv_log_time)).setText(Utils.convertDate(item.dateline, "yyyy-MM-dd HH:mm"));
        return convertView;
    }
}
