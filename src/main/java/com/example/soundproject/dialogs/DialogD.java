/*
 * Builds a confirm dialog from a custom layout. Callers store the title, message and button texts,
 * with their listeners, through the setters and then show the dialog; onCreate copies the stored
 * texts into the views. Either button runs its listener, if one is set, and then dismisses the
 * dialog.
 */
package com.example.soundproject.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.soundproject.R;

// 通用确认对话框：标题、内容、取消、确认
public class DialogD extends Dialog implements View.OnClickListener {
    private String title;
    private String message;
    private String cancel;
    private OnCancelListener cancelListener;
    private String confirm;
    private OnConfirmListener confirmListener;

    public DialogD(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_d);
        // With a transparent window background, only the layout's own drawing is visible around
        // its content.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Display d = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        Point size = new Point();
        d.getSize(size);
        // Width is 80% of the display width, truncated: a display 1080 pixels wide gives 864.
        p.width = (int) (size.x * 0.8);
        getWindow().setAttributes(p); //宽为屏幕宽度的0.8

        TextView tv_d_title = findViewById(R.id.tv_d_title);
        TextView tv_d_message = findViewById(R.id.tv_d_message);
        TextView tv_d_cancel = findViewById(R.id.tv_d_cancel);
        TextView tv_d_confirm = findViewById(R.id.tv_d_confirm);
        // A null or empty text leaves whatever text the layout already defines in that view.
        if (!TextUtils.isEmpty(title)) {
            tv_d_title.setText(title);
        }
        if (!TextUtils.isEmpty(message)) {
            tv_d_message.setText(message);
        }
        if (!TextUtils.isEmpty(cancel)) {
            tv_d_cancel.setText(cancel);
        }
        if (!TextUtils.isEmpty(confirm)) {
            tv_d_confirm.setText(confirm);
        }
        tv_d_cancel.setOnClickListener(this);
        tv_d_confirm.setOnClickListener(this);
    }

    // 隐藏 DialogInterface.OnCancelListener
    public interface OnCancelListener {
        void onCancel(DialogD dialog);
    }

    public interface OnConfirmListener {
        void onConfirm(DialogD dialog);
    }

    /**
     * This String overload only stores the text for the layout's title view and never calls
     * Dialog's own setTitle. Like the other setters, it takes effect only if it is called before
     * onCreate runs.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCancel(String cancel, OnCancelListener listener) {
        this.cancel = cancel;
        this.cancelListener = listener;
    }

    public void setConfirm(String confirm, OnConfirmListener listener) {
        this.confirm = confirm;
        this.confirmListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Any click other than on the cancel view counts as confirm, and only those two views are
        // registered. A missing listener still dismisses the dialog.
        if (v.getId() == R.id.tv_d_cancel) {
            if (cancelListener != null) {
                cancelListener.onCancel(this);
            }
        } else if (confirmListener != null) {
            confirmListener.onConfirm(this);
        }
        dismiss();
    }
}
