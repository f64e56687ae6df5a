/*
 * Periodically uploads user operation logs stored in the local database and deletes each log the
 * server accepts. Each start opens the database helper and schedules myhandler's first pass 10 s
 * later; every pass reads the three oldest logs, posts each as JSON with the token from
 * MyApplication's info map, and reschedules itself 30 s later. A log is deleted in the OkHttp
 * response callback only when the result is "1", so rejected or failed uploads stay for later
 * passes. GrayInnerService is a separate service that goes foreground and stops itself.
 */
package com.example.soundproject.service;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.example.soundproject.R;
import com.example.soundproject.database.UserLogDBHelper;
import com.example.soundproject.entitys.ResultMsg;
import com.example.soundproject.entitys.UserLog;
import com.example.soundproject.globals.MyApplication;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 用户操作日志服务
 */
public class UserLogService extends Service {
    private static final String TAG = "UserLogService";
    /**
     * startForeground rejects id 0, so any nonzero id works; this one is shared only by
     * GrayInnerService.
     */
    private static final int GRAY_SERVICE_ID = -1001;
    /**
     * Null until onStartCommand runs; the handler skips database work while it is null.
     */
    private UserLogDBHelper mHelper;

    public UserLogService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mHelper = UserLogDBHelper.getInstance(this, 1);
        mHelper.openReadLink();
        // Clears pending passes so repeated starts keep a single loop.
        myhandler.removeCallbacksAndMessages(null);//再次启动时不再叠加一条上传循环
        // The what value is not checked by the handler, so 1 here and 0 later behave the same.
        myhandler.sendMessageDelayed(Message.obtain(myhandler, 1), 10000);
        // A sticky restart passes a null intent, which is fine because the intent is never read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "->onDestroy");
        // Stops the upload loop so no pass runs after the service is gone.
        myhandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    public static class GrayInnerService extends Service {
        @Override
        public void onCreate() {
            Log.i(TAG, "InnerService -> onCreate");
            super.onCreate();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Log.i(TAG, "InnerService -> onStartCommand");
            Notification notification = new Notification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0起前台服务的通知须有渠道和图标
                // Minimum importance keeps the required foreground notification as quiet as
                // possible; the channel id reuses TAG.
                getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(TAG, getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
                notification = new Notification.Builder(this, TAG).setSmallIcon(R.mipmap.lisen_lancher).build();
            }
            startForeground(GRAY_SERVICE_ID, notification);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            throw new UnsupportedOperationException("Not yet implemented");
        }

        @Override
        public void onDestroy() {
            Log.i(TAG, "InnerService -> onDestroy");
            super.onDestroy();
        }
    }

    /**
     * The no-argument Handler binds to the creating thread's Looper, so database reads and the
     * loop run on the main thread while uploads finish on OkHttp threads.
     */
    Handler myhandler = new Handler() {
        //处理接收到的消息
        @Override
        public void handleMessage(Message msg) {
            try {
                if (mHelper != null) {
                    mHelper.openReadLink();//界面关闭连接后重新打开
                    ArrayList<UserLog> logs = readSQLite();
                    if (logs.size() > 0) {
                        for (int i = 0; i < logs.size(); i++) {
                            UserLog log = logs.get(i);
                            // Uploads are asynchronous, so this loop only queues requests and does
                            // not wait for results.
                            setUploaddata(log);
                        }
                    }
                    Log.d(TAG, "handleMessage: 定期执行操作日志上传！");
                }


                Message msgt = Message.obtain();
                msgt.what = 0;
                //队列延迟30s
                myhandler.sendMessageDelayed(msgt, 30000);
            } catch (Exception e) {
                Log.d(TAG, "handleMessage: " + e.toString());
            }
        }
    };

    /**
     * Quotes are doubled, so an id a'b becomes the condition UserLogID='a''b'. This runs on the
     * OkHttp callback thread, and failures are only logged.
     */
    private void Delete(String id) {
        try {
            // 单引号转义，避免拼接进条件语句时破坏SQL
            mHelper.delete("UserLogID='" + String.valueOf(id).replace("'", "''") + "'");
        } catch (Exception e) {
            Log.d(TAG, "Delete: " + e.toString());
        }
    }

    private ArrayList<UserLog> readSQLite() {
        // 1=1 matches every row; the ORDER BY and LIMIT in the same string select the three oldest
        // logs by LogTime.
        return mHelper.query("1=1 ORDER BY LogTime Asc LIMIT 3");


    }


    //服务上传用户操作日志
    private void setUploaddata(UserLog log) {
        try {
            Gson gson = new Gson();
            String json = gson.toJson(log);
            OkHttpClient okhttp = new OkHttpClient();
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
            // If no token is stored, the concatenation yields the header "Bearer null".
            String stoken = MyApplication.getInstance().mInfoMap.get("token");
            String StringAuth = "Bearer " + stoken;
            Call call = okhttp.newCall(new Request.Builder()
                    .post(body)
                    .url("http://" + MessageTransmit.SOCKET_IP + ":5033/api/UserLog/UserLogInsert")
                    .addHeader("Authorization", StringAuth)
                    .build());

            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {


                    try {
                        String json = response.body().string();
                        Gson gson = new Gson();
                        ResultMsg resultMsg = gson.fromJson(json, ResultMsg.class);
                        // Only "1" counts as accepted; any other value leaves the record in place.
                        if (resultMsg.Result.equals("1")) {
                            Log.d(TAG, "run: 上传成功");
                            Delete(log.UserLogID);//服务器收下后才删除本地记录
                        } else {
                            Log.d(TAG, "run: 上传失败：" + resultMsg.Message);
                        }
                    } catch (Exception ex) {
                        Log.d(TAG, "userloguploadmsg: " + ex.toString());
                    }
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "handleMessage: " + e.toString());
        }
    }

}
