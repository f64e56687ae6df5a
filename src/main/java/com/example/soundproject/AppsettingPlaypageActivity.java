/*
 * Plays one downloaded audio file named in the launching Intent, with pause and resume, seeking,
 * stepping to the previous or next download record, and a column spectrum drawn over the layout.
 * The Player created in onResume plays the audio and drives the seek bar and progress text. This
 * activity keeps the play state as the string "1" (playing) or "0" and the list index in position.
 * Previous and next requery every UserDown row and sort them newest-first by DownTime so that
 * position keeps pointing at the same entry. The database link is opened in onStart and onResume
 * and closed in onPause, so queries run only while the screen is resumed. Each newly loaded track
 * gets a fresh visualizer bound to the MediaPlayer's audio session.
 */
package com.example.soundproject;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.soundproject.commons.DateUtil;
import com.example.soundproject.commons.Player;
import com.example.soundproject.database.UserDownDBHelper;
import com.example.soundproject.entitys.UserDown;

import java.util.ArrayList;
import java.util.Collections;

import me.bogerchan.niervisualizer.NierVisualizerManager;
import me.bogerchan.niervisualizer.renderer.IRenderer;
import me.bogerchan.niervisualizer.renderer.columnar.ColumnarType1Renderer;

public class AppsettingPlaypageActivity extends AppCompatActivity implements View.OnClickListener, Player.onCompletionListener, SeekBar.OnSeekBarChangeListener {
    //播放控制
    private ImageButton audio_normal_stop, audio_normal_previous, audio_normal_next;//停止、上一集、下一集
    private TextView text_normal_soundseek, text_audio_title;//播放进度、标题
    private SeekBar audio_seek_bar;//进度条
    private Player mPlayer;//播放器
    /**
     * FilePlayState starts from the "FilePlayState" extra and is then flipped between "1" and "0"
     * by the stop button, navigation and completion; FilePath is the file that a first press of
     * the stop button will load.
     */
    private String FilePlayState, FilePath;//播放文件状态、路径
    private ArrayList<UserDown> userDowns;//數據庫訪問
    private UserDownDBHelper mHelper;//數據庫連接
    /**
     * Index into the newest-first download list; it starts from the "position" extra and must
     * match the order used by the screen that launched this one.
     */
    private int position;//播放列表当前位置

    //波形控制
    NierVisualizerManager visualizerManager;
    private SurfaceView nvsurfaceview;
    /**
     * Session id most recently handed to the visualizer; being static, it is shared by every
     * instance of this activity.
     */
    static int audioSessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appsetting_playpage);
        text_audio_title = (TextView) findViewById(R.id.text_audio_title);
        audio_seek_bar = (SeekBar) findViewById(R.id.audio_seek_bar);
        audio_seek_bar.setOnSeekBarChangeListener(this);

        audio_normal_previous = (ImageButton) findViewById(R.id.audio_normal_previous);
        audio_normal_previous.setOnClickListener(this);
        audio_normal_stop = (ImageButton) findViewById(R.id.audio_normal_stop);
        audio_normal_stop.setOnClickListener(this);

        audio_normal_next = (ImageButton) findViewById(R.id.audio_normal_next);
        audio_normal_next.setOnClickListener(this);
        text_normal_soundseek = (TextView) findViewById(R.id.text_normal_soundseek);
        visualizerManager = new NierVisualizerManager();
        nvsurfaceview = (SurfaceView) findViewById(R.id.nvsurfaceview);
        // Putting the surface on top and making its pixels translucent lets the spectrum bars draw
        // over the rest of the layout while the empty areas stay see-through.
        nvsurfaceview.setZOrderOnTop(true);
        nvsurfaceview.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // RECORD_AUDIO is among the permissions checked, because Android's audio Visualizer needs
        // it to capture the session output.
        checkPermissions();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The read link opened here covers the first resume; later resumes reopen it in onResume
        // after onPause has closed it.
        mHelper = UserDownDBHelper.getInstance(this, 1);
        mHelper.openReadLink();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHelper.openReadLink();//onPause关闭了连接
        // The player is built only once, so coming back from a pause keeps the loaded track. The
        // Intent is read only at that point, so it cannot overwrite a track or position chosen
        // later with previous or next.
        if (mPlayer == null) {
            mPlayer = new Player(audio_seek_bar, text_normal_soundseek);
            //接收Intent传入的值
            getBundleInfo();
            mPlayer.setonCompletionListener(this);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        mHelper.closeLink();
    }

    //接收Intent传入的值
    private void getBundleInfo() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Nothing starts playing here; the file is only loaded when the stop button is pressed
        // while the player has no media URL yet.
        String filename = bundle.getString("filename");
        FilePath = bundle.getString("filepath");
        FilePlayState = bundle.getString("FilePlayState");
        position = bundle.getInt("position");
        text_audio_title.setText(filename);
    }

    //启动频谱显示
    public void startVisualizer() {
        //获取MediaPlayer的AudioSessionId
        int sessionId = mPlayer.mediaPlayer.getAudioSessionId();
        updateMusicVisualization(sessionId);
        audioSessionId = sessionId;
    }

    void updateMusicVisualization(final int AudioSessionId) {
        visualizerManagerInit(AudioSessionId);
        visualizerManager.start(nvsurfaceview,
                new IRenderer[]{
                        new ColumnarType1Renderer(),
                });
    }

    private void visualizerManagerInit(int AudioSessionId) {

        // The previous manager is released before a new one is made, so each track switch leaves
        // only one visualizer capturing audio.
        visualizerManager.release();//释放
        //初始化
        visualizerManager = new NierVisualizerManager();
        visualizerManager.init(AudioSessionId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.audio_normal_stop:
                try {
                    if (FilePlayState.equals("1"))//正在播放->暂停
                    {
                        mPlayer.pause();
                        FilePlayState = "0";
                        audio_normal_stop.setBackgroundResource(R.drawable.btn_play);
                        audio_normal_stop.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        visualizerManager.pause();
                    } else {
                        // An empty mediaurl means nothing has been loaded since the screen opened,
                        // so the Intent's file is loaded and a visualizer is attached. Otherwise
                        // the paused track and its visualizer simply resume.
                        if (TextUtils.isEmpty(mPlayer.mediaurl)) {
                            mPlayer.playUrl(FilePath);
                            startVisualizer();
                        } else {
                            mPlayer.play();
                            visualizerManager.resume();
                        }
                        //开始播放
                        FilePlayState = "1";
                        audio_normal_stop.setBackgroundResource(R.drawable.btn_pause);
                        audio_normal_stop.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.audio_normal_next:
                //播放下一集
                userDowns = mHelper.query("1=1");
                // Comparing o2 against o1 puts the later DownTime first, e.g. a file downloaded at
                // 10:05 sorts before one downloaded at 09:30.
                Collections.sort(userDowns, (o1, o2) -> DateUtil.stringToDate(o2.DownTime).compareTo(DateUtil.stringToDate(o1.DownTime)));//与下载列表同序，position才对得上
                if (userDowns != null && userDowns.size() > 0) {
                    // Example with 3 records: from position 1, next moves to 2, plays it and shows
                    // the last-file toast because 2 equals size-1. A second press gives 3, which
                    // takes the else branch, resets position to 2 and grays out next.
                    position = position + 1;
                    if (position < userDowns.size()) {
                        String FileName = userDowns.get(position).FileName;
                        text_audio_title.setText(FileName);
                        FilePath = userDowns.get(position).FilePath;
                        mPlayer.playUrl(FilePath);
                        FilePlayState = "1";
                        audio_normal_stop.setBackgroundResource(R.drawable.btn_pause);
                        // Re-evaluates both buttons for the new index, e.g. this re-enables
                        // previous after leaving index 0.
                        setBtnState();
                        startVisualizer();
                        if (position == userDowns.size() - 1)
                            Toast.makeText(this, "这是最后一个音频文件！", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "这是最后一个音频文件！", Toast.LENGTH_SHORT).show();
                        position = userDowns.size() - 1;
                        audio_normal_next.setEnabled(false);
                        audio_normal_next.setBackgroundResource(R.drawable.audio_next_gray);

                    }
                } else {
                    // With no download records left there is nothing to step to, so the page
                    // closes.
                    finish();
                }
                break;

            case R.id.audio_normal_previous:
                //播放上一集
                userDowns = mHelper.query("1=1");
                Collections.sort(userDowns, (o1, o2) -> DateUtil.stringToDate(o2.DownTime).compareTo(DateUtil.stringToDate(o1.DownTime)));//与下载列表同序，position才对得上
                if (userDowns != null && userDowns.size() > 0) {

                    // Mirrors next: from 1 the index goes to 0, which plays and shows the
                    // first-file toast. From 0 it becomes -1, which resets it to 0 and grays out
                    // previous.
                    position = position - 1;
                    if (position >= 0) {
                        String FileName = userDowns.get(position).FileName;
                        text_audio_title.setText(FileName);
                        FilePath = userDowns.get(position).FilePath;
                        mPlayer.playUrl(FilePath);
                        FilePlayState = "1";
                        audio_normal_stop.setBackgroundResource(R.drawable.btn_pause);
                        mPlayer.playUrl(FilePath);
                        setBtnState();
                        startVisualizer();
                        if (position == 0)
                            Toast.makeText(this, "这是第一个音频文件！", Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(this, "这是第一个音频文件！", Toast.LENGTH_SHORT).show();
                        position = 0;
                        audio_normal_previous.setEnabled(false);
                        audio_normal_previous.setBackgroundResource(R.drawable.audio_previous_gray);
                    }
                } else {
                    finish();
                }
                break;
            default:

                break;
        }

    }

    //next和pervious按钮优化
    private void setBtnState() {
        //设置上一集下一集的可点击状态
        if (position == 0) {
            audio_normal_previous.setEnabled(false);
            audio_normal_previous.setBackgroundResource(R.drawable.audio_previous_gray);
        } else {
            audio_normal_previous.setEnabled(true);
            audio_normal_previous.setBackgroundResource(R.drawable.audio_previous);
        }
        // userDowns is filled only by the previous and next branches; they call this method after
        // querying, so the list is always loaded by the time it is read here.
        if (position == userDowns.size() - 1) {
            audio_normal_next.setEnabled(false);
            audio_normal_next.setBackgroundResource(R.drawable.audio_next_gray);
        } else {
            audio_normal_next.setEnabled(true);
            audio_normal_next.setBackgroundResource(R.drawable.audio_next);
        }
    }

    @Override
    public void onCompletion() {
        // Resetting the state and icon makes the next press of the stop button take the play
        // branch. Since mediaurl is already set, that press calls play() instead of reloading the
        // file.
        FilePlayState = "0";
        audio_normal_stop.setBackgroundResource(R.drawable.btn_play);
        audio_normal_stop.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeking happens only while playing. Progress is treated as a percentage of the duration
        // and multiplied before dividing, e.g. progress 25 on a 200000 ms track seeks to 50000 ms.
        if (FilePlayState.equals("1")) {
            int progress = audio_seek_bar.getProgress();
            int currentSeek = progress * mPlayer.mediaPlayer.getDuration() / 100;
            mPlayer.mseekto(currentSeek);
        }
    }

    //生命周期onDestroy()
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops playback and frees the visualizer's capture when the screen is destroyed.
        mPlayer.stop();
        visualizerManager.release(); //释放
    }

    /*
    * 授权相关
    * */
    public void checkPermissions() {
        // Runtime permission checks exist only from Android 6.0 (API 23); on older versions these
        // permissions are granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean per = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) &&
                    (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED)
                    && (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED);

            Log.i("权限获取"," ： "+per);
            // If any one of the three checked permissions is missing, all five listed permissions
            // are requested together, including both location permissions, and the result comes
            // back with request code 102.
            if(!per){
                String[] needPermissions = {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO
                };
                this.requestPermissions(needPermissions,102);
            }
        }
    }
}
