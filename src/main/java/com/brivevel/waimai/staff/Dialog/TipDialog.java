/*
 * Shows a tip or confirm dialog assembled in builder style: chained setters store the caption, the
 * message and up to two buttons, and onCreate applies them when the dialog is first created. The
 * setters therefore have to be called before show(). A part whose text is null or judged empty by
 * Utils.isEmpty is hidden, and a button whose setter was never called is also hidden. The divider
 * line stays only when both buttons were set. Clicking either button runs its listener, if one was
 * given, and then dismisses the dialog.
 */
package com.brivevel.waimai.staff.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.untils.Utils;

public class TipDialog extends Dialog
{
	private CharSequence titleStr;
	private CharSequence msgStr;
	private CharSequence positiveStr;
	private CharSequence negativeStr;
	/**
	 * Set only by setPositiveButton and setNegativeButton, so a button stays hidden unless its
	 * setter was called.
	 */
	private boolean bYes;
	private boolean bNo;
	private View.OnClickListener positiveListener;
	private View.OnClickListener negativeListener;
	private LinearLayout titleLayout;
	private LinearLayout msgLayout;
	private TextView title;
	private TextView message;
	private View line;
	private TextView negative;
	private TextView positive;
	/**
	 * Kept so onCreate can size the window from the screen width.
	 */
	private Context context;

	public TipDialog(Context context)
	{
		super(context, R.style.DialogTheme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_tip);
		// The width is the screen width from Utils.getScreenW minus 60, and the height fits the
		// content.
		getWindow().setLayout(Utils.getScreenW(context) - 60, ViewGroup.LayoutParams.WRAP_CONTENT);			//重新设定窗体的宽度和高度
		
		titleLayout = (LinearLayout) findViewById(R.id.tip_titleLayout);
		msgLayout = (LinearLayout) findViewById(R.id.tip_msgLayout);
		title = (TextView) findViewById(R.id.tip_title);
		if (titleStr == null || Utils.isEmpty(titleStr.toString()))
			titleLayout.setVisibility(View.GONE);
		else
			title.setText(titleStr);
		message = (TextView) findViewById(R.id.tip_message);
		if (msgStr == null || Utils.isEmpty(msgStr.toString()))
			msgLayout.setVisibility(View.GONE);
		else
			message.setText(msgStr);
		line = (View) findViewById(R.id.tip_line);
		negative = (TextView) findViewById(R.id.tip_negative);
		if (negativeStr == null || Utils.isEmpty(negativeStr.toString()))
			negative.setVisibility(View.GONE);
		// The text is still set when the button is hidden, and null becomes "" so the view never
		// holds null.
		negative.setText(negativeStr == null ? "" : negativeStr);
		negative.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (negativeListener != null)
				{
					negativeListener.onClick(v);
				}
				// Dismiss runs after the listener, so a listener cannot keep the dialog open.
				dismiss();
			}
		});
		positive = (TextView) findViewById(R.id.tip_positive);
		if (positiveStr == null || Utils.isEmpty(positiveStr.toString()))
			positive.setVisibility(View.GONE);
		positive.setText(positiveStr == null ? "" : positiveStr);
		positive.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (positiveListener != null)
				{
					positiveListener.onClick(v);
				}
				dismiss();
			}
		});
		// These checks run after the text checks and override them. For example, calling only
		// setPositiveButton leaves bNo false, which hides both the negative button and the
		// divider.
		if (!bYes)
		{
			positive.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
		}
		if (!bNo)
		{
			negative.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
		}

	}

	public TipDialog setCaption(CharSequence str)
	{
		titleStr = str;
		return this;
	}

	public TipDialog setMessage(CharSequence str)
	{
		msgStr = str;
		return this;
	}

	/**
	 * l may be null, in which case the button only dismisses the dialog.
	 */
	public TipDialog setPositiveButton(CharSequence text, final View.OnClickListener l)
	{
		bYes = true;
		positiveStr = text;
		positiveListener = l;
		return this;
	}

	public TipDialog setNegativeButton(CharSequence text, final View.OnClickListener l)
	{
		bNo = true;
		negativeStr = text;
		negativeListener = l;
		return this;
	}
}
