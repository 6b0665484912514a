/*
 * Builds a settlement dialog that shows a caption, a delivery fee and a merchant amount, and
 * collects a cash amount typed by the user. The constructor stores the three strings and then
 * inflates and fills the layout at once, so every view field is set before any public method can
 * be called. Callers read the typed amount through getEditText, attach the confirm action with
 * setOnPositiveListener, and can collapse the merchant section with isHide. The dialog adds no
 * click handling or dismissal of its own.
 */
package com.dravodor.waimai.staff.Dialog;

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
 * 结账时 秀出的Dialog,让其输入现金金额
 */
public class SettlementDialog  extends Dialog{
    private String title;
    private String sendCost;
    private String managerMoney;
    private TextView mTitleTv;
    private TextView mSendCostTv;
    private TextView mManagerMoneyTv;
    private Button positiveButton;
    private EditText mEditText;
    private LinearLayout mManagerMoneyLl;

    /**
     * The strings are assigned before setCustomDialog runs because that method copies them
     * straight into the text views; calling it first would pass the still-unset fields.
     */
    public SettlementDialog(Context context, String title, String sendCost, String managerMoney) {
        super(context, R.style.DialogTheme);
        this.title=title;
        this.sendCost=sendCost;
        this.managerMoney=managerMoney;
        setCustomDialog();
    }


    private void setCustomDialog() {
        View mView= LayoutInflater.from(getContext()).inflate(R.layout.settlement_dialog,null);
        //提示的Title
        mTitleTv= (TextView) mView.findViewById(R.id.title);
        mTitleTv.setText(title);
        //配送费
        mSendCostTv= (TextView) mView.findViewById(R.id.tv_send_cost);
        mSendCostTv.setText(sendCost);
        //商家金额
        mManagerMoneyTv=(TextView) mView.findViewById(R.id.tv_manager_money);
        mManagerMoneyTv.setText(managerMoney);
        //编辑框
        mEditText= (EditText) mView.findViewById(R.id.et_input_total_money);
        //确定
        positiveButton=(Button) mView.findViewById(R.id.positiveButton);

        //商家部分
        mManagerMoneyLl=(LinearLayout)mView.findViewById(R.id.ll_manager_desc);
        // The layout was inflated with a null parent, so layout params declared on its XML root
        // are not applied when it becomes the content view.
        super.setContentView(mView);
    }

    /**
     * true removes the merchant block from the layout entirely (GONE, not INVISIBLE), so the rows
     * below close up; false shows it again.
     */
    public void isHide(boolean hide){
        if (hide){
            mManagerMoneyLl.setVisibility(View.GONE);
        }else {
            mManagerMoneyLl.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The input that holds the entered cash amount.
     */
    public EditText getEditText(){
        return mEditText;
    }

    /**
     * The listener only runs the caller's code. Nothing here dismisses the dialog, so the caller
     * must call dismiss once the input is accepted.
     */
    public void setOnPositiveListener(View.OnClickListener listener) {
        positiveButton.setOnClickListener(listener);
    }

}
