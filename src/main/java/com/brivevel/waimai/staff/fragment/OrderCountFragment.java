/*
 * Fetches the staff order statistics once when the view is built, fills four count labels, and
 * draws two line charts from one item list: the last seven items form the week chart and every
 * item forms the month chart. initView sends requestOrder, and the reply arrives in
 * onSuccessOperation. That method refills the four label and value lists and the two peak fields,
 * then calls the two chart builders, which read only that shared state. The builders must run
 * after the lists are filled, since each point pairs a value with the label at the same index.
 */
package com.brivevel.waimai.staff.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.RequestParams;

import com.dravodor.waimai.staff.BaseFragment;
import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.model.Data;
import com.dravodor.waimai.staff.model.DataInfos;
import com.dravodor.waimai.staff.untils.ApiResponse;
import com.dravodor.waimai.staff.untils.HttpUtil;
import com.dravodor.waimai.staff.untils.Utils;
import com.dravodor.waimai.staff.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class OrderCountFragment extends BaseFragment {
    private TextView mTodayOrder;
    private TextView mWeekOrder;
    private TextView mMonthOrder;
    private TextView mAccumulateOrder;
    private LineChartView mOrderWeekLine;
    private LineChartView mOrderMonthLine;
    /**
     * Chart models built by the two generate methods; each call replaces the previous model.
     */
    private LineChartData lineData;
    private LineChartData lineMonthData;

    /**
     * Week labels and values (orderWL, orderWD) and month labels and values (orderML, orderMD) are
     * parallel lists: index i of a label list names the point at index i of its value list.
     */
    private LinkedList<String> orderWL = new LinkedList<>();
    private LinkedList<Float> orderWD = new LinkedList<>();
    private LinkedList<String> orderML = new LinkedList<>();
    private LinkedList<Float> orderMD = new LinkedList<>();

    /**
     * Largest week and month value, recomputed on each successful response and used for the top of
     * each chart's viewport.
     */
    private float mWeekMax = 0;
    private float mMonthMax = 0;

    public OrderCountFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from the container are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.fragment_order_count, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mTodayOrder = (TextView) view.findViewById(R.id.tv_today_order);
        mWeekOrder = (TextView) view.findViewById(R.id.tv_week_order);
        mMonthOrder = (TextView) view.findViewById(R.id.tv_month_order);
        mAccumulateOrder = (TextView) view.findViewById(R.id.tv_accumulate_order);
        mOrderWeekLine = (LineChartView) view.findViewById(R.id.order_line_week);
        mOrderMonthLine = (LineChartView) view.findViewById(R.id.order_line_month);
        // This is the only request sent, so labels and charts stay empty until a success reply
        // arrives.
        requestOrder("staff/tongji/order");
    }

    /**
     * 本周数据产生
     */
    private void generateInitialLineData() {
        // Each point's x is its index 0..n-1, and the bottom axis gets an AxisValue at the same x
        // carrying the date label, so labels line up under their points. An empty list gives a
        // line with no points.
        int numValues = orderWD.size();
        List<AxisValue> axisValues = new ArrayList<>();
        List<PointValue> values = new ArrayList<>();
        for (int i = 0; i < numValues; ++i) {
            values.add(i, new PointValue(i, orderWD.get(i)));
            axisValues.add(i, new AxisValue(i).setLabel(orderWL.get(i)));
        }
        Line line = new Line(values);
        //背景点数据
        line.setPointRadius(3);
        line.setColor(getResources().getColor(R.color.theme_color)).setCubic(false);
        line.setStrokeWidth(2);

        List<Line> lines = new ArrayList<>();
        lines.add(line);
        lineData = new LineChartData(lines);
        lineData.setAxisXBottom(new Axis(axisValues).setHasLines(true));
        lineData.setAxisYLeft(new Axis().setHasLines(true).setMaxLabelChars(3));
        mOrderWeekLine.setLineChartData(lineData);

        mOrderWeekLine.setVisibility(View.VISIBLE);
        mOrderWeekLine.setViewportCalculationEnabled(true);
        // Viewport is (left, top, right, bottom). x spans 0..6 for seven points, and the top is
        // the week's peak plus 2 for headroom. For example, a peak of 10 gives a y range of 0..12.
        Viewport v = new Viewport(0, mWeekMax + 2, 6, 0);
        // Setting the maximum and current viewport to the same box starts the chart fully zoomed
        // out, and horizontal zoom only lets the user narrow the x range.
        mOrderWeekLine.setMaximumViewport(v);
        mOrderWeekLine.setCurrentViewport(v);
        //缩放模式
        mOrderWeekLine.setZoomType(ZoomType.HORIZONTAL); // 横向放大模式
    }

    /**
     * 本月数据产生
     */
    private void generateMonthInitialLineData() {
        // Same build as the week chart but over every item, one point per item at x 0..n-1.
        int numValues = orderMD.size();
        List<AxisValue> axisValues = new ArrayList<>();
        List<PointValue> values = new ArrayList<>();
        for (int i = 0; i < numValues; ++i) {
            values.add(i, new PointValue(i, orderMD.get(i)));
            axisValues.add(i, new AxisValue(i).setLabel(orderML.get(i)));
        }
        Line line = new Line(values);
        //背景点数据
        line.setPointRadius(3);
        line.setColor(getResources().getColor(R.color.theme_color)).setCubic(false);
        line.setStrokeWidth(2);

        List<Line> lines = new ArrayList<>();
        lines.add(line);
        lineMonthData = new LineChartData(lines);
        lineMonthData.setAxisXBottom(new Axis(axisValues).setHasLines(true));
        lineMonthData.setAxisYLeft(new Axis().setHasLines(true).setMaxLabelChars(3));
        mOrderMonthLine.setLineChartData(lineMonthData);

        mOrderMonthLine.setVisibility(View.VISIBLE);
        mOrderMonthLine.setViewportCalculationEnabled(true);
        // The top is the month peak plus 2, so a peak of 25 gives a y range of 0..27. The x range
        // is fixed at 0..31 whatever the number of items.
        Viewport v = new Viewport(0, mMonthMax + 2, 31, 0);
        mOrderMonthLine.setMaximumViewport(v);
        mOrderMonthLine .setCurrentViewport(v);
        //缩放模式
        mOrderMonthLine.setZoomType(ZoomType.HORIZONTAL); // 横向放大模式
    }
    /**
     * 请求订单数量统计
     * @param url
     */
    public void requestOrder(String url){
        // The HUD is dismissed in the success callback for this url or in the failure callback.
        ProgressHUD.showLoadingMessage(getContext(), "正在加载数据", false);
        RequestParams params = new RequestParams(this);
        // HttpUtil reports back through onSuccessOperation or onFailureOperation with the same
        // url, which serves as the dispatch key.
        HttpUtil.post(url,params,this);
    }
    @Override
    public void onSuccessOperation(String url, ApiResponse response) {
        // Replies for any other url are ignored.
        switch (url) {
            case "staff/tongji/order":
                ProgressHUD.dismiss();
                // A non-"0" error leaves the labels, lists and charts unchanged and shows nothing.
                if (response.error.equals("0")) {
                    DataInfos mDataInfos = response.data;
                    List<Data> datas = mDataInfos.items;
                    mTodayOrder.setText(mDataInfos.today_count);
                    mWeekOrder.setText(mDataInfos.week_count);
                    mMonthOrder.setText(mDataInfos.month_count);
                    mAccumulateOrder.setText(mDataInfos.total_count);
                    // Drop data from an earlier response before filling the charts again
                    orderWL.clear();
                    orderWD.clear();
                    orderML.clear();
                    orderMD.clear();
                    // Takes the last seven items as the week series, or all of them when there
                    // are fewer.
                    for (int i = Math.max(0, datas.size() - 7); i < datas.size(); i++) {
                        // The label keeps the date from character 5 onward, so a date shorter than
                        // five characters throws, and parseFloat throws on a non-numeric count.
                        // With 30 items the week loop runs i = 23..29; with 4 items it runs i =
                        // 0..3.
                        String time = datas.get(i).date.substring(5);
                        orderWL.add(time);
                        orderWD.add(Float.parseFloat(datas.get(i).count));
                    }
                    // The month series keeps every item, so the month chart's last seven points
                    // repeat the week chart.
                    for (int i = 0; i < datas.size(); i++) {
                        String time = datas.get(i).date.substring(5);
                        orderML.add(time);
                        orderMD.add(Float.parseFloat(datas.get(i).count));
                    }
                    //主要是设置折线图的最高峰值
                    mWeekMax = orderWD.isEmpty() ? 0 : orderWD.get(0);
                    // Example: values 3, 8, 5 give a peak of 8. An empty list leaves 0, so the
                    // viewport top becomes 2.
                    for (int i = 0; i < orderWD.size(); i++) {
                        if (orderWD.get(i) > mWeekMax) {
                            mWeekMax = orderWD.get(i);
                        }
                    }
                    mMonthMax = orderMD.isEmpty() ? 0 : orderMD.get(0);
                    for (int i = 0; i < orderMD.size(); i++) {
                        if (orderMD.get(i) > mMonthMax) {
                            mMonthMax = orderMD.get(i);
                        }
                    }
                    // The builders run only after both peaks are set, because they read mWeekMax
                    // and mMonthMax for their viewports.
                    generateInitialLineData();
                    generateMonthInitialLineData();
                }
                break;
        }
    }

    @Override
    public void onFailureOperation(String url) {
        // Any failure, whatever the url, dismisses the HUD and shows a network tip dialog. The
        // labels and charts keep their previous content.
        ProgressHUD.dismiss();
        Utils.tipDialog(getActivity(),"网络可能异常,请检查网络");
    }
}
