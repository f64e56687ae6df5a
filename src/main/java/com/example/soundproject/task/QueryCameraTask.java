/*
 * Fetches the camera list for one sound point code off the main thread and passes the raw response
 * text to a listener on the main thread; set the listener, then call execute with the code.
 */
package com.example.soundproject.task;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.os.AsyncTask;

import com.example.soundproject.globals.MyApplication;
import com.example.soundproject.http.HttpRequestUtil;
import com.example.soundproject.http.tool.HttpReqData;

public class QueryCameraTask extends AsyncTask<String, Void, String> {
    private OnQueryCameraTaskListener onQueryCameraTaskListener;
    //查询路径
    private static final String mQueryUrl = "http://" + MessageTransmit.SOCKET_IP + ":5033/api/LiSenCamera/GetCameraList?SoundPointCode=";

    @Override
    protected String doInBackground(String... strings) {
        String deviceCode = strings[0];

        String strUrl = mQueryUrl + deviceCode;
        HttpReqData httpReqData = new HttpReqData(strUrl);
        MyApplication myApplication = MyApplication.getInstance();
        // With no "token" key in the shared application map, the request is sent without an
        // Authorization value.
        if (myApplication.mInfoMap.containsKey("token")) {
            httpReqData.Authorization = "Bearer " +
                    myApplication.mInfoMap.get("token");
        }

        return HttpRequestUtil.postData(httpReqData).content;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // The listener is called without a null check, so it must be set before execute.
        onQueryCameraTaskListener.OnQueryCamera(s);
    }

    public interface OnQueryCameraTaskListener{
        void OnQueryCamera(String string);
    }

    public void setOnQueryCameraTaskListener(OnQueryCameraTaskListener onQueryCameraTaskListener){
        this.onQueryCameraTaskListener = onQueryCameraTaskListener;
    }
}
