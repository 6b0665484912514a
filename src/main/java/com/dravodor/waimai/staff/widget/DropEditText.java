/*
 * A compound input made of an inflated layout with an EditText and an arrow, plus a ListView in a
 * popup. setAdapter fills the list. Tapping the arrow opens the popup under the whole widget, and
 * picking a row writes that row's text into the EditText and closes the popup.
 */
package com.dravodor.waimai.staff.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dravodor.waimai.staff.R;

/**
 * 可输入也可从下拉列表选择的输入框, 选中的一项写入 dropview_edit.
 */
public class DropEditText extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

    private final EditText mEditText;
    private final ListView mListView;
    private final PopupWindow mPopup;

    public DropEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.drop_edit_text, this, true);
        mEditText = (EditText) findViewById(R.id.dropview_edit);
        findViewById(R.id.dropview_arrow).setOnClickListener(this);
        mListView = new ListView(context);
        mListView.setOnItemClickListener(this);
        // The popup is focusable (last argument), so it takes focus while open; its width is set
        // again at each show.
        mPopup = new PopupWindow(mListView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        mPopup.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.editbox_dropdown_light_frame));
    }

    public void setAdapter(ListAdapter adapter) {
        mListView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        if (mListView.getAdapter() != null) {
            // The width is read at click time, after layout, so the list spans the widget; with no
            // adapter set, the arrow does nothing.
            mPopup.setWidth(getWidth());
            mPopup.showAsDropDown(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // String.valueOf uses the item's toString, and the cursor moves to the end of the new
        // text.
        mEditText.setText(String.valueOf(parent.getItemAtPosition(position)));
        mEditText.setSelection(mEditText.length());
        mPopup.dismiss();
    }
}
