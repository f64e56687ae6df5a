/*
 * Runs with one sound point code and appends it to a fixed URL on port 5033 of
 * MessageTransmit.SOCKET_IP. It posts the request through HttpRequestUtil.postData, adding a
 * Bearer token when MyApplication's info map has one. The raw reply text, empty on any failure,
 * goes to the listener on the UI thread.
 */
package com.example.soundproject.task;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.os.AsyncTask;

import com.example.soundproject.commons.LogTool;
import com.example.soundproject.globals.MyApplication;
import com.example.soundproject.http.HttpRequestUtil;
import com.example.soundproject.http.tool.HttpReqData;

public class QueryTempCurveTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "QueryTempCurveTask";

    //查询路径
    private String mQueryUrl = "http://" + MessageTransmit.SOCKET_IP + ":5033/api/PointTempRecord/GetTempRecordByPointCode?SoundPointCode=";

    public interface OnQueryTempCurveListener{
        void OnQueryTempCurve(String result);
    }
    //添加一个监听器
    private OnQueryTempCurveListener listener;

    @Override
    protected String doInBackground(String... strings) {
        String PointCode = strings[0];

        LogTool.d(TAG, "query url=" + mQueryUrl);

        String strUrl = mQueryUrl + PointCode;
        HttpReqData httpReqData = new HttpReqData(strUrl);
        MyApplication myApplication = MyApplication.getInstance();
        // Without a stored token, the request goes out with no Authorization header.
        if (myApplication.mInfoMap.containsKey("token")) {
            httpReqData.Authorization = "Bearer " +
                    myApplication.mInfoMap.get("token");
        }

        return HttpRequestUtil.postData(httpReqData).content;
    }

    @Override
    protected void onPostExecute(String s) {
        // There is no null check here, so set the listener before the task finishes.
        listener.OnQueryTempCurve(s);
    }

    public void setOnQueryTempCurveListener(OnQueryTempCurveListener listener){
        this.listener = listener;
    }
}
