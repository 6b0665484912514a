/*
 * Binds errand-order records from the inherited datas list into rows of adapter_run_order and
 * turns each row's status text into an action button. getView picks labels and visible sections by
 * order type, computes distances from the staff member's Global position, and stores the row
 * position as a tag on the route and status views. At click time the handlers read that tag back,
 * re-fetch the Data and either start RunMapRoadActivity or post a JSON status change to
 * staff/paotui/set. Settling a status-4 "buy" order instead opens a SettlementDialog whose confirm
 * posts the typed amount to staff/paotui/setprice. Responses go to the static
 * RunToCompleteFragment.instance or RunWaitFragment.instance, which must exist before any status
 * click.
 */
package com.dravodor.waimai.staff.adapter;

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

/**
 * Adapter for errand orders; the row binding and both click paths share the datas list through the
 * position tags.
 */
public class RunOrderAdapter extends BaseAdp
{
    /**
     * Replaced on every settlement click; the confirm listener dismisses through this field rather
     * than through a local.
     */
    private SettlementDialog dialog;
    /**
     * Set by the click handlers to the clicked row's Data, separate from item so a click does not
     * disturb binding.
     */
    Data items;
    /**
     * Set by getView to the row currently being bound and read for the rest of that call.
     */
    Data item;
    private Context context;
    private LayoutInflater mInflater;
    /**
     * Views looked up once per inflated row and kept as the row's tag, so recycled rows skip
     * findViewById.
     */
    private final class ViewHolder
    {
        private TextView mGetTime;//预约取货时间
        private TextView mShopAddress;//商户地址
        private TextView mDepositMoney;//担保金额
        private TextView mSendCost;//配送费
        private TextView mRunOrderId;//跑腿订单
        private TextView mShopDesc;//商户描述
        private TextView mRunOrderState;//跑腿订单状态
        private RelativeLayout mDepositRl;//担保金额
        private TextView mCustomerDesc;//客户描述
        private TextView mCustomerAddress;//客户地址
        private TextView mReceiveTime;//送货时间
        private TextView mShopHouse;//商户门牌号
        private TextView mCustomerHouse;//客户门牌号
        private TextView mShopDistance;//商户距离
        private TextView mCustomerDistance;//客户距离
        private TextView mServerRoute;//导航路线
        private ImageView mRunType;//跑腿类型
        private LinearLayout mShopDescLl;
        private TextView mRunOrderLab;
        private TextView mTimeType;
        private LinearLayout mReceiveLl;
    }
    /**
     * The context is kept for inflating rows, reading resources, starting the map activity and
     * building dialogs.
     */
    public RunOrderAdapter(Context context) {
        super(context);
        mInflater=LayoutInflater.from(context);
        this.context=context;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView==null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_run_order, null);
            holder.mRunOrderId = (TextView)convertView.findViewById(R.id.tv_run_order_id);
            holder.mGetTime = (TextView)convertView.findViewById(R.id.tv_run_get_time);
            holder.mReceiveTime=(TextView)convertView.findViewById(R.id.tv_receive_time);
            holder.mDepositMoney = (TextView)convertView.findViewById(R.id.tv_deposit_money);
            holder.mShopAddress = (TextView)convertView.findViewById(R.id.seller_shop_address);
            holder.mCustomerAddress = (TextView)convertView.findViewById(R.id.custom_address);
            holder.mShopDistance = (TextView)convertView.findViewById(R.id.seller_shop_distance);
            holder.mCustomerDistance = (TextView)convertView.findViewById(R.id.customer_distance);
            holder.mSendCost = (TextView)convertView.findViewById(R.id.tv_pei_money);
            holder.mServerRoute=(TextView)convertView.findViewById(R.id.tv_map);
            holder.mRunOrderState=(TextView)convertView.findViewById(R.id.tv_order_status);
            holder.mDepositRl=(RelativeLayout) convertView.findViewById(R.id.rl_help_buy_money);
            holder.mShopHouse=(TextView)convertView.findViewById(R.id.seller_shop_house);
            holder.mCustomerHouse=(TextView)convertView.findViewById(R.id.custom_house);
            holder.mShopDesc=(TextView)convertView.findViewById(R.id.seller_desc);
            holder.mCustomerDesc=(TextView)convertView.findViewById(R.id.customer_desc);
            holder.mRunType=(ImageView)convertView.findViewById(R.id.iv_run_type);
            holder.mShopDescLl=(LinearLayout)convertView.findViewById(R.id.ll_shop_desc);
            holder.mRunOrderLab=(TextView)convertView.findViewById(R.id.tv_run_order_lab);
            holder.mTimeType=(TextView)convertView.findViewById(R.id.tv_run_get);
            holder.mReceiveLl=(LinearLayout)convertView.findViewById(R.id.ll_receive);
            convertView.setTag(holder);
        }else {
            holder=(ViewHolder)convertView.getTag();
        }
        // type must not be null, because equals is called on it directly; any type other than
        // "song" takes the buy layout.
        this.item= datas.get(position);
        // A "song" row shows pick-up time (o_time) and delivery time (time) on separate lines and
        // hides the deposit; other types show danbao_amount and put the delivery time in mGetTime
        // under a delivery-time label.
        if(item.type.equals("song")){
             holder.mRunType.setImageResource(R.mipmap.icon_help_send);
             holder.mDepositRl.setVisibility(View.GONE);
             holder.mShopDesc.setText("取 : ");
             holder.mCustomerDesc.setText("收 : ");
             holder.mReceiveLl.setVisibility(View.VISIBLE);
             holder.mTimeType.setText("取 : ");
             String getTime = Utils.convertDate(item.o_time, "yyyy-MM-dd HH:mm");
             holder.mGetTime.setText(getTime);
             String sendTime= Utils.convertDate(item.time,"yyyy-MM-dd HH:mm");
             holder.mReceiveTime.setText(sendTime);
        }else{
            holder.mRunType.setImageResource(R.mipmap.icon_help_buy);
            holder.mDepositRl.setVisibility(View.VISIBLE);
            holder.mShopDesc.setText("买 : ");
            holder.mCustomerDesc.setText("送 : ");
            holder.mDepositMoney.setText(item.danbao_amount);
            holder.mReceiveLl.setVisibility(View.GONE);
            holder.mTimeType.setText("送货时间 : ");
            String sendTime= Utils.convertDate(item.time,"yyyy-MM-dd HH:mm");
            holder.mGetTime.setText(sendTime);
        }
        holder.mRunOrderId.setText(item.paotui_id);
        // The fee is shown with a yuan sign in front, so a paotui_amount of "8.00" displays as
        // "￥8.00".
        holder.mSendCost.setText("￥"+item.paotui_amount);
        holder.mRunOrderLab.setText(item.order_status_label);
        // With a shop address, o_lat and o_lng are parsed. They must hold numeric text, or
        // Double.parseDouble throws and the row is not drawn.
        if(!Utils.isEmpty(item.o_addr)){
            holder.mShopDescLl.setVisibility(View.VISIBLE);
            // The address icon moves off the customer line while the shop line is visible; the
            // else branch puts it back, so recycled rows keep the right icon.
            holder.mCustomerDesc.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.mShopAddress.setText(item.o_addr);
            holder.mShopHouse.setText(item.o_house);
            String shopDistance=Utils.getShortDistance(Double.parseDouble(item.o_lat), Double.parseDouble(item.o_lng),
                    Global.latitude, Global.longitude);
            holder.mShopDistance.setText("距你:"+shopDistance);
            // This distance runs from the customer (lat, lng) to the shop (o_lat, o_lng), not from
            // the staff member.
            String distance=Utils.getShortDistance(Double.parseDouble(item.lat), Double.parseDouble(item.lng),
                    Double.parseDouble(item.o_lat), Double.parseDouble(item.o_lng));
            holder.mCustomerDistance.setText("距快件:"+distance);
        }else{
            holder.mShopDescLl.setVisibility(View.GONE);
            holder.mCustomerDesc.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.mipmap.icon_order_address), null, null, null);
            // With no shop address, the customer line shows the distance from the staff member to
            // the customer instead.
            String customerDistance=Utils.getShortDistance(Double.parseDouble(item.lat), Double.parseDouble(item.lng),
                    Global.latitude, Global.longitude);
            holder.mCustomerDistance.setText("距你:"+customerDistance);
        }
        // A null address becomes empty text so a reused row never keeps the last order's address.
        if(item.addr!=null){
            holder.mCustomerAddress.setText(item.addr);
        }else{
            holder.mCustomerAddress.setText("");
        }
        if(item.house!=null){
            holder.mCustomerHouse.setText(item.house);
        }else{
            holder.mCustomerHouse.setText("");
        }
        // Checked top-down and the first match wins. Unassigned orders (status "0", staff "0")
        // read 接单; the staff member's own orders read 已取件 or 已购买 at "1" or "2" and 已送达 at "3"; a
        // "buy" order at "4" reads 结算 whatever its staff_id; everything else shows the server
        // label in the secondary colour. Example: status "2", own staff_id, type "buy" misses the
        // song tests and lands on 已购买. User.staff_id must be non-null once the first test fails.
        if("0".equals(item.order_status)&&"0".equals(item.staff_id)){
            holder.mRunOrderState.setText("接单");
            holder.mRunOrderState.setTextColor(context.getResources().getColor(R.color.blu_color));
        }else if(("1".equals(item.order_status)||"2".equals(item.order_status))&& User.staff_id.equals(item.staff_id)&&"song".equals(item.type)){
            holder.mRunOrderState.setText("已取件");
            holder.mRunOrderState.setTextColor(context.getResources().getColor(R.color.blu_color));
        }
        else if("3".equals(item.order_status)&& User.staff_id.equals(item.staff_id)&&"song".equals(item.type)){
            holder.mRunOrderState.setText("已送达");
            holder.mRunOrderState.setTextColor(context.getResources().getColor(R.color.blu_color));
        }else if(("1".equals(item.order_status)||"2".equals(item.order_status))&&User.staff_id.equals(item.staff_id)&&"buy".equals(item.type)){
            holder.mRunOrderState.setText("已购买");
            holder.mRunOrderState.setTextColor(context.getResources().getColor(R.color.blu_color));
        }else if("3".equals(item.order_status)&& User.staff_id.equals(item.staff_id)&&"buy".equals(item.type)){
            holder.mRunOrderState.setText("已送达");
            holder.mRunOrderState.setTextColor(context.getResources().getColor(R.color.blu_color));
        }else if("4".equals(item.order_status)&& "buy".equals(item.type)){
            holder.mRunOrderState.setText("结算");
            holder.mRunOrderState.setTextColor(context.getResources().getColor(R.color.blu_color));
        }else{
            holder.mRunOrderState.setText(item.order_status_label);
            holder.mRunOrderState.setTextColor(context.getResources().getColor(R.color.second_txt_color));
        }

        // The position is stored on the view and read back at click time, so the handler acts on
        // whatever datas holds at that index when clicked.
        holder.mServerRoute.setTag(position);
        holder.mServerRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer position= ((Integer)v.getTag());
                items= datas.get(position);
                Intent intent=new Intent(context, RunMapRoadActivity.class);
                Bundle  bundle=new Bundle();
                // putSerializable requires Data to be Serializable; the map activity reads the
                // order back under the key "data".
                bundle.putSerializable("data", items);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

        holder.mRunOrderState.setTag(position);
        // The handler repeats the label conditions in the same order, so each label matches the
        // request its click sends.
        holder.mRunOrderState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer position= ((Integer)v.getTag());
                items= datas.get(position);
                //抢单
                if("0".equals(items.order_status)&&"0".equals(items.staff_id)){
                    RequestParams params=new RequestParams(RunToCompleteFragment.instance);
                    // Nothing in this class dismisses the loading message, so closing it is left
                    // to whatever handles the response.
                    ProgressHUD.showLoadingMessage(context, "请稍等...", false);
                    JSONObject obj=new JSONObject();
                    try {
                        obj.put("paotui_id", items.paotui_id);
                        obj.put("status", "1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String data=obj.toString();
                    // The server receives one form field "data" holding JSON text, for example
                    // {"paotui_id":"123","status":"1"}.
                    params.put("data", data);
                    HttpUtil.post("staff/paotui/set", params, RunToCompleteFragment.instance);
                 //跑腿--配送--已取件
                }else if(("1".equals(items.order_status)||"2".equals(items.order_status))&& User.staff_id.equals(items.staff_id)&&"song".equals(items.type)){
                    RequestParams params=new RequestParams(RunWaitFragment.instance);
                    ProgressHUD.showLoadingMessage(context, "请稍等...", false);
                    JSONObject obj=new JSONObject();
                    try {
                        obj.put("paotui_id", items.paotui_id);
                        obj.put("status", "3");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String data=obj.toString();
                    params.put("data", data);
                    HttpUtil.post("staff/paotui/set", params, RunWaitFragment.instance);
                    //跑腿--配送--送达
                }else if("3".equals(items.order_status)&& User.staff_id.equals(items.staff_id)&&"song".equals(items.type)){
                    RequestParams params=new RequestParams(RunWaitFragment.instance);
                    ProgressHUD.showLoadingMessage(context, "请稍等...", false);
                    JSONObject obj=new JSONObject();
                    try {
                        obj.put("paotui_id", items.paotui_id);
                        obj.put("status", "4");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String data=obj.toString();
                    params.put("data", data);
                    HttpUtil.post("staff/paotui/set", params, RunWaitFragment.instance);
                    //跑腿--帮买--已购买
                }else if(("1".equals(items.order_status)||"2".equals(items.order_status))&& User.staff_id.equals(items.staff_id)&&"buy".equals(items.type)){
                    RequestParams params=new RequestParams(RunWaitFragment.instance);
                    ProgressHUD.showLoadingMessage(context, "请稍等...", false);
                    JSONObject obj=new JSONObject();
                    try {
                        obj.put("paotui_id", items.paotui_id);
                        obj.put("status", "3");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String data=obj.toString();
                    params.put("data", data);
                    HttpUtil.post("staff/paotui/set", params, RunWaitFragment.instance);
                    //跑腿--帮买--送达
                }else if("3".equals(items.order_status)&& User.staff_id.equals(items.staff_id)&&"buy".equals(items.type)) {
                    RequestParams params=new RequestParams(RunWaitFragment.instance);
                    ProgressHUD.showLoadingMessage(context, "请稍等...", false);
                    JSONObject obj=new JSONObject();
                    try {
                        obj.put("paotui_id", items.paotui_id);
                        obj.put("status", "4");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String data=obj.toString();
                    params.put("data", data);
                    HttpUtil.post("staff/paotui/set", params, RunWaitFragment.instance);
                    //跑腿--结算
                } else if("4".equals(items.order_status)&&"buy".equals(items.type)){
                    // The fee goes in as sendCost and the deposit as managerCost for the dialog to
                    // display.
                    dialog("结算",items.paotui_amount,items.danbao_amount,items.paotui_id);
                }
            }
        });
        return convertView;
    }
    /**
     * Builds a fresh dialog on each call and fetches its EditText first, so the confirm listener
     * reads the text as typed at the moment of confirmation.
     */
    private void dialog(String title, String sendCost, String managerCost, final String id) {
        dialog = new SettlementDialog(context, title, sendCost, managerCost);
        final EditText editText = dialog.getEditText();
        dialog.setOnPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams params=new RequestParams(RunWaitFragment.instance);
                ProgressHUD.showLoadingMessage(context, "请稍等...", false);
                JSONObject obj=new JSONObject();
                try {
                    obj.put("paotui_id", id);
                    // The amount is sent as trimmed text without parsing, so " 12.5 " goes out as
                    // "12.5" and an empty field sends an empty string.
                    obj.put("jiesuan_amount",editText.getText().toString().trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String data=obj.toString();
                params.put("data", data);
                HttpUtil.post("staff/paotui/setprice", params, RunWaitFragment.instance);
                // The dialog closes right after the post is issued, before any response arrives.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
