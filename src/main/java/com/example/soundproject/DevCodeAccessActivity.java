/*
 * Registers a device code against a user's phone number and name in two server steps, pre-filling
 * the form from the local SQLite store and from an encrypted device code passed in the Intent. The
 * "get code" button starts a 60-second countdown and a worker thread that asks the server for a
 * verification code; each successful reply adds its code to ResultVCode. The access button passes
 * only when the typed code matches one of those stored codes. It then calls the binding endpoint
 * on another thread, which on success writes the user row through the write link that onResume
 * opened and onPause closes.
 */
package com.example.soundproject;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.soundproject.commons.DateUtil;
import com.example.soundproject.commons.EncryptionHelper;
import com.example.soundproject.database.SoundDevDBHelper;
import com.example.soundproject.entitys.ResultMsg;
import com.example.soundproject.entitys.SoundDevInfo;
import com.example.soundproject.globals.MyApplication;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Listens for clicks from the get-code button, the access button and the back image button,
 * dispatching them by view id.
 */
public class DevCodeAccessActivity extends AppCompatActivity implements View.OnClickListener{

    private EditText edit_dev_code;
    private EditText edit_username;
    private EditText edit_phonenum;
    private Button btn_dev_access;
    private EditText edit_vcode;
    public Button btn_vcode_get;
    private ImageButton img_vcode_back;
    private CheckBox ck_check;
    private TextView tv_privacy;
    private String devcode;
    private TimeCount mTimeCount;
    /**
     * Every code the server has returned during this activity's life; a typed code is accepted if
     * it equals any of them, so earlier codes stay valid after a resend.
     */
    private List<String> ResultVCode = new ArrayList<>();
    private String BindResult = "0";
    private SoundDevDBHelper mHelper;
    /**
     * Published into MyApplication's m_label map under "IsLabel" in onCreate, so other screens can
     * read it.
     */
    public boolean IsLabel = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_code_access);

        // Thread policy only logs disk or network access on the main thread, which is why both
        // HTTP calls run on worker threads. The VM policy also kills the process when a SQLite or
        // Closeable object leaks, so every opened DB link must be closed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            StrictMode.ThreadPolicy threadPolicy =  new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads() //探测磁盘读
                    .detectDiskWrites() //探测磁盘写
                    .detectNetwork() //探测网络操作
                    .penaltyLog() //打印logcat
                    .build();
            StrictMode.setThreadPolicy( threadPolicy);

            StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build();
            StrictMode.setVmPolicy(vmPolicy);
        }

        edit_dev_code = (EditText) findViewById(R.id.edit_dev_code);
        edit_username = (EditText) findViewById(R.id.edit_username);
        edit_phonenum = (EditText) findViewById(R.id.edit_phonenum);
        edit_vcode = (EditText) findViewById(R.id.edit_vcode);

        btn_vcode_get = (Button) findViewById(R.id.btn_vcode_get);
        btn_vcode_get.setOnClickListener(this);
        btn_dev_access = (Button) findViewById(R.id.btn_dev_access);
        btn_dev_access.setOnClickListener(this);
        img_vcode_back = (ImageButton) findViewById(R.id.vcode_back);
        img_vcode_back.setOnClickListener(this);
        ck_check = (CheckBox) findViewById(R.id.ck_check);
        tv_privacy = (TextView) findViewById(R.id.tv_privacy);
        // The span makes only the bracketed policy title clickable; LinkMovementMethod is required
        // or the TextView would ignore clicks on ClickableSpan.
        tv_privacy.setText(getClickableSpan());
        tv_privacy.setMovementMethod(LinkMovementMethod.getInstance());


        // 60 s total with 1 s ticks, so the button shows a shrinking seconds count and is
        // re-enabled after one minute.
        mTimeCount = new TimeCount(60000, 1000);
        //保存到工程全局变量
        MyApplication.getInstance().m_label.put("IsLabel", IsLabel);
    }

    private SpannableString getClickableSpan() {
        String content_str = "登录注册即代表您已同意《SoundApp隐私政策》";
        SpannableString spannableString = new SpannableString(content_str);
        ClickableSpan privacyspan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                //隐私政策
                Intent intent = new Intent(DevCodeAccessActivity.this, AppsettingPrivacymsgActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false); // 去掉下划线
            }
        };
        // The prefix before the title is 11 characters, and 《SoundApp隐私政策》 is 14 (1 + 8 + 4 + 1),
        // so the span covers characters 11 to 25, the title through the end of the text.
        int index = 11;
        spannableString.setSpan(privacyspan, index, index + 14, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), index, index + 14, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //获取本地数据库信息
        mHelper = SoundDevDBHelper.getInstance(this, 1);
        // 打开数据库帮助器的读连接
        mHelper.openReadLink();

        //读取手机SQLite信息
        readhphoneSQLite();
        // 关闭数据库帮助器的连接
        mHelper.closeLink();

        // 打开数据库帮助器的写连接
        mHelper.openWriteLink();

        //获取界面传递过来的参数
        getBundleInfo();

        try {
            // If decryption throws, the stack trace is printed and the checkbox stays in its
            // previous state, because setChecked runs only after a successful decrypt.
            edit_dev_code.setText(EncryptionHelper.decrypt(devcode));
            ck_check.setChecked(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills phone and name from the first row of an unfiltered query ("1=1"), if there is any row.
     * It needs the read link that onResume opens just before it.
     */
    private void readhphoneSQLite(){
        if (mHelper == null) {
            return;
        }
        //获取数据库所有数据
        ArrayList<SoundDevInfo> userList = mHelper.query("1=1");
        if (userList.size() > 0) {
            //第一条
            edit_phonenum.setText(userList.get(0).phonenum);
            edit_username.setText(userList.get(0).username);
        }
    }
    @Override
    protected void onPause() {
        // Closes the write link that onResume opened, so each resume/pause pair opens and closes
        // one link.
        super.onPause();
        // 关闭数据库帮助器的连接
        mHelper.closeLink();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * Requires the launching Intent to carry extras containing "devcode"; the value is the
     * encrypted form that onResume decrypts.
     */
    private void getBundleInfo() {
        //获取Intent对象
        Intent intent = getIntent();
        //从Intent当中根据key取得value
        Bundle bundle = intent.getExtras();
        devcode = bundle.getString("devcode");
    }

    /**
     * Starts the countdown before the request, so the button locks even if the request fails. The
     * phone and device code are read again on the worker thread rather than passed in from
     * onClick.
     */
    private void GetVCode() {
        //开始计时
        mTimeCount.start();
        new Thread(new Runnable() {

            @Override
            public void run() {
                String phone = edit_phonenum.getText().toString();   //手机号
                String devcode = edit_dev_code.getText().toString();
                OkHttpClient client = new OkHttpClient();
                FormBody formBody = new FormBody.Builder().build();
                try{
                    // The form body is empty; all parameters travel in the query string,
                    // URL-encoded as UTF-8, to port 5033 on MessageTransmit.SOCKET_IP.
                    Request request=new Request.Builder().post(formBody).url("http://" + MessageTransmit.SOCKET_IP + ":5033/api/User/GetVCode"
                            +"?Phonenumer="+URLEncoder.encode(phone, "UTF-8")+"&DevCode="+URLEncoder.encode(devcode, "UTF-8")).build();
                    Response response= client.newCall(request).execute(); //一同步方式获取返回数据
                    String responseData=response.body().string();
                    //利用Gson解析获得json
                    Gson gson=new Gson();
                    ResultMsg result=gson.fromJson(responseData,ResultMsg.class);
                    // Result "1" means success. Otherwise the server's Message is toasted, posted
                    // to the UI thread because Toast cannot be shown from this worker thread.
                    if(result.Result.equals("1")){
                        ResultVCode.add(result.Code);
                    }else{
                        runOnUiThread(() -> Toast.makeText(DevCodeAccessActivity.this,result.Message, Toast.LENGTH_SHORT).show());
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

        }).start();
    }

    //调用接口，绑定手机号和姓名
    public void BindPhoneAndName() {
        // Sends phone, device code and name to the binding endpoint. On success it records the
        // user locally through mHelper, which must still hold the write link from onResume when
        // the reply arrives.
        new Thread(new Runnable() {

            @Override
            public void run() {
                String phone = edit_phonenum.getText().toString();   //手机号
                String devcode = edit_dev_code.getText().toString();
                String name = edit_username.getText().toString();
                OkHttpClient client = new OkHttpClient();
                FormBody formBody = new FormBody.Builder()
                        .build();

                try{

                    Request request=new Request.Builder().post(formBody).url("http://" + MessageTransmit.SOCKET_IP + ":5033/api/User/SetModulePhone"
                            +"?Phonenumer="+URLEncoder.encode(phone, "UTF-8")+"&DevCode="+URLEncoder.encode(devcode, "UTF-8")
                            +"&Name="+URLEncoder.encode(name, "UTF-8")).build();
                    Response response= client.newCall(request).execute(); //一同步方式获取返回数据
                    String responseData=response.body().string();
                    //利用Gson解析获得json对象
                    Gson gson=new Gson();
                    ResultMsg result=gson.fromJson(responseData,ResultMsg.class);
                    if(result.Result.equals("1")){
                        BindResult = "1";
                        //注册成功，将用户名和手机号保存到手机数据库中
                        SoundDevInfo userInfo = new SoundDevInfo();
                        userInfo.devcode = devcode;
                        userInfo.username = name;
                        userInfo.phonenum = phone;
                        //获取当前日期
                        userInfo.update_time = DateUtil.getNowDateTime("yyyy-MM-dd HH:mm:ss");
                        // 往数据库中存入用户信息
                        mHelper.insert(userInfo);

                        runOnUiThread(() -> Toast.makeText(DevCodeAccessActivity.this,"注册成功，"+
                                        "请返回主页面"
                                , Toast.LENGTH_SHORT).show());
                    }else{
                        BindResult = "0";
                        runOnUiThread(() -> Toast.makeText(DevCodeAccessActivity.this,result.Message, Toast.LENGTH_SHORT).show());
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

        }).start();
    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // All four fields are read up front, although each button uses only some of them.
        String phone = edit_phonenum.getText().toString();   //手机号
        String devcode = edit_dev_code.getText().toString();
        String name = edit_username.getText().toString();
        String vcode = edit_vcode.getText().toString();
        switch (v.getId()) {
            case R.id.btn_vcode_get:

                // Phone must be exactly 11 characters; no digit check is made here.
                if (phone.length() != 11) {
                    Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (devcode.length() <= 0) {
                    Toast.makeText(this, "设备代码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!ck_check.isChecked()) {
                    Toast.makeText(this, "请阅读并勾选页面协议", Toast.LENGTH_SHORT).show();
                    return;
                }


                // The text equals the idle label only when no countdown is running, since onTick
                // replaces it. Clicks during a countdown therefore send nothing.
                if (btn_vcode_get.getText().equals("获取验证码")) {
                    //重新获取验证码
                    this.GetVCode();
                }
                break;
            case R.id.btn_dev_access:
                if (phone.length() != 11) {
                    Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (devcode.length() <= 0) {
                    Toast.makeText(this, "设备代码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (name.length() <= 0) {
                    Toast.makeText(this, "请输入用户名称", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (vcode.length() <= 0) {
                    Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The typed code is checked against codes already received on this screen; the
                // binding request does not carry the code itself.
                if (!ResultVCode.contains(vcode)) {
                    Toast.makeText(this, "输入验证码错误", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The phone is stored in the application-wide map before the bind request,
                // whatever the server later answers.
                MyApplication.getInstance().mInfoMap.put("phone", phone);

                BindPhoneAndName();
                break;
            case R.id.vcode_back:
                finish();
                break;

        }
    }




    //自定义一个计时器类继承CountDownTimer，实现onTick函数，统计完成后调用onFinish函数
    private class TimeCount extends CountDownTimer {

        //millis ：总计时长 countDownInterval ： 间隔(单位都为毫秒)
        public TimeCount(long millis, long countDownInterval) {
            super(millis, countDownInterval);
        }

        //millisUntilFinished剩余的时间，毫秒
        public void onTick(long millisUntilFinished) {
            //防止计时过程中重复点击  如果不加这两句代码，快速点着的话TextView上的时间会重复
            btn_vcode_get.setClickable(false);
            btn_vcode_get.setEnabled(false);
            btn_vcode_get.setTextSize(10);
            // Whole seconds left, truncated: 45800 ms remaining shows "重新发送(45s)".
            btn_vcode_get.setText("重新发送(" + millisUntilFinished / 1000 + "s)");
        }

        //计时结束调用
        public void onFinish() {
            btn_vcode_get.setClickable(true);
            btn_vcode_get.setEnabled(true);
            btn_vcode_get.setTextSize(10);
            btn_vcode_get.setText("获取验证码");
        }

    }
}
