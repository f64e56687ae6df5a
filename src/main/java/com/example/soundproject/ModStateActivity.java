/*
 * Shows one collection module's live status and settings, and sends it commands. On resume it
 * reads the module number from the launching intent and loads the module and channel settings
 * through two query tasks. It also starts a status poll that repeats every three seconds. Clicks
 * and the poll build byte frames and post them to the transmitter's send handler; each frame is a
 * seven-character ASCII prefix, a "KMxx" command, the module number, any payload and two CRC
 * bytes. The static mHandler reads reply strings by their first four characters and updates the
 * static views. Channel settings are saved by two HTTP POSTs on worker threads.
 */
package com.example.soundproject;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.example.soundproject.SoundSockets.MessageTransmitDebugging;
import com.example.soundproject.commons.CRC16Modbus;
import com.example.soundproject.entitys.GatherModule;
import com.example.soundproject.entitys.ResultMsg;
import com.example.soundproject.entitys.SoundPoint;
import com.example.soundproject.task.QueryGatherModuleTask;
import com.example.soundproject.task.QueryPointDebuggingTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Serves as the click listener for all four buttons and as the result callback for both query
 * tasks.
 */
public class ModStateActivity extends AppCompatActivity implements View.OnClickListener, QueryGatherModuleTask.OnQueryGatherModuleListener, QueryPointDebuggingTask.OnQueryPointListener {

    private int timecount=0;

    /**
     * Stays null until getBundleInfo runs in onResume; every frame and channel code is built from
     * it.
     */
    private String moduelno;
    private TextView tv_ModuleNotitle;
    private TextView tv_point1;
    private TextView tv_point2;
    /**
     * The views mHandler touches are static because mHandler is static; onCreate reassigns each
     * one.
     */
    private static TextView tv_setresult;
    private static TextView tv_setipresult;
    private EditText edit_pinot1_health;
    private EditText edit_pinot2_health;
    private RadioButton rb_point1EnableT;
    private RadioButton rb_point1EnableF;
    private RadioButton rb_point1HealthT;
    private RadioButton rb_point1HealthF;
    private RadioButton rb_point2EnableT;
    private RadioButton rb_point2EnableF;
    private RadioButton rb_point2HealthT;
    private RadioButton rb_point2HealthF;
    private Button btn_pointsetsave;
    private static TextView tv_tempdesc;
    private static TextView tv_booldesc;
    private static TextView tv_analogdesc;
    private EditText edit_volumn;
    private EditText edit_clientIP;
    private EditText edit_clientGateWay;
    private EditText edit_clientDNS;
    private Button btn_getdata;
    private Button btn_volset;
    private Button btn_IPset;
    private static View v_connectstate;//连接状态
    private static View v_gatherstate;//采集状态
    /**
     * Filled by onQueryPoint: element 0 is channel 1 and element 1 is channel 2.
     */
    ArrayList<SoundPoint> pointList;
    /**
     * onResume replaces this with a new instance once its receive thread has exited, so sends
     * always go through the current object.
     */
    private MessageTransmitDebugging mTransmit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mod_state);
        mTransmit = new MessageTransmitDebugging();
        // The transmitter runs on its own thread so that socket work stays off the UI thread.
        new Thread(mTransmit).start();//打开该线程
        tv_ModuleNotitle=findViewById(R.id.tv_ModuleNotitle);
        tv_tempdesc=findViewById(R.id.tv_tempdesc);
        tv_booldesc=findViewById(R.id.tv_booldesc);
        tv_analogdesc=findViewById(R.id.tv_analogdesc);
        tv_point1=findViewById(R.id.tv_point1);
        tv_point2=findViewById(R.id.tv_point2);
        tv_setresult=findViewById(R.id.tv_setresult);
        tv_setipresult=findViewById(R.id.tv_setipresult);
        edit_volumn=findViewById(R.id.edit_volumn);
        edit_clientIP=findViewById(R.id.edit_clientIP);
        edit_clientGateWay=findViewById(R.id.edit_clientGateWay);
        edit_clientDNS=findViewById(R.id.edit_clientDNS);
        edit_pinot1_health=findViewById(R.id.edit_pinot1_health);
        edit_pinot2_health=findViewById(R.id.edit_pinot2_health);
        rb_point1EnableT=findViewById(R.id.rb_point1EnableT);
        rb_point2EnableT=findViewById(R.id.rb_point2EnableT);
        rb_point1HealthT=findViewById(R.id.rb_point1HealthT);
        rb_point2HealthT=findViewById(R.id.rb_point2HealthT);
        rb_point1EnableF=findViewById(R.id.rb_point1EnableF);
        rb_point2EnableF=findViewById(R.id.rb_point2EnableF);
        rb_point1HealthF=findViewById(R.id.rb_point1HealthF);
        rb_point2HealthF=findViewById(R.id.rb_point2HealthF);

        v_connectstate=findViewById(R.id.v_connectstate);
        v_gatherstate=findViewById(R.id.v_gatherstate);
        btn_getdata=findViewById(R.id.btn_getdata);btn_getdata.setOnClickListener(this);
        btn_volset=findViewById(R.id.btn_volset);btn_volset.setOnClickListener(this);
        btn_IPset=findViewById(R.id.btn_IPset);btn_IPset.setOnClickListener(this);
        btn_pointsetsave=findViewById(R.id.btn_pointsetsave);btn_pointsetsave.setOnClickListener(this);

    }
    /**
     * Example: 300 is 0x012C, which gives {0x2C, 0x01}. The 0xFF mask keeps one byte per shift.
     */
    public static byte[] shortToByte(short s) {//short转2字节，低字节在前
        byte[] b = new byte[2];
        for (int i = 0; i < 2; i++) {
            int offset = i * 8;
            b[i] = Integer.valueOf((s >> offset) & 0xFF).byteValue();
        }
        return b;
    }

    @Override
    public void onClick(View v) {
        // Each click gets a fresh CRC so the checksum covers only this frame's bytes.
        CRC16Modbus crcsend=new CRC16Modbus();
        switch (v.getId())
        {
            case R.id.btn_getdata://通信检测
                // Connectivity-check frame: "0000022" + "KM04" + module number, then the CRC.
                String rstr="0000022";
                String sendstr1="KM04"+moduelno;
                byte[] bytesrstr1=rstr.getBytes();
                byte[] sendarray1=sendstr1.getBytes();
                byte[] msg1=byteMerger(bytesrstr1,sendarray1);
                for (byte b1:msg1) {
                    crcsend.update(b1);
                }
                // The CRC is appended low byte first, using the same byte order as shortToByte.
                byte[] crc1={(byte) (crcsend.getValue() & 0xFF),(byte)((crcsend.getValue() & 0xFF00)>>> 8)};
                msg1=byteMerger(msg1,crc1);
                Message send1=Message.obtain();
                send1.obj=msg1;
                // The frame is handed over as Message.obj; the send handler owns it from here.
                mTransmit.mSendHandler.sendMessage(send1);
                //发送调试信息
                break;

            case R.id.btn_volset:
                // Clearing the label first means a later "KC02" reply visibly sets it again.
                tv_setresult.setText("");
                short volume;
                try {
                    // parseShort throws on empty text, non-digits or values outside -32768..32767.
                    // The catch shows a toast, and its break leaves the switch before anything is
                    // sent.
                    volume =Short.parseShort(edit_volumn.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(ModStateActivity.this,"音量设置填写有误！",Toast.LENGTH_LONG).show();
                    break;
                }
                String rstr2="0000024";
                String sendstr2="KM02"+moduelno;
                byte[] bytesrstr2=rstr2.getBytes();
                byte[] sendarray2=sendstr2.getBytes();
                // The volume goes into the frame as two bytes, low first, right after the module
                // number.
                byte[] volumearray=shortToByte(volume);
                byte[] msg2=byteMerger(bytesrstr2,sendarray2);
                msg2=byteMerger(msg2,volumearray);
                for (byte b:msg2) {
                    crcsend.update(b);
                }
                byte[] crc2=crcsend.getCrcBytes();
                msg2=byteMerger(msg2,crc2);//打包crc
                Message send2=Message.obtain();
                send2.obj=msg2;
                mTransmit.mSendHandler.sendMessage(send2);
                break;
            case R.id.btn_IPset://IP设置
                tv_setipresult.setText("");
                String rstr3="0000040";
                String sendstr3="KM03"+moduelno;
                byte[] bytesrstr3=rstr3.getBytes();
                byte[] sendarray3=sendstr3.getBytes();
                // The dot is escaped because split takes a regex. An empty field splits to one
                // element and fails the length check below.
                String[] clientipstr=edit_clientIP.getText().toString().split("\\.");
                String[] GateWaystr=edit_clientGateWay.getText().toString().split("\\.");
                String[] DNSstr=edit_clientDNS.getText().toString().split("\\.");
                try {
                // All three addresses need exactly four parts. Each part is parsed and cast to
                // byte, which keeps only its low eight bits, so 256 would be sent as 0.
                if(clientipstr.length==4&&GateWaystr.length==4&&DNSstr.length==4)//如果IP地址正确
                {
                    // The 18-byte payload is the client IP (4), four fixed bytes, 5253 as two
                    // bytes low first, the gateway (4), then the DNS (4).
                    byte[] ipdnsarray={(byte)Integer.parseInt(clientipstr[0]),(byte)Integer.parseInt(clientipstr[1]),(byte)Integer.parseInt(clientipstr[2]),(byte)Integer.parseInt(clientipstr[3]),
                            (byte)47,(byte)103,(byte)17,(byte)180,
                            shortToByte((short)5253)[0],shortToByte((short)5253)[1],
                            (byte)Integer.parseInt(GateWaystr[0]),(byte)Integer.parseInt(GateWaystr[1]),(byte)Integer.parseInt(GateWaystr[2]),(byte)Integer.parseInt(GateWaystr[3]),
                            (byte)Integer.parseInt(DNSstr[0]),(byte)Integer.parseInt(DNSstr[1]),(byte)Integer.parseInt(DNSstr[2]),(byte)Integer.parseInt(DNSstr[3])};
                    byte[] msg3=byteMerger(bytesrstr3,sendarray3);
                    msg3=byteMerger(msg3,ipdnsarray);//再次组装参数
                    for (byte b1:msg3) {
                        crcsend.update(b1);
                    }
                    byte[] crc3=crcsend.getCrcBytes();
                    msg3=byteMerger(msg3,crc3);//打包发送的数据
                    Message send3=Message.obtain();
                    send3.obj=msg3;
                    mTransmit.mSendHandler.sendMessage(send3);
                }else
                {
                    Toast.makeText(ModStateActivity.this,"IP设置填写有误！",Toast.LENGTH_LONG).show();
                }
                } catch (NumberFormatException e) {//某段不是数字
                    Toast.makeText(ModStateActivity.this,"IP设置填写有误！",Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_pointsetsave:
                // Channel codes are the module number followed by "01" or "02", the same as the
                // labels set in getBundleInfo.
                String Point1code=moduelno+"01";
                String Point2code=moduelno+"02";
                // Each flag is "1" when its "T" radio button is checked and "0" otherwise. Health
                // values are sent as typed, without checking.
                String IsEnable1=rb_point1EnableT.isChecked()?"1":"0";
                String IsEnable2=rb_point2EnableT.isChecked()?"1":"0";
                String HealthShow1=rb_point1HealthT.isChecked()?"1":"0";
                String HealthShow2=rb_point2HealthT.isChecked()?"1":"0";
                String HealthValue1=edit_pinot1_health.getText().toString();
                String HealthValue2=edit_pinot2_health.getText().toString();
                // Issues two independent requests, and each one reports its own toast.
                SetPointSetting(Point1code,IsEnable1,HealthValue1,HealthShow1);
                SetPointSetting(Point2code,IsEnable2,HealthValue2,HealthShow2);
                break;
        }
    }

    /**
     * Returns a new array holding bt1 followed by bt2; neither input is changed.
     */
    public static byte[] byteMerger(byte[] bt1, byte[] bt2){//合并方法
        byte[] bt3 = new byte[bt1.length+bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the receive thread has exited, typically after onStop, a fresh transmitter and thread
        // replace it before any send.
        if(mTransmit.recvthreadexit)//onStop中关闭过该线程，返回时重新打开
        {
            mTransmit = new MessageTransmitDebugging();
            new Thread(mTransmit).start();
        }
        getBundleInfo();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // StopFlag guards against stopping a transmitter twice.
        if(!mTransmit.StopFlag)
        {
            mTransmit.stop();//关闭该线程
        }
        // Drops the pending poll so no frames are queued while the screen is hidden; getBundleInfo
        // restarts it.
        myhandler.removeCallbacksAndMessages(null);//停止状态查询，onResume时重新开始
    }
    /**
     * 获取参数信息
     */
    private void getBundleInfo() {
        Intent intent = getIntent();
        Bundle bundle= intent.getExtras();
        // Reads the extras again on every resume, so the module number always comes from the
        // current intent.
        moduelno=bundle.getString("moduleNo");
        tv_ModuleNotitle.setText("采集模块编号："+moduelno);
        tv_point1.setText("通道1："+moduelno+"01");
        tv_point2.setText("通道2："+moduelno+"02");
        GetGatherModule(moduelno);
        // Without this, each resume would add another self-rescheduling poll chain. The first poll
        // then fires one second later.
        myhandler.removeCallbacksAndMessages(null);//只保留一条状态查询
        myhandler.sendMessageDelayed(Message.obtain(myhandler,1),1000);
        GetPointDatabymod(moduelno);
    }

    /**
     * The results come back through onQueryPoint.
     */
    private void GetPointDatabymod(String moduleNo) {
        QueryPointDebuggingTask queryPointTask = new QueryPointDebuggingTask();
        queryPointTask.setOnQueryPointListener(this);
        queryPointTask.execute(moduleNo);
    }

    /**
     * Status poll: it ignores msg.what, sends "0000022" + "KM01" + module number + CRC, then
     * reschedules itself.
     */
    Handler myhandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Counts the polls handled.
            timecount++;
            String rstr="KM01";
            String sendstr=rstr+moduelno;
            byte[] bytesrstr=sendstr.getBytes();
            byte[] msg1=byteMerger("0000022".getBytes(),bytesrstr);
            CRC16Modbus crcsend1=new CRC16Modbus();
            for (byte b:msg1) {
                crcsend1.update(b);
            }
            byte[] crc1={(byte) (crcsend1.getValue() & 0xFF),(byte)((crcsend1.getValue() & 0xFF00)>>> 8)};
            msg1=byteMerger(msg1,crc1);
            Message send1=Message.obtain();
            send1.obj=msg1;
            mTransmit.mSendHandler.sendMessage(send1);
            // 每3秒重复发送状态查询
            Message message = Message.obtain();
            message.what = 0;
            myhandler.sendMessageDelayed(message, 3000);
        }
    };

    /**
     * Reply dispatcher: msg.obj is read as a string whose first four characters select the update.
     * Any other prefix is ignored.
     */
    public static Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String returnstr=msg.obj.toString();
            String operationordr=returnstr.substring(0,4);
            switch (operationordr)
            {
                case "KC01":
                    // Character 4 is the connection flag and character 5 the collection flag. "1"
                    // paints the indicator green (40,220,150) and anything else paints it red
                    // (255,67,47).
                    String ConnectFlagv=returnstr.substring(4,5);
                    String ModuleFlagv=returnstr.substring(5,6);
                    if(ConnectFlagv.equals("1")){
                        v_connectstate.setBackgroundColor(Color.rgb(40,220,150));
                    }else {
                        v_connectstate.setBackgroundColor(Color.rgb(255,67,47));
                    }
                    if(ModuleFlagv.equals("1")){
                        v_gatherstate.setBackgroundColor(Color.rgb(40,220,150));
                    }else {
                        v_gatherstate.setBackgroundColor(Color.rgb(255,67,47));
                    }
                    break;
                case "KC02":
                    tv_setresult.setTextColor(ContextCompat.getColor(tv_setresult.getContext(), R.color.green));
                    tv_setresult.setText("处理完成！");
                    break;
                case "KC03":
                    tv_setipresult.setTextColor(ContextCompat.getColor(tv_setipresult.getContext(), R.color.green));
                    tv_setipresult.setText("IP处理完成！");
                    break;
                case "KC04":
                    // Drops the 4-character prefix and the final character, then splits on commas.
                    // Fields 1–3 are the temperature, analog and switch counts, and the values
                    // follow from index 4; field 0 is not read.
                    String[] valuearray=returnstr.substring(4,returnstr.length()-1).split(",");
                    int tempcount=Integer.parseInt(valuearray[1]);
                    int analogcount=Integer.parseInt(valuearray[2]);
                    int boolcount=Integer.parseInt(valuearray[3]);
                    String tempdesc="";int i=0;
                    tempdesc="温度：";
                    // i runs continuously across all three loops. Example:
                    // "KC04M,2,1,1,25,26,7,0#" gives temperatures 25 and 26 (indices 4,5), analog
                    // 7 (index 6) and switch 0 (index 7).
                    for (int j = 0; j < tempcount; j++) {
                        tempdesc+="通道"+(j+1)+"："+valuearray[3+(++i)]+"    ";
                    }
                    tv_tempdesc.setText(tempdesc);

                    String analogdesc="";
                    analogdesc="模拟量：";
                    for (int j = 0; j < analogcount; j++) {
                        analogdesc+=valuearray[3+(++i)]+",";
                    }
                    tv_analogdesc.setText(analogdesc);

                    String booldesc="";
                    booldesc="开关量：";
                    for (int j = 0; j < boolcount; j++) {
                        booldesc+=valuearray[3+(++i)]+",";
                    }
                    tv_booldesc.setText(booldesc);
                    break;
            }
        }
    };


    /**
     * The result comes back through OnQueryGatherModule, which fills the volume and address
     * fields.
     */
    private void GetGatherModule(String modid) {
        QueryGatherModuleTask queryTask = new QueryGatherModuleTask();
        queryTask.setOnQueryGatherModuleListener(this);
        queryTask.execute(modid);
    }

    @Override
    public void OnQueryGatherModule(String result) { //参数信息
        try{
            // On empty text the fields keep their current contents.
            if (TextUtils.isEmpty(result)){
                return;
            }
            Gson gson = new Gson();
            // Any parse failure or missing field throws and is only logged, so the form is left
            // partly filled or unchanged.
            GatherModule GatherModuleModel = gson.fromJson(result, GatherModule.class);
            edit_volumn.setText(String.valueOf(GatherModuleModel.Volume));
            edit_clientIP.setText(GatherModuleModel.CilentIP);
            edit_clientGateWay.setText(GatherModuleModel.ClientGateWay);
            edit_clientDNS.setText(GatherModuleModel.ClientDns);
        }
        catch (Exception e){
            Log.d("", "onQueryGatherModule: "+e.toString());
        }
    }

    @Override
    public void onQueryPoint(String pointlist) { //测点列表信息
        try{
            // An empty result most likely means the query got nothing back, so the user is told to
            // check the network.
            if (TextUtils.isEmpty(pointlist)){
                Toast.makeText(ModStateActivity.this,"无法检测到测点数据，请检查本机网络！",Toast.LENGTH_SHORT).show();
                return;
            }
            Gson gson = new Gson();
            pointList = gson.fromJson(pointlist, new TypeToken<List<SoundPoint>>(){}.getType());

            // At least two points are needed; with fewer, get(1) throws and the catch below only
            // logs it.
            edit_pinot1_health.setText(String.valueOf(pointList.get(0).HealthValue));
            edit_pinot2_health.setText(String.valueOf(pointList.get(1).HealthValue));

            // Each button is set separately. A value other than "0" or "1" leaves both "T" and "F"
            // unchecked by this code.
            rb_point1HealthT.setChecked((pointList.get(0).IsHealthShow.equals("1")));
            rb_point2HealthT.setChecked((pointList.get(1).IsHealthShow.equals("1")));

            rb_point1EnableT.setChecked((pointList.get(0).IsEnable.equals("1")));
            rb_point2EnableT.setChecked((pointList.get(1).IsEnable.equals("1")));

            rb_point1HealthF.setChecked((pointList.get(0).IsHealthShow.equals("0")));
            rb_point2HealthF.setChecked((pointList.get(1).IsHealthShow.equals("0")));

            rb_point1EnableF.setChecked((pointList.get(0).IsEnable.equals("0")));
            rb_point2EnableF.setChecked((pointList.get(1).IsEnable.equals("0")));

        }catch (Exception e){
            Log.d("", "onQueryPoint: "+e.toString());
        }
    }

    private void SetPointSetting(String SoundPointCode,String IsEnable,String HealthValue,String IsHealthShow) {
        // All four values are URL-encoded into the query string, and the request goes to port 5033
        // on the transmitter's socket host.
        final String URL="http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundPoint/SoundPointStateChange?TokenKey=YOUR_TOKEN_KEY&PointCode="+Uri.encode(SoundPointCode)+"&Enable="+Uri.encode(IsEnable)+"&HealthValue="+Uri.encode(HealthValue)+"&IsHealthShow="+Uri.encode(IsHealthShow);
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient okHttpClient=new OkHttpClient();
                // The POST body is empty because all data travels in the URL.
                FormBody formBody=new FormBody.Builder()
                        .build();
                Request request = new Request.Builder().post(formBody).url(URL).build();
                Call call=okHttpClient.newCall(request);
                try {
                    // execute blocks, so this runs on a new thread rather than the UI thread.
                    Response response=call.execute();
                    String json = response.body().string();

                    Gson gson = new Gson();
                    ResultMsg resultmsg = gson.fromJson(json, ResultMsg.class);
                    if(resultmsg.Result.equals("1")){
                        // This runs on a worker thread, so toasts go through runOnUiThread.
                        runOnUiThread(() -> Toast.makeText(ModStateActivity.this,"配置成功！",Toast.LENGTH_LONG).show());
                    }else{
                        runOnUiThread(() -> Toast.makeText(ModStateActivity.this,"配置失败："+resultmsg.Message,Toast.LENGTH_SHORT).show());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
