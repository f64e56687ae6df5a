/*
 * Queries the GetGatherByModCode endpoint for one module code in the background through
 * postData_json and returns the response content to a listener on the main thread.
 */
package com.example.soundproject.task;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.os.AsyncTask;
import android.util.Log;

import com.example.soundproject.http.HttpRequestUtil;
import com.example.soundproject.http.tool.HttpReqData;

public class QueryGatherModuleTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "QueryGatherModuleTask";

    //查询路径
    private String mQueryUrl = "http://" + MessageTransmit.SOCKET_IP + ":5033/api/DevInfo/GetGatherByModCode?GatheringModuleCode=";

    public interface OnQueryGatherModuleListener{
        void OnQueryGatherModule(String string);
    }
    //添加一个监听器
    private OnQueryGatherModuleListener mListener;

    @Override
    protected String doInBackground(String... strings) {
        String moduleCode = strings[0];

        Log.d(TAG, "query url=" + mQueryUrl);

        String strUrl = mQueryUrl + moduleCode;
        // Unlike most of the tasks here, this one reads no token from the application map, so the
        // request carries no Authorization value.
        HttpReqData httpReqData = new HttpReqData(strUrl);

        // Only the content field of the result is returned, and it becomes the argument of
        // onPostExecute.
        return HttpRequestUtil.postData_json(httpReqData).content;
    }

    @Override
    protected void onPostExecute(String s) {
        mListener.OnQueryGatherModule(s);
    }

    public void setOnQueryGatherModuleListener(OnQueryGatherModuleListener listener){
        mListener = listener;
    }
}
