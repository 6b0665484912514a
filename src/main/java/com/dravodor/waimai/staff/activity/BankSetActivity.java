/*
 * Lets the staff user pick a bank from a drop-down list, enter the account holder and account
 * number, and submit them. On start it posts to data/bank and fills the drop-down adapter when the
 * reply's error is "0". The confirm button checks the three inputs in order and posts to
 * staff/account only when none is empty after trimming. Both requests pass this activity as the
 * callback, and onSuccessOperation branches on the url. A successful save copies the values into
 * StaffInfo's static fields, returns them in the result intent with RESULT_OK, and finishes.
 */
package com.dravodor.waimai.staff.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.RequestParams;

import com.dravodor.waimai.staff.BaseActivity;
import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.adapter.DropTextAdapter;
import com.dravodor.waimai.staff.model.StaffInfo;
import com.dravodor.waimai.staff.untils.ApiResponse;
import com.dravodor.waimai.staff.untils.HttpUtil;
import com.dravodor.waimai.staff.untils.Utils;
import com.dravodor.waimai.staff.widget.DropEditText;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BankSetActivity extends BaseActivity implements View.OnClickListener{

    private TextView mBack;
    private TextView mTitle;

    private DropEditText mDropText;
    private EditText mAccountTypeEt;
    private EditText mAccountNameEt;
    private EditText mAccountNumberEt;
    private Button mConfirm;
    private DropTextAdapter mDropTextAdapter;

    //帐户信息
    String accountType;
    /**
     * These account fields are kept because the save reply arrives later in onSuccessOperation,
     * which reads them to update StaffInfo and the result. They hold the values confirmSet read at
     * submit time, even if the user edits the inputs afterwards.
     */
    String accountName;
    String accountNumber;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_set);
        initView();
    }

    private void initView() {
        mBack= (TextView) findViewById(R.id.title_back);
        mBack.setOnClickListener(this);
        mTitle= (TextView) findViewById(R.id.title_name);
        mTitle.setText("开户行设置");

        mDropText= (DropEditText) findViewById(R.id.drop_edit);
        // The bank name is read from the text field nested in the drop-down widget, and it is
        // looked up within that widget rather than the whole layout.
        mAccountTypeEt= (EditText) mDropText.findViewById(R.id.dropview_edit);
        mAccountNameEt= (EditText) findViewById(R.id.et_account_name);
        mAccountNumberEt= (EditText) findViewById(R.id.et_account_number);
        mDropTextAdapter=new DropTextAdapter(this);

        mConfirm= (Button) findViewById(R.id.button);
        mConfirm.setOnClickListener(this);

        //开户行列表
        requestBankData("data/bank");
    }


    //点击设置
    public void confirmSet(){
        accountType=mAccountTypeEt.getText().toString().trim();
        accountName=mAccountNameEt.getText().toString().trim();
        accountNumber=mAccountNumberEt.getText().toString().trim();

        // Checking stops at the first empty value, so each tap shows at most one toast, in the
        // order bank, holder, account number. The values were trimmed first, so surrounding spaces
        // are never sent.
        if (Utils.isEmpty(accountType)) {
            Toast.makeText(this, "开户行不能为空!", Toast.LENGTH_SHORT).show();
        } else if (Utils.isEmpty(accountName)) {
            Toast.makeText(this, "请输入开户人!", Toast.LENGTH_SHORT).show();
        }else if (Utils.isEmpty(accountNumber)){
            Toast.makeText(this, "账号不能空!", Toast.LENGTH_SHORT).show();
        }else {
            requestData("staff/account",accountType,accountName,accountNumber);
        }
    }

    //设置 请求
    public void requestData(String url,String accountType,String accountName,String accountNumber) {
        RequestParams params = new RequestParams(this);
        // The three values travel as one JSON string under the single form key data. A
        // JSONException from put is only printed, and the object is sent with whatever keys were
        // added before it.
        JSONObject obj = new JSONObject();
        try {
            obj.put("account_type",accountType);
            obj.put("account_name",accountName);
            obj.put("account_number",accountNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data",data);
        HttpUtil.post(url, params,this);
    }

    //开户行列表的请求
    public void requestBankData(String url) {
        RequestParams params = new RequestParams(this);
        HttpUtil.post(url, params,this);
    }

    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        switch (url){
            case "data/bank":
                // Any other error code leaves the drop-down without a list and shows no message.
                if (apiResponse.error.equals("0")){
                    List<String> bank_list = apiResponse.data.bank_list;
                    mDropTextAdapter.setDatas(bank_list);
                    mDropText.setAdapter(mDropTextAdapter);
                }
                break;
            case "staff/account":
                if (apiResponse.error.equals("0")) {
                    Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
                    // StaffInfo is updated from the fields captured at submit time, not from the
                    // current contents of the inputs.
                    StaffInfo.account_name=accountName;
                    StaffInfo.account_number=accountNumber;
                    StaffInfo.account_type=accountType;

                    // The same three values go back to the calling activity under keys that match
                    // the request's JSON names.
                    Intent data=new Intent();
                    data.putExtra("account_name",accountName);
                    data.putExtra("account_number",accountNumber);
                    data.putExtra("account_type",accountType);
                    setResult(RESULT_OK,data);
                    finish();
                }
                break;
        }

    }

    @Override
    public void onFailureOperation(String url) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_back:
                finish();
                break;
            case R.id.button:
                confirmSet();
                break;
        }
    }
}
