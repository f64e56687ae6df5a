/*
 * Runs as an AsyncTask given a file path in params[0]. The background loop reads whatever bytes
 * the file holds so far, writes whole 16-bit samples to a streaming AudioTrack and publishes each
 * new whole second played. onProgressUpdate and onPostExecute pass the seconds and the finish to
 * the listener on the UI thread. The finally block closes the file and releases the track on every
 * exit.
 */
package com.example.soundproject.task;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;

import com.example.soundproject.commons.LogTool;

import java.io.FileInputStream;

/**
 * 边接收边播放：跟随读取 MessageTransmit 正在写入的 PCM 文件（16位单声道44.1kHz），写入 AudioTrack。
 * 取消后，或数据放完且约3秒没有新数据时结束。
 */
public class AudioPlayTask extends AsyncTask<String, Integer, Void> {
    private static final String TAG = "AudioPlayTask";
    private static final int SAMPLE_RATE = 44100;
    /**
     * Two bytes per mono 16-bit sample: 44100 × 2 = 88200 bytes a second.
     */
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;
    private static final long IDLE_END_MS = 3000;

    public interface OnPlayListener {
        void onPlayFinish();
        void onPlayUpdate(int seconds);
    }

    private OnPlayListener mListener;

    public void setOnPlayListener(OnPlayListener listener) {
        mListener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        AudioTrack track = null;
        FileInputStream in = null;
        try {
            int minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, 8192), AudioTrack.MODE_STREAM);
            // Playback starts before any write, so each streamed chunk plays as soon as it is
            // written.
            track.play();
            in = new FileInputStream(params[0]);
            byte[] buf = new byte[8192];
            int pending = 0; //上次剩下的半个采样
            long total = 0;
            int reported = 0;
            long lastData = System.currentTimeMillis();
            while (!isCancelled()) {
                int n = in.read(buf, pending, buf.length - pending);
                if (n > 0) {
                    int avail = pending + n;
                    // Only an even byte count is written, so no sample is ever split. For example,
                    // 0 pending plus 8191 bytes read writes 8190 bytes and carries 1 byte to
                    // buf[0] for the next read.
                    int even = avail & ~1;
                    track.write(buf, 0, even);
                    pending = avail - even;
                    if (pending > 0) {
                        buf[0] = buf[even];
                    }
                    total += even;
                    lastData = System.currentTimeMillis();
                    // Counts whole seconds played, e.g. 176400 bytes / 88200 = 2; progress is
                    // published only when this number changes.
                    int seconds = (int) (total / BYTES_PER_SECOND);
                    if (seconds != reported) {
                        reported = seconds;
                        publishProgress(seconds);
                    }
                } else if (System.currentTimeMillis() - lastData >= IDLE_END_MS) {
                    break; //数据流已结束
                } else {
                    Thread.sleep(50);
                }
            }
        } catch (Exception e) {
            LogTool.d(TAG, "play: " + e.toString());
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
                LogTool.d(TAG, "close: " + e.toString());
            }
            if (track != null) {
                try {
                    track.stop();
                } catch (Exception e) {
                    LogTool.d(TAG, "stop: " + e.toString());
                }
                track.release();
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mListener != null) {
            mListener.onPlayUpdate(values[0]);
        }
    }

    // 取消时不回调：调用方已显示“侦听已结束”
    @Override
    protected void onPostExecute(Void result) {
        if (mListener != null) {
            mListener.onPlayFinish();
        }
    }
}
