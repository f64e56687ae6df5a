/*
 * Entry screen that either shows a privacy consent dialog on first launch, or waits one second and
 * then opens MainActivity and finishes. First launch is tracked by a boolean in the "isFirstRun"
 * preferences. Only agreeing sets it to false; disagreeing writes true and finishes. Separately,
 * onStart opens two database helpers and reads the stored device info. If a row exists, it copies
 * the name and phone into MyApplication.mInfoMap and fetches an auth token on a background thread,
 * storing it under "token" for later requests. Both navigation paths also put IsLabel into
 * MyApplication.m_label.
 */
package com.example.soundproject;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.example.soundproject.commons.DateUtil;
import com.example.soundproject.commons.LogTool;
import com.example.soundproject.database.SoundDevDBHelper;
import com.example.soundproject.database.UserLogDBHelper;
import com.example.soundproject.dialogs.CustomPrivacyDialog;
import com.example.soundproject.entitys.ResultToken;
import com.example.soundproject.entitys.SoundDevInfo;
import com.example.soundproject.globals.MyApplication;
import com.google.gson.Gson;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WelcomeActivity extends AppCompatActivity {
    private static final String TAG = "WelcomeActivity";
    private SoundDevDBHelper mHelper;
    private UserLogDBHelper mDBHelper;
    /**
     * Nothing in this class changes this field, so both navigation paths store false into m_label
     * unless other code sets this public field first.
     */
    public boolean IsLabel = false ;
    /**
     * Created on the main thread, so the delayed runnable in JumpMethod also runs on the UI
     * thread.
     */
    Handler handler=new Handler();
    /**
     * Both dialog listeners share this editor, so onCreate must set it before PopupDialog shows
     * the dialog.
     */
    private SharedPreferences.Editor editor;
    private final String message="欢迎您使用力声听诊！\n" +
            "请充分阅读《LiSenApp隐私政策》，点击''同意并继续''按钮代表您已同意前述协议及下列约定：\n" +
            "为了给您提供您请求的服务，我们会申请系统权限收集设备信息;\n" +
            "为了给您提供缓存服务，我们会申请系统存储权限。";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        //第一步：判断是否第一次启动应用
        SharedPreferences preferences = getSharedPreferences("isFirstRun", MODE_PRIVATE);
        // Defaults to true when the key has never been written, so a fresh install shows the
        // dialog.
        boolean isFirstRun = preferences.getBoolean("isFirstRun",true);
        editor = preferences.edit();
        //第二步：弹窗操作
        if (isFirstRun){
            PopupDialog();
        }else{
            //如果不是第一次启动app，则正常显示启动屏
            JumpMethod();
        }
    }

    private void PopupDialog(){
        CustomPrivacyDialog customPrivacyDialog = new CustomPrivacyDialog(this);
        customPrivacyDialog.setMessage(getClickableSpan());
        customPrivacyDialog.setDisagree("不同意", new CustomPrivacyDialog.OnDisagreeListener() {
            @Override
            public void onDisagree(CustomPrivacyDialog dialog) {
                // Keeps the flag true so the dialog appears again on the next launch.
                editor.putBoolean("isFirstRun",true);
                // commit writes synchronously, so the flag is stored before finish closes the
                // screen.
                editor.commit();
                finish();
            }
        });
        customPrivacyDialog.setAgree("同意并继续", new CustomPrivacyDialog.OnAgreeListener() {
            @Override
            public void onAgree(CustomPrivacyDialog dialog) {
                //点击同意，则表明程序不是第一次运行，更改配置
                editor.putBoolean("isFirstRun",false);
                editor.commit();
                //跳转逻辑
                Intent intent = new Intent(WelcomeActivity.this,MainActivity.class);
                MyApplication instance = MyApplication.getInstance();
                // IsLabel is stored before MainActivity starts, so the value is already in the
                // global map when that screen opens.
                instance.m_label.put("IsLabel",IsLabel);
                startActivity(intent);
                finish();
            }
        });
        customPrivacyDialog.setCancelable(false);//防止用户返回键取消
        customPrivacyDialog.show();
        Log.e(TAG, "onCreate: 第一次运行");
    }

    private SpannableString getClickableSpan(){
        SpannableString spannableString = new SpannableString(message);
        // The clickable span and the blue span both cover characters 16 up to, but not including,
        // 30 of message; editing the message text shifts what they cover, so the offsets must
        // change with it.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                //点击隐私政策文字时打开隐私政策页面
                Intent intent=new Intent(WelcomeActivity.this, AppsettingPrivacymsgActivity.class);
                startActivity(intent);
            }

            // 去掉这段文字的下划线
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        },16,30, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE),16,30,Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }



    private void JumpMethod(){
        //Handler setup
        handler.postDelayed(new Runnable(){
            public void run(){
                //一秒后执行的run方法内容
                Intent intent=new Intent(WelcomeActivity.this, MainActivity.class);
                MyApplication instance = MyApplication.getInstance();
                instance.m_label.put("IsLabel",IsLabel);
                startActivity(intent);
                //关闭上一个activity，避免出现重叠
                finish();
            }
        },1000);
        Log.e(TAG, "onCreate: 不是第一次运行");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The helpers are opened in onStart, so stored user info is read again whenever the
        // activity becomes visible, on both the first-run path and the normal path.
        mHelper = SoundDevDBHelper.getInstance(this,1);
        mDBHelper = UserLogDBHelper.getInstance(this,1);
        mHelper.openReadLink();
        mDBHelper.openReadLink();
        readSQLite();
    }

    private  void readSQLite(){
        // This guard only returns early if getInstance gave back null.
        if(mHelper==null){
            LogTool.d(TAG,"readSQLite: 数据库连接为空");
            return;
        }
        // The condition "1=1" selects all rows, and only the first row is used as the current
        // user.
        ArrayList<SoundDevInfo> infos = mHelper.query("1=1");
        if(infos.size()>0){
            //随时更新APP全局数据
            MyApplication instance = MyApplication.getInstance();
            instance.mInfoMap.put("name",infos.get(0).username);
            instance.mInfoMap.put("phone",infos.get(0).phonenum);
            // The timestamp records when the global user info was last refreshed, in the form
            // year-month-day hours:minutes:seconds.
            instance.mInfoMap.put("update_time", DateUtil.getNowDateTime("yyyy-MM-dd HH:mm:ss"));
            // A token is requested only when a stored user exists; with an empty table no token is
            // fetched here.
            GetAuthToken(infos.get(0).phonenum);
        }
    }

    public void GetAuthToken(String UserPhone){
        // Runs off the main thread because OkHttp's execute blocks; the activity may already have
        // moved on to MainActivity before the token arrives, and later screens read it from
        // mInfoMap.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "http://" + MessageTransmit.SOCKET_IP + ":5033/api/Authentication/Login";
                OkHttpClient client = new OkHttpClient();
                try {
                    String fullUrl = url + "?UserPhone=" + UserPhone;
                    //创建Http请求
                    Request request = new Request.Builder().url(fullUrl).get().build();
                    Response response = client.newCall(request).execute();
                    String jsondata = response.body().string();
                    Gson gson = new Gson();
                    ResultToken resultToken = gson.fromJson(jsondata, ResultToken.class);
                    // The token is stored only when result is true; if result is false or an
                    // exception is thrown, mInfoMap keeps whatever token it already held.
                    if (resultToken.result) {
                        //随时更新APP全局数据
                        MyApplication instance = MyApplication.getInstance();
                        instance.mInfoMap.put("token",resultToken.token);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        //开启线程
        thread.start();
    }



}
