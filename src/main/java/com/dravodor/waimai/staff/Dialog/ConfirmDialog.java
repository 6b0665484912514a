package com.dravodor.waimai.staff.Dialog;

import android.content.Context;

/**
 * 确认对话框 (拨打电话前确认), 与 TipDialog 相同的用法.
 */
public class ConfirmDialog extends TipDialog {

    public ConfirmDialog(Context context) {
        super(context);
    }
}
