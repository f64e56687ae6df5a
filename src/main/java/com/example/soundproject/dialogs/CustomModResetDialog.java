/*
 * Shows a confirmation dialog with a title, a message and two text buttons, sized to 80% of the
 * screen width on a transparent background. Callers set the texts and listeners through the
 * setters before the dialog is first shown, because onCreate copies those fields into the views
 * only once. A blank value leaves the layout's own text in place. A tap on either button calls
 * that button's listener, if one was set, and then dismisses the dialog.
 */
package com.example.soundproject.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

// 自定义模型重置确认对话框
public class CustomModResetDialog extends Dialog implements View.OnClickListener {
    private String title;
    private String message;
    private String disagree;
    /**
     * May stay null; onClick then just dismisses.
     */
    private OnDisagreeListener disagreeListener;
    private String agree;
    private OnAgreeListener agreeListener;
    private TextView tv_mod_title;
    private TextView tv_mod_message;
    private TextView tv_mod_disagree;
    private TextView tv_mod_agree;

    public CustomModResetDialog(Context context) {
        super(context);
    }

    public CustomModResetDialog(Context context, int themeResId) {
        super(context,themeResId);
    }

    protected CustomModResetDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_model_reset);
        // The transparent window background leaves only what the layout itself draws.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Display d = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        Point size = new Point();
        d.getSize(size);
        // A screen 1080 pixels wide gives a dialog width of 864 pixels; the cast drops any
        // fraction.
        p.width = (int) (size.x * 0.8);
        getWindow().setAttributes(p); //自定义对话框，设置的宽为屏幕宽度的0.8

        tv_mod_title = findViewById(R.id.tv_mod_title);
        tv_mod_message = findViewById(R.id.tv_mod_message);
        tv_mod_disagree = findViewById(R.id.tv_mod_disagree);
        tv_mod_agree = findViewById(R.id.tv_mod_agree);

        // Empty or null values are skipped, so the texts defined in dialog_model_reset stay
        // visible.
        if (!TextUtils.isEmpty(title)) {
            tv_mod_title.setText(title);
        }
        if (!TextUtils.isEmpty(message)) {
            tv_mod_message.setText(message);
        }
        if (!TextUtils.isEmpty(disagree)) {
            tv_mod_disagree.setText(disagree);
        }
        if (!TextUtils.isEmpty(agree)) {
            tv_mod_agree.setText(agree);
        }

        tv_mod_disagree.setOnClickListener(this);
        tv_mod_agree.setOnClickListener(this);
    }
    public interface OnDisagreeListener {
        void onDisagree(CustomModResetDialog dialog);
    }
    public interface OnAgreeListener {
        void onAgree(CustomModResetDialog dialog);
    }

    /**
     * Takes a String, so String calls reach this overload rather than Dialog's
     * setTitle(CharSequence) and only store the text. A call made after onCreate has no visible
     * effect.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Sets the label and the callback together; passing a null listener still lets the button
     * close the dialog.
     */
    public void setDisagree(String disagree, OnDisagreeListener listener) {
        this.disagree = disagree;
        this.disagreeListener = listener;
    }

    public void setAgree(String agree, OnAgreeListener listener) {
        this.agree = agree;
        this.agreeListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_mod_disagree:{
                if (disagreeListener != null){
                    disagreeListener.onDisagree(this);
                }
                dismiss();
                break;
            }
            case R.id.tv_mod_agree:{
                if (agreeListener != null){
                    agreeListener.onAgree(this);
                }
                dismiss();
                break;
            }
        }
    }
}
