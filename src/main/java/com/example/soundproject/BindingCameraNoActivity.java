/*
 * Lets the user enter a 9-character camera serial and bind it to the sound point whose code
 * arrives in the Intent. The submit button is enabled only while the trimmed text is non-empty.
 * The request is a POST sent on a background thread to port 5033 of the socket host, carrying both
 * values as URL-encoded query parameters and the stored token as a Bearer header. A JSON reply
 * whose Result is "1" shows a success toast; any other reply shows its Message, both through
 * runOnUiThread.
 */
package com.example.soundproject;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.soundproject.entitys.ResultMsg;
import com.example.soundproject.globals.MyApplication;
import com.google.gson.Gson;

import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BindingCameraNoActivity extends AppCompatActivity  {
    private EditText et_cameraNo;
    private Button btn_cameraNo_submit;
    private String soundPointCode;
    private TextView tv_binding_cameraNo_title;
    private ImageView image_back;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_camera_no);
        et_cameraNo = (EditText)findViewById(R.id.et_cameraNo);
        btn_cameraNo_submit= (Button) findViewById(R.id.btn_cameraNo_submit);
        tv_binding_cameraNo_title=(TextView) findViewById(R.id.tv_binding_cameraNo_title);

        // The field starts empty, so the button starts disabled and grayed; the text watcher
        // switches it afterwards.
        btn_cameraNo_submit.setEnabled(false);
        btn_cameraNo_submit.setBackground(getResources().getDrawable(R.drawable.button_listen_ended));
        btn_cameraNo_submit.setOnClickListener(OnClick);
        et_cameraNo.addTextChangedListener(textWatcher);
        et_cameraNo.requestFocus();
        image_back= (ImageView)findViewById(R.id.image_back);
        image_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading the extras on every resume guarantees soundPointCode is set before the user can
        // submit.
        getBundleInfo();
    }

    //接收Intent传入的值
    private void getBundleInfo() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        soundPointCode =bundle.getString("SoundPointCode");
        bundle.getString("title");
        tv_binding_cameraNo_title.setText("添加力声摄像头");
    }

    //点击提交按钮
    private final View.OnClickListener OnClick = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            String cameraNo = et_cameraNo.getText().toString().trim();
            // Only the trimmed length is checked, e.g. " 123456789 " is sent as "123456789", while
            // "12345678" only shows the hint toast; characters are not validated.
            if(cameraNo.length()==9)
              BindingCameraNo(cameraNo,soundPointCode);
            else
            Toast.makeText(BindingCameraNoActivity.this,"请输入9位数的摄像头序列号",Toast.LENGTH_SHORT).show();
            }
    };

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        //当text节点有值时，提交按键可以点击
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Trimming keeps the button disabled when the field holds only spaces.
            if(!TextUtils.isEmpty(s.toString().trim())){
                btn_cameraNo_submit.setEnabled(true);
                btn_cameraNo_submit.setBackground(getResources().getDrawable(R.drawable.button_listen_start));
            }else {
                btn_cameraNo_submit.setEnabled(false);
                btn_cameraNo_submit.setBackground(getResources().getDrawable(R.drawable.button_listen_ended));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    //绑定摄像头序列号
    private void BindingCameraNo(final String CameraNo,final String soundPointCode) {
        // Android does not allow network calls on the main thread, so the blocking execute() call
        // runs on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //1、声明客户端
                OkHttpClient okHttpClient = new OkHttpClient();
                // The body is empty because both values travel in the query string, but OkHttp
                // still needs a body object for a POST.
                FormBody formBody = new FormBody.Builder().build();
                //2、通过客户端发送请求
                try {
                    //服务地址、参数
                    String Token = MyApplication.getInstance().mInfoMap.get("token");
                    // String.valueOf turns a null value into the text "null", so a missing code is
                    // sent as that literal word; URLEncoder also encodes spaces as '+'.
                    String url = "http://" + MessageTransmit.SOCKET_IP + ":5033/api/LiSenCamera/PointBindCamera?SoundPointCode="
                            + URLEncoder.encode(String.valueOf(soundPointCode), "UTF-8")
                            + "&CameraNo=" + URLEncoder.encode(String.valueOf(CameraNo), "UTF-8");
                    Request request = new Request.Builder().url(url).post(formBody).addHeader("Authorization", "Bearer " + Token).build();
                    Response response = okHttpClient.newCall(request).execute();

                    //3、请求接口后获取返回值
                    String returnJson = response.body().string();
                    //下面是json解析
                    Gson gson = new Gson();
                    final ResultMsg resultMsg = gson.fromJson(returnJson, ResultMsg.class);
                    //4、回到UI线程弹出Toast
                    if (resultMsg.Result.equals("1")) {
                        runOnUiThread(() -> Toast.makeText(BindingCameraNoActivity.this, "绑定成功！请返回上一页！", Toast.LENGTH_SHORT).show());
                    } else {
                        runOnUiThread(() -> Toast.makeText(BindingCameraNoActivity.this, resultMsg.Message, Toast.LENGTH_SHORT).show());
                    }
                } catch (Exception e) {
                    // Network, parsing or null failures are only printed, so the user sees no
                    // toast in those cases.
                    e.printStackTrace();
                }
            }
        }).start();//开启子线程
    }
}
