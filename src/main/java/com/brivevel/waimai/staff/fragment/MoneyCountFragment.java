/*
 * Shows a staff member's earnings as four totals and two line charts: one for the last seven items
 * and one for all items. initView posts staff/tongji/money behind a loading dialog. On success the
 * reply fills the totals, rebuilds the label and value lists, and finds the peak of each series
 * before drawing both charts. The peaks must be set first, because each chart method uses its peak
 * as the top of a fixed viewport.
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

/**
 * 资金统计
 */
public class MoneyCountFragment extends BaseFragment {

    /**
     * Totals filled from today_money, week_money, month_money and total_money.
     */
    private TextView mTodayMoney;
    private TextView mWeekMoney;
    private TextView mMonthMoney;
    private TextView mAccumulateMoney;

    private LineChartView mMoneyWeekLine;
    private LineChartView mMoneyMonthLine;

    private TextView mLabelTv;

    /**
     * Parallel lists: the label at index i names the point at index i of the matching data list.
     */
    private LinkedList<String> weekLabel = new LinkedList<>();
    private LinkedList<Float> weekData = new LinkedList<>();
    private LinkedList<String> monthLabel = new LinkedList<>();
    private LinkedList<Float> monthData = new LinkedList<>();
    private LineChartData lineData;
    private LineChartData lineMonthData;

    /**
     * Highest value in each series; onSuccessOperation sets it, and the chart methods use it for
     * the viewport top.
     */
    private float mWeekMax = 0;
    private float mMonthMax = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_money_count, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mMoneyWeekLine = (LineChartView) view.findViewById(R.id.money_line_week);
        mMoneyMonthLine = (LineChartView) view.findViewById(R.id.money_line_month);
        mTodayMoney = (TextView) view.findViewById(R.id.tv_today_money);
        mWeekMoney = (TextView) view.findViewById(R.id.tv_week_money);
        mMonthMoney = (TextView) view.findViewById(R.id.tv_month_money);
        mAccumulateMoney = (TextView) view.findViewById(R.id.tv_accumulate_money);
        // The load starts only after every view is bound, so the text and chart views exist before
        // any reply arrives.
        requestOrder("staff/tongji/money");

    }

    /**
     * 设置周图表数据
     */
    private void generateInitialLineData() {
        // Each value becomes a point at x = i, with its label on the bottom axis at the same x; a
        // seven-item week gives x from 0 to 6.
        int numValues = weekData.size();

        List<AxisValue> axisValues = new ArrayList<AxisValue>();
        List<PointValue> values = new ArrayList<PointValue>();

        for (int i = 0; i < numValues; i++) {
            values.add(new PointValue(i, weekData.get(i)));
            axisValues.add(new AxisValue(i).setLabel(weekLabel.get(i)));
        }

        Line line = new Line(values);
        line.setPointRadius(3);
        line.setColor(getResources().getColor(R.color.theme_color)).setCubic(false);
        List<Line> lines = new ArrayList<Line>();
        lines.add(line);

        lineData = new LineChartData(lines);
        lineData.setAxisXBottom(new Axis(axisValues).setHasLines(true));
        // Limits the left-axis labels to three characters.
        lineData.setAxisYLeft(new Axis().setHasLines(true).setMaxLabelChars(3));
        // The line is already in lines, so this width still applies to the chart.
        line.setStrokeWidth(2);
        mMoneyWeekLine.setLineChartData(lineData);
        mMoneyWeekLine.setVisibility(View.VISIBLE);
        mMoneyWeekLine.setViewportCalculationEnabled(true);

        // A Viewport takes left, top, right and bottom: x from 0 to 6 fits seven points, and y
        // runs from 0 to the peak plus 2, so a peak of 35.5 gives a top of 37.5.
        Viewport v = new Viewport(0, mWeekMax+2, 6, 0);
        // Setting both the maximum and the current viewport to v fixes the starting view;
        // HORIZONTAL allows zoom only along x.
        mMoneyWeekLine.setMaximumViewport(v);
        mMoneyWeekLine.setCurrentViewport(v);
        mMoneyWeekLine.setZoomType(ZoomType.HORIZONTAL);

    }

    /**
     * 设置月图表数据
     */
    private void generateMonthInitialLineData() {
        // Same construction as the week chart, but over every item.
        int numValues = monthData.size();

        List<AxisValue> axisValues = new ArrayList<AxisValue>();
        List<PointValue> values = new ArrayList<PointValue>();

        for (int i = 0; i < numValues; i++) {
            values.add(new PointValue(i, monthData.get(i)));
            axisValues.add(new AxisValue(i).setLabel(monthLabel.get(i)));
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
        mMoneyMonthLine.setLineChartData(lineMonthData);
        mMoneyMonthLine.setVisibility(View.VISIBLE);
        mMoneyMonthLine.setViewportCalculationEnabled(true);

        // x spans 0 to 31 and y spans 0 to the peak plus 10; a peak of 120 gives a top of 130.
        Viewport v = new Viewport(0, mMonthMax+10, 31, 0);
        mMoneyMonthLine.setMaximumViewport(v);
        mMoneyMonthLine.setCurrentViewport(v);
        mMoneyMonthLine.setZoomType(ZoomType.HORIZONTAL);

    }


    public void requestOrder(String url) {
        // Always shows the loading dialog; both callbacks dismiss it.
        ProgressHUD.showLoadingMessage(getContext(), "正在加载数据", false);
        RequestParams params = new RequestParams(this);
        HttpUtil.post(url, params, this);
    }

    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        switch (url) {
            case "staff/tongji/money":
                ProgressHUD.dismiss();
                // An error of "0" marks success; any other value shows the server's message and
                // leaves the charts as they were.
                if (apiResponse.error.equals("0")) {
                    DataInfos data = apiResponse.data;
                    List<Data> items = data.items;
                    mTodayMoney.setText(data.today_money);
                    mWeekMoney.setText(data.week_money);
                    mMonthMoney.setText(data.month_money);
                    mAccumulateMoney.setText(data.total_money);

                    // Drop data from an earlier response before filling the charts again
                    weekLabel.clear();
                    weekData.clear();
                    monthLabel.clear();
                    monthData.clear();
                    // Takes the last seven items as the week, or all of them when there are fewer.
                    for (int i=Math.max(0, items.size()-7); i < items.size(); i++) {
                        // substring(5) drops the first five characters of each date, so a date
                        // shorter than five characters throws StringIndexOutOfBoundsException.
                        String label = items.get(i).date.substring(5);
                        weekLabel.add(label);
                        // Float.parseFloat throws on a money value that is null or not a number.
                        weekData.add(Float.parseFloat(items.get(i).money));
                    }
                    // Every item goes into the month series; for example, with 30 items the week
                    // takes items 23 to 29 and the month takes 0 to 29.
                    for (int i=0; i < items.size(); i++) {
                        String label = items.get(i).date.substring(5);
                        monthLabel.add(label);
                        monthData.add(Float.parseFloat(items.get(i).money));
                    }

                    // An empty series gives a peak of 0.
                    mWeekMax = weekData.isEmpty() ? 0 : weekData.get(0);
                    // Starting from the first value rather than 0 keeps the true peak even when
                    // every value is negative.
                    for (int j=0; j < weekData.size(); j++) {
                        if (weekData.get(j) > mWeekMax) {
                            mWeekMax = weekData.get(j);
                        }
                    }
                    mMonthMax = monthData.isEmpty() ? 0 : monthData.get(0);
                    for (int k=0; k < monthData.size(); k++) {
                        if (monthData.get(k) > mMonthMax) {
                            mMonthMax = monthData.get(k);
                        }
                    }
                    // Runs only after both peaks are set, since each chart reads its peak for the
                    // viewport.
                    generateInitialLineData();
                    generateMonthInitialLineData();
                } else {
                    Utils.tipDialog(getActivity(), apiResponse.message);
                }
                break;
        }
    }

    @Override
    public void onFailureOperation(String url) {
        // Runs for any url: dismisses the dialog and shows a network hint, while the totals and
        // charts keep their previous values.
        ProgressHUD.dismiss();
        Utils.tipDialog(getActivity(), "网络可能异常,请检查网络");
    }
}
