/*
 * Reloads the newest sound files for a point. execute takes the point code, a top count and a
 * model number. It queries GetSoundFileListByDevCodeAndTop with a bearer token when one is stored,
 * and hands the response text to the listener on the main thread.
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
public class QueryListFileRefeshTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "QueryListFileRefeshTask";

    /**
     * This is the same endpoint as QueryListFileTask, which sends no ModelNo parameter.
     */
    private String mQueryUrl = "http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundFiles/GetSoundFileListByDevCodeAndTop?SoundPointCode=";

    public interface OnQueryListFileRefeshListener{
        void OnQueryListFileRefesh(String string);
    }

    private OnQueryListFileRefeshListener mListener;

    @Override
    protected String doInBackground(String... strings) {
        String PointCode = strings[0];
        String top   = null;
        String ModelNo = strings[2];
        try {
            // Only the top count is URL-encoded with GBK; the point code and model number go in
            // unchanged.
            top = URLEncoder.encode(strings[1], "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        LogTool.d(TAG, "query url=" + mQueryUrl);

        // For ("P1","50","M2") the query ends in SoundPointCode=P1&Top=50&ModelNo=M2.
        String strUrl = mQueryUrl + PointCode + "&Top=" + top + "&ModelNo=" + ModelNo;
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
        // Called without a null check, so set the listener first.
        mListener.OnQueryListFileRefesh(s);
    }

    public void setOnQueryListFileRefeshListener(OnQueryListFileRefeshListener listener){
        mListener = listener;
    }
}
