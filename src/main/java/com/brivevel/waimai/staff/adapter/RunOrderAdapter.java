/*
 * Renders errand-run orders as list rows and turns the status text on each row into a button that
 * moves the order to its next state. getView fills a cached ViewHolder from the inherited datas
 * list, choosing a send layout for type "song" and a buy layout for any other type, and computes
 * distances from the Global device coordinates. Clicks read the order again from datas at click
 * time. Most clicks post a JSON status change to staff/paotui/set, with a fragment instance as the
 * response handler. A "buy" order in status "4" instead opens a SettlementDialog that posts an
 * amount to staff/paotui/setprice.
 */
package com.brivevel.waimai.staff.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.RequestParams;

import com.dravodor.waimai.staff.Dialog.SettlementDialog;
import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.activity.RunMapRoadActivity;
import com.dravodor.waimai.staff.fragment.RunToCompleteFragment;
import com.dravodor.waimai.staff.fragment.RunWaitFragment;
import com.dravodor.waimai.staff.model.Data;
import com.dravodor.waimai.staff.model.Global;
import com.dravodor.waimai.staff.model.User;
import com.dravodor.waimai.staff.untils.HttpUtil;
import com.dravodor.waimai.staff.untils.Utils;
import com.dravodor.waimai.staff.widget.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;
import com.dravodor.waimai.staff.adapter.BaseAdp;

/**
 * List adapter whose rows mirror the status rules used by the row's click handler, so the label
 * shown and the request sent always come from the same conditions.
 */
public class RunOrderAdapter extends BaseAdp{

    /**
     * Used for inflating, resources, starting the map activity and showing the progress HUD and
     * dialog.
     */
    private  Context context;
    private  LayoutInflater mInflater;
    /**
     * Row currently being bound; overwritten on every getView call, so it only describes the right
     * order inside that call.
     */
    Data item;
    /**
     * Settlement dialog from the latest dialog() call; each call replaces it with a new instance.
     */
    private SettlementDialog dialog;
    /**
     * Order picked up by the latest click; reloaded from datas on each click, since item by then
     * holds whichever row was bound last.
     */
    Data items;
    public RunOrderAdapter(Context context) {
        super(context);
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RunOrderAdapter.ViewHolder holder ;
        // Only a new row looks up its views; a recycled row reuses the holder stored in its tag,
        // so every field below must be set on both paths or old values would stay visible.
        if(convertView == null){
            holder = new RunOrderAdapter.ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_run_order,null);
            holder.mRunOrderId= (TextView) convertView.findViewById(R.id.tv_run_order_id);
            holder.mGetTime = (TextView) convertView.findViewById(R.id.tv_run_get_time);
            holder.mReceiveTime= (TextView) convertView.findViewById(R.id.tv_receive_time);
            holder.mDepositMoney= (TextView) convertView.findViewById(R.id.tv_deposit_money);
            holder.mShopAddress = (TextView) convertView.findViewById(R.id.seller_shop_address);
            holder.mCustomerAddress= (TextView) convertView.findViewById(R.id.custom_address);
            holder.mShopDistance= (TextView) convertView.findViewById(R.id.seller_shop_distance);
            holder.mCustomerDistance = (TextView) convertView.findViewById(R.id.customer_distance);
            holder.mSendCost = (TextView) convertView.findViewById(R.id.tv_pei_money);
            holder.mServerRoute= (TextView) convertView.findViewById(R.id.tv_map);
            holder.mRunOrderState = (TextView) convertView.findViewById(R.id.tv_order_status);
            holder.mDepositRl = (RelativeLayout) convertView.findViewById(R.id.rl_help_buy_money);
            holder.mShopHouse = (TextView) convertView.findViewById(R.id.seller_shop_house);
            holder.mCustomerHouse = (TextView)convertView.findViewById(R.id.custom_house);
            holder.mShopDesc = (TextView) convertView.findViewById(R.id.seller_desc);
            holder.mCustomerDesc = (TextView) convertView.findViewById(R.id.customer_desc);
            holder.mRunType = (ImageView) convertView.findViewById(R.id.iv_run_type);
            holder.mShopDescLl = (LinearLayout) convertView.findViewById(R.id.ll_shop_desc);
            holder.mRunOrderLab = (TextView) convertView.findViewById(R.id.tv_run_order_lab);
            holder.mTimeType = (TextView) convertView.findViewById(R.id.tv_run_get);
            holder.mReceiveLl = (LinearLayout) convertView.findViewById(R.id.ll_receive);
            convertView.setTag(holder);
        }else{
            holder = (RunOrderAdapter.ViewHolder)convertView.getTag();
        }
        item = datas.get(position);
        //判断类型是送还是帮我买
        if(item.type.equals("song")){
            holder.mRunType.setImageResource(R.mipmap.icon_help_send);
            holder.mDepositRl.setVisibility(View.GONE);
            holder.mShopDesc.setText("取 : ");
            holder.mCustomerDesc.setText("收 : ");
            holder.mReceiveLl.setVisibility(View.VISIBLE);
            holder.mTimeType.setText("取 : ");

            // Send orders show two times: pickup from o_time in mGetTime and delivery from time in
            // mReceiveTime, both formatted as "yyyy-MM-dd HH:mm".
            String getTime = Utils.convertDate(item.o_time,"yyyy-MM-dd HH:mm");
            holder.mGetTime.setText(getTime);
            String sendTime = Utils.convertDate(item.time,"yyyy-MM-dd HH:mm");
            holder.mReceiveTime.setText(sendTime);
        }else{
            // Buy orders show the deposit amount, hide the second time row and put the delivery
            // time from time into mGetTime.
            holder.mRunType.setImageResource(R.mipmap.icon_help_buy);
            holder.mDepositRl.setVisibility(View.VISIBLE);

            holder.mShopDesc.setText("买 : ");
            holder.mCustomerDesc.setText("送 : ");
            holder.mDepositMoney.setText(item.danbao_amount);
            holder.mReceiveLl.setVisibility(View.GONE);
            holder.mTimeType.setText("送货时间 : ");
            String sendTime = Utils.convertDate(item.time,"yyyy-MM-dd HH:mm");
            holder.mGetTime.setText(sendTime);

        }
        holder.mRunOrderId.setText(item.paotui_id);
        holder.mSendCost.setText("￥"+item.paotui_amount);
        holder.mRunOrderLab.setText(item.order_status_label);
        // With a shop address, both address lines are shown and the customer label loses its icon,
        // clearing one a recycled row may have been given by the other branch.
        if(!Utils.isEmpty(item.o_addr)) {
            holder.mShopDescLl.setVisibility(View.VISIBLE);
            holder.mCustomerDesc.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
            //item.o_* 商家地址，item.* 客户地址
            holder.mShopAddress.setText(item.o_addr);
            holder.mShopHouse.setText(item.o_house);
            // Shop distance runs from the shop coordinates o_lat/o_lng to the device position in
            // Global; the customer distance below runs from the customer to the shop, not to the
            // device. All four strings must parse as doubles.
            String shopDistance = Utils.getShortDistance(Double.parseDouble(item.o_lat),Double.parseDouble(item.o_lng),Global.latitude,Global.longitude);
            holder.mShopDistance.setText("距你:"+shopDistance);
            String distance = Utils.getShortDistance(Double.parseDouble(item.lat),Double.parseDouble(item.lng),Double.parseDouble(item.o_lat),Double.parseDouble(item.o_lng));
            holder.mCustomerDistance.setText("距快件:"+distance);
        }else{
            // Without a shop address only the customer line is shown. Its distance is measured
            // from the customer coordinates to the device.
            holder.mShopDescLl.setVisibility(View.GONE);
            // The icon marks the customer line when it is the only address shown.
            holder.mCustomerDesc.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.mipmap.icon_order_address),null,null,null);
            String customerDistance = Utils.getShortDistance(Double.parseDouble(item.lat),Double.parseDouble(item.lng),Global.latitude,Global.longitude);
            holder.mCustomerDistance.setText("距你:"+customerDistance);
        }
        // Null address parts become empty text so a recycled row does not keep a previous order's
        // address.
        if(item.addr!=null) {
            holder.mCustomerAddress.setText(item.addr);
        }else{
            holder.mCustomerAddress.setText("");
        }
        if(item.house!=null) {
            holder.mCustomerHouse.setText(item.house);
        }else{
            holder.mCustomerHouse.setText("");
        }
        // Status chain is checked top to bottom and the first match wins; it must stay identical
        // to the chain in the click handler. Example: order_status "1", type "song", staff_id
        // equal to User.staff_id gives the second branch; the same order with type "buy" gives the
        // fourth. The "0" status branch needs staff_id "0", meaning no staff assigned.
        if("0".equals(item.order_status) && "0".equals(item.staff_id)){
            holder.mRunOrderState.setText("接单");
            holder.mRunOrderState.setTextColor(context.getResources().getColor(R.color.blu_color));
        }else if(("1".equals(item.order_status) || "2".equals(item.order_status)) && User.staff_id.equals(item.staff_id) && "song".equals(item.type)){
            holder.mRunOrderState.setText("已取件");
            holder.mRunOrderState.setTextColor(context.getResources().getColor(R.color.blu_color));
        }else if("3".equals(item.order_status) && User.staff_id.equals(item.staff_id) && "song".equals(item.type)){
            holder.mRunOrderState.setText("已送达");
            holder.mRunOrderState.setTextColor(context.getResources().getColor(R.color.blu_color));
        }else if(("1".equals(item.order_status) || "2".equals(item.order_status)) && User.staff_id.equals(item.staff_id) && "buy".equals(item.type)){
            holder.mRunOrderState.setText("已购买");
            holder.mRunOrderState.setTextColor(context.getResources().getColor(R.color.blu_color));
        }else if("3".equals(item.order_status) && User.staff_id.equals(item.staff_id) && "buy".equals(item.type)){
            holder.mRunOrderState.setText("已送达");
            holder.mRunOrderState.setTextColor(context.getResources().getColor(R.color.blu_color));
        }else if("4".equals(item.order_status) && "buy".equals(item.type)){
            holder.mRunOrderState.setText("结算");
            holder.mRunOrderState.setTextColor(context.getResources().getColor(R.color.blu_color));
        }else {
            holder.mRunOrderState.setText(item.order_status_label);
            holder.mRunOrderState.setTextColor(context.getResources().getColor(R.color.second_txt_color));
        }
        holder.mServerRoute.setTag(position);
        // Passes the whole order to the map route screen as a Serializable extra under "data".
        holder.mServerRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                items = datas.get(position);
                Intent intent = new Intent(context,RunMapRoadActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("data",items);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });
        holder.mRunOrderState.setTag(position);
        // Each branch builds the same kind of request: a JSON object with paotui_id and the next
        // status, serialised into the "data" parameter.
        holder.mRunOrderState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                items = datas.get(position);

                // Accepting an unassigned order sends status "1" and reports to
                // RunToCompleteFragment.instance; every later transition reports to
                // RunWaitFragment.instance.
                if("0".equals(items.order_status) && "0".equals(items.staff_id)) {
                    RequestParams params = new RequestParams(RunToCompleteFragment.instance);
                    // Shows a loading message before the post; hiding it is left to the response
                    // handler.
                    ProgressHUD.showLoadingMessage(context,"请稍等...", false);
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("paotui_id", items.paotui_id);
                        obj.put("status","1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String data = obj.toString();
                    params.put("data", data);
                    HttpUtil.post("staff/paotui/set",params,RunToCompleteFragment.instance);
                }else if(("1".equals(items.order_status) || "2".equals(items.order_status)) && User.staff_id.equals(items.staff_id) && "song".equals(items.type)){
                    RequestParams params = new RequestParams(RunWaitFragment.instance);
                    ProgressHUD.showLoadingMessage(context,"请稍等...", false);
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("paotui_id", items.paotui_id);
                        obj.put("status","3");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String data = obj.toString();
                    params.put("data", data);
                    HttpUtil.post("staff/paotui/set",params,RunWaitFragment.instance);
                }else if("3".equals(items.order_status) && User.staff_id.equals(items.staff_id) && "song".equals(items.type)){
                    RequestParams params = new RequestParams(RunWaitFragment.instance);
                    ProgressHUD.showLoadingMessage(context,"请稍等...", false);
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("paotui_id", items.paotui_id);
                        obj.put("status","4");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String data = obj.toString();
                    params.put("data", data);
                    HttpUtil.post("staff/paotui/set",params,RunWaitFragment.instance);
                }else if(("1".equals(items.order_status) || "2".equals(items.order_status)) && User.staff_id.equals(items.staff_id) && "buy".equals(items.type)){
                    RequestParams params = new RequestParams(RunWaitFragment.instance);
                    ProgressHUD.showLoadingMessage(context,"请稍等...", false);
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("paotui_id", items.paotui_id);
                        obj.put("status","3");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String data = obj.toString();
                    params.put("data", data);
                    HttpUtil.post("staff/paotui/set",params,RunWaitFragment.instance);
                }else if("3".equals(items.order_status) && User.staff_id.equals(items.staff_id) && "buy".equals(items.type)){
                    RequestParams params = new RequestParams(RunWaitFragment.instance);
                    ProgressHUD.showLoadingMessage(context,"请稍等...", false);
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("paotui_id", items.paotui_id);
                        obj.put("status","4");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String data = obj.toString();
                    params.put("data", data);
                    HttpUtil.post("staff/paotui/set",params,RunWaitFragment.instance);
                }else if("4".equals(items.order_status) && "buy".equals(items.type)){
                    dialog("结算", items.paotui_amount, items.danbao_amount,items.paotui_id);
                }


            }
        });
        return convertView;
    }
    /**
     * Builds a settlement dialog titled name, showing pei (the run amount) and dan (the deposit),
     * and posts the entered amount for order id when the positive button is pressed.
     */
    private void dialog(String name, String pei, String dan, final String id)
    {
        dialog  = new SettlementDialog(context,name,pei,dan);
        // Captured now so the click handler reads the text at the time of the click.
        final EditText editText =dialog.getEditText();
        dialog.setOnPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams params = new RequestParams(RunWaitFragment.instance);
                ProgressHUD.showLoadingMessage(context,"请稍等...", false);
                JSONObject obj = new JSONObject();
                try {
                    obj.put("paotui_id", id);
                    // Entered text is trimmed and sent as a string without checking it is a
                    // number; an empty field sends "".
                    obj.put("jiesuan_amount", editText.getText().toString().trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String data = obj.toString();
                params.put("data", data);
                HttpUtil.post("staff/paotui/setprice",params,RunWaitFragment.instance);
                // Dismissed right after the request is queued, before any response arrives.
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Caches the row's views in the row tag so recycled rows skip the findViewById lookups.
     */
    private final class ViewHolder{
        private TextView mRunOrderId;
        private TextView mGetTime;
        private TextView mReceiveTime;
        private TextView mDepositMoney;
        private TextView mShopAddress;
        private TextView mCustomerAddress;
        private TextView mShopDistance;
        private TextView mCustomerDistance;
        private TextView mSendCost;
        private TextView mServerRoute;
        private TextView mRunOrderState;
        private RelativeLayout mDepositRl;
        private TextView mShopHouse;
        private TextView mCustomerHouse;
        private TextView mShopDesc;
        private TextView mCustomerDesc;
        private ImageView mRunType;
        private LinearLayout mShopDescLl;
        private TextView mRunOrderLab;
        private TextView mTimeType;
        private LinearLayout mReceiveLl;
    }
}
