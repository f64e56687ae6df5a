/*
 * Fetches sound files for a point starting from a given time. execute takes the point code, start
 * time and model number. The start time is GBK URL-encoded and a bearer token is added when one is
 * stored. The listener receives the response text on the main thread.
 */
package com.example.soundproject.task;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.os.AsyncTask;

import com.example.soundproject.commons.LogTool;
import com.example.soundproject.globals.MyApplication;
import com.example.soundproject.http.HttpRequestUtil;
import com.example.soundproject.http.tool.HttpReqData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 根据开始时间获取声音文件信息
 */
public class QueryListFileLoadSTimeTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "QueryListFileLoadSTimeTask";

    private String mQueryUrl = "http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundFiles/GetSoundFileListByStartTime?SoundPointCode=";

    public interface OnQueryListFileLoadSTimeListener{
        void OnQueryListFileLoadSTime(String string);
    }

    private OnQueryListFileLoadSTimeListener mListener;

    @Override
    protected String doInBackground(String... strings) {
        String PointCode = strings[0];
        String StartTime   = null;
        // Index 2 is read directly, so fewer than three arguments throws
        // ArrayIndexOutOfBoundsException.
        String ModelNo = strings[2];
        try {
            // Encoding is applied because the time text may hold spaces or colons: "a b:c" becomes
            // "a+b%3Ac".
            StartTime = URLEncoder.encode(strings[1], "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        LogTool.d(TAG, "query url=" + mQueryUrl);

        String strUrl = mQueryUrl + PointCode + "&StartTime=" + StartTime + "&ModelNo=" + ModelNo;
        HttpReqData httpReqData = new HttpReqData(strUrl);
        MyApplication myApplication = MyApplication.getInstance();
        if (myApplication.mInfoMap.containsKey("token")) {
            httpReqData.Authorization = "Bearer " +
                    myApplication.mInfoMap.get("token");
        }

        return HttpRequestUtil.postData(httpReqData).content;
    }
    @Override
    protected void onPostExecute(String s) {
        // Runs on the main thread; a listener must be registered before execute.
        mListener.OnQueryListFileLoadSTime(s);
    }

    public void setOnQueryListFileLoadSTimeListener(OnQueryListFileLoadSTimeListener listener){
        mListener = listener;
    }
}
