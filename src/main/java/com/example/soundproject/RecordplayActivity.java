/*
 * Shows one recorded sound file: it plays the file from the server, shows its analysis images and
 * device photos, and lets the user download the file, copy its address, mark its state and ask the
 * server for amplitude and frequency values. onResume builds the Player once and calls
 * getBundleInfo, which reads the launching intent, builds every server URL, logs the view and
 * hides or shows controls by user level. Clicks reach onClick and onLongClick, which start
 * downloads or REST calls on background threads; those threads report back through runOnUiThread
 * toasts. playState ("1" playing, "0" not) and GetAreaValueFlag are shared between the handlers
 * and the threads. The log and download DB links are opened in onResume and closed in onPause.
 */
package com.example.soundproject;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bm.library.PhotoView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.example.soundproject.commons.DateUtil;
import com.example.soundproject.commons.Player;
import com.example.soundproject.database.UserDownDBHelper;
import com.example.soundproject.database.UserLogDBHelper;
import com.example.soundproject.entitys.ResultMsg;
import com.example.soundproject.entitys.SoundAlarmRecord;
import com.example.soundproject.entitys.UserDown;
import com.example.soundproject.entitys.UserLog;
import com.example.soundproject.globals.MyApplication;
import com.example.soundproject.receiver.NotificationReceiver;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Listens for taps, long presses, playback completion, seek bar drags and checkbox changes on its
 * own views, so each handler below switches on the view id to tell the sources apart.
 */
public class RecordplayActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, Player.onCompletionListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Rebuilt by each downloadFile call and then updated from that download's thread for progress,
     * so a later download replaces the builder an earlier thread is still updating.
     */
    private NotificationCompat.Builder builder;
    /**
     * Used both when the channel is created and when the builder is made, so notifications land on
     * the channel that createMessageNotificationChannel registers.
     */
    private static final String MESSAGES_CHANNEL = "messages";
    /** 通知管理器 */
    private NotificationManager notificationManager;
    /** 根据URL下载文件的连接 */
    private HttpURLConnection connection;

    /**
     * Handed to Player with tv_soundseek; onStopTrackingTouch treats its progress as a percentage
     * of the track length.
     */
    private SeekBar mSeekBar;
    private Player mPlayer;
    /**
     * "1" while playing and "0" otherwise; it starts with the "playmate" extra and is flipped by
     * stop, onCompletion and the handler below.
     */
    private String playState;
    private EditText mEditText;
    private ImageView image_sound, image_soundall, image_shft;
    private TextView tv_record_name, tv_record_remark, tv_file_tempmax, tv_file_tempavg, tv_soundseek, tv_file_hztitle, tv_wav_pinpu;
    private TextView tv_file_SoundFileState, tv_file_LowState, tv_file_MiddleState, tv_file_HighState;
    private EditText edit_bsound_starttime, edit_bsound_endtime, edit_file_starttime;
    private EditText edit_diagnostic_opinion;
    private EditText edit_file_frestarttime, edit_file_frestart, edit_file_freend;
    private Button btn_file_down, btn_setnormal, btn_seterror, btn_setstop, btn_bsoundset, btn_getfileareavalue, btn_oldfile_down, btn_getfilefrevalue, btn_submit_opinion;
    private ImageButton btn_stop;
    private TextView txt_recordplay_title, tv_recordplay_codetitle;
    private UserLogDBHelper mHelper;
    private LinearLayout ll_setbsound, ll_areavalueget, ll_frevalueget, ll_diagnostic_opinion;
    private CheckBox ck_warning, ck_no_warning;
    private SeekBar seekBar_pro;
    private String record_name;
    /**
     * Stays empty until getBundleInfo reads the "soundfileid" extra; every server call that marks
     * or analyses the file sends it as a query parameter.
     */
    private String SoundFileID = "";
    private String phone;
    /**
     * Index 0 is the "-all" image, 1 the "-ft" image and 2 the "-ftlog" image; the whole array and
     * a position go to ImageViewFillActivity so it can page between them.
     */
    private String[] arrayPictures = new String[3];
    /**
     * Filled with two device image URLs only when the "pointcodeimasrc2flag" entry is "1";
     * otherwise the pager that reads it is hidden.
     */
    private String[] ArrayDevPics = new String[2];
    private String SoundPointCode;
    private String soundfilepath;
    private String OldSoundfilepath;
    private ViewPager mPager;
    private int index;
    /**
     * True while an amplitude or frequency request is running. Both request buttons share it, so
     * only one such request runs at a time. The request thread sets it back to false on every
     * outcome.
     */
    private boolean GetAreaValueFlag;
    /**
     * path serves the original recordings and DeNoisepath the denoised ones; getBundleInfo appends
     * station, point, time and file name parts to them.
     */
    private String path = "http://" + MessageTransmit.SOCKET_IP + "/ExampleNetFile/SoundFiles/", pathhttps = "https://" + MessageTransmit.SOCKET_IP + "/ExampleNetFile/SoundFiles/", DeNoisepath = "http://" + MessageTransmit.SOCKET_IP + "/ExampleNetFile/SoundDeNoiseFiles/";
    private float touchDownX, touchUpX;
    /**
     * Reloaded in full by downloadFile on every call, for its duplicate file name check.
     */
    private ArrayList<UserDown> userDowns;
    private UserDownDBHelper downDBHelper;

    /**
     * onCheckedChanged sets it and SubmitDiagnostic's record sends it as IsWarn. Unticking a box
     * leaves it as it was, so it keeps the value of the last box ticked.
     */
    private String selected = "0";//1:报警,0:不报警

    /**
     * When a message arrives, it starts playing the URL in mEditText and switches the state and
     * the button icon to "playing".
     */
    Handler myhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mPlayer.playUrl(mEditText.getText().toString().trim());
            playState = "1";
            btn_stop.setImageResource(R.drawable.btn_pause);
            btn_stop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

    };

    /**
     * 当活动第一次被创建的时候会调用这个方法。一般会在这个方法中完成活动的初始化操作，比如：加载布局、绑定事件等
     * 方法会在每次去重建活动的时候调用
     * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binds every view and registers this activity as the listener. Data loading is left to
        // onResume, after mPlayer exists.
        super.onCreate(savedInstanceState);
        //加载页面
        setContentView(R.layout.activity_recordplay);
        //获取当前窗口
        Window window = getWindow();
        //保持屏幕常亮
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ll_setbsound = findViewById(R.id.ll_setbsound);
        ll_areavalueget = findViewById(R.id.ll_areavalueget);
        ll_frevalueget = findViewById(R.id.ll_frevalueget);
        ll_diagnostic_opinion = findViewById(R.id.ll_diagnostic_opinion);//诊断意见
        image_sound = findViewById(R.id.image_sound);
        image_soundall = findViewById(R.id.image_soundall);
        image_shft = findViewById(R.id.image_shft);
        //设置图片点击事件
        image_sound.setOnClickListener(this);
        image_soundall.setOnClickListener(this);
        image_shft.setOnClickListener(this);
        //获取设置滑动条ID
        mSeekBar = findViewById(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(this);
        //随动条
        seekBar_pro = findViewById(R.id.fileshow_seekbar);
        //获取设置编辑框ID
        mEditText = findViewById(R.id.editText);
        tv_file_hztitle = findViewById(R.id.tv_file_hztitle);
        tv_wav_pinpu = findViewById(R.id.tv_wav_pinpu);
        tv_record_name = findViewById(R.id.tv_record_name);
        tv_record_remark = findViewById(R.id.tv_record_remark);
        tv_file_tempmax = findViewById(R.id.tv_file_tempmax);
        tv_file_tempavg = findViewById(R.id.tv_file_tempavg);
        tv_soundseek = findViewById(R.id.tv_soundseek);
        tv_file_SoundFileState = findViewById(R.id.tv_file_SoundFileState);
        tv_file_LowState = findViewById(R.id.tv_file_LowState);
        tv_file_MiddleState = findViewById(R.id.tv_file_MiddleState);
        tv_file_HighState = findViewById(R.id.tv_file_HighState);
        edit_bsound_starttime = findViewById(R.id.edit_bsound_starttime);
        edit_bsound_endtime = findViewById(R.id.edit_bsound_endtime);
        edit_file_starttime = findViewById(R.id.edit_file_starttime);
        edit_diagnostic_opinion = findViewById(R.id.edit_diagnostic_opinion);//专栏分析意见

        edit_file_frestarttime = findViewById(R.id.edit_file_frestarttime);
        edit_file_frestart = findViewById(R.id.edit_file_frestart);
        edit_file_freend = findViewById(R.id.edit_file_freend);
        //播放按钮
        btn_stop = findViewById(R.id.btn_stop);
        txt_recordplay_title = findViewById(R.id.txt_recordplay_title);
        tv_recordplay_codetitle = findViewById(R.id.tv_recordplay_codetitle);

        // The download button takes a tap (download) and a long press (copy its URL); onLongClick
        // returns true, so a long press does not also start a download.
        btn_file_down = findViewById(R.id.btn_file_down);
        btn_file_down.setOnClickListener(this);
        btn_file_down.setOnLongClickListener(this);
        btn_oldfile_down = findViewById(R.id.btn_oldfile_down);
        btn_oldfile_down.setOnClickListener(this);
        btn_oldfile_down.setOnLongClickListener(this);
        // The three file state buttons respond only to long press and are sent to SetNormalFile
        // with codes "1", "3" and "4".
        btn_setnormal = findViewById(R.id.btn_setnormal);
        btn_setnormal.setOnLongClickListener(this);
        btn_seterror = findViewById(R.id.btn_seterror);
        btn_seterror.setOnLongClickListener(this);
        btn_setstop = findViewById(R.id.btn_setstop);
        btn_setstop.setOnLongClickListener(this);
        btn_bsoundset = findViewById(R.id.btn_bsoundset);
        btn_bsoundset.setOnClickListener(this);
        btn_getfileareavalue = findViewById(R.id.btn_getfileareavalue);
        btn_getfileareavalue.setOnClickListener(this);
        btn_getfilefrevalue = findViewById(R.id.btn_getfilefrevalue);
        btn_getfilefrevalue.setOnClickListener(this);
        // Both checkboxes report to onCheckedChanged, which keeps at most one of them ticked.
        ck_warning = findViewById(R.id.ck_warning);
        ck_warning.setOnCheckedChangeListener(this);
        ck_no_warning = findViewById(R.id.ck_no_warning);
        ck_no_warning.setOnCheckedChangeListener(this);
        btn_submit_opinion = findViewById(R.id.btn_submit_opinion);//诊断意见提交
        btn_submit_opinion.setOnClickListener(this);

        // Starts false so the first amplitude or frequency request is allowed.
        GetAreaValueFlag = false;

        //设置图片之间的距离
        mPager = findViewById(R.id.pager_sounddevimg);
        // Converts 15 dp to pixels; for example, at density 2.0 the gap between pages is 30 px.
        mPager.setPageMargin((int) (15 * getResources().getDisplayMetrics().density));

        //获取登录账户信息
        phone = MyApplication.getInstance().mInfoMap.get("phone");
    }

    /**
     * 当活动准备好和用户进行交互的时候调用，此时活动一定位于返回栈的栈顶，并且处于运行状态
     * */
    @Override
    protected void onResume() {
        // The DB links are reopened on every resume because onPause closes them.
        super.onResume();
        mHelper = UserLogDBHelper.getInstance(RecordplayActivity.this, 1);
        downDBHelper = UserDownDBHelper.getInstance(RecordplayActivity.this, 1);
        mHelper.openReadLink();
        downDBHelper.openReadLink();
        // The null check makes the Player, the intent parsing and the "view" log run only once per
        // activity instance. Coming back from the image viewer reopens the DB links only, without
        // reloading.
        if (mPlayer == null) {
            mPlayer = new Player(mSeekBar, tv_soundseek);
            mPlayer.setonCompletionListener(this);
            getBundleInfo();
            tv_record_name.setText(record_name);
        }

    }

    /**
     * 获取传入的数据并加载页面内容
     * */
    private void getBundleInfo() {
        // One try block guards the whole load. A missing extra, a null flag or a point code or
        // record name that is too short throws. Everything after that point (images, pager, level
        // checks) is skipped and only a stack trace is printed.
        try {
            //获取活动用于传递数据Bundle
            Bundle bundle = getIntent().getExtras();
            //获取关键数据并设置指定位置
            record_name = bundle.getString("title");
            playState = bundle.getString("playmate");
            String station_code = bundle.getString("gathercode");
            String point_code = bundle.getString("pointcode");
            String filetempmax = bundle.getString("filetempmax");
            String filetempavg = bundle.getString("filetempavg");
            String DeNoiseFlag = bundle.getString("denoiseflag");
            String recordtime = bundle.getString("recordtime");
            String SoundFileRemark = bundle.getString("soundfileremark");
            bundle.getString("soundfilestate");
            bundle.getString("lowstate");
            bundle.getString("middlestate");
            bundle.getString("highstate");

            // Kept for SubmitDiagnostic, which has no access to the bundle.
            SoundPointCode = point_code;

            // An empty or missing remark hides the remark line instead of showing just the "备注："
            // label.
            if (TextUtils.isEmpty(SoundFileRemark)) {
                tv_record_remark.setVisibility(View.GONE);
            } else {
                tv_record_remark.setVisibility(View.VISIBLE);
                tv_record_remark.setText("备注：" + SoundFileRemark);
            }
            SoundFileID = bundle.getString("soundfileid");

            // Needs a non-null "denoiseflag", a point code of at least 11 characters and a record
            // name of at least 21. For example, with station "A", a point code whose 11th
            // character is "3" and recordtime "R", the denoised URL is DeNoisepath + "A/3/R/" +
            // the first 21 characters of the name + "-denoise.wav".
            if (DeNoiseFlag.equals("1")) {
                soundfilepath = DeNoisepath + station_code + "/" + point_code.substring(10, 11) + "/" + recordtime + "/" + this.record_name.substring(0, 21) + "-denoise.wav";
            } else {
                soundfilepath = path + station_code + "/" + point_code.substring(10, 11) + "/" + recordtime + "/" + this.record_name;
            }
            // Always the original, non-denoised URL whatever the flag; the original file download
            // and copy actions use it.
            OldSoundfilepath = path + station_code + "/" + point_code.substring(10, 11) + "/" + recordtime + "/" + this.record_name;
            // The player, the download and the copy action read the address back from this field,
            // so what is in the field is what gets played or fetched.
            mEditText.setText(soundfilepath);

            tv_file_tempmax.setText("温度最大值：" + filetempmax + "℃");
            tv_file_tempavg.setText("温升值：" + filetempavg + "℃");

            //获取账户信息
            MyApplication application = MyApplication.getInstance();
            //获取标识
            String flag = application.mInfoMap.get("pointcodeimasrc2flag");
            // mInfoMap is keyed by the point code itself for the device title. That title also
            // becomes the notification title and the download file name prefix.
            String str_dev_title = application.mInfoMap.get(point_code);
            txt_recordplay_title.setText(str_dev_title);
            tv_recordplay_codetitle.setText(point_code);

            phone = application.mInfoMap.get("phone");

            // Logs opening the page as operation "1"; play logs "2", downloads "3" and state
            // changes "4".
            UserLog log = new UserLog();
            log.SoundPointCode = point_code;
            log.UserPhone = phone;
            log.FileName = bundle.getString("title");
            log.OperationType = "1";
            mHelper.insert(log);

            //加载用户自定义权限
            Map<String, Integer> p_userlevelMap = application.p_userlevelMap;
            int UserLevel = 0;
            // The level is looked up by the point code's first 9 characters. When that key is
            // missing, LoadViewByUserLevel is not called and the layout's own visibility stays.
            if (p_userlevelMap.containsKey(point_code.substring(0, 9))) {
                UserLevel = p_userlevelMap.get(point_code.substring(0, 9));
                LoadViewByUserLevel(UserLevel);
            }
            // Throws if the flag entry is missing, which aborts the rest of the load through the
            // catch.
            if (flag.equals("1")) { //加载设备图片
                mPager.setVisibility(View.VISIBLE);
                // The two device images differ only by the "_2" suffix and share the point's Icon
                // folder.
                ArrayDevPics[0] = "http://" + MessageTransmit.SOCKET_IP + "/ExampleNetFile/ImageFiles/" + point_code.substring(0, 9) + "/" + point_code.substring(10, 11) + "/Icon/" + point_code + ".png";
                ArrayDevPics[1] = "http://" + MessageTransmit.SOCKET_IP + "/ExampleNetFile/ImageFiles/" + point_code.substring(0, 9) + "/" + point_code.substring(10, 11) + "/Icon/" + point_code + "_2.png";
            } else {
                mPager.setVisibility(View.GONE);
            }

            // All three sound images share one prefix: image folder + 9 character code + 11th
            // character + "/SoundImage/" + the first 21 characters of the record name.
            String soundallpicture = "http://" + MessageTransmit.SOCKET_IP + "/ExampleNetFile/ImageFiles/" + point_code.substring(0, 9) + "/" + point_code.substring(10, 11) + "/SoundImage/" + this.record_name.substring(0, 21) + "-all.png";
            // The signature is keyed by the URL, so cached images are reused for this address and
            // shown under a "load" placeholder until they arrive.
            Glide.with(this).load(soundallpicture).signature(new ObjectKey(soundallpicture)).placeholder(R.drawable.load).into(image_soundall);
            String soundImagePrefix = "http://" + MessageTransmit.SOCKET_IP + "/ExampleNetFile/ImageFiles/" + point_code.substring(0, 9) + "/" + point_code.substring(10, 11) + "/SoundImage/" + this.record_name.substring(0, 21);
            arrayPictures[0] = soundallpicture;
            arrayPictures[1] = soundImagePrefix + "-ft.png";
            arrayPictures[2] = soundImagePrefix + "-ftlog.png";

            //载入特征信号分析图信息
            Glide.with(this).load(arrayPictures[1]).signature(new ObjectKey(arrayPictures[1])).placeholder(R.drawable.load).into(image_sound);
            index = 0;

            //载入频谱分析图信息
            Glide.with(this).load(arrayPictures[2]).signature(new ObjectKey(arrayPictures[2])).placeholder(R.drawable.load).into(image_shft);

            //加载设备图片
            mPager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return ArrayDevPics.length;
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }

                @Override
                public Object instantiateItem(final ViewGroup container, final int position) {
                    // Each page gets a new zoomable PhotoView, and a tap on it opens the full
                    // screen viewer at the same position with both device URLs.
                    PhotoView photoView = new PhotoView(RecordplayActivity.this);
                    photoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(RecordplayActivity.this, ImageViewFillActivity.class);
                            intent.putExtra("imagepath", ArrayDevPics[position]);
                            intent.putExtra("arraysrcs", ArrayDevPics);
                            intent.putExtra("imgposition", position);
                            startActivity(intent);
                        }
                    });
                    //使用glide添加
                    RequestOptions options = new RequestOptions().centerInside().placeholder(R.drawable.load);
                    Glide.with(RecordplayActivity.this).load(ArrayDevPics[position]).apply(options).into(photoView);
                    //添加到viewpager视图中
                    container.addView(photoView);
                    // The view itself is returned as the page key, which is why isViewFromObject
                    // can compare by identity.
                    return photoView;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    // Removing the page view here pairs with the addView in instantiateItem.
                    container.removeView((View) object);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 在活动不再可见的时候会调用这个方法
     * */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 在系统准备启动或者回复另一个活动的时候调用
     * */
    @Override
    protected void onPause() {
        // Closes the links opened in onResume.
        super.onPause();
        mHelper.closeLink();
        downDBHelper.closeLink();
    }

    /**
     * 这个方法会在活动被销毁之前调用，用于回收内存会调用
     * */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Player made in onResume when the activity goes away.
        mPlayer.stop();
    }

    /*
     * 播放方法
     *
     * */
    public void play(View view) {
        // Loads and plays the URL from mEditText, then logs operation "2" with the point code from
        // the intent. Any failure is only printed.
        try {
            mPlayer.playUrl(mEditText.getText().toString().trim());
            Bundle bundle = getIntent().getExtras();
            UserLog log = new UserLog();
            log.FileName = this.record_name.toString();
            log.SoundPointCode = bundle.getString("pointcode");
            log.OperationType = "2";
            log.UserPhone = phone;
            mHelper.insert(log);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion() {
        // Resets to not playing so the next stop() call resumes through the play path and the
        // button shows the play icon again.
        playState = "0";
        btn_stop.setImageResource(R.drawable.btn_play);
        btn_stop.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * 停止/播放方法
     *
     * */
    public void stop(View view) {
        try {
            // Toggles playback: when playState is "1" it pauses, otherwise it starts. An empty
            // mediaurl means nothing has been loaded yet, so it loads the field's URL; otherwise
            // it resumes the loaded track with play().
            if (playState.equals("1")) {
                //暂停
                mPlayer.pause();
                playState = "0";
                btn_stop.setImageResource(R.drawable.btn_play);
                btn_stop.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                if (TextUtils.isEmpty(mPlayer.mediaurl)) {
                    //尚未加载音频时按地址播放
                    mPlayer.playUrl(mEditText.getText().toString().trim());
                } else {
                    mPlayer.play();
                }

                playState = "1";
                btn_stop.setImageResource(R.drawable.btn_pause);
                btn_stop.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载音频文件
     *
     * */
    private void downloadFile(final String url, final String fileName) {
        // The duplicate check matches FileName across every stored download row ("1=1"). The row
        // is inserted right after the thread starts, so tapping again during a download also shows
        // "already downloaded". The failure path deletes the row so the file can be fetched again.
        try {
            userDowns = downDBHelper.query("1=1");
            int downlen = userDowns.size();
            if (downlen > 0) {
                for (int i = 0; i < downlen; i++) {
                    if (userDowns.get(i).FileName.equals(fileName)) {
                        Toast.makeText(RecordplayActivity.this, "该文件已下载！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
            //创建消息通知渠道
            createMessageNotificationChannel();
            builder = new NotificationCompat.Builder(this, MESSAGES_CHANNEL);
            String devtitle = txt_recordplay_title.getText().toString();
            Intent intent = new Intent(this, NotificationReceiver.class);
            // Tapping the notification sends a broadcast to NotificationReceiver; request code 0
            // with FLAG_UPDATE_CURRENT makes every download reuse one PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setSmallIcon(R.mipmap.lisen_lancher)
                    .setContentTitle(devtitle)
                    .setContentText(fileName)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true);
            //允许在主线程中进行网络操作
            StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(threadPolicy);
            //建立连接,新建一个URL对象
            URL target = new URL(url);
            // Held in a field so the worker thread can reach it; a later download replaces it.
            connection = (HttpURLConnection) target.openConnection();
            connection.setRequestMethod("GET");
            //设置连接超时和读取超时为50秒
            connection.setConnectTimeout(50000);
            connection.setReadTimeout(50000);
            //新建一个线程，连接并获取连接的流的数据
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BufferedInputStream bis = null;
                    DataOutputStream dos = null;
                    try {
                        //连接
                        connection.connect();
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            bis = new BufferedInputStream(connection.getInputStream());
                            //保存到应用内部存储目录，随着app卸载会同时清除掉
                            File savePath = getApplicationContext().getFilesDir();
                            File file = new File(savePath, fileName);
                            dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
                            int len;
                            byte[] buffer = new byte[1024];
                            //长度记录
                            long length = connection.getContentLength();
                            // currentProgress是当前已下载的字节数
                            int currentProgress = 0;
                            while ((len = bis.read(buffer)) != -1) {
                                dos.write(buffer, 0, len);//写入到本地的文件
                                currentProgress += len;//进行了累加，当前更新到哪里了
                                if (length > 0) {
                                    //长度不为0的情况，设置当前的进度
                                    int percent = (int) (((float) currentProgress / (float) length) * 100);
                                    builder.setProgress(100, percent, false);
                                    builder.setContentText("下载" + percent + "%");
                                    //重新显示
                                    notificationManager.notify(0, builder.build());
                                }
                            }
                            builder.setStyle(new NotificationCompat.BigTextStyle().bigText("下载完成,点击查看"));
                            notificationManager.notify(0, builder.build());
                            // The return skips the failure block; the finally still closes both
                            // streams first.
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (bis != null) {
                            try {
                                bis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (dos != null) {
                            try {
                                dos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    //下载失败：删除下载记录，可重新下载
                    runOnUiThread(() -> {
                        downDBHelper.openWriteLink().delete(UserDownDBHelper.TABLE_NAME, "FileName=?", new String[]{fileName});
                        btn_file_down.setEnabled(true);
                        Toast.makeText(RecordplayActivity.this, "文件" + fileName + "下载失败！", Toast.LENGTH_SHORT).show();
                    });
                }
            }).start();

            // Runs on the UI thread right after the worker starts, without waiting for it to
            // finish.
            Bundle bundle = getIntent().getExtras();
            UserDown userDown = new UserDown();
            userDown.FileName = fileName;
            userDown.UserPhone = phone;
            userDown.DownTime = DateUtil.getNowDateTime("yyyy-MM-dd HH:mm:ss");
            userDown.UserDownID = UUID.randomUUID().toString();
            // Built the same way as the worker's target file, so the stored path points at the
            // downloaded file.
            userDown.FilePath = getApplicationContext().getFilesDir() + "/" + fileName;
            downDBHelper.insert(userDown);

            UserLog log = new UserLog();
            log.FileName = fileName;
            log.SoundPointCode = bundle.getString("pointcode");
            log.UserPhone = phone;
            log.OperationType = "3";
            mHelper.insert(log);

            Toast.makeText(RecordplayActivity.this, "文件" + fileName + "正在下载！", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //创建消息通知渠道
    private void createMessageNotificationChannel() {
        // On Android 8.0 (API 26) and later a notification must have a channel. Creating a channel
        // whose id already exists does not add a second one, so this can run before every
        // download.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // 8.0 以上需要特殊处理（创建渠道id）, 安卓原生推荐AndroidX包中的NotificationCompat
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知渠道名称，支持国际化
            CharSequence name = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(MESSAGES_CHANNEL, name, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
    }

    //把文本复制到剪切板
    public void setClipboard(String info) {
        // Puts the text on the system clipboard as a plain text clip labelled "Label", replacing
        // the current primary clip.
        ClipboardManager clipboard =
                (ClipboardManager) getSystemService(RecordplayActivity.CLIPBOARD_SERVICE);
        //Creates a new text clip to put on the clipboard
        ClipData clip = ClipData.newPlainText("Label", info);
        //Set the clipboard's primary clip.
        clipboard.setPrimaryClip(clip);
    }

    /**
     * 打开浏览器
     * */
    private void OpenWenBrowser(String Value) {
        // Opens the given string as a URI with an ACTION_VIEW intent, letting the system choose
        // the app.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(Value);
        intent.setData(content_url);
        startActivity(intent);
    }

    /*
     * 点击事件处理
     * */
    @Override
    public void onClick(View v) {
        try {
            // Any exception from a branch, such as NumberFormatException from a non-numeric field,
            // is caught below and only printed.
            switch (v.getId()) {
                // Each image opens the viewer with all three sound image URLs and its own index: 0
                // overall, 1 feature, 2 spectrum.
                case R.id.image_sound: //查看音频图
                    //点击进入图片
                    Intent intent = new Intent(RecordplayActivity.this, ImageViewFillActivity.class);
                    intent.putExtra("imagepath", arrayPictures[1]);
                    intent.putExtra("arraysrcs", arrayPictures);
                    intent.putExtra("imgposition", 1);
                    startActivity(intent);
                    break;
                case R.id.image_soundall: //查看音频图
                    //点击进入图片
                    Intent allintent = new Intent(RecordplayActivity.this, ImageViewFillActivity.class);
                    allintent.putExtra("imagepath", arrayPictures[0]);
                    allintent.putExtra("arraysrcs", arrayPictures);
                    allintent.putExtra("imgposition", 0);
                    startActivity(allintent);
                    break;
                case R.id.image_shft: //查看频谱图
                    //点击进入图片
                    Intent shftintent = new Intent(RecordplayActivity.this, ImageViewFillActivity.class);
                    shftintent.putExtra("imagepath", arrayPictures[2]);
                    shftintent.putExtra("arraysrcs", arrayPictures);
                    shftintent.putExtra("imgposition", 2);
                    startActivity(shftintent);
                    break;
                case R.id.btn_file_down: //文件下载
                    // Asks for storage permissions with request code 1 and does nothing else on
                    // this tap; the user has to tap again once they are granted.
                    if (ContextCompat.checkSelfPermission(RecordplayActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(RecordplayActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(RecordplayActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    } else {
                        // The URL comes from mEditText, but the file name is the device title plus
                        // the last path part of soundfilepath. For example, ".../name-denoise.wav"
                        // becomes title + "name-denoise.wav".
                        downloadFile(mEditText.getText().toString().trim(), txt_recordplay_title.getText().toString() + soundfilepath.substring(soundfilepath.lastIndexOf("/") + 1));
                        // Disabled until the download fails; a successful download leaves it off.
                        btn_file_down.setEnabled(false);
                    }
                    break;
                case R.id.btn_oldfile_down: //原始文件下载
                    if (ContextCompat.checkSelfPermission(RecordplayActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(RecordplayActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(RecordplayActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    } else {
                        // The original file is named with the device title plus the shown record
                        // name, so it does not collide with the denoised file's name.
                        downloadFile(OldSoundfilepath, txt_recordplay_title.getText().toString() + tv_record_name.getText().toString());
                    }
                    break;
                case R.id.btn_bsoundset: //设置本底文件(提交)
                    String bsound_start = edit_bsound_starttime.getText().toString();
                    String bsound_end = edit_bsound_endtime.getText().toString();
                    if (TextUtils.isEmpty(bsound_start) || TextUtils.isEmpty(bsound_end)) {
                        Toast.makeText(RecordplayActivity.this, "请正确填写截取时间！", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Both values must be integers and the end must be greater than the start; for
                    // example, 5 to 3 and 5 to 5 are both rejected.
                    if (Integer.parseInt(bsound_end) <= Integer.parseInt(bsound_start)) {
                        Toast.makeText(RecordplayActivity.this, "请正确填写截取时间！", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    //获取用户账户Phone
                    String userPhone = MyApplication.getInstance().mInfoMap.get("phone");
                    SetBackFile(SoundFileID, Integer.parseInt(bsound_start), Integer.parseInt(bsound_end), userPhone);
                    break;
                case R.id.btn_getfileareavalue: //获取幅值数据
                    String areaStartTime = edit_file_starttime.getText().toString();
                    if (TextUtils.isEmpty(areaStartTime)) {
                        Toast.makeText(RecordplayActivity.this, "请正确填写截取时间！", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // While a value request is running, further taps on either request button are
                    // ignored silently.
                    if (!GetAreaValueFlag) {
                        GetAreaValueFlag = true;
                        GetFileAreaValue(SoundFileID, Integer.parseInt(areaStartTime));
                    }
                    break;
                case R.id.btn_getfilefrevalue: //获取频率截取数据
                    String freStartTime = edit_file_frestarttime.getText().toString();
                    if (TextUtils.isEmpty(freStartTime)) {
                        Toast.makeText(RecordplayActivity.this, "请正确填写截取时间！", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    String frestartstr = edit_file_frestart.getText().toString();
                    String freendstr = edit_file_freend.getText().toString();
                    if (TextUtils.isEmpty(frestartstr) || TextUtils.isEmpty(freendstr)) {
                        Toast.makeText(RecordplayActivity.this, "请正确填写开始频率和结束频率！", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Same rule as the background range: the end frequency must be greater than
                    // the start.
                    if (Integer.parseInt(freendstr) <= Integer.parseInt(frestartstr)) {
                        Toast.makeText(RecordplayActivity.this, "请正确填写开始频率和结束频率！", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if (!GetAreaValueFlag) {
                        GetAreaValueFlag = true;
                        // The last argument, 44100, is sent as the Frequency query parameter.
                        GetFileFreValue(SoundFileID, Integer.parseInt(freStartTime), Integer.parseInt(frestartstr), Integer.parseInt(freendstr), 44100);
                    }
                    break;
                case R.id.btn_submit_opinion://提交诊断意见
                    SoundAlarmRecord mSoundAlarmRecord = new SoundAlarmRecord();
                    mSoundAlarmRecord.Diagnostic = edit_diagnostic_opinion.getText().toString();//诊断意见
                    mSoundAlarmRecord.DiagnosticUser = phone;//这里是接收的登录参数传递过来的值
                    mSoundAlarmRecord.SoundPointCode = SoundPointCode;
                    // Marks the record as diagnosed and clears the message, sound and temperature
                    // alarm flags; only IsWarn follows the checkboxes.
                    mSoundAlarmRecord.IsDiagnostic = "1";
                    mSoundAlarmRecord.IsSendMsg = "0";
                    mSoundAlarmRecord.IsSoundAlarm = "0";
                    mSoundAlarmRecord.IsTempAlarm = "0";
                    mSoundAlarmRecord.IsWarn = selected;
                    mSoundAlarmRecord.Creator = phone;
                    mSoundAlarmRecord.Modifier = phone;
                    // Checked after the record is built; an empty opinion stops here, before any
                    // network call.
                    if (TextUtils.isEmpty(mSoundAlarmRecord.Diagnostic)) {
                        Toast.makeText(RecordplayActivity.this, "提交诊断意见不能为空！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    SubmitDiagnostic(mSoundAlarmRecord);
                    // Disabled until SubmitDiagnostic reports failure, which turns it back on.
                    btn_submit_opinion.setEnabled(false);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 长按事件处理
     * */
    @Override
    public boolean onLongClick(View v) {
        try {
            //获取用户账户Phone
            String phone = MyApplication.getInstance().mInfoMap.get("phone");
            switch (v.getId()) {
                case R.id.btn_oldfile_down: //复制原始文件地址
                    setClipboard(OldSoundfilepath);
                    Toast.makeText(RecordplayActivity.this, "文件地址已复制到剪切板！", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.btn_file_down: //复制文件地址
                    setClipboard(mEditText.getText().toString().trim());
                    Toast.makeText(RecordplayActivity.this, "文件地址已复制到剪切板！", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.btn_setnormal: //设置正常
                    SetNormalFile(SoundFileID, "1", phone);
                    break;
                case R.id.btn_seterror: //设置异常
                    SetNormalFile(SoundFileID, "3", phone);
                    break;
                case R.id.btn_setstop: //停机
                    SetNormalFile(SoundFileID, "4", phone);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning true consumes the long press, so the view's onClick does not also fire.
        return true;
    }

    /*
     * 根据用户权限等级显示或隐藏控件
     * */
    public void LoadViewByUserLevel(int UserLevel) {
        // Level 0 hides the spectrum and every editing control; level 1 shows only the spectrum
        // image and its label; level 2 or more also shows the state buttons, the background,
        // amplitude, frequency and opinion panels and the original file download.
        try {
            if (UserLevel >= 1) {
                image_shft.setVisibility(View.VISIBLE);
                tv_wav_pinpu.setVisibility(View.VISIBLE);
            } else {
                image_shft.setVisibility(View.GONE);
                tv_wav_pinpu.setVisibility(View.GONE);
            }
            if (UserLevel >= 2) {
                btn_setnormal.setVisibility(View.VISIBLE);
                btn_seterror.setVisibility(View.VISIBLE);
                btn_setstop.setVisibility(View.VISIBLE);
                btn_bsoundset.setVisibility(View.VISIBLE);
                ll_setbsound.setVisibility(View.VISIBLE);
                ll_areavalueget.setVisibility(View.VISIBLE);
                ll_frevalueget.setVisibility(View.VISIBLE);
                ll_diagnostic_opinion.setVisibility(View.VISIBLE);
                btn_oldfile_down.setVisibility(View.VISIBLE);
            } else {
                btn_setnormal.setVisibility(View.GONE);
                btn_seterror.setVisibility(View.GONE);
                btn_setstop.setVisibility(View.GONE);
                btn_bsoundset.setVisibility(View.GONE);
                ll_setbsound.setVisibility(View.GONE);
                ll_areavalueget.setVisibility(View.GONE);
                ll_frevalueget.setVisibility(View.GONE);
                ll_diagnostic_opinion.setVisibility(View.GONE);
                btn_oldfile_down.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /*
     * 提交诊断意见接口
     * */
    public void SubmitDiagnostic(final SoundAlarmRecord soundAlarmRecord) {
        // Serializes the whole record with Gson and POSTs it as JSON with the stored token as a
        // Bearer header. Only a Result of "1" counts as success. Any other result or any exception
        // falls through to the failure block, which shows a toast and enables the button again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                String json = gson.toJson(soundAlarmRecord);

                OkHttpClient okHttpClient = new OkHttpClient();
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);
                try {
                    String token = "Bearer " + MyApplication.getInstance().mInfoMap.get("token");
                    Request request = new Request.Builder().post(requestBody).url("http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundAlarmRecord/AlarmRecordInsert")
                            .addHeader("Authorization", token).build();
                    Call call = okHttpClient.newCall(request);
                    Response response = call.execute();
                    // string() reads the whole response body into memory before Gson parses it.
                    String rspData = response.body().string();
                    ResultMsg resultMsg = gson.fromJson(rspData, ResultMsg.class);
                    if (resultMsg.Result.equals("1")) {
                        runOnUiThread(() -> Toast.makeText(RecordplayActivity.this, "提交成功！", Toast.LENGTH_SHORT).show());
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //提交失败：提示并恢复提交按钮
                runOnUiThread(() -> {
                    Toast.makeText(RecordplayActivity.this, "提交失败！", Toast.LENGTH_SHORT).show();
                    btn_submit_opinion.setEnabled(true);
                });
            }
        }).start();
    }

    /*
     * 设置正常异常接口
     * */
    public void SetNormalFile(final String SoundFileID, final String SoundType, final String Phone) {
        // Sends the file id, state code and phone as query parameters on an empty form POST.
        // Operation "4" is logged before the result is checked, so it is recorded whether or not
        // the server accepts it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient();
                FormBody formBody = new FormBody.Builder().build();
                try {
                    String token = "Bearer " + MyApplication.getInstance().mInfoMap.get("token");
                    Request request = new Request.Builder().post(formBody).url("http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundNormalFile/SetNormalFileByFileID?SoundFileID=" + SoundFileID + "&SoundType=" + SoundType + "&Phone=" + Phone)
                            .addHeader("Authorization", token).build();
                    Call call = okHttpClient.newCall(request);
                    Response response = call.execute();
                    String rspData = response.body().string();
                    Gson gson = new Gson();
                    ResultMsg resultMsg = gson.fromJson(rspData, ResultMsg.class);
                    //获取用户信息
                    Bundle bundle = getIntent().getExtras();
                    UserLog log = new UserLog();
                    log.SoundPointCode = bundle.getString("pointcode");
                    log.UserPhone = phone;
                    // The logged file name is the full URL from mEditText, not the bare record
                    // name.
                    log.FileName = mEditText.getText().toString();
                    log.OperationType = "4";
                    mHelper.insert(log);

                    // Only a Result of "1" disables all three state buttons. Other results just
                    // show the server message, and exceptions show nothing.
                    if (resultMsg.Result.equals("1")) {
                        runOnUiThread(() -> {
                            Toast.makeText(RecordplayActivity.this, resultMsg.Message, Toast.LENGTH_SHORT).show();
                            //设置正常异常后setEnabled为false
                            btn_setnormal.setEnabled(false);
                            btn_seterror.setEnabled(false);
                            btn_setstop.setEnabled(false);
                        });
                    } else {
                        runOnUiThread(() -> Toast.makeText(RecordplayActivity.this, resultMsg.Message, Toast.LENGTH_SHORT).show());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /*
     * 根据文件获取幅值接口
     * */
    public void GetFileAreaValue(final String SoundFileID, final int starttime) {
        // Sends the file id and start time as query parameters. GetAreaValueFlag is cleared on
        // success, on a server error and on an exception, so the request buttons work again. Only
        // the exception path shows the fixed failure text; the others show the server's message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient();
                FormBody formBody = new FormBody.Builder().build();
                try {
                    String token = "Bearer " + MyApplication.getInstance().mInfoMap.get("token");
                    Request request = new Request.Builder().post(formBody).url("http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundFiles/GetFileAreaValue?SoundFileID=" + SoundFileID + "&StartTime=" + starttime)
                            .addHeader("Authorization", token).build();
                    Call call = okHttpClient.newCall(request);
                    Response response = call.execute();
                    String rspData = response.body().string();
                    Gson gson = new Gson();
                    ResultMsg resultMsg = gson.fromJson(rspData, ResultMsg.class);
                    if (resultMsg.Result.equals("1")) {
                        GetAreaValueFlag = false;
                        runOnUiThread(() -> Toast.makeText(RecordplayActivity.this, resultMsg.Message, Toast.LENGTH_SHORT).show());
                    } else {
                        GetAreaValueFlag = false;
                        runOnUiThread(() -> Toast.makeText(RecordplayActivity.this, resultMsg.Message, Toast.LENGTH_SHORT).show());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GetAreaValueFlag = false;
                    runOnUiThread(() -> Toast.makeText(RecordplayActivity.this, "获取幅值失败！", Toast.LENGTH_SHORT).show());
                }
            }
        }).start();
    }

    /*
     * 根据文件获取频率接口
     * */
    public void GetFileFreValue(final String SoundFileID, final int StartTime, final int StartRate, final int EndRate, final int Frequency) {
        // Sends the start time, frequency range and sample rate as query parameters.
        // GetAreaValueFlag is cleared on every outcome, as in GetFileAreaValue.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient();
                FormBody formBody = new FormBody.Builder().build();
                try {
                    String token = "Bearer " + MyApplication.getInstance().mInfoMap.get("token");
                    Request request = new Request.Builder().post(formBody).url("http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundFiles/GetFileAreaValueByRate?SoundFileID=" + SoundFileID + "&StartTime=" + StartTime + "&StartRate=" + StartRate + "&EndRate=" + EndRate + "&Frequency=" + Frequency)
                            .addHeader("Authorization", token).build();
                    Call call = okHttpClient.newCall(request);
                    Response response = call.execute();
                    String rspData = response.body().string();
                    Gson gson = new Gson();

                    ResultMsg resultMsg = gson.fromJson(rspData, ResultMsg.class);
                    if (resultMsg.Result.equals("1")) {
                        GetAreaValueFlag = false;
                        runOnUiThread(() -> Toast.makeText(RecordplayActivity.this, resultMsg.Message, Toast.LENGTH_SHORT).show());
                    } else {
                        GetAreaValueFlag = false;
                        runOnUiThread(() -> Toast.makeText(RecordplayActivity.this, resultMsg.Message, Toast.LENGTH_SHORT).show());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GetAreaValueFlag = false;
                    runOnUiThread(() -> Toast.makeText(RecordplayActivity.this, "获取频率数据失败！", Toast.LENGTH_SHORT).show());
                }
            }
        }).start();
    }

    /*
     *设置本底文件接口
     * */
    public void SetBackFile(final String SoundFileID, final int StartTime, final int EndTime, final String Phone) {
        // Sends the background range and phone as query parameters. Only a Result of "1" shows a
        // toast and disables the button; other results and exceptions leave the button as it was,
        // without a message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient();
                FormBody formBody = new FormBody.Builder().build();
                try {
                    String token = "Bearer " + MyApplication.getInstance().mInfoMap.get("token");
                    Request request = new Request.Builder().post(formBody).url("http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundNormalFile/SetBackgrondFileBySoundFile?SoundFileID=" + SoundFileID + "&StartTime=" + StartTime + "&EndTime=" + EndTime + "&Phone=" + Phone)
                            .addHeader("Authorization", token).build();
                    Call call = okHttpClient.newCall(request);
                    Response response = call.execute();
                    String rspData = response.body().string();
                    Gson gson = new Gson();
                    ResultMsg resultMsg = gson.fromJson(rspData, ResultMsg.class);
                    if (resultMsg.Result.equals("1")) {
                        runOnUiThread(() -> {
                            Toast.makeText(RecordplayActivity.this, resultMsg.Message, Toast.LENGTH_SHORT).show();
                            //让本底按钮不可被点击！
                            btn_bsoundset.setEnabled(false);
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /*
     * SeekBar状态改变
     * */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Reads mSeekBar rather than the seekBar parameter and mirrors its progress onto the
        // second bar, so both move together during playback and dragging.
        int p = mSeekBar.getProgress();
        seekBar_pro.setProgress(p);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks only while playing; when paused, a drag moves the bar but not the playback
        // position.
        if (playState.equals("1")) {
            int progress = mSeekBar.getProgress();
            int len = mPlayer.mediaPlayer.getDuration();
            // Turns the percentage into milliseconds; for example, progress 25 of a 200000 ms
            // track seeks to 50000 ms. The int product stays in range for durations up to about
            // 21.4 million ms at progress 100.
            int kaishi = (progress * len) / 100;
            mPlayer.mseekto(kaishi);
        }
    }

    /*
     * 诊断意见是否报警状态CheckBox选择事件处理
     * */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Ticking one box unticks the other. The setChecked(false) call runs this method again for
        // the other box, but its isChecked check is false, so selected keeps the new value.
        switch (buttonView.getId()) {
            case R.id.ck_warning: //报警
                if (ck_warning.isChecked()) {
                    selected = "1";
                    ck_no_warning.setChecked(false);
                }
                break;
            case R.id.ck_no_warning://不报警
                if (ck_no_warning.isChecked()) {
                    selected = "0";
                    ck_warning.setChecked(false);
                }
                break;
        }
    }
}
