/*
 * Runs with a phone number and a module code, which it puts into the query string of a fixed URL
 * on port 5033 of MessageTransmit.SOCKET_IP. It posts the request through
 * HttpRequestUtil.postData, adding a Bearer token when MyApplication holds one. The raw reply
 * text, empty on failure, goes to the listener on the UI thread.
 */
package com.example.soundproject.task;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.os.AsyncTask;

import com.example.soundproject.commons.LogTool;
import com.example.soundproject.globals.MyApplication;
import com.example.soundproject.http.HttpRequestUtil;
import com.example.soundproject.http.tool.HttpReqData;

// 查询用户在采集模块上的权限等级，返回一个 BindUserTable
public class QueryPointUserLevelTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "QueryPointUserLevelTask";

    //查询路径
    private String mQueryUrl = "http://" + MessageTransmit.SOCKET_IP + ":5033/api/User/GetUserLevel?Phonenumer=";

    public interface OnQueryPointUserLevelListener{
        void onQueryPointUserLevel(String result);
    }
    //添加一个监听器
    private OnQueryPointUserLevelListener mListener;

    @Override
    protected String doInBackground(String... strings) {
        String phone = strings[0];
        String moduleCode = strings[1];

        LogTool.d(TAG, "query url=" + mQueryUrl);

        // Values are appended as given, without any encoding.
        String strUrl = mQueryUrl + phone + "&GatheringModuleCode=" + moduleCode;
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
        // The listener must be set before the task completes, because it is called without a null
        // check.
        mListener.onQueryPointUserLevel(s);
    }

    public void setOnQueryUserLevelListener(OnQueryPointUserLevelListener listener){
        mListener = listener;
    }
}
