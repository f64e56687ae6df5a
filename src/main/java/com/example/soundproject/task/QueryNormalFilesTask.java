/*
 * Fetches the normal-file list for a sound point and model number in the background, attaching a
 * bearer token when one is stored, and hands the response text to the listener on the main thread.
 */
package com.example.soundproject.task;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.os.AsyncTask;

import com.example.soundproject.commons.LogTool;
import com.example.soundproject.globals.MyApplication;
import com.example.soundproject.http.HttpRequestUtil;
import com.example.soundproject.http.tool.HttpReqData;

public class QueryNormalFilesTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "QueryNormalFilesTask";

    //查询路径
    private String mQueryUrl = "http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundNormalFile/GetNormalFileListByCode?SoundPointCode=";

    public interface OnQueryNormalFilesListener{
        void onQueryNormalFiles(String string);
    }
    //添加一个监听器
    private OnQueryNormalFilesListener mListener;

    @Override
    protected String doInBackground(String... strings) {
        String pointCode = strings[0];
        // Two arguments are required: the point code first, the model number second.
        String ModelNo = strings[1];

        LogTool.d(TAG, "query url=" + mQueryUrl);

        // Neither value is encoded, so ("P1","M2") yields
        // ...GetNormalFileListByCode?SoundPointCode=P1&ModelNo=M2.
        String strUrl = mQueryUrl + pointCode + "&ModelNo="+ModelNo;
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
        // Called on the main thread with no null check on the listener, so register it before
        // execute.
        mListener.onQueryNormalFiles(s);
    }

    public void setOnQueryNormalFilesListener(OnQueryNormalFilesListener listener){
        mListener = listener;
    }
}
