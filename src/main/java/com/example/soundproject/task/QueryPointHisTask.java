/*
 * Fetches result history for a sound point in the background, using the point code, a count and a
 * model number, and hands the response text to the listener on the main thread.
 */
package com.example.soundproject.task;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.os.AsyncTask;

import com.example.soundproject.commons.LogTool;
import com.example.soundproject.globals.MyApplication;
import com.example.soundproject.http.HttpRequestUtil;
import com.example.soundproject.http.tool.HttpReqData;

public class QueryPointHisTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "QueryPointHisTask";

    //查询路径
    private String mQueryUrl = "http://" + MessageTransmit.SOCKET_IP + ":5033/api/FileResultHistory/GetPointHis?SoundPointCode=";

    public interface OnQueryPointHisListener{
        void onQueryPointHis(String string);
    }
    //添加一个监听器
    private OnQueryPointHisListener mListener;

    @Override
    protected String doInBackground(String... strings) {
        String PointCode    = strings[0];
        String Count        = strings[1];
        // All three arguments are used as given and none is URL-encoded, so they must already be
        // URL-safe.
        String Mod          = strings[2];

        LogTool.d(TAG, "query url=" + mQueryUrl);

        // For ("P1","30","M2") the query ends in SoundPointCode=P1&Count=30&ModelNo=M2.
        String strUrl = mQueryUrl + PointCode + "&Count="+Count+"&ModelNo=" + Mod;
        HttpReqData httpReqData = new HttpReqData(strUrl);
        MyApplication myApplication = MyApplication.getInstance();
        // Without a stored "token" key, the request has no Authorization value.
        if (myApplication.mInfoMap.containsKey("token")) {
            httpReqData.Authorization = "Bearer " +
                    myApplication.mInfoMap.get("token");
        }

        return HttpRequestUtil.postData(httpReqData).content;
    }

    @Override
    protected void onPostExecute(String s) {
        // A listener must be set before execute.
        mListener.onQueryPointHis(s);
    }

    public void setOnQueryPointHisListener(OnQueryPointHisListener listener){
        mListener = listener;
    }
}
