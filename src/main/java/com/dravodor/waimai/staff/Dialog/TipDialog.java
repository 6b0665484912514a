/*
 * A confirm-style dialog built with chained setters. setCaption, setMessage, setPositiveButton and
 * setNegativeButton only record text, listeners and flags, and the views are looked up and filled
 * in onCreate. For that reason the setters must be called before the dialog is first shown,
 * because values set after onCreate has run never reach the views. A null or empty caption or
 * message hides its row, and each button stays hidden unless its setter was called with non-empty
 * text. Either button runs its listener, if one was given, and then dismisses the dialog.
 */
package com.dravodor.waimai.staff.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.untils.Utils;

public class TipDialog extends Dialog {
	private TextView title, message;
	private LinearLayout msgLayout, titleLayout;
	private CharSequence msgStr, titleStr;
	private CharSequence negativeStr, positiveStr;
	private TextView negative, positive;
	private boolean bYes, bNo;
	private View line;
	private Context context;
	private android.view.View.OnClickListener negativeListener, positiveListener;

	public TipDialog(Context context) {
		super(context,R.style.DialogTheme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_tip);

		// The width is Utils.getScreenW minus 60 (for example, 1080 gives 1020), and the height
		// wraps the content.
		getWindow().setLayout(Utils.getScreenW(context) - 60, ViewGroup.LayoutParams.WRAP_CONTENT);

		titleLayout = (LinearLayout) findViewById(R.id.tip_titleLayout);
		msgLayout = (LinearLayout) findViewById(R.id.tip_msgLayout);

		title = (TextView) findViewById(R.id.tip_title);
		if (titleStr != null && !Utils.isEmpty(titleStr.toString()))
			title.setText(titleStr);
		else {
			titleLayout.setVisibility(View.GONE);
		}
		message = (TextView) findViewById(R.id.tip_message);
		if (msgStr != null && !Utils.isEmpty(msgStr.toString()))
			message.setText(msgStr);
		else {
			msgLayout.setVisibility(View.GONE);
		}
		line = (View) findViewById(R.id.tip_line);

		negative = (TextView) findViewById(R.id.tip_negative);
		if (negativeStr == null || Utils.isEmpty(negativeStr.toString()))
			negative.setVisibility(View.GONE);
		negative.setText((negativeStr == null) ? "" : negativeStr);

		negative.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The caller's listener runs first and dismiss follows in every case, so a
				// listener cannot keep the dialog open.
				if (negativeListener != null)
					negativeListener.onClick(v);
				dismiss();
			}
		});

		positive = (TextView) findViewById(R.id.tip_positive);
		if (positiveStr == null || Utils.isEmpty(positiveStr.toString()))
			positive.setVisibility(View.GONE);
		positive.setText((positiveStr == null) ? "" : positiveStr);
		positive.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (positiveListener != null)
					positiveListener.onClick(v);
				dismiss();
			}
		});

		// The divider shows only when both button setters were called; if either is missing, that
		// button and the divider are hidden. A setter called with empty text still sets its flag,
		// so that button is already hidden above while the divider stays.
		if (!bYes) {
			positive.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
		}

		if (!bNo) {
			negative.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
		}

	}

	public TipDialog setCaption(CharSequence caption) {
		titleStr = caption;
		return this;
	}

	public TipDialog setMessage(CharSequence text) {
		msgStr = text;
		return this;
	}

	public TipDialog setPositiveButton(CharSequence text, android.view.View.OnClickListener l) {
		bYes = true;
		positiveStr = text;
		positiveListener = l;
		return this;
	}

	public TipDialog setNegativeButton(CharSequence text, android.view.View.OnClickListener l) {
		bNo = true;
		negativeStr = text;
		negativeListener = l;
		return this;
	}
}
