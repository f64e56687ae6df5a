/*
 * Plays one camera stream full screen in landscape with the EZUIKit player. onCreate reads an
 * access token and a stream address from the intent and gives the player a centred spinner as
 * loading view. It initialises the kit, sets the token and registers a callback that starts
 * playback once the player is prepared. Then it sets the URL and starts playing. Playback then
 * follows the lifecycle: onStop halts it, onRestart resumes it and onDestroy releases the player.
 */
package com.example.soundproject;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.example.soundproject.globals.MyApplication;
import com.ezvizuikit.open.EZUIError;
import com.ezvizuikit.open.EZUIKit;
import com.ezvizuikit.open.EZUIPlayer;

import java.util.Calendar;

public class VideoLandscapeActivity extends AppCompatActivity {

    private static final String TAG = "VideoLandscapeActivity";

    private EZUIPlayer mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏显示
        setContentView(R.layout.activity_video_landscape);
        mPlayer = (EZUIPlayer) findViewById(R.id.mPlayer);
        //获取传递过来的数据
        getBundleInfo();
    }

    /**
     * Setup runs only from onCreate. After onStop halts playback, onRestart starts it again when
     * the screen returns.
     */
    private void getBundleInfo() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Both extras are read without a null check, so the launching screen must supply token and
        // viewAddress.
        String accessToken = bundle.getString("token");
        String viewAddress = bundle.getString("viewAddress");

        //初始化播放器
        ProgressBar progressBar = new ProgressBar(getApplicationContext());
        // The spinner is centred in the player's layout and shown by the player while the stream
        // loads.
        RelativeLayout.LayoutParams progressParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressParam);
        mPlayer.setLoadingView(progressBar);
        //使用固定的appkey初始化
        EZUIKit.initWithAppKey(MyApplication.getInstance(), "YOUR_EZVIZ_APP_KEY");
        //设置传过来的accessToken
        EZUIKit.setAccessToken(accessToken);

        //监听视频播放状态,准备完成后开始播放
        mPlayer.setCallBack(new EZUIPlayer.EZUIPlayerCallBack() {
            @Override
            public void onPlaySuccess() {
            }

            @Override
            public void onPlayFail(EZUIError ezuiError) {
                // Failures are only logged; the screen shows no message and nothing retries.
                Log.e(TAG, "onPlayFail: " + ezuiError.toString());
            }

            @Override
            public void onVideoSizeChange(int width, int height) {

            }

            @Override
            public void onPrepared() {
                // Playback is started both here and right after setUrl below.
                mPlayer.startPlay();
            }

            @Override
            public void onPlayTime(Calendar time) {

            }

            @Override
            public void onPlayFinish() {

            }
        });

        mPlayer.setUrl(viewAddress);
        mPlayer.startPlay();
    }

    //停止播放视频
    @Override
    protected void onStop() {
        super.onStop();
        mPlayer.stopPlay();
    }

    //返回界面时重新播放视频
    @Override
    protected void onRestart() {
        super.onRestart();
        mPlayer.startPlay();
    }

    //清除播放相关数据
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs once when the activity ends, after any onStop that already halted playback.
        mPlayer.releasePlayer();
    }
}
