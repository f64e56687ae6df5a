/*
 * Posts a module number as a JSON array to GetSoundPoints in the background and passes the
 * response text to the listener on the main thread.
 */
package com.example.soundproject.task;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.os.AsyncTask;
import android.util.Log;

import com.example.soundproject.http.HttpRequestUtil;
import com.example.soundproject.http.tool.HttpReqData;

public class QueryPointDebuggingTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "QueryPointDebuggingTask";

    //查询路径
    private String mQueryUrl = "http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundPoint/GetSoundPoints";

    public interface OnQueryPointListener{
        void onQueryPoint(String string);
    }
    //添加一个监听器
    private OnQueryPointListener mListener;

    @Override
    protected String doInBackground(String... strings) {
        String moduleNo = strings[0];

        Log.d(TAG, "query url=" + mQueryUrl);
        HttpReqData httpReqData = new HttpReqData(mQueryUrl);
        // The body wraps the value in a one-element JSON array: "M1" becomes ["M1"].
        httpReqData.params.append("[\""+moduleNo+"\"]");

        // No token is attached here; the request goes out through postData_json without an
        // Authorization value.
        return HttpRequestUtil.postData_json(httpReqData).content;
    }

    @Override
    protected void onPostExecute(String s) {
        mListener.onQueryPoint(s);
    }

    public void setOnQueryPointListener(OnQueryPointListener listener){
        mListener = listener;
    }
}
