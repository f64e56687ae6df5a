// Stand-in for the EZUIKit cloud camera player view: plays no video; shows the address in a plain panel
// and reports onPrepared / onPlaySuccess / onPlayFail to the callback at once.
package com.ezvizuikit.open;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

public class EZUIPlayer extends RelativeLayout {

    /**
     * This stub only ever calls onPrepared, onPlaySuccess and onPlayFail; the SDK's playback
     * reports through onVideoSizeChange, onPlayTime and onPlayFinish never come.
     */
    public interface EZUIPlayerCallBack {
        void onPlaySuccess();

        void onPlayFail(EZUIError error);

        void onVideoSizeChange(int width, int height);

        void onPrepared();

        void onPlayTime(Calendar time);

        void onPlayFinish();
    }

    private final TextView panel;
    private View loadingView;
    private EZUIPlayerCallBack callBack;
    private String url;

    public EZUIPlayer(Context context) {
        this(context, null);
    }

    public EZUIPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        panel = new TextView(context);
        panel.setTextColor(Color.WHITE);
        panel.setGravity(Gravity.CENTER);
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The loading view is added hidden and is never shown.
     */
    public void setLoadingView(View view) {
        if (loadingView != null) removeView(loadingView);
        loadingView = view;
        if (view != null) {
            view.setVisibility(GONE);
            addView(view);
        }
    }

    public void setCallBack(EZUIPlayerCallBack callBack) {
        this.callBack = callBack;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
        panel.setText("视频地址: " + url);
        if (callBack != null) callBack.onPrepared();
    }

    public void startPlay() {
        String missing = TextUtils.isEmpty(url) ? "url" : TextUtils.isEmpty(EZUIKit.accessToken) ? "accessToken" : null;
        if (missing != null) {
            panel.setText("无法播放: 缺少 " + missing);
            if (callBack != null) callBack.onPlayFail(new EZUIError("missing " + missing));
        } else {
            panel.setText("播放中(无视频): " + url);
            if (callBack != null) callBack.onPlaySuccess();
        }
    }

    public void stopPlay() {
        panel.setText("已停止: " + (url == null ? "" : url));
    }

    public void releasePlayer() {
        callBack = null;
        url = null;
        panel.setText("");
    }
}
