/*
 * Sends user feedback to a server: the click handler checks the content field, copies the three
 * text fields into the shared feedBack object and calls AddFeedBack, which posts it as JSON on a
 * background thread. The commitflag field blocks a second submission; it is set before the request
 * starts and reset only when the server reports a failure or the request throws, so after a
 * success further clicks just show a toast.
 */
package com.example.soundproject;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.soundproject.entitys.FeedBack;
import com.example.soundproject.entitys.ResultMsg;
import com.example.soundproject.globals.MyApplication;
import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AppsettingFeedbackActivity extends AppCompatActivity implements View.OnClickListener {
    private Button btn_FeedbackC;   //提交反馈意见

    private EditText edit_feedbackcontent;  //意见内容输入
    private EditText edit_feedbackrelationtype; //关联类型输入
    private EditText edit_feedbackrelationname; //关联名称输入

    private FeedBack feedBack = new FeedBack(); //创建反馈意见实体
    /**
     * Read and written only on the UI thread: onClick sets it and the worker changes it through
     * runOnUiThread.
     */
    private boolean commitflag = false; //标识是否提交在意见了

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appsetting_feedback);

        edit_feedbackcontent = findViewById(R.id.edit_feedbackcontent);
        edit_feedbackrelationtype = findViewById(R.id.edit_feedbackrelationtype);
        edit_feedbackrelationname = findViewById(R.id.edit_feedbackrelationname);

        btn_FeedbackC = findViewById(R.id.btn_FeedbackC);
        btn_FeedbackC.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_FeedbackC) {   //提交反馈意见
            // Because the flag is set before the thread starts, repeated taps while a request is
            // in flight are answered as already submitted.
            if(!commitflag){    //判断是否已经提交过意见了
                feedBack.Content = edit_feedbackcontent.getText().toString();
                // Only the content is required; the relation type and name may be empty strings.
                if(TextUtils.isEmpty(feedBack.Content)){
                    Toast.makeText(AppsettingFeedbackActivity.this,"建议内容不能为空！",Toast.LENGTH_LONG).show();
                    return;
                }
                feedBack.RelationType = edit_feedbackrelationtype.getText().toString();
                feedBack.RelationName = edit_feedbackrelationname.getText().toString();
                commitflag = true;  //标识改为true，表示已经提交意见了
                AddFeedBack();  //调线程提交意见
            }else{
                Toast.makeText(AppsettingFeedbackActivity.this,"意见已提交！",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The request runs on a new thread because OkHttp's execute() blocks until the response
     * arrives, and network calls are not allowed on the main thread.
     */
    public void AddFeedBack() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String json = (new Gson()).toJson(feedBack);
                OkHttpClient httpClient = new OkHttpClient();
                //MediaType表示数据类型是json
                MediaType type = MediaType.parse("application/json");
                //对数据进行封装
                RequestBody body = RequestBody.create(type, json);
                try {
                    String URL = "http://" + MessageTransmit.SOCKET_IP + ":5033/api/FeedBack/AddFeedBack";
                    // The bearer token is read from the application-wide info map under "token".
                    String token = "Bearer " + MyApplication.getInstance().mInfoMap.get("token");
                    Request request = new Request.Builder()
                            .post(body)
                            //访问服务器端的哪个服务
                            .url(URL)
                            .addHeader("Authorization", token)
                            .build();
                    Response response = httpClient.newCall(request).execute();
                    // Any failure from here on, including a network error, a missing body or a
                    // reply Gson cannot parse, lands in the catch block and re-enables submission.
                    String result = response.body().string();
                    ResultMsg resultMsg = new Gson().fromJson(result, ResultMsg.class);
                    // Result "1" means accepted; any other value shows the server's Message text
                    // and allows another try.
                    if (resultMsg.Result.equals("1")){    //Result为1表示提交意见成功
                        // Toasts and the flag change go through runOnUiThread since this code runs
                        // on the worker thread.
                        runOnUiThread(() -> Toast.makeText(AppsettingFeedbackActivity.this, "意见已提交成功！", Toast.LENGTH_SHORT).show());
                    }else{
                        runOnUiThread(() -> {
                            commitflag = false;     //未提交成功，可以再提交
                            Toast.makeText(AppsettingFeedbackActivity.this, resultMsg.Message, Toast.LENGTH_SHORT).show();
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        commitflag = false;     //未提交成功，可以再提交
                        Toast.makeText(AppsettingFeedbackActivity.this, "意见提交失败！", Toast.LENGTH_SHORT).show();
                    });
                }
            }
        }).start();
    }
}
