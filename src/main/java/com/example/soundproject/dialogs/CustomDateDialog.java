/*
 * Shows a DatePicker in a dialog and hands the chosen date to a listener. setDate must be called
 * before the dialog is first shown, because onCreate seeds the picker from the stored year, month
 * and day.
 */
package com.example.soundproject.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.example.soundproject.R;

// 日期选择对话框，回调的月份为1..12
public class CustomDateDialog extends Dialog implements View.OnClickListener {
    private int year, month, day;
    private OnDateSetListener listener;
    private DatePicker dp_date;

    public CustomDateDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_date);
        dp_date = findViewById(R.id.dp_date);
        dp_date.init(year, month, day, null);
        findViewById(R.id.tv_date_cancel).setOnClickListener(this);
        findViewById(R.id.tv_date_confirm).setOnClickListener(this);
    }

    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day);
    }

    // month 为 Calendar.MONTH（从0开始）
    public void setDate(int year, int month, int day, OnDateSetListener listener) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_date_confirm && listener != null) {
            // Clearing focus lets the picker take in a value still being typed before it is read.
            dp_date.clearFocus();
            // DatePicker months start at 0, so a picked 0 is reported as 1.
            listener.onDateSet(dp_date.getYear(), dp_date.getMonth() + 1, dp_date.getDayOfMonth());
        }
        dismiss();
    }
}
