/*
 * Lets the rider request a withdrawal. The balance text comes from the "money" extra and the
 * payout account from the static StaffInfo fields. Tapping the account opens BankSetActivity for a
 * result and re-reads StaffInfo when it returns RESULT_OK. Submitting posts the entered amount to
 * staff/money/tixian behind a non-cancelable loading HUD. The reply then shows either the new
 * balance from the server or the server's message.
 */
package com.dravodor.waimai.staff.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.RequestParams;

import com.dravodor.waimai.staff.BaseActivity;
import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.model.StaffInfo;
import com.dravodor.waimai.staff.untils.ApiResponse;
import com.dravodor.waimai.staff.untils.HttpUtil;
import com.dravodor.waimai.staff.untils.Utils;
import com.dravodor.waimai.staff.widget.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提现: 余额由资金中心传入 (extra "money"), 提现到个人中心设置的银行账户, 提交 staff/money/tixian.
 */
public class CashWithdrawActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code matched in onActivityResult to pick out the bank-account screen's result.
     */
    private static final int REQUEST_BANK = 100;

    private TextView mBalanceTv;
    private TextView mAccountTv;
    private EditText mMoneyEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_withdraw);
        findViewById(R.id.title_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_name)).setText("提现");
        mBalanceTv = (TextView) findViewById(R.id.tv_balance);
        mAccountTv = (TextView) findViewById(R.id.tv_account);
        mMoneyEt = (EditText) findViewById(R.id.et_money);
        mAccountTv.setOnClickListener(this);
        findViewById(R.id.bt_withdraw).setOnClickListener(this);
        findViewById(R.id.tv_withdraw_details).setOnClickListener(this);
        // Without the extra the balance reads "0.00" rather than "null".
        String money = getIntent().getStringExtra("money");
        mBalanceTv.setText("可提现余额: ￥" + (money == null ? "0.00" : money));
        showAccount();
    }

    private void showAccount() {
        // An empty account number counts as no account set, whatever the other account fields
        // hold.
        if (Utils.isEmpty(StaffInfo.account_number)) {
            mAccountTv.setText("未设置提现账户, 点击设置");
        } else {
            mAccountTv.setText(StaffInfo.account_type + " " + StaffInfo.account_name + " " + StaffInfo.account_number);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK refreshes the text; backing out of the bank screen leaves the old account
        // text.
        if (requestCode == REQUEST_BANK && resultCode == RESULT_OK) {
            showAccount();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_account:
                startActivityForResult(new Intent(this, BankSetActivity.class), REQUEST_BANK);
                break;
            case R.id.tv_withdraw_details:
                startActivity(new Intent(this, CashWithdraDetailsActivity.class));
                break;
            case R.id.bt_withdraw:
                // The input is trimmed, so " 50 " is sent as "50". Only emptiness is checked here;
                // any other limit is left to the server.
                String money = mMoneyEt.getText().toString().trim();
                if (money.equals("")) {
                    Toast.makeText(this, "请输入提现金额", Toast.LENGTH_SHORT).show();
                } else {
                    withdraw(money);
                }
                break;
            case R.id.title_back:
                finish();
                break;
        }
    }

    private void withdraw(String money) {
        ProgressHUD.showLoadingMessage(this, "请稍等", false);
        RequestParams params = new RequestParams(this);
        // The body is a JSON object sent in the single "data" form field, e.g.
        // data={"money":"50"}.
        JSONObject obj = new JSONObject();
        try {
            obj.put("money", money);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("data", obj.toString());
        HttpUtil.post("staff/money/tixian", params, this);
    }

    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        if (url.equals("staff/money/tixian")) {
            ProgressHUD.dismiss();
            // error "0" is success. The balance then shows data.money from the reply rather than a
            // locally computed value, and the amount field is cleared for the next request.
            if (apiResponse.error.equals("0")) {
                mBalanceTv.setText("可提现余额: ￥" + apiResponse.data.money);
                mMoneyEt.setText("");
                Utils.tipDialog(this, "提现申请已提交");
            } else {
                Utils.tipDialog(this, apiResponse.message);
            }
        }
    }

    @Override
    public void onFailureOperation(String url) {
        // Dismisses the HUD for any failed URL, since withdraw is the only request this screen
        // sends.
        ProgressHUD.dismiss();
        Utils.tipDialog(this, "网络可能异常,请检查网络");
    }
}
