/*
 * Fetches the newest sound files for a point in the background from
 * GetSoundFileListByDevCodeAndTop, taking a point code and a top count, and delivers the response
 * text to the listener on the main thread.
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
 * 根据点获取声音文件信息
 */
public class QueryListFileTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "QueryListFileTask";

    private String mQueryUrl = "http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundFiles/GetSoundFileListByDevCodeAndTop?SoundPointCode=";

    public interface OnQueryListFileListener{
        void OnQueryListFile(String string);
    }

    private OnQueryListFileListener mListener;

    @Override
    protected String doInBackground(String... strings) {
        String PointCode = strings[0];
        // Starts null and is filled by the encoder; digits pass through unchanged, so "20" stays
        // "20".
        String top   = null;
        try {
            top = URLEncoder.encode(strings[1], "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        LogTool.d(TAG, "query url=" + mQueryUrl);

        // Unlike QueryListFileRefeshTask, this sends no ModelNo, so ("P1","20") yields
        // SoundPointCode=P1&Top=20.
        String strUrl = mQueryUrl + PointCode + "&Top=" + top;
        HttpReqData httpReqData = new HttpReqData(strUrl);
        MyApplication myApplication = MyApplication.getInstance();
        // The bearer token is added only when the shared map holds a "token" key.
        if (myApplication.mInfoMap.containsKey("token")) {
            httpReqData.Authorization = "Bearer " +
                    myApplication.mInfoMap.get("token");
        }

        return HttpRequestUtil.postData(httpReqData).content;
    }
    @Override
    protected void onPostExecute(String s) {
        // Requires the listener to be set before execute.
        mListener.OnQueryListFile(s);
    }

    public void setOnQueryListFileListener(OnQueryListFileListener listener){
        mListener = listener;
    }
}
