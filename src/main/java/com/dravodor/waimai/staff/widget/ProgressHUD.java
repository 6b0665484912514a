/*
 * Shows one loading or error dialog at a time, kept in the static current. Each show first
 * dismisses the previous dialog, then builds a new one only for an activity that is not finishing.
 * Loading dialogs show the spinner. Error dialogs hide it and close themselves after 1.5 seconds.
 */
package com.dravodor.waimai.staff.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dravodor.waimai.staff.R;

/**
 * 加载/错误提示框, 同一时间只有一个.
 */
public class ProgressHUD {

    private static final long ERROR_SHOW_MILLIS = 1500;

    private static Dialog current;

    public static void showLoadingMessage(Context context, String message, boolean cancelable) {
        show(context, message, cancelable, true);
    }

    /** 错误提示替换加载框, 片刻后自动关闭. */
    public static void showErrorMessage(Context context, String message) {
        final Dialog dialog = show(context, message, true, false);
        if (dialog != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Closes only if no newer dialog has replaced this one in the meantime, so a
                    // later dialog is not closed by an older timer.
                    if (current == dialog) {
                        dismiss();
                    }
                }
            }, ERROR_SHOW_MILLIS);
        }
    }

    public static void dismiss() {
        Dialog dialog = current;
        // current is cleared first, so it is null afterwards even when the dialog was not showing
        // or its owner activity is already destroyed.
        current = null;
        if (dialog != null && dialog.isShowing() && !dialog.getOwnerActivity().isDestroyed()) {
            dialog.dismiss();
        }
    }

    private static Dialog show(Context context, String message, boolean cancelable, boolean loading) {
        dismiss();
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return null;
        }
        Dialog dialog = new Dialog(context, R.style.DialogTheme);
        dialog.setOwnerActivity((Activity) context);
        dialog.setContentView(R.layout.progress_hud);
        dialog.findViewById(R.id.hud_spinner).setVisibility(loading ? View.VISIBLE : View.GONE);
        ((TextView) dialog.findViewById(R.id.hud_message)).setText(message);
        dialog.setCancelable(cancelable);
        dialog.show();
        current = dialog;
        return dialog;
    }
}
