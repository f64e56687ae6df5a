/*
 * Looks up the main code linked to a children code in the background, adding "Bearer " plus the
 * stored token when present, and delivers the response text to the listener on the main thread.
 */
package com.example.soundproject.task;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.os.AsyncTask;

import com.example.soundproject.commons.LogTool;
import com.example.soundproject.globals.MyApplication;
import com.example.soundproject.http.HttpRequestUtil;
import com.example.soundproject.http.tool.HttpReqData;

public class QueryPointFollowByChildrenTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "QueryPointFollowByChildrenTask";

    //查询路径
    private String mQueryUrl = "http://" + MessageTransmit.SOCKET_IP + ":5033/api/PointFollow/GetMainCodeByChildren?ChildrenCode=";

    /**
     * 监听器用于监听查询结果
     */
    public interface OnPointFollowByChildrenListener{
        void onQueryPointFollowByChildren(String string);
    }

    /**
     * Set through setOnPointFollowByChildrenListener and read only in onPostExecute.
     */
    private OnPointFollowByChildrenListener mListener;

    @Override
    protected String doInBackground(String... strings) {
        // Only the first argument is used; any further arguments to execute are ignored.
        String childrenCode = strings[0];

        LogTool.d(TAG, "query url=" + mQueryUrl);

        // Appended unencoded, so "C1" gives ...GetMainCodeByChildren?ChildrenCode=C1.
        String strUrl = mQueryUrl + childrenCode;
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
        // The listener is called without a null check, so set it before execute.
        mListener.onQueryPointFollowByChildren(s);
    }

    public void setOnPointFollowByChildrenListener(OnPointFollowByChildrenListener listener){
        mListener = listener;
    }
}
