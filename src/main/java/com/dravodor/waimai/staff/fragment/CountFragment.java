/*
 * Switches the 統計 tab between an order-count page and an income page held in a child container.
 * show records the choice in mOrder, replaces the child with a new fragment instance and swaps the
 * two buttons' backgrounds and text colours, so the chosen button is blue with white text. Both
 * clicks and each showing of the tab call show, so the page reloads every time.
 */
package com.dravodor.waimai.staff.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dravodor.waimai.staff.R;

/**
 * 统计: 订单统计和收入统计两页.
 */
public class CountFragment extends Fragment implements View.OnClickListener {

    private Button mOrderBtn;
    private Button mMoneyBtn;
    /**
     * The chosen page, so that returning to the tab shows the same page again.
     */
    private boolean mOrder = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_count, null);
        view.findViewById(R.id.title_back).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.title_name)).setText("统计");
        mOrderBtn = (Button) view.findViewById(R.id.count_order);
        mMoneyBtn = (Button) view.findViewById(R.id.count_money);
        mOrderBtn.setOnClickListener(this);
        mMoneyBtn.setOnClickListener(this);
        // On a restore the child fragment manager brings back its own child, so no replacement is
        // made here.
        if (savedInstanceState == null) {
            show(true);
        }
        return view;
    }

    /** Each time the 统计 tab is shown, its current page loads afresh. */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView, while the buttons are still null.
        if (isVisibleToUser && mOrderBtn != null) {
            show(mOrder);
        }
    }

    @Override
    public void onClick(View v) {
        // Any click other than count_order selects the income page.
        show(v.getId() == R.id.count_order);
    }

    private void show(boolean order) {
        mOrder = order;
        // A new instance each time makes the child page start fresh rather than reusing an old
        // one.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.count_content, order ? new OrderCountFragment() : new MoneyCountFragment())
                .commit();
        mOrderBtn.setBackgroundResource(order ? R.drawable.bg_btn_blue_left : R.drawable.bg_btn_white_left);
        mMoneyBtn.setBackgroundResource(order ? R.drawable.bg_btn_white_right : R.drawable.bg_btn_blue_right);
        mOrderBtn.setTextColor(getResources().getColor(order ? R.color.white : R.color.title_color));
        mMoneyBtn.setTextColor(getResources().getColor(order ? R.color.title_color : R.color.white));
    }
}
