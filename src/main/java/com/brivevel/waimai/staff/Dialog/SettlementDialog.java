/*
 * Builds a settlement confirmation dialog and fills in its title, delivery cost and manager amount
 * inside the constructor, so its views exist as soon as the object is created. Callers can then
 * read the total-amount input, show or hide the manager-amount row and attach the confirm handler,
 * before or after show(). The shown code never dismisses the dialog from the confirm button, so
 * that is left to the listener.
 */
package com.brivevel.waimai.staff.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravodor.waimai.staff.R;

/**
 *  结算确认的dialog
 */
public class SettlementDialog extends Dialog {

	private TextView mSendCostTv;
	private TextView mManagerMoneyTv;
	private TextView mTitleTv;
	private EditText mEditText;
	private Button positiveButton;
	private String title,sendCost,managerMoney;
	private LinearLayout mManagerMoneyLl;

    /**
     * 构造
     */
	public SettlementDialog(Context context, String title,String sendCost,String managerMoney) {
		super(context, R.style.DialogTheme);
		// The three strings must be stored before setCustomDialog runs, because it copies them
		// straight into the text views.
		this.title = title;
		this.sendCost = sendCost;
		this.managerMoney = managerMoney;
		setCustomDialog();
	}
	private void setCustomDialog() {
		View mView = LayoutInflater.from(getContext()).inflate(
				R.layout.settlement_dialog, null );
		mTitleTv = (TextView) mView.findViewById(R.id.title);
		mTitleTv.setText(title);
		mSendCostTv = (TextView) mView.findViewById(R.id.tv_send_cost);
		mSendCostTv.setText(sendCost);
		mManagerMoneyTv = (TextView) mView.findViewById(R.id.tv_manager_money);
		mManagerMoneyTv.setText(managerMoney);
		mEditText = (EditText) mView.findViewById(R.id.et_input_total_money);
		positiveButton = (Button) mView.findViewById(R.id.positiveButton);
		mManagerMoneyLl = (LinearLayout) mView.findViewById(R.id.ll_manager_desc);
		// Setting the content here rather than in onCreate is why getEditText and the other
		// setters work right after construction.
		super.setContentView(mView);
	}

    /**
     * 配送员处理金额是否隐藏
     */
	public void isHide(boolean hide) {
		if (hide) {
			// GONE removes the row from layout so it takes no space; VISIBLE brings it back.
			mManagerMoneyLl.setVisibility(View.GONE);
		} else {
			mManagerMoneyLl.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the total-amount input.
	 */
	public EditText getEditText() {
		return mEditText;

	}

	public void setOnPositiveListener(View.OnClickListener listener) {
		// Replaces any earlier listener on the confirm button.
		positiveButton.setOnClickListener(listener);
	}
}
