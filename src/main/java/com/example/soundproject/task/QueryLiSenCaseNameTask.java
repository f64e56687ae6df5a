/*
 * Requests all case records for a Modifier value in the background, attaching "Bearer " plus the
 * stored token when present, and passes the response text to the listener on the main thread.
 */
package com.example.soundproject.task;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.os.AsyncTask;

import com.example.soundproject.commons.LogTool;
import com.example.soundproject.globals.MyApplication;
import com.example.soundproject.http.HttpRequestUtil;
import com.example.soundproject.http.tool.HttpReqData;

public class QueryLiSenCaseNameTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "QueryLiSenCaseNameTask";

    //查询路径
    private String mQueryUrl = "http://" + MessageTransmit.SOCKET_IP + ":5033/api/LisenCase/GetLisenAllCase?Modifier=";

    public interface OnQueryLiSenCaseNameListener{
        void OnQueryLiSenCaseName(String string);
    }
    //添加一个监听器
    private OnQueryLiSenCaseNameListener mListener;

    @Override
    protected String doInBackground(String... strings) {
        String modifier = strings[0];

        LogTool.d(TAG, "query url=" + mQueryUrl);

        // The value is appended without encoding, so it must already be URL-safe; execute("x")
        // yields a URL ending in GetLisenAllCase?Modifier=x.
        String strUrl = mQueryUrl + modifier;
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
        // Called on the main thread with whatever doInBackground returned; the listener has to be
        // set before execute.
        mListener.OnQueryLiSenCaseName(s);
    }

    public void setOnQueryLiSenCaseNameListener(OnQueryLiSenCaseNameListener listener){
        mListener = listener;
    }
}
