/*
 * Runs with a sound point code and a model number, which it puts into the query string of a fixed
 * URL on port 5033 of MessageTransmit.SOCKET_IP. It posts the request with
 * HttpRequestUtil.postData, adding a Bearer token when MyApplication stores one. The raw reply
 * text, empty on failure, goes to the listener on the UI thread.
 */
package com.example.soundproject.task;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.os.AsyncTask;

import com.example.soundproject.commons.LogTool;
import com.example.soundproject.globals.MyApplication;
import com.example.soundproject.http.HttpRequestUtil;
import com.example.soundproject.http.tool.HttpReqData;

public class QueryWarningFileTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "QueryWarningFileTask";

    //查询路径
    private String mQueryUrl = "http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundAlarmRecord/GetAlarmRecordByPointCode?SoundPointCode=";

    public interface OnQueryWarningFileListener{
        void OnQueryWarningFile(String result);
    }
    //添加一个监听器
    private OnQueryWarningFileListener mListener;

    @Override
    protected String doInBackground(String... strings) {
        // Both parameters are required; with fewer than two, the array access throws.
        String pointCode = strings[0];
        String ModelNo = strings[1];

        LogTool.d(TAG, "query url=" + mQueryUrl);

        String strUrl = mQueryUrl + pointCode + "&ModelNo=" + ModelNo;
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
        // Called with no null check, so set the listener first.
        mListener.OnQueryWarningFile(s);
    }

    public void setOnQueryWarningFileListener(OnQueryWarningFileListener listener){
        mListener = listener;
    }
}
