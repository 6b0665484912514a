/*
 * Shows the rider's completed orders as a paged pull-to-refresh list. Each load posts staff/order
 * with status "3" and the current page. The reply handler replaces the rows on page 1 and appends
 * them on later pages, keeping allDatas in step with the adapter for item clicks. Returning to the
 * fragment, or tapping the empty-state button, reloads page 1 with a loading HUD; pulls load
 * without one. Tapping a row opens the order details, and its map link opens MapRoadActivity.
 */
package com.dravodor.waimai.staff.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.RequestParams;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dravodor.waimai.staff.BaseFragment;
import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.activity.MapRoadActivity;
import com.dravodor.waimai.staff.activity.OrderDetailsActivity;
import com.dravodor.waimai.staff.adapter.BaseAdp;
import com.dravodor.waimai.staff.model.Data;
import com.dravodor.waimai.staff.untils.ApiResponse;
import com.dravodor.waimai.staff.untils.PageReply;
import com.dravodor.waimai.staff.untils.HttpUtil;
import com.dravodor.waimai.staff.untils.Utils;
import com.dravodor.waimai.staff.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已完成的外卖订单 (staff/order status "3"), 下拉刷新第一页, 上拉加载下一页.
 */
public class CompleteFragment extends BaseFragment implements View.OnClickListener {

    private PullToRefreshListView mListview;
    private CompleteOrderAdapter orderAdapter;
    /**
     * The page to request. Pulls and reloads set it before calling requestOrder, and the reply
     * handler reads it to choose between replacing and appending.
     */
    private int pageNum = 1;
    private LinearLayout nomsgLl;
    /**
     * Mirrors the adapter's rows; it maps a clicked position to its order_id and decides the empty
     * state.
     */
    List<Data> allDatas = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The new-order layout is reused, with its empty-state texts replaced and the no-network
        // view hidden.
        View view = inflater.inflate(R.layout.fragment_new_order, null);
        ((TextView) view.findViewById(R.id.nomsg_txt)).setText("暂无已完成订单");
        ((TextView) view.findViewById(R.id.nomsg_tips)).setText("完成的订单会显示在这里");
        nomsgLl = (LinearLayout) view.findViewById(R.id.nomsg);
        nomsgLl.setVisibility(View.GONE);
        ((Button) view.findViewById(R.id.nomsg_commitbtn)).setOnClickListener(this);
        ((RelativeLayout) view.findViewById(R.id.no_network)).setVisibility(View.GONE);

        mListview = (PullToRefreshListView) view.findViewById(R.id.tocomplete_listview);
        orderAdapter = new CompleteOrderAdapter(getContext());
        mListview.setAdapter(orderAdapter);
        mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageNum = 1;
                // Keeps both pull directions enabled while restarting from page 1.
                mListview.setMode(PullToRefreshBase.Mode.BOTH);
                requestOrder(false);
                // FinishRefresh ends the pull animation soon after this callback, without waiting
                // for the reply.
                new FinishRefresh().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // For example, after page 1 a pull up requests page 2, whose rows are appended.
                pageNum++;
                requestOrder(false);
                new FinishRefresh().execute();
            }
        });
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getContext(), OrderDetailsActivity.class);
                // The order id is sent as a String extra under order_id.
                i.putExtra("order_id", "" + allDatas.get(position).order_id);
                startActivity(i);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the fragment starts over from page 1 and shows the HUD.
        pageNum = 1;
        requestOrder(true);
    }

    private void requestOrder(boolean isFirst) {
        if (isFirst) {
            ProgressHUD.showLoadingMessage(getActivity(), "正在加载数据...", false);
        }
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            // Status "3" selects completed orders, and the page goes as a string, e.g.
            // {"status":"3","page":"2"} in the data field.
            obj.put("status", "3");
            obj.put("page", "" + pageNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("data", obj.toString());
        // The reply is handled as the page it asked for.
        HttpUtil.post("staff/order", params, new PageReply("" + pageNum, this) {
            @Override
            protected int pageNum() {
                return pageNum;
            }

            @Override
            protected void setPageNum(int pageNum) {
                // The parameter shadows the field, so the outer instance is named explicitly.
                CompleteFragment.this.pageNum = pageNum;
            }
        });
    }

    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        if (url.equals("staff/order")) {
            ProgressHUD.dismiss();
            if (apiResponse.error.equals("0")) {
                List<Data> datas = apiResponse.data.items;
                // Reads pageNum as it stands when the reply arrives, not as it was when the
                // request was sent.
                if (pageNum == 1) {
                    allDatas.clear();
                    orderAdapter.setDatas(datas);
                } else {
                    orderAdapter.appendDatas(datas);
                }
                // allDatas gets the same rows as the adapter: 10 rows on page 1 and then 10 on
                // page 2 make 20.
                allDatas.addAll(datas);
                orderAdapter.notifyDataSetChanged();
                // With no rows the list is hidden and the empty-state panel is shown instead.
                mListview.setVisibility(allDatas.isEmpty() ? View.GONE : View.VISIBLE);
                nomsgLl.setVisibility(allDatas.isEmpty() ? View.VISIBLE : View.GONE);
            } else {
                Utils.tipDialog(getActivity(), apiResponse.message);
            }
        }
    }

    @Override
    public void onFailureOperation(String url) {
        // Dismisses the HUD for any failure, although pulls show no HUD.
        ProgressHUD.dismiss();
        Utils.tipDialog(getActivity(), "网络可能异常,请检查网络");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nomsg_commitbtn) {
            pageNum = 1;
            requestOrder(true);
        }
    }

    /**
     * Does no work in the background. onPostExecute then runs on the main thread and ends the
     * pull-to-refresh animation.
     */
    public class FinishRefresh extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mListview.onRefreshComplete();
        }
    }

    class CompleteOrderAdapter extends BaseAdp {

        CompleteOrderAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The phone number and call icon are hidden once, when the row is created;
                // recycled rows keep that state.
                convertView = LayoutInflater.from(context).inflate(R.layout.adapter_order, null);
                convertView.findViewById(R.id.customer_phone).setVisibility(View.GONE);
                convertView.findViewById(R.id.iv_customer_call).setVisibility(View.GONE);
            }
            // Declared final so the map click listener can capture this row's item.
            final Data item = datas.get(position);
            ((TextView) convertView.findViewById(R.id.customer_name)).setText(item.contact);
            ((TextView) convertView.findViewById(R.id.tv_order_id)).setText(item.order_id);
            ((TextView) convertView.findViewById(R.id.order_time)).setText(Utils.convertDate(item.dateline, "yyyy-MM-dd HH:mm") + "下单");
            ((TextView) convertView.findViewById(R.id.seller_shop_name)).setText(item.shop.title);
            ((TextView) convertView.findViewById(R.id.seller_shop_address)).setText(item.shop.addr);
            ((TextView) convertView.findViewById(R.id.tv_customer_address)).setText(item.addr);
            ((TextView) convertView.findViewById(R.id.tv_pei_money)).setText("￥" + item.pei_amount);
            ((TextView) convertView.findViewById(R.id.tv_order_status)).setText(item.order_status_label);
            convertView.findViewById(R.id.tv_map).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, MapRoadActivity.class);
                    // Passed as "data", which MapRoadActivity reads when there is no "order"
                    // extra.
                    i.putExtra("data", item);
                    startActivity(i);
                }
            });
            return convertView;
        }
    }
}
