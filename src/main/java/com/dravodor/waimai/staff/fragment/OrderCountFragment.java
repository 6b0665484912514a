/*
 * Fetches order statistics from one endpoint and shows them as four count labels and two line
 * charts: one for the most recent days and one for every day returned. onCreateView builds the
 * views and starts the request. The reply comes back through onSuccessOperation, which refills
 * four parallel label and value lists, finds each value list's peak, and only then draws both
 * charts. The chart builders read those lists and peaks from fields, so the fields must be filled
 * before generateInitialLineData and generateMonthInitialLineData run. A failed request dismisses
 * the loading message and shows a network tip.
 */
package com.dravodor.waimai.staff.fragment;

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

public class OrderCountFragment extends BaseFragment  {

    private TextView mTodayOrder;
    private TextView mWeekOrder;
    private TextView mMonthOrder;
    private TextView mAccumulateOrder;
    /**
     * Week chart x-axis labels; entry i matches orderWD entry i and sits at x position i on the
     * chart.
     */
    private LinkedList<String> orderWL = new LinkedList<>();
    private LinkedList<Float> orderWD = new LinkedList<>();
    private LineChartView mOrderWeekLine;
    /**
     * Month chart x-axis labels, kept parallel to orderMD in the same way.
     */
    private LinkedList<String> orderML = new LinkedList<>();
    private LinkedList<Float> orderMD = new LinkedList<>();
    private LineChartData lineData;
    private LineChartData lineMonthData;
    private LineChartView mOrderMonthLine;
    /**
     * Largest value in orderWD, set in onSuccessOperation and used to place the top of the week
     * chart's viewport.
     */
    private float mWeekMax = 0;
    private float mMonthMax = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_count,null);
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

        // Sent only after every view has been looked up, because the reply handler writes to all
        // of them.
        requestOrder("staff/tongji/order");
    }

    /**
     * Plots orderWD against orderWL as one line of straight segments, one point per entry at x =
     * 0, 1, 2 and so on, and installs it on the week chart; an empty list gives a chart with no
     * points.
     */
    private void generateInitialLineData() {

        int numValues = orderWD.size();

        List<AxisValue> axisValues = new ArrayList<AxisValue>();
        List<PointValue> values = new ArrayList<PointValue>();
        for (int i = 0; i < numValues; i++) {
            values.add(new PointValue(i, orderWD.get(i)));
            axisValues.add(new AxisValue(i).setLabel(orderWL.get(i)));
        }

        Line line = new Line(values);
        line.setPointRadius(3);
        line.setColor(getResources().getColor(R.color.theme_color)).setCubic(false);
        line.setStrokeWidth(2);


        List<Line> lines = new ArrayList<Line>();
        lines.add(line);

        lineData = new LineChartData(lines);

        lineData.setAxisXBottom(new Axis(axisValues).setHasLines(true));

        // The left axis computes its own value labels, each at most three characters wide.
        lineData.setAxisYLeft(new Axis().setHasLines(true).setMaxLabelChars(3));

        mOrderWeekLine.setLineChartData(lineData);
        mOrderWeekLine.setVisibility(View.VISIBLE);

        mOrderWeekLine.setViewportCalculationEnabled(true);

        // Viewport(left, top, right, bottom) fixes x from 0 to 6, room for seven points, and y
        // from 0 to two above the peak; with a peak of 5 the top is 7. It is set as both the
        // maximum and the current viewport, so the chart opens showing the whole frame.
        Viewport v = new Viewport(0, mWeekMax + 2, 6, 0);
        mOrderWeekLine.setMaximumViewport(v);
        mOrderWeekLine.setCurrentViewport(v);
        // Only horizontal zoom is allowed, so the y range set above stays as it is.
        mOrderWeekLine.setZoomType(ZoomType.HORIZONTAL);
    }

    /**
     * Same construction as the week chart, fed from orderMD and orderML and installed on the month
     * chart.
     */
    private void generateMonthInitialLineData() {
        int numValues = orderMD.size();

        List<AxisValue> axisValues = new ArrayList<AxisValue>();
        List<PointValue> values = new ArrayList<PointValue>();

        for (int i = 0; i < numValues; i++) {
            values.add(new PointValue(i, orderMD.get(i)));
            axisValues.add(new AxisValue(i).setLabel(orderML.get(i)));
        }

        Line line = new Line(values);
        line.setPointRadius(3);
        line.setColor(getResources().getColor(R.color.theme_color)).setCubic(false);
        line.setStrokeWidth(2);


        List<Line> lines = new ArrayList<Line>();
        lines.add(line);

        lineMonthData = new LineChartData(lines);

        lineMonthData.setAxisXBottom(new Axis(axisValues).setHasLines(true));

        lineMonthData.setAxisYLeft(new Axis().setHasLines(true).setMaxLabelChars(3));

        mOrderMonthLine.setLineChartData(lineMonthData);
        mOrderMonthLine.setVisibility(View.VISIBLE);

        mOrderMonthLine.setViewportCalculationEnabled(true);

        // x runs from 0 to 31 however many days arrived, and y from 0 to mMonthMax plus 2.
        Viewport v = new Viewport(0, mMonthMax + 2, 31, 0);
        mOrderMonthLine.setMaximumViewport(v);
        mOrderMonthLine.setCurrentViewport(v);
        mOrderMonthLine.setZoomType(ZoomType.HORIZONTAL);
    }

    /**
     * Shows a loading message. The answer arrives in onSuccessOperation or onFailureOperation,
     * matched by url.
     */
    public void requestOrder(String url){
        ProgressHUD.showLoadingMessage(getContext(),"正在加载数据",false);
        RequestParams params = new RequestParams(this);
        HttpUtil.post(url,params,this);
    }

    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        // Only the statistics url is handled; any other url leaves the loading message showing.
        switch (url){
            case "staff/tongji/order":
                ProgressHUD.dismiss();
                // An error field of "0" marks success; any other value shows the server's message
                // and leaves the counts and charts unchanged.
                if (apiResponse.error.equals("0")){
                    DataInfos data = apiResponse.data;
                    List<Data> items = data.items;
                    // The four counts are shown as the server's strings, without parsing.
                    mTodayOrder.setText(data.today_count);
                    mWeekOrder.setText(data.week_count);
                    mMonthOrder.setText(data.month_count);
                    mAccumulateOrder.setText(data.total_count);

                    // Drop data from an earlier response before filling the charts again
                    orderWL.clear();
                    orderWD.clear();
                    orderML.clear();
                    orderMD.clear();

                    // Last seven days (or fewer, if less data is available)
                    for (int i = Math.max(0, items.size() - 7); i < items.size(); i++) {
                        // The label drops the first five characters of the date string; a date
                        // shorter than five characters throws StringIndexOutOfBoundsException, and
                        // a count that is not a number makes parseFloat throw.
                        String label = items.get(i).date.substring(5);
                        orderWL.add(label);
                        orderWD.add(Float.parseFloat(items.get(i).count));
                    }

                    // The month lists take every item, so the week lists always hold their last
                    // seven entries, or all of them if there are fewer.
                    for (int i = 0; i < items.size(); i++) {
                        String label = items.get(i).date.substring(5);
                        orderML.add(label);
                        orderMD.add(Float.parseFloat(items.get(i).count));
                    }

                    // An empty list gives a peak of 0.
                    mWeekMax = orderWD.isEmpty() ? 0 : orderWD.get(0);
                    // Example: week values 2, 5, 3 give a peak of 5, which puts the week chart's
                    // top at 7.
                    for (int j = 0; j < orderWD.size(); j++) {
                        if (orderWD.get(j) > mWeekMax)
                        mWeekMax = orderWD.get(j);
                    }

                    // Same scan over the month values; because the week lists are a tail of these,
                    // the week peak is never above the month peak.
                    mMonthMax = orderMD.isEmpty() ? 0 : orderMD.get(0);
                    for (int k = 0; k < orderMD.size(); k++) {
                        if (orderMD.get(k) > mMonthMax)
                            mMonthMax = orderMD.get(k);
                    }

                    // Both charts are rebuilt from scratch on every successful reply, replacing
                    // the previous chart data.
                    generateInitialLineData();
                    generateMonthInitialLineData();
                }else {
                    Utils.tipDialog(getActivity(), apiResponse.message);
                }
                break;
        }
    }

    @Override
    public void onFailureOperation(String url) {
        // Runs for any url: the loading message is dismissed and a generic network tip is shown,
        // while the lists and charts keep their previous contents.
        ProgressHUD.dismiss();
        Utils.tipDialog(getActivity(),"网络可能异常,请检查网络");
    }
}
