/*
 * Drives one MediaPlayer with three flags: mPreparing while prepareAsync runs, mPrepared once the
 * source is ready, and mPlayWhenReady for whether onPrepared should start playback. playUrl resets
 * or creates the player and loads a source, and onPrepared starts it if wanted. mTicker, posted on
 * the main looper, refreshes the seek bar and time text every 500 ms while playing. pause,
 * completion and stop remove the ticker, and onError clears both ready flags so the next play()
 * loads the URL again. stop releases the player, and a later playUrl builds a new one.
 */
package com.example.soundproject.commons;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * MediaPlayer封装：播放网络地址或本地文件，播放时在主线程更新进度条(0~100)和时间。
 * 不给SeekBar设置监听，拖动由页面自己处理并调用mseekto。
 */
public class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "Player";

    public interface onCompletionListener {
        void onCompletion();
    }

    public MediaPlayer mediaPlayer;
    public String mediaurl;

    private final SeekBar mSeekBar;
    private final TextView mTimeText;
    /**
     * Bound to the main looper so the ticker and the completion callback update views on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private onCompletionListener mListener;
    private boolean mPrepared;//已准备好
    private boolean mPreparing;//准备中
    private boolean mPlayWhenReady;//准备好后开始播放

    //定时刷新进度
    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            mHandler.postDelayed(this, 500);
        }
    };

    public Player(SeekBar seekBar, TextView timeText) {
        mSeekBar = seekBar;
        mTimeText = timeText;
        mSeekBar.setMax(100);
    }

    public void setonCompletionListener(onCompletionListener listener) {
        mListener = listener;
    }

    //播放地址或本地路径
    public void playUrl(String url) {
        mediaurl = url;
        // The old ticker is stopped before reset, so it does not query the player while it is
        // being reset.
        mHandler.removeCallbacks(mTicker);
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        } else {
            // reset returns the existing player to the idle state, which setDataSource requires.
            mediaPlayer.reset();
        }
        mPrepared = false;
        mPreparing = false;
        mPlayWhenReady = true;
        mSeekBar.setProgress(0);
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
            // mPreparing is set only after prepareAsync returns. If setDataSource or prepareAsync
            // throws, both flags stay false, so a later play() tries the URL again.
            mPreparing = true;
        } catch (Exception e) {
            Log.d(TAG, "playUrl " + url + " failed: " + e);
        }
    }

    //继续播放，播放完成后从头播放
    public void play() {
        mPlayWhenReady = true;
        // A prepared player is started and the ticker restarted once. A player neither prepared
        // nor preparing, for example after an error, is reloaded from the saved URL. While
        // preparation is still running, the flag set above is enough for onPrepared to start
        // playback.
        if (mPrepared) {
            mediaPlayer.start();
            mHandler.removeCallbacks(mTicker);
            mHandler.post(mTicker);
        } else if (!mPreparing && !TextUtils.isEmpty(mediaurl)) {
            playUrl(mediaurl);
        }
    }

    public void pause() {
        mPlayWhenReady = false;
        mHandler.removeCallbacks(mTicker);
        // isPlaying is asked only of a prepared player.
        if (mPrepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    //释放播放器，未播放过时也可调用
    public void stop() {
        // Passing null removes every pending task, including a completion callback that
        // onCompletion has posted but not yet run.
        mHandler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mPrepared = false;
        mPreparing = false;
    }

    public void mseekto(int msec) {
        // A seek made before preparation is dropped, not queued.
        if (mPrepared) {
            mediaPlayer.seekTo(msec);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPreparing = false;
        mPrepared = true;
        updateProgress();
        if (mPlayWhenReady) {
            // play() sees mPrepared already set here, so it starts the player and the ticker
            // without loading the URL again.
            play();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mHandler.removeCallbacks(mTicker);
        // After an error mPrepared is false, so the bar is not set to full and the duration is not
        // read from a player in its error state.
        if (mPrepared) {
            mSeekBar.setProgress(100);
            int duration = mp.getDuration();
            mTimeText.setText(formatTime(duration) + "/" + formatTime(duration));
        }
        // The listener runs as a posted task, after this callback returns.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onCompletion();
                }
            }
        });
    }

    //出错后下次play()重新加载；返回false时MediaPlayer会回调onCompletion
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onError " + what + "," + extra);
        mPrepared = false;
        mPreparing = false;
        return false;
    }

    private void updateProgress() {
        if (!mPrepared) {
            return;
        }
        int position = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();
        // The multiplication is done in long so that position times 100 cannot overflow an int on
        // long media; for example, 90,000 of 180,000 ms gives 50. A duration of 0 or less, when
        // the length is unknown, shows 0.
        mSeekBar.setProgress(duration > 0 ? (int) (position * 100L / duration) : 0);
        mTimeText.setText(formatTime(position) + "/" + formatTime(duration));
    }

    private static String formatTime(int msec) {
        // Negative values clamp to 0. For example, 125,400 ms becomes 125 s and shows "02:05".
        // Minutes are not capped, so 100 minutes shows "100:00".
        int sec = Math.max(msec, 0) / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d", sec / 60, sec % 60);
    }
}
