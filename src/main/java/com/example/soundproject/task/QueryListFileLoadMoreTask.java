/*
 * Pages through sound files for a point. execute takes the point code, start index, count and
 * model number, and builds a GetSoundFileListByNum query from them. The listener receives the
 * response text on the main thread. Only the start index and count pass through URLEncoder.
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

public class QueryListFileLoadMoreTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "QueryListFileLoadMoreTask";

    /**
     * Built per instance from MessageTransmit.SOCKET_IP when the task is constructed.
     */
    private String mQueryUrl = "http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundFiles/GetSoundFileListByNum?SoundPointCode=";

    public interface OnQueryListFileLoadMoreListener{
        void OnQueryListFileLoadMore(String string);
    }

    private OnQueryListFileLoadMoreListener mListener;

    @Override
    protected String doInBackground(String... strings) {
        String PointCode = strings[0];
        String StartIndex   = null;
        String Count = null;
        String ModelNo = strings[3];
        try {
            // GBK encoding leaves digits unchanged and turns a space into '+'. So
            // ("P1","20","10","M2") gives ...P1&StartIndex=20&Count=10&ModelNo=M2.
            StartIndex = URLEncoder.encode(strings[1], "GBK");
            Count = URLEncoder.encode(strings[2], "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        LogTool.d("", "query url=" + mQueryUrl);

        String strUrl = mQueryUrl + PointCode + "&StartIndex="+StartIndex+"&Count="+Count+"&ModelNo="+ModelNo;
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
        // The listener is called unconditionally and must be set before execute.
        mListener.OnQueryListFileLoadMore(s);
    }

    public void setOnQueryListFileLoadMoreListener(OnQueryListFileLoadMoreListener listener){
        mListener = listener;
    }
}
