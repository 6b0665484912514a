/*
 * A CountDownTimer for a code button: each tick disables the view and shows the whole seconds
 * left, so 59,999 ms shows as "59秒". On finish it restores the text the view had when the timer
 * was built and enables the view again.
 */
package com.dravodor.waimai.staff.untils;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * 验证码倒计时: 计时中按钮不可点, 显示剩余秒数; 结束后恢复原文字.
 */
public class TimeCount extends CountDownTimer {
    private final TextView view;
    private final CharSequence label;

    public TimeCount(long millisInFuture, long countDownInterval, TextView view, Context context) {
        super(millisInFuture, countDownInterval);
        this.view = view;
        this.label = view.getText();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        view.setClickable(false);
        view.setEnabled(false);
        view.setText(millisUntilFinished / 1000 + "秒");
    }

    @Override
    public void onFinish() {
        view.setText(label);
        view.setClickable(true);
        view.setEnabled(true);
    }
}
