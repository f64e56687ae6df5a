/*
 * Uses the same connection and length-prefixed framing as MessageTransmit, on port 5353, but sends
 * raw byte arrays and forwards decoded frames to ModStateActivity.mHandler as strings. run()
 * connects, starts RecvThread and blocks in a Looper until stop() quits it. RecvThread rebuilds
 * frames in soundallbytes and hands each complete one to AnalysisByBytes. Numeric fields inside
 * frames are little-endian and are decoded by the static littleEndian and bytes2Double helpers.
 * double2Bytes and littleEndian(int) build the same layouts in the other direction.
 */
package com.example.soundproject.SoundSockets;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.soundproject.ModStateActivity;
import com.example.soundproject.commons.LogTool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class MessageTransmitDebugging implements Runnable{

    //服务端的IP地址使用常量，只需要更改这里所有地方就都改了
    private static final String SOCKET_IP = MessageTransmit.SOCKET_IP;
    private static final int SOCKET_PORT = 5353;
    private static final String TAG = "MessageTransmitDebugging";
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
            socket.connect(new InetSocketAddress(SOCKET_IP,SOCKET_PORT),3000);
            socket.setSendBufferSize(8192);
            socket.setReceiveBufferSize(8192);
            mReader=new DataInputStream(socket.getInputStream());
            mWriter=new DataOutputStream(socket.getOutputStream());
            soundrecvthread.start();

            Looper.prepare();
            mLooper = Looper.myLooper();
            Looper.loop();

        } catch (Exception e) {
            e.printStackTrace();
            Message message = Message.obtain();
            message.obj= "无法连接上服务器，请确认本机网络是否正常！";
        }
    }

    public void stop(){
        try {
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

    public Handler mSendHandler = new Handler(){
        @Override
        public void handleMessage(final Message msg) {
            LogTool.d(TAG, "handleMessage: " + msg.obj);
            // msg.obj must be a byte[]; anything else throws ClassCastException here on the
            // handler's thread, before any write starts.
            final byte[] send_msg = (byte[])msg.obj;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The bytes go out unchanged; no framing is added here.
                        mWriter.write(send_msg);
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
                    int length = mReader.read(Rdata);
                    if (length > 0 && !recvthreadexit) {
                        byte[] OneTelData = Arrays.copyOf(Rdata, length);  //一次传输完成的内容
                        soundallbytes = mergebyte(soundallbytes, OneTelData);

                        if (TelLength == 0 && soundallbytes.length >= 7) {
                            byte[] temptelLength = Arrays.copyOfRange(soundallbytes, 0, 7);
                            TelLength = Integer.parseInt(new String(temptelLength));
                        }

                        // Frames are drained the same way as in MessageTransmit: each loop cuts
                        // one frame of TelLength bytes, header included, and then reads the next
                        // 7-digit header if more than 7 bytes remain.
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
                e.printStackTrace();
            }
        }
    }

    /**
     * The type sits at bytes 7 to 10; the KC01 and KC04 fields start at byte 20, so bytes 11 to 19
     * are never read.
     */
    private void AnalysisByBytes(byte[] bytes){
        try {
            byte[] bytType = Arrays.copyOfRange(bytes, 7, 11);  //请求类型部分
            String strType = new String(bytType);
            switch (strType) {
                case "KC01": {
                    // KC01 takes one byte each for state, signal and test time at offsets 20, 21
                    // and 22; bytes '1', '0', '5' give "KC01105".
                    byte[] byteState = Arrays.copyOfRange(bytes, 20, 21);
                    byte[] byteSignal = Arrays.copyOfRange(bytes, 21, 22);
                    byte[] byteTestTime = Arrays.copyOfRange(bytes, 22, 23);
                    String strState = new String(byteState);
                    String strSignal = new String(byteSignal);
                    String strTestTime = new String(byteTestTime);

                    Message message = Message.obtain();
                    message.obj = "KC01" + strState + strSignal + strTestTime;
                    ModStateActivity.mHandler.sendMessage(message);
                }
                break;
                case "KC02": {
                    // KC02 and KC03 carry no fields that are read; only the type name is
                    // forwarded.
                    Message message = Message.obtain();
                    message.obj = "KC02";
                    ModStateActivity.mHandler.sendMessage(message);
                }
                break;
                case "KC03": {
                    Message message = Message.obtain();
                    message.obj = "KC03";
                    ModStateActivity.mHandler.sendMessage(message);
                }
                break;
                case "KC04":{
                    // Three little-endian int counts at offsets 20, 24 and 28 size the
                    // variable-length body that starts at offset 32.
                    byte[] bytechanelNum = Arrays.copyOfRange(bytes, 20, 24);
                    byte[] byteA1 = Arrays.copyOfRange(bytes, 24, 28);
                    byte[] byteAO = Arrays.copyOfRange(bytes, 28, 32);
                    int channelNum = littleEndian(bytechanelNum);
                    int A1Num = littleEndian(byteA1);
                    int AONum = littleEndian(byteAO);
                    int start = 32;

                    // Counts 2, 1, 2 with values 1.5, 2.0, 0.25 and flag bytes 1, 0 give
                    // "KC04,2,1,2,1.5,2.0,0.25,true,false,"; every value is followed by a comma.
                    String mstrContent = "KC04"+","+channelNum+","+A1Num+","+AONum+","  ;  //前缀

                    // Each channel value takes 8 bytes; with 2 channels they span offsets 32 to
                    // 47, and the A1 values start at 48.
                    for(int i=0;i<channelNum;i++){
                        //取8个字节转为double
                        byte[] tempbyte = Arrays.copyOfRange(bytes,start,start+8);
                        start += 8;
                        double tmpdouble = bytes2Double(tempbyte);
                        mstrContent = mstrContent + tmpdouble + ",";
                    }

                    for(int i=0;i<A1Num;i++){
                        //取8个字节转为double
                        byte[] tempbyte = Arrays.copyOfRange(bytes,start,start+8);
                        start += 8;
                        double tmpdouble = bytes2Double(tempbyte);
                        mstrContent = mstrContent + tmpdouble + ",";
                    }

                    // Each AO flag is one byte: zero gives false and any other value gives true.
                    // With counts 2 and 1, the flags start at offset 56.
                    for(int i=0;i<AONum;i++){
                        //要处理的字节长度仅为1字节
                        byte[] tempbyte = Arrays.copyOfRange(bytes, start, start+1);
                        start += 1;
                        boolean isfg = true;
                        if(tempbyte[0]==0)  isfg = false;
                        if(i+1 < AONum) mstrContent = mstrContent + isfg + ",";
                        else mstrContent = mstrContent + isfg + ",";
                    }
                    Message message = Message.obtain();
                    message.obj = mstrContent;
                    ModStateActivity.mHandler.sendMessage(message);
                }
                break;
                default:
                    break;
            }
        }catch(Exception e){
            LogTool.d(TAG, "处理服务端数据出现异常：" + e.toString());
            Message message = Message.obtain();
            message.obj = "通讯结束,继续监听请重新进入该界面";
            e.printStackTrace();
        }
    }

    /**
     * Reads bytes 0 to 3, lowest byte first; {0x03, 0x01, 0x00, 0x00} gives 3 + 256 = 259. A top
     * byte of 0x80 or more makes the result negative, and the array needs at least 4 bytes.
     */
    public static int littleEndian(byte[] bRefArr) {
        int iOutcome = 0;
        byte bLoop;

        for (int i =0; i < 4; i++) {
            bLoop = bRefArr[i];
            iOutcome+= (bLoop & 0xFF) << (8 * i);
        }
        return iOutcome;
    }

    /**
     * Splits the IEEE 754 bit pattern with the least significant byte first; 1.0 has bits
     * 0x3FF0000000000000, which gives bytes 00 00 00 00 00 00 F0 3F.
     */
    public static byte[] double2Bytes(double d) {
        long value = Double.doubleToRawLongBits(d);
        byte[] byteRet = new byte[8];
        for (int i = 0; i < 8; i++) {
            byteRet[i] = (byte) ((value >> (8 * i)) & 0xff);
        }
        return byteRet;
    }

    /**
     * This reverses double2Bytes by rebuilding 64 bits from the first 8 bytes, lowest first.
     * Masking with 0xff stops a negative byte from sign-extending into the higher bits.
     */
    public static double bytes2Double(byte[] arr) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value |= ((long) (arr[i] & 0xff)) << (8 * i);
        }
        return Double.longBitsToDouble(value);
    }

    /**
     * This reverses littleEndian(byte[]): 259 gives {0x03, 0x01, 0x00, 0x00}, which decodes back
     * to 259. Negative values also round-trip, because only the low 8 bits of each shifted part
     * are kept.
     */
    public static byte[] littleEndian(int iRefVal){
        byte[] iOutcome = new byte[4];
        iOutcome[0] = (byte)( iRefVal & 0xFF);
        iOutcome[1] = (byte)((iRefVal & 0xFF00) >> 8);
        iOutcome[2] = (byte)((iRefVal & 0xFF0000) >> 16);
        iOutcome[3] = (byte)((iRefVal & 0xFF000000) >> 24);
        return iOutcome;
    }

}
