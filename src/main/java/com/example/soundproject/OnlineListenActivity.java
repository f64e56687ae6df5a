/*
 * Streams live audio from a remote collection module and plays it back, and lets the user mark the
 * sound as normal, abnormal or faulty. onCreate opens test.pcm as the MessageTransmit's output
 * stream and starts its thread; onResume reads the intent extras, loads the point image, schedules
 * the polling tick that sends the listen request, and logs a visit. Status codes posted to the
 * static mHandler update the state text, and code "04" schedules myhandlerConnent to enable the
 * start and marking buttons. listenflag moves the start button through three states: 0 starts
 * AudioPlayTask, 1 stops the transmit and playback, and 2 closes the screen.
 */
package com.example.soundproject;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.example.soundproject.AAChartCoreLib.AAChartCreator.AAChartModel;
import com.example.soundproject.AAChartCoreLib.AAChartCreator.AAChartView;
import com.example.soundproject.AAChartCoreLib.AAChartCreator.AASeriesElement;
import com.example.soundproject.SoundSockets.MessageTransmit;
import com.example.soundproject.commons.LogTool;
import com.example.soundproject.database.UserLogDBHelper;
import com.example.soundproject.entitys.UserLog;
import com.example.soundproject.globals.MyApplication;
import com.example.soundproject.task.AudioPlayTask;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class OnlineListenActivity extends AppCompatActivity implements View.OnClickListener, AudioPlayTask.OnPlayListener, View.OnLongClickListener {

    private static final String TAG = "OnlineListenActivity";
    private AAChartView aaChartView;
    /**
     * Static so the static handlers can reach it; each onCreate reassigns it, so those handlers
     * act on the views of the latest instance.
     */
    private static Button btn_start;
    private TextView txt_playtime;
    private ImageView image_listenmain;
    private TextView txt_online_title;
    private UserLogDBHelper mHelper;
    private String phone;

    private static TextView txt_state;

    //声音传输线程
    private MessageTransmit mTransmit;
    //启动播放线程任务
    private AudioPlayTask mPlayTask;

    private String ServerConnectState = "00";

    private String SoundPointCode;
    private String SoundPointImgSrc;
    private String SModifyDate;
    /**
     * The same test.pcm is the transmit's output stream and the path handed to AudioPlayTask, and
     * onRestart reopens it.
     */
    File file;
    private static Button btn_normal;
    private static Button btn_error;
    private static Button btn_bad;
    /**
     * Counts polling ticks since the last reconnect; it is not reset in onResume.
     */
    private int timecount=0;
    /**
     * 0 means not started, 1 means playing, 2 means ended; onRestart skips reconnecting when it is
     * 2.
     */
    private int listenflag=0;


    /**
     * Polling tick: first posted 3 s after onResume, then reposts itself every second until
     * timecount reaches 300; onPause removes it, so one chain runs while the screen is shown.
     */
    @SuppressLint("HandlerLeak")
    Handler myhandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Traced: the first tick runs 3 s after onResume (timecount 1), the repost runs at 4 s
            // (timecount 2) and sends the request, and reposting stops once timecount reaches 300.
            timecount++;
            // timecount is reset only when onRestart reconnects, so the listen request is sent
            // once per connection, even if onResume posts another tick.
            if(timecount==2){
                MyApplication myApplication= MyApplication.getInstance();
                String phone = myApplication.mInfoMap.get("phone");
                Message message = Message.obtain();
                // The request is a fixed prefix followed by the user's phone and the point code,
                // handed to the transmit thread's send handler.
                message.obj="0000033KA01"+phone+SoundPointCode;
                mTransmit.mSendHandler.sendMessage(message);
            }
            if(timecount<300){
                Message nextTick = Message.obtain();
                nextTick.what=0;
                sendMessageDelayed(nextTick,1000);
            }

        }
    };

    @SuppressLint({"SetTextI18n", "HandlerLeak"})
    public static Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            LogTool.d(TAG, "handleMessage: "+msg.obj);
            // Any object in msg.obj is read through toString, so a null obj would throw here.
            String operatortype= msg.obj.toString();
            switch (operatortype){
                case "00":
                    txt_state.setText("正在连接远程采集模块...");
                    break;
                case "01":
                    txt_state.setText("该设备尚未连接到服务器，无法进行在线侦听...");
                    break;
                case "02":
                    txt_state.setText("该设备正在执行采集任务，在线侦听请求已受理，请等待采集任务结束...");
                    break;
                case "03":
                    txt_state.setText("该设备已被其他人使用中，无法进行在线侦听...");
                    break;
                case "04":
                    txt_state.setText("已连接到远程采集模块...");
                    txt_state.setTextColor(Color.rgb(40,220,150));
                    // The message's what value is ignored by myhandlerConnent; only the 2 s delay
                    // matters before the buttons are enabled.
                    myhandlerConnent.sendMessageDelayed(Message.obtain(myhandlerConnent, 1), 2000);
                    break;
                default:
                    // Once the user has ended listening, any later unknown text is dropped so
                    // "侦听已结束" stays visible.
                    if(txt_state.getText().equals("侦听已结束")){

                    }else{
                        // Any text other than the known codes is shown as an error in red, and
                        // starting playback is blocked.
                        txt_state.setText(operatortype);
                        txt_state.setTextColor(Color.rgb(255,67,47));
                        btn_start.setEnabled(false);
                    }
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    static
    Handler myhandlerConnent=new Handler(){
        @Override
        public void handleMessage(Message msg) {

            // The start button stays disabled until this runs, and onRestart disables it again, so
            // playback can start only after status "04".
            txt_state.setText("数据传输中...");
            txt_state.setTextColor(Color.rgb(40,220,150));
            btn_start.setBackgroundResource(R.drawable.button_listen_start);
            btn_start.setEnabled(true);
            btn_error.setEnabled(true);
            btn_bad.setEnabled(true);
            btn_normal.setEnabled(true);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //保持屏幕唤醒状态。
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_online_listen);
        aaChartView=findViewById(R.id.AAChartView_online);
        btn_start=findViewById(R.id.btn_startaduio);
        btn_start.setOnClickListener(this);
        btn_normal=findViewById(R.id.btn_normal);
        btn_normal.setOnLongClickListener(this);
        btn_error=findViewById(R.id.btn_error);
        btn_error.setOnLongClickListener(this);
        btn_bad=findViewById(R.id.btn_bad);
        btn_bad.setOnLongClickListener(this);
        txt_state=findViewById(R.id.txt_online_state);
        txt_playtime=findViewById(R.id.txt_online_playtime);
        image_listenmain=findViewById(R.id.image_listenmain);
        txt_online_title=findViewById(R.id.txt_online_title);
        mTransmit = new MessageTransmit();
        File filesDir = getApplicationContext().getFilesDir();
        file = new File(filesDir, "test.pcm");
        try {
            // dos is set before the thread is started, so the thread sees the stream from its
            // first run; if the file can't be opened it stays unset and the thread still starts.
            mTransmit.dos = new DataOutputStream(
                    new BufferedOutputStream(
                            new FileOutputStream(file)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        new Thread(mTransmit).start();
        MyApplication myApplication= MyApplication.getInstance();
        phone = myApplication.mInfoMap.get("phone");
    }

    @Override
    protected void onResume() {
        super.onResume();
        //获取用户日志记录器
        mHelper = UserLogDBHelper.getInstance(OnlineListenActivity.this, 1);
        // The helper is fetched and opened on every resume, because the visit log and the mark
        // logs both insert through it.
        mHelper.openReadLink();
        getBundleInfo();
        if(!(TextUtils.isEmpty(SoundPointImgSrc))){
            // SoundPointCode must have at least 11 characters: chars 0–8 name the folder and char
            // 10 the subfolder, with char 9 skipped; for "ABCDEFGHI-J" the folder is "ABCDEFGHI"
            // and the subfolder "J".
            String folder=SoundPointCode.substring(0,9);
            String subFolder=SoundPointCode.substring(10,11);
            String baseUrl="http://" + MessageTransmit.SOCKET_IP + "/SoundNetFile/ImageFiles/";
            String url=baseUrl+folder+"/"+subFolder+"/Icon/"+SoundPointImgSrc;
            // The cache key joins the point code and modify date, so Glide loads the image again
            // whenever the modify date changes.
            Glide.with(this).load(url).signature(new ObjectKey(SoundPointCode+SModifyDate)).into(image_listenmain);
        }
        myhandler.sendMessageDelayed(Message.obtain(myhandler,1),3000);
        // A new task is created on each resume because an AsyncTask can be executed only once.
        mPlayTask=new AudioPlayTask();
        mPlayTask.setOnPlayListener(this);
        MyApplication myApplication= MyApplication.getInstance();
        String phone = myApplication.mInfoMap.get("phone");
        UserLog mUserLog = new UserLog();
        mUserLog.SoundPointCode=SoundPointCode;
        mUserLog.UserPhone=phone;
        // Type "5" records opening this screen; the marking long-clicks record type "6".
        mUserLog.OperationType="5";
        mHelper.insert(mUserLog);
    }

    private void getBundleInfo() {
        // The activity must be started with extras, or the reads below throw.
        Bundle extras = getIntent().getExtras();
        String pointtitle=extras.getString("pointtitle");
        SoundPointCode=extras.getString("pointcode");
        SoundPointImgSrc=extras.getString("imagename");
        SModifyDate = extras.getString("smodifydate");
        if(!(TextUtils.isEmpty(pointtitle))){
            txt_online_title.setText(pointtitle);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pending ticks are dropped, so the tick chain stops while hidden; onResume starts a new
        // one.
        myhandler.removeCallbacksAndMessages(null);
    }

    /**
     * onStop closed the transmit and the playback; on return connect again, let the tick send the
     * listen request again, and let the start button start playback again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(listenflag!=2){
            mTransmit = new MessageTransmit();
            try {
                // A new FileOutputStream truncates test.pcm, so the new session does not replay
                // audio from the previous one.
                mTransmit.dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            new Thread(mTransmit).start();
            timecount=0;
            listenflag=0;
            btn_start.setText("侦听开始");
            btn_start.setEnabled(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try{
            // cancel(false) does not interrupt a running background step; the task stops when it
            // checks its cancelled state.
            if ( mPlayTask.getStatus()!= AsyncTask.Status.FINISHED){
                mPlayTask.cancel(false);
            }
            // StopFlag guards against stopping a transmit that the end button or the time limit
            // already stopped.
            if(!mTransmit.StopFlag){
                mTransmit.stop();
            }
            // deleteOnExit removes the file only when the VM exits, so onRestart can still reopen
            // the same path.
            file.deleteOnExit();
            LogTool.d(TAG,"通讯线程及播放线程关闭完成！");
        }catch (Exception e){
            LogTool.d(TAG, "onStop: "+e.toString());
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears pending ticks so none run on the handler after the activity is gone.
        myhandler.removeCallbacksAndMessages(null);
    }


    /**
     * Draws a line chart into aaChartView from twelve fixed categories and twelve fixed values,
     * with x-axis labels shown at every third category.
     */
    private void DrawLine() {
        AAChartModel aaChartModel= new AAChartModel()
                .chartType("line")
                .title("减速机A侧测点")
                .yAxisTitle("")
                .subtitle("")
                .backgroundColor("#FFFFFF")
                .categories(new String[]{"08-06","08-07","08-08","08-09","08-10","08-11","08-12","08-13","08-14","08-15","08-16","08-17"})
                .xAxisTickInterval(3)
                .dataLabelsEnabled(false)
                .yAxisGridLineWidth(0f)
                .series(new AASeriesElement[]{
                        new AASeriesElement().name("温度").color("#aaaaff").data(new Object[]{20.5,30.6,49.5,24.5,38.2,51.5,75.2,96.5,63.3,18.3,13.9,39.6}),
                });
        aaChartView.aa_drawChartWithChartModel(aaChartModel);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_startaduio:
                // First click: plays the file while the transmit keeps writing to it; second
                // click: ends the session; third click: closes the screen.
                if(listenflag==0){
                    btn_start.setText("侦听结束");
                    btn_start.setBackgroundResource(R.drawable.button_listen_end);
                    // Only the first parameter, the file path, carries a value; the three others
                    // are empty strings.
                    mPlayTask.execute(file.getPath(),"","","");
                    listenflag=1;
                }else if(listenflag==1){
                    btn_start.setText("侦听已结束");
                    btn_start.setBackgroundResource(R.drawable.button_listen_ended);
                    if(!mTransmit.StopFlag){
                        mTransmit.stop();
                    }
                    if(mPlayTask.getStatus()!=AsyncTask.Status.FINISHED){
                        mPlayTask.cancel(false);
                    }
                    // Flag 2 makes the next click call finish and stops onRestart from
                    // reconnecting.
                    listenflag=2;
                    txt_state.setText("侦听已结束");
                    txt_state.setTextColor(Color.BLACK);
                    btn_error.setEnabled(false);
                    btn_bad.setEnabled(false);
                    btn_normal.setEnabled(false);
                }else if(listenflag==2){
                    finish();
                }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Each marking button shows a toast, logs type "6", sends a mark message and then disables
        // all three buttons, so only one mark is sent per session.
        switch (v.getId()){
            case R.id.btn_error:
                Toast.makeText(this, "您已经将当前侦听声音标记为异常声！", Toast.LENGTH_LONG).show();
                MyApplication myApplication= MyApplication.getInstance();
                String phone = myApplication.mInfoMap.get("phone");
                Message message = Message.obtain();
                // The mark message is a fixed prefix, the phone and the point code, then a
                // two-character suffix: "01" for abnormal here, "02" for faulty and "00" for
                // normal below.
                message.obj="0000035KA02"+phone+SoundPointCode+"01";
                UserLog mUserLog = new UserLog();
                mUserLog.UserPhone=phone;
                mUserLog.SoundPointCode=SoundPointCode;
                mUserLog.OperationType="6";
                mHelper.insert(mUserLog);
                mTransmit.mSendHandler.sendMessage(message);
                btn_error.setEnabled(false);
                btn_bad.setEnabled(false);
                btn_normal.setEnabled(false);
                break;
            case R.id.btn_bad:
                Toast.makeText(this, "您已经将当前侦听声音标记为故障声！", Toast.LENGTH_LONG).show();
                MyApplication myApplication1= MyApplication.getInstance();
                String phone1 = myApplication1.mInfoMap.get("phone");
                Message message1 = Message.obtain();
                message1.obj="0000035KA02"+phone1+SoundPointCode+"02";
                UserLog mUserLog1 = new UserLog();
                mUserLog1.UserPhone=phone1;
                mUserLog1.SoundPointCode=SoundPointCode;
                mUserLog1.OperationType="6";
                mHelper.insert(mUserLog1);
                mTransmit.mSendHandler.sendMessage(message1);
                btn_error.setEnabled(false);
                btn_bad.setEnabled(false);
                btn_normal.setEnabled(false);
                break;
            case R.id.btn_normal:
                Toast.makeText(this, "您已经将当前侦听声音标记为正常声！", Toast.LENGTH_LONG).show();
                MyApplication myApplication2= MyApplication.getInstance();
                String phone2 = myApplication2.mInfoMap.get("phone");
                Message message2 = Message.obtain();
                message2.obj="0000035KA02"+phone2+SoundPointCode+"00";
                UserLog mUserLog2 = new UserLog();
                mUserLog2.UserPhone=phone2;
                mUserLog2.SoundPointCode=SoundPointCode;
                mUserLog2.OperationType="6";
                mHelper.insert(mUserLog2);
                mTransmit.mSendHandler.sendMessage(message2);
                btn_error.setEnabled(false);
                btn_bad.setEnabled(false);
                btn_normal.setEnabled(false);
                break;
        }
        // Returning true consumes the long click, so no ordinary click follows it.
        return true;
    }

    @Override
    public void onPlayFinish() {
        // Only the label changes; listenflag stays as it was, so the next click still follows the
        // current state.
        btn_start.setText("侦听开始");
    }

    @Override
    public void onPlayUpdate(int seconds) {
        txt_playtime.setText(seconds + "秒");
        // The limit is 600 s, or 10 minutes; this ends the session as the second click does, but
        // the start button's label and background stay unchanged.
        if(seconds>=600){
            txt_state.setText("已达到单次在线侦听时限！");
            txt_state.setTextColor(Color.rgb(255,67,47));
            if(!mTransmit.StopFlag){
                mTransmit.stop();
            }
            if(mPlayTask.getStatus()!=AsyncTask.Status.FINISHED){
                mPlayTask.cancel(false);
            }
            listenflag=2;
            btn_error.setEnabled(false);
            btn_bad.setEnabled(false);
            btn_normal.setEnabled(false);
        }

    }
}
