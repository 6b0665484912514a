/*
 * Shows the staff member's income: four summary totals plus a week line chart and a month line
 * chart. The single "staff/tongji/money" request is posted when the view is created. On success
 * the response items fill parallel label and value lists, a peak is found for each list, and the
 * two chart builders turn these into chart data and viewports. The builders read the lists and
 * peaks, so they must run after both are filled.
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

public class MoneyCountFragment extends BaseFragment {
	private LineChartView mMoneyWeekLine;
	private LineChartView mMoneyMonthLine;
	private TextView mTodayMoney;
	private TextView mWeekMoney;
	private TextView mMonthMoney;
	private TextView mAccumulateMoney;
	private TextView mLabelTv;

	private LineChartData lineData;
	private LineChartData lineMonthData;
	/**
	 * Parallel lists: index i of a label list names the value at index i of the matching data
	 * list.
	 */
	private LinkedList<String> weekLabel = new LinkedList<String>();
	private LinkedList<Float> weekData = new LinkedList<Float>();
	private LinkedList<String> monthLabel = new LinkedList<String>();
	private LinkedList<Float> monthData = new LinkedList<Float>();

	/**
	 * Chart peaks, used as the top of each viewport.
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

		// Requested only here, not on resume, so the figures refresh only when the view is
		// recreated.
		requestOrder("staff/tongji/money");
	}

	/**
	 * Plots each weekData value at x equal to its index, with the matching weekLabel as the axis
	 * label.
	 */
	private void generateInitialLineData() {
		int numValues = weekData.size();
		List<AxisValue> axisValues = new ArrayList<AxisValue>();
		List<PointValue> values = new ArrayList<PointValue>();
		for (int i = 0; i < numValues; ++i) {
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
		lineData.setAxisYLeft(new Axis().setHasLines(true).setMaxLabelChars(3));
		line.setStrokeWidth(2);
		mMoneyWeekLine.setLineChartData(lineData);
		mMoneyWeekLine.setVisibility(View.VISIBLE);
		mMoneyWeekLine.setViewportCalculationEnabled(true);
		// Viewport(left, top, right, bottom) spans x 0 to 6, which fits the seven points at
		// indices 0–6. The y range runs from 0 to the peak plus 2, so a peak of 35.5 gives a top
		// of 37.5.
		Viewport v = new Viewport(0, mWeekMax + 2, 6, 0);
		mMoneyWeekLine.setMaximumViewport(v);
		mMoneyWeekLine.setCurrentViewport(v);
		mMoneyWeekLine.setZoomType(ZoomType.HORIZONTAL);
	}
	
	/**
	 * Same construction as the week chart, using the full month lists.
	 */
	private void generateMonthInitialLineData() {
		int numValues = monthData.size();
        List<AxisValue> axisValues = new ArrayList<AxisValue>();
        List<PointValue> values = new ArrayList<PointValue>();
        for (int i = 0; i < numValues; ++i) {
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

        // The x range is 0 to 31, and the y top is the peak plus 10. For example, a peak of 120
        // gives 130.
        Viewport v = new Viewport(0, mMonthMax + 10, 31, 0);
        mMoneyMonthLine.setMaximumViewport(v);
        mMoneyMonthLine.setCurrentViewport(v);
        mMoneyMonthLine.setZoomType(ZoomType.HORIZONTAL);
	}

	public void requestOrder(String url) {
		// Unlike HomeFragment, this always shows the blocking message, and both callbacks dismiss
		// it.
		ProgressHUD.showLoadingMessage(getContext(), "正在加载数据", false);
		RequestParams params = new RequestParams(this);
		HttpUtil.post(url, params, this);
	}

	@Override
	public void onSuccessOperation(String url, ApiResponse apiResponse) {
		switch (url) {
		case "staff/tongji/money":
			ProgressHUD.dismiss();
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

				// Takes at most the last seven items. With 30 items i runs from 23 to 29; with 4
				// items it starts at 0 and takes all of them.
				for (int i = Math.max(0, items.size() - 7); i < items.size(); i++) {
					// Drops the first five characters, so "yyyy-MM-dd" becomes "MM-dd". A date
					// shorter than five characters throws.
					String label = items.get(i).date.substring(5);
					weekLabel.add(label);
					// parseFloat throws NumberFormatException on a non-numeric money string, which
					// stops the whole update.
					weekData.add(Float.parseFloat(items.get(i).money));
				}
				
				// The month chart uses every item, with no limit on the count.
				for (int i = 0; i < items.size(); i++) {
					String label = items.get(i).date.substring(5);
					monthLabel.add(label);
					monthData.add(Float.parseFloat(items.get(i).money));
				}
				
				// Seeding with the first value keeps negative amounts correct. An empty list gives
				// a peak of 0.
				mWeekMax = weekData.isEmpty() ? 0 : weekData.get(0);
				for (int i = 0; i < weekData.size(); i++) {
					if(weekData.get(i) > mWeekMax) {
						mWeekMax = weekData.get(i);
					}
				}
				mMonthMax = monthData.isEmpty() ? 0 : monthData.get(0);
				for (int i = 0; i < monthData.size(); i++) {
					if(monthData.get(i) > mMonthMax) {
						mMonthMax = monthData.get(i);
					}
				}
				// Both builders run only after the peaks are set, because each viewport is
				// computed from its peak.
				generateInitialLineData();
				generateMonthInitialLineData();
			} else {
				// The server message is shown, and the earlier charts and totals stay as they
				// were.
				Utils.tipDialog(getActivity(), apiResponse.message);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onFailureOperation(String url) {
		ProgressHUD.dismiss();
		Utils.tipDialog(getActivity(), "网络可能异常,请检查网络");
	}
}
