/*
 * Shows the alarm records of one point and lets a user with a high enough level push an SMS for a
 * record. On each resume it reads the title, point code and model number from the launching
 * intent, starts QueryWarningFileTask, and receives its JSON in OnQueryWarningFile. That method
 * parses the JSON into AlarmRecordList and binds a new WarningLogfileAdapter. The adapter forwards
 * long clicks to OnMItemLongClick, which asks for confirmation, marks the record sent at once and
 * calls AlarmSendMail on a background thread. If the request does not return Result "1", IsSendMsg
 * is set back to "0" on the UI thread.
 */
package com.example.soundproject;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.soundproject.adapter.WarningLogfileAdapter;
import com.example.soundproject.dialogs.DialogD;
import com.example.soundproject.entitys.ResultMsg;
import com.example.soundproject.entitys.SoundAlarmRecord;
import com.example.soundproject.globals.MyApplication;
import com.example.soundproject.task.QueryWarningFileTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WarningLogfileActivity extends AppCompatActivity implements QueryWarningFileTask.OnQueryWarningFileListener,WarningLogfileAdapter.OnMItemLongClickListener {

    private TextView tv_warninglog_title;
    private ListView lv_wraninglogfile_one;
    private WarningLogfileAdapter adpter;
    private String path = "http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundAlarmRecord/GetAlarmRecordByPointCode";
    /**
     * Holds the parsed records and is replaced on every query result; OnMItemLongClick indexes it
     * by list position, so it must stay the same list the adapter shows.
     */
    ArrayList<SoundAlarmRecord> AlarmRecordList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warninglogfile);
        tv_warninglog_title = findViewById(R.id.tv_warninglog_title);
        lv_wraninglogfile_one = findViewById(R.id.lv_wraninglogfile_one);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called from onResume rather than onCreate, so the list is queried again every time the
        // activity comes back to the foreground.
        getBundleInfo();
    }

    private void getBundleInfo() {
        Bundle bundle = getIntent().getExtras();
        String title = bundle.getString("title");
        String pointCode = bundle.getString("pointcode");
        int modelNo = bundle.getInt("modelNo");
        tv_warninglog_title.setText(title);
        // Both values go to the task as strings, for example model number 3 becomes "3".
        getWLogFileListData(pointCode,String.valueOf(modelNo));
    }


    private void getWLogFileListData(String pointcode,String modelNo) {
        QueryWarningFileTask task = new QueryWarningFileTask();
        task.setOnQueryWarningFileListener(this);
        // Returns at once; the result arrives later through OnQueryWarningFile.
        task.execute(pointcode,modelNo);
    }

    @Override
    public void OnQueryWarningFile(String mResult) {
        try {
            // A null or empty result leaves the current list and adapter unchanged.
            if(TextUtils.isEmpty(mResult)){
                return;
            }
            Gson gson = new Gson();
            // Expects a JSON array of records; malformed JSON throws and falls into the catch,
            // which shows the failure toast.
            AlarmRecordList = gson.fromJson(mResult,new TypeToken<List<SoundAlarmRecord>>(){}.getType());
            adpter = new WarningLogfileAdapter(WarningLogfileActivity.this, AlarmRecordList);
            // A new adapter is built for each result, so the long-click listener has to be
            // attached again each time.
            adpter.setOnMItemLongClickListener(this);
            //绑定listview的数据源
            lv_wraninglogfile_one.setAdapter(adpter);
            //添加item长按点击事件
            lv_wraninglogfile_one.setOnItemLongClickListener(adpter);
        }  catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "获取文件列表失败", Toast.LENGTH_SHORT).show();
        }
    }

    public void AlarmSendMail(String AlarmRecordID,String Phone){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                FormBody formBody = new FormBody.Builder().build();
                try {
                    MyApplication applation = MyApplication.getInstance();
                    // The token is read from the app-wide map, which WelcomeActivity.GetAuthToken
                    // fills at startup.
                    String m_token = "Bearer " + applation.mInfoMap.get("token");
                    // Both parameters travel in the query string; the POST body is an empty form.
                    String fullUrl = "http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundAlarmRecord/AlarmSendMail"+
                            "?RecordID=" + AlarmRecordID +
                            "&Phone=" + Phone;
                    //创建Http请求
                    Request request = new Request.Builder()
                            .post(formBody)
                            .url(fullUrl)
                            .addHeader("Authorization", m_token)  // Set the Authorization header
                            .build();

                    Response response = client.newCall(request).execute();
                    String jsondata = response.body().string();
                    Gson gson = new Gson();
                    ResultMsg resultMsg = gson.fromJson(jsondata, ResultMsg.class);
                    // Only Result "1" counts as success: the server message is shown and the
                    // method returns, so the record stays marked as sent.
                    if (resultMsg.Result.equals("1")) {
                        //Toast在主线程中显示
                        runOnUiThread(() -> Toast.makeText(WarningLogfileActivity.this, resultMsg.Message, Toast.LENGTH_SHORT).show());
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //推送失败：提示并恢复为未推送，可再次推送
                runOnUiThread(() -> {
                    // Matches by AlarmRecordID rather than by position, so the right record is
                    // reset even if a new query replaced the list while the request ran.
                    for (SoundAlarmRecord record : AlarmRecordList) {
                        if (record.AlarmRecordID.equals(AlarmRecordID)) record.IsSendMsg = "0";
                    }
                    adpter.notifyDataSetChanged();
                    Toast.makeText(WarningLogfileActivity.this, "报警信息推送失败！", Toast.LENGTH_SHORT).show();
                });
            }
        });
        //开启线程
        thread.start();
    }

    @Override
    public boolean OnMItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        final SoundAlarmRecord info = this.AlarmRecordList.get(position);
        // Permission is looked up by the first nine characters of the point code; a missing entry
        // or a level below 2 ignores the long click.
        Integer m_level = MyApplication.getInstance().p_userlevelMap.get(info.SoundPointCode.substring(0,9));
        if(m_level==null||m_level<2)
            return true;
        // Records already marked "1" cannot be pushed again until a failed send resets them to
        // "0".
        if(info.IsSendMsg.equals("1"))
            return true;
        // Only temperature or sound alarms offer the push dialog; other records do nothing on long
        // click.
        if(info.IsTempAlarm.equals("1") ||info.IsSoundAlarm.equals("1")) {
            //进入发送短信逻辑 由成员点击是否需要推送短信
            final DialogD dialog = new DialogD(this);
            dialog.setTitle("操作");
            dialog.setMessage("是否短信推送本次报警信息？");
            dialog.setCancel("取消", new DialogD.OnCancelListener() {
                @Override
                public void onCancel(DialogD dialog) {
                }
            });
            dialog.setConfirm("确认", new DialogD.OnConfirmListener() {
                @Override
                public void onConfirm(DialogD dialog) {
                    //短信推送
                    MyApplication instance = MyApplication.getInstance();
                    AlarmSendMail(info.AlarmRecordID, instance.mInfoMap.get("phone"));
                    // The record is marked sent and warned before the request finishes, which also
                    // blocks a second push while it runs; AlarmSendMail resets IsSendMsg if the
                    // push fails.
                    info.IsSendMsg = "1";
                    info.IsWarn = "1";
                    AlarmRecordList.set(position,info);
                    adpter.notifyDataSetChanged();
                }
            });
            dialog.show();
        }
        // Every branch returns true, so the long click is always consumed.
        return true;
    }
}
