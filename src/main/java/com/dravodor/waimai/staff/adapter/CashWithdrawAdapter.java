/*
 * Shows withdrawal records by reusing MoneyCenterAdapter's row and then overwriting its intro and
 * amount.
 */
package com.dravodor.waimai.staff.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.model.Data;

/**
 * 提现明细: 与资金明细同样的行, 说明为提现账户和状态 (0 审核中, 1 已打款, 2 已拒绝附原因)
 */
public class CashWithdrawAdapter extends MoneyCenterAdapter {

    public CashWithdrawAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent fills in the time; the intro and money it set are replaced below.
        View view = super.getView(position, convertView, parent);
        Data item = datas.get(position);
        // For example, status "2" with reason "X" gives "已拒绝 X". Any value other than "1" or "2",
        // null included, reads 审核中.
        String status = "1".equals(item.status) ? "已打款" : "2".equals(item.status) ? "已拒绝 " + item.reason : "审核中";
        ((TextView) view.findViewById(R.id.tv_log_intro)).setText(item.account_info + "\n" + status);
        ((TextView) view.findViewById(R.id.tv_log_money)).setText("￥" + item.money);
        return view;
    }
}
