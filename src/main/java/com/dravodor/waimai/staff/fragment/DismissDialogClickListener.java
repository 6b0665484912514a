/*
 * Pairs a RunToCompleteFragment with a TipDialog so that clicking a view closes that dialog,
 * whichever view was clicked.
 */
package com.dravodor.waimai.staff.fragment;

import android.view.View;

import com.dravodor.waimai.staff.Dialog.TipDialog;

/**
 * Click handler that only dismisses the dialog it was given.
 */
class DismissDialogClickListener implements View.OnClickListener {
    private final RunToCompleteFragment fragment;

    /**
     * Package-visible, so code in this package can reach the dialog this listener closes.
     */
    final TipDialog dialog;

    DismissDialogClickListener(RunToCompleteFragment fragment, TipDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
