/*
 * Keeps one TCP connection to the server, splits the incoming byte stream into length-prefixed
 * frames and acts on each by its type. run() must run on its own thread: it connects, starts
 * RecvThread to read, then blocks in a Looper until stop() quits it. Strings posted to
 * mSendHandler are written to the socket as UTF-8. RecvThread appends each read to soundallbytes,
 * cuts complete frames off its front and passes each to AnalysisByBytes. AnalysisByBytes sends
 * status text to OnlineListenActivity.mHandler when TelType is 0 and copies audio payloads to dos.
 */
package com.example.soundproject.SoundSockets;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.soundproject.OnlineListenActivity;
import com.example.soundproject.commons.LogTool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class MessageTransmit implements Runnable{

    //服务端的IP地址使用常量，只需要更改这里所有地方就都改了
    public static final String SOCKET_IP = System.getProperty("server.ip", "203.0.113.10");
    private static final int SOCKET_PORT = 5153;
    private static final String TAG = "MessageTransmit";

    /**
     * Only 0 lets status and error messages reach OnlineListenActivity.mHandler; any other value
     * silences them.
     */
    public int TelType=0;
    /**
     * Becomes true only when every step of stop() succeeds.
     */
    public boolean StopFlag = false;
    private Socket socket;

    private DataInputStream mReader = null;
    public DataOutputStream dos;
    private DataOutputStream mWriter = null;

    private volatile byte[] soundallbytes = new byte[0];
    private int TelLength;   //记录从服务端得到的内容长度
    private boolean AccessDataFlag = false;   //标志是否开始接收信息
    private RecvThread soundrecvthread = new RecvThread();
    public volatile boolean recvthreadexit = false;
    private volatile Looper mLooper;   //工作线程的消息循环，stop()时退出

    @Override
    public void run() {
        socket = new Socket();
        try {
            // Gives up after 3000 ms; a timeout or refusal lands in the catch and reports the
            // failure.
            socket.connect(new InetSocketAddress(SOCKET_IP,SOCKET_PORT),3000);
            socket.setSendBufferSize(8192);
            socket.setReceiveBufferSize(8192);
            mReader=new DataInputStream(socket.getInputStream());
            mWriter=new DataOutputStream(socket.getOutputStream());
            soundrecvthread.start();

            // mLooper is recorded before loop() so stop() can quit it; run() returns only after
            // that quit.
            Looper.prepare();
            mLooper = Looper.myLooper();
            Looper.loop();

        } catch (Exception e) {
            e.printStackTrace();
            Message message = Message.obtain();
            message.obj= "无法连接上服务器，请确认本机网络是否正常！";
            if(TelType == 0)    OnlineListenActivity.mHandler.sendMessage(message);
        }
    }

    public void stop(){
        try {
            // Set first so a read that returns during teardown makes RecvThread return instead of
            // parsing more data.
            recvthreadexit = true;
            if (mLooper != null) mLooper.quit();
            if (socket.isConnected()) {
                socket.shutdownInput();
                socket.shutdownOutput();
                socket.close();
            }
            dos.close();
            mReader.close();
            mWriter.close();
            StopFlag = true;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //byte数组合并函数
    public byte[] mergebyte(byte[] a, byte[] b){
        byte[] mergebytes = new byte[a.length + b.length];
        int c = 0;
        for(int i=0;i<a.length;i++)  mergebytes[c++] = a[i];
        for(int i=0;i<b.length;i++)  mergebytes[c++] = b[i];
        return mergebytes;
    }

    /**
     * The no-argument constructor binds this handler to the Looper of the thread that constructs
     * this object, not the worker Looper set up in run().
     */
    public Handler mSendHandler = new Handler(){
        @Override
        public void handleMessage(final Message msg) {
            LogTool.d(TAG, "handleMessage: " + msg.obj);
            final String send_msg = msg.obj.toString();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each message gets its own thread so the handler's thread never blocks on
                        // the socket; writes from separate messages may reach the stream in any
                        // order.
                        mWriter.write(send_msg.getBytes("utf8"));
                    } catch (Exception e) {
                        LogTool.d(TAG, "向服务端发送请求时出现异常：" + e.toString());
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    };

    private class RecvThread extends Thread{
        public void run(){

            try {
                byte[] Rdata = new byte[8192];
                while (true) {
                    // read returns -1 at end of stream, which falls to the else and ends the
                    // thread.
                    int length = mReader.read(Rdata);
                    if (length > 0 && !recvthreadexit) {
                        byte[] OneTelData = Arrays.copyOf(Rdata, length);  //一次传输完成的内容
                        soundallbytes = mergebyte(soundallbytes, OneTelData);

                        // The first 7 bytes are the frame's total length as ASCII digits; a
                        // non-digit throws NumberFormatException and ends the thread through the
                        // catch.
                        if (TelLength == 0 && soundallbytes.length >= 7) {
                            byte[] temptelLength = Arrays.copyOfRange(soundallbytes, 0, 7);
                            TelLength = Integer.parseInt(new String(temptelLength));
                        }

                        // The length includes the header, e.g. "0000013KS0101" is one 13-byte
                        // frame; if 5 more bytes follow, they stay buffered with TelLength 0 until
                        // more data arrives.
                        while (soundallbytes.length >= TelLength && TelLength != 0) {
                            byte[] FinallySoundbytes = Arrays.copyOfRange(soundallbytes, 0, TelLength);
                            AnalysisByBytes(FinallySoundbytes);
                            byte[] flagbyte = soundallbytes;
                            soundallbytes = Arrays.copyOfRange(flagbyte, TelLength, flagbyte.length);
                            if (soundallbytes.length > 7) {
                                byte[] temptelLength = Arrays.copyOfRange(soundallbytes, 0, 7);
                                TelLength = Integer.parseInt(new String(temptelLength));
                            } else {
                                TelLength = 0;
                            }
                        }
                    }else return;
                }
            }catch (Exception e) {
                LogTool.d(TAG, "接收服务端数据出现异常：" + e.toString());
                Message message = Message.obtain();
                message.obj = "通讯结束,继续监听请重新进入该界面";
                if (TelType == 0) OnlineListenActivity.mHandler.sendMessage(message);
                e.printStackTrace();
            }
        }
    }

    /**
     * Bytes 7 to 10 hold a 4-character type; unknown types are ignored.
     */
    private void AnalysisByBytes(byte[] bytes){
        try {
            byte[] bytType = Arrays.copyOfRange(bytes, 7, 11);  //请求类型部分
            String strType = new String(bytType);
            switch (strType) {
                case "KS01": {
                    // KS01 carries a 2-character status at bytes 11 and 12; frame "0000013KS0101"
                    // sends "01".
                    byte[] bytestate = Arrays.copyOfRange(bytes, 11, 13);
                    String strstate = new String(bytestate);

                    Message message = Message.obtain();
                    message.obj = strstate;
                    if (TelType == 0) OnlineListenActivity.mHandler.sendMessage(message);
                }
                break;
                case "KS02": {
                    // Status "04" is sent on the first KS02 frame only, since AccessDataFlag is
                    // never reset in this class.
                    if (!AccessDataFlag) {
                        Message message = Message.obtain();
                        message.obj = "04";
                        if (TelType == 0) OnlineListenActivity.mHandler.sendMessage(message);
                        AccessDataFlag = true;
                    }

                    // Everything after the 11-byte header is payload; if writing to dos throws,
                    // the catch reports end of communication.
                    byte[] bytesoundsfn = Arrays.copyOfRange(bytes, 11, bytes.length);

                    dos.write(bytesoundsfn);
                    
                }
                break;
                default:
                    break;
            }
        }catch(Exception e){
            LogTool.d(TAG, "处理服务端数据出现异常：" + e.toString());
            Message message = Message.obtain();
            message.obj = "通讯结束,继续监听请重新进入该界面";
            if (TelType == 0) OnlineListenActivity.mHandler.sendMessage(message);
            e.printStackTrace();
        }
    }
}
