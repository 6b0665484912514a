/*
 * Shows orders with status "2" in a pull-to-refresh list and lets staff start or finish a
 * delivery, call the customer or open a route map. requestOrder posts the status and page to
 * "staff/order", and onSuccessOperation either replaces the list (page 1) or appends to it, then
 * shows or hides an empty-state layout. The shared pageNum field decides replace or append, so
 * reload paths set it to 1 before calling. Row buttons in WaitOrderAdapter call requestSend for
 * "staff/order/pei" or "staff/order/delivered", and a successful reply to either reloads page 1.
 * Loading dialogs opened before a request are closed in the reply handlers.
 */
package com.dravodor.waimai.staff.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.RequestParams;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dravodor.waimai.staff.BaseFragment;
import com.dravodor.waimai.staff.Dialog.ConfirmDialog;
import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.activity.MapRoadActivity;
import com.dravodor.waimai.staff.activity.OrderDetailsActivity;
import com.dravodor.waimai.staff.adapter.BaseAdp;
import com.dravodor.waimai.staff.model.Data;
import com.dravodor.waimai.staff.model.Global;
import com.dravodor.waimai.staff.model.ShopInfos;
import com.dravodor.waimai.staff.model.User;
import com.dravodor.waimai.staff.untils.ApiResponse;
import com.dravodor.waimai.staff.untils.PageReply;
import com.dravodor.waimai.staff.untils.HttpUtil;
import com.dravodor.waimai.staff.untils.Utils;
import com.dravodor.waimai.staff.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WaitFragment extends BaseFragment implements View.OnClickListener{

    private PullToRefreshListView mListview;
    private WaitOrderAdapter orderAdapter;
    private TextView mNoMsgTxtTv, mNoMsgTipsTv;
    private ImageView mNOMsgPicIv;
    private Button mCommitBtn;
    private Context mContext;
    LinearLayout nomsgLl;
    RelativeLayout no_network;
    TextView fresh;
    /**
     * item holds the row last bound in getView and items the row whose button was last clicked;
     * each bind or click overwrites them.
     */
    Data item , items;
    String data;
    /**
     * Page the next "staff/order" reply is treated as. It is read when the reply arrives, not when
     * the request is sent, so it must already hold the requested page. Example: a pull-up from
     * page 1 sets it to 2 before posting, and that reply is appended.
     */
    int pageNum = 1;
    boolean isFirst = true;
    /**
     * Orders from every page loaded since the last page-1 reply, in display order. Item clicks
     * look up order_id here, and the empty layout depends on its size.
     */
    List<Data> allDatas = new ArrayList<>();
    /**
     * Items of the most recent "staff/order" reply only.
     */
    List<Data> datas = new ArrayList<>();
    /**
     * Network flag from the latest requestOrder call. A success reply makes the list visible and
     * hides the no-network layout only when it is true.
     */
    private boolean mNetwork;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wait_order, null);
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from page 1 with the blocking dialog whenever the fragment returns to the
        // foreground, for example after the detail or map screen closes.
        pageNum = 1;
        requestOrder("staff/order", "2", pageNum + "",false,true);
    }

    private void initView(View view) {
        mContext = getContext();

        mNoMsgTxtTv = (TextView)view.findViewById(R.id.nomsg_txt);
        mNoMsgTxtTv.setText("暂无待处理订单");
        mNoMsgTipsTv = (TextView)view.findViewById(R.id.nomsg_tips);
        mNoMsgTipsTv.setText("亲,别急,单子总会来的");

        nomsgLl = (LinearLayout)view.findViewById(R.id.nomsg);
        mCommitBtn = (Button)view.findViewById(R.id.nomsg_commitbtn);
        mCommitBtn.setOnClickListener(this);
        // Both placeholders start hidden; onSuccessOperation shows nomsgLl once a reply leaves no
        // orders loaded.
        nomsgLl.setVisibility(View.GONE);

        no_network = (RelativeLayout) view.findViewById(R.id.no_network);
        fresh = (TextView) view.findViewById(R.id.fresh);
        fresh.setOnClickListener(this);
        // Shown layouts are hidden again only by a success reply to a request made with network
        // set to true.
        no_network.setVisibility(View.GONE);

        mListview = (PullToRefreshListView)view.findViewById(R.id.wait_listview);
        orderAdapter = new WaitOrderAdapter(getContext());
        mListview.setAdapter(orderAdapter);
        mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // 显示刷新时间
                String label = DateUtils.formatDateTime(getActivity(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy()
                        .setLastUpdatedLabel(label);

                //下拉刷新
                pageNum = 1;
                // Turns pull-up loading back on for the refreshed list. No loading dialog is
                // requested here because the pull header is already showing.
                mListview.setMode(PullToRefreshBase.Mode.BOTH);
                requestOrder("staff/order", "2", pageNum + "",false,false);
                // Collapses the header on a later main-thread pass right after posting, without
                // waiting for the reply.
                new FinishRefresh().execute();

            }



            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // 上拉加载下一页
                pageNum++;
                refreshView.setPullLabel("上拉加载");
                refreshView.setRefreshingLabel("正在载入...");// 正在加载
                refreshView.setReleaseLabel("放开加载");
                // pageNum was incremented just above, so the reply is appended to the rows already
                // loaded. Example: after pages 1 and 2, this asks for page 3.
                requestOrder("staff/order", "2", pageNum + "",false,false);
                new FinishRefresh().execute();
            }
        });

        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent i = new Intent(getContext(), OrderDetailsActivity.class);
                        // position indexes allDatas, which holds every loaded page in display
                        // order; only the order_id is passed to the details screen.
                        i.putExtra("order_id",allDatas.get(position).order_id+"");
                        startActivity(i);

            }
        });

        // Initial load, with the blocking dialog.
        requestOrder("staff/order", "2", pageNum + "",false,true);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The empty-state button retries from page 1 with the blocking dialog.
            case R.id.nomsg_commitbtn:
                pageNum = 1;
                requestOrder("staff/order", "2", pageNum + "",false,true);
                break;
        }
    }

    /**
     * doInBackground does nothing, so onPostExecute runs onRefreshComplete on the main thread
     * shortly after execute, outside the refresh listener call.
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


    /**
     * Posts {"order_id":…} as the "data" parameter. The result arrives in onSuccessOperation under
     * the same url. put cannot throw here because the key is a non-null literal.
     */
    public void requestSend(String url , String order_id){
        // The dialog is closed by onSuccessOperation or onFailureOperation; a failed
        // "staff/order/delivered" reply replaces it with an error message instead.
        ProgressHUD.showLoadingMessage(getActivity(), "请等待...", false);
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("order_id",order_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data", data);
        HttpUtil.post(url, params,this);

    }
    public void requestOrder(String url , String status , String page , boolean network , boolean isFirst){
        // Only this parameter decides whether the blocking dialog appears; pull refreshes and
        // post-action reloads pass false.
        if (isFirst){
            ProgressHUD.showLoadingMessage(getActivity(), "正在加载数据...", false);
        }
        // Stored in a field because the reply handler needs it later; with overlapping requests
        // the latest call's value wins.
        mNetwork = network;
        RequestParams params = new RequestParams(this);
        // Example: status "2" and page "3" are sent as data={"status":"2","page":"3"}.
        JSONObject obj = new JSONObject();
        try {
            obj.put("status",status);
            obj.put("page", page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data", data);
        // The reply is handled as the page it asked for.
        HttpUtil.post(url, params, new PageReply(page, this) {
            // These accessors give the reply object read and write access to the same pageNum
            // field that onSuccessOperation checks.
            @Override
            protected int pageNum() {
                return pageNum;
            }

            @Override
            protected void setPageNum(int pageNum) {
                WaitFragment.this.pageNum = pageNum;
            }
        });
    }


    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        switch (url) {
            case "staff/order" :
                // Any dialog opened by requestOrder is closed here, whether or not the reply
                // reports an error.
                ProgressHUD.dismiss();
                if (apiResponse.error.equals("0")) {
                    if(mNetwork){
                        mListview.setVisibility(View.VISIBLE);
                        no_network.setVisibility(View.GONE);
                    }
                    datas = apiResponse.data.items;
                    // Page 1 replaces both the adapter rows and allDatas; any other page appends
                    // the same items to both, so they stay in step. Example: two pages of 10 give
                    // 20 entries.
                    if (pageNum  == 1) {
                        allDatas.clear();
                        allDatas.addAll(datas);
                        orderAdapter.setDatas(datas);
                        orderAdapter.notifyDataSetChanged();
                    } else {
                        orderAdapter.appendDatas(datas);
                        allDatas.addAll(datas);
                        orderAdapter.notifyDataSetChanged();
                    }

                     // The list and the empty layout swap visibility based on allDatas, so an
                     // empty later page keeps the earlier rows showing.
                     if (allDatas.size() == 0 || allDatas == null) {
                        mListview.setVisibility(View.GONE);
                        nomsgLl.setVisibility(View.VISIBLE);
                    } else {
                        mListview.setVisibility(View.VISIBLE);
                        nomsgLl.setVisibility(View.GONE);
                    }


                }else {
                    // On an error reply the current rows and pageNum are left unchanged.
                    Utils.tipDialog(getActivity(), apiResponse.message);
                }
                break;
            case "staff/order/pei" :
                ProgressHUD.dismiss();
                // On success pageNum is reset before the reload so the refreshed statuses replace
                // the list rather than being appended.
                if (apiResponse.error.equals("0")) {
                    pageNum = 1;
                    requestOrder("staff/order", "2", pageNum + "", false, false);
                    Utils.tipDialog(getActivity(), "开始配送");
                }else {
                    Utils.tipDialog(getActivity(),apiResponse.message);
                }
                break;

            case "staff/order/delivered" :
                // This branch dismisses the dialog only on success; on failure the error message
                // takes its place and the server's message is also toasted.
                if (apiResponse.error.equals("0")) {
                    ProgressHUD.dismiss();
                    // After a delivery is completed, the list reloads from page 1.
                    pageNum = 1;
                    requestOrder("staff/order", "2", pageNum + "", false, false);
                    Utils.tipDialog(getActivity(), "配送完成");
                }else {
                    ProgressHUD.showErrorMessage(getActivity(), "请求失败");
                    Toast.makeText(mContext, apiResponse.message, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onFailureOperation(String url) {

        // Runs for a failure on any url, so it closes whichever dialog the request opened and
        // shows the same network message.
        ProgressHUD.dismiss();

        Utils.tipDialog(getActivity(),"网络可能异常,请检查网络");
    }


    /**
     * Rows are read by position from the adapter's own datas list (BaseAdp's), which holds every
     * loaded page. The status, call and map actions also act on entries of that list.
     */
    public class WaitOrderAdapter extends BaseAdp{

        private LayoutInflater inflater;

        public WaitOrderAdapter(Context context) {
            super(context);
            // The inflater is created once from the adapter's context and reused for every row.
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Row views are recycled: a new row finds its child views once and stores them in a
            // ViewHolder tag; a reused row reads that holder back.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.adapter_order, null);
                holder.customerName = (TextView) convertView.findViewById(R.id.customer_name);
                holder.phone = (TextView) convertView.findViewById(R.id.customer_phone);
                holder.orderId = (TextView) convertView.findViewById(R.id.tv_order_id);
                holder.datetime = (TextView) convertView.findViewById(R.id.order_time);
                holder.peiTime = (TextView) convertView.findViewById(R.id.send_time);
                holder.shopName = (TextView) convertView.findViewById(R.id.seller_shop_name);
                holder.shopAddress = (TextView) convertView.findViewById(R.id.seller_shop_address);
                holder.shopDistance = (TextView) convertView.findViewById(R.id.seller_shop_distance);
                holder.customerAddress = (TextView) convertView.findViewById(R.id.tv_customer_address);
                holder.totalMoney = (TextView) convertView.findViewById(R.id.tv_pei_money);
                holder.map = (TextView) convertView.findViewById(R.id.tv_map);
                holder.status = (TextView) convertView.findViewById(R.id.tv_order_status);
                holder.call = (ImageView)convertView.findViewById(R.id.iv_customer_call);
                holder.customerDistance = (TextView) convertView.findViewById(R.id.customer_distance);
                holder.orderType = (ImageView)convertView.findViewById(R.id.iv_order_type);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            // Fields of a recycled row that the code below does not set keep the values of the
            // order the row showed before.
            item = datas.get(position);
            ShopInfos shopInfos = item.shop;
            holder.phone.setVisibility(View.VISIBLE);
            holder.call.setVisibility(View.VISIBLE);
            holder.phone.setText(item.mobile);
            holder.customerName.setText(item.contact);
            holder.orderId.setText(item.order_id);

            // Only pei_type "1" or "2" sets an icon; any other value leaves the image of the
            // recycled row.
            if(item.pei_type.equals("1")){
                holder.orderType.setImageResource(R.mipmap.icon_send);
            }else if(item.pei_type.equals("2")){
                holder.orderType.setImageResource(R.mipmap.icon_angent);
            }

            // Customer-to-shop distance. The order's and the shop's lat and lng must be numeric
            // strings; Double.parseDouble throws on null or unparsable text and the row fails to
            // bind.
            String distance = Utils.getShortDistance(Double.parseDouble(item.lat), Double.parseDouble(item.lng), Double.parseDouble(shopInfos.lat), Double.parseDouble(shopInfos.lng));
            holder.customerDistance.setText("距商家:"+distance);

            // Shop-to-device distance, using the position held in Global.latitude and
            // Global.longitude.
            String s = Utils.getShortDistance(Double.parseDouble(shopInfos.lat), Double.parseDouble(shopInfos.lng), Global.latitude, Global.longitude);
            holder.shopDistance.setText("距你:"+s);

            String time = Utils.convertDate(item.dateline, "yyyy-MM-dd HH:mm");

            // An empty or "0" pei_time means no delivery time was chosen, shown as the "as soon as
            // possible" label; otherwise the time is shown.
            if(!Utils.isEmpty(item.pei_time) && !"0".equals(item.pei_time)){
                holder.peiTime.setText("送达时间(" + item.pei_time+"送达" + ")");
            }
            else{
                holder.peiTime.setText("送达时间(尽快送达)");
            }
            holder.datetime.setText(time);
            holder.shopName.setText(shopInfos.title);
            holder.shopAddress.setText(shopInfos.addr);
            holder.customerAddress.setText(item.addr);
            holder.totalMoney.setText("￥"+item.pei_amount);
            // The button listeners read the row position from these tags when clicked.
            holder.status.setTag(position);
            holder.call.setTag(position);
            // The action labels are set only for the current staff's own orders; any other order
            // shows the server's label. User.staff_id must be non-null, or equals throws.
            holder.status.setText(item.order_status_label);
            if("2".equals(item.order_status) || "1".equals(item.order_status)){
                if(User.staff_id.equals(item.staff_id))
                holder.status.setText("开始配送");
            }
            if("3".equals(item.order_status)){
                if(User.staff_id.equals(item.staff_id))
                    holder.status.setText("完成配送");
            }

            holder.status.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer pos = (Integer) v.getTag();
                    items = datas.get(pos);
                    // The request sent follows the same status and staff checks as the label:
                    // status "1" or "2" starts delivery and status "3" completes it. These
                    // statuses exclude each other, so one click sends at most one request, and
                    // other orders send none.
                    if(("2".equals(items.order_status) ||  "1".equals(items.order_status)) && User.staff_id.equals(items.staff_id)){
                        requestSend("staff/order/pei" , items.order_id);
                    }
                    if("3".equals(items.order_status) && User.staff_id.equals(items.staff_id)){
                        requestSend("staff/order/delivered" , items.order_id);
                    }
                }
            });

            holder.call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer pos = (Integer) v.getTag();
                    items = datas.get(pos);
                    // The number is dialled only after the confirm dialog's positive button is
                    // pressed.
                    dialPhone("您确定要拨打客户电话：", items.mobile);
                }
            });

            holder.map.setTag(position);
            holder.map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer pos = (Integer) v.getTag();
                    items = datas.get(pos);
                    Intent i = new Intent(context , MapRoadActivity.class);
                    Bundle bundle = new Bundle();
                    // The whole order is passed to the map screen; putSerializable compiles only
                    // because Data is Serializable.
                    bundle.putSerializable("data",items);
                    i.putExtras(bundle);
                    startActivity(i);

                }
            });

            return convertView;
        }
        private void dialPhone(String title, final String mobile) {
            new ConfirmDialog(context).
                setCaption(title + mobile + "?").
                setNegativeButton("取    消", null).
                setPositiveButton("确    认", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_CALL places the call directly instead of opening the dialer,
                        // which needs the CALL_PHONE permission.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
                        context.startActivity(intent);
                    }
                }).show();
        }
        /**
         * Holds a row's child views so recycled rows skip repeated findViewById lookups.
         */
        final class ViewHolder {
            private TextView customerName;
            private TextView phone;
            private TextView orderId;
            private TextView datetime;
            private TextView peiTime;
            private TextView shopName;
            private TextView shopAddress;
            private TextView customerAddress;
            private TextView shopDistance;
            private TextView totalMoney;
            private TextView map;
            private TextView status;
            private ImageView call;
            private TextView customerDistance;
            private ImageView orderType;

        }
    }

}
