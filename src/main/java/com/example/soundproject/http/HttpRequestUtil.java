/*
 * Sends a POST built from an HttpReqData and returns the response text in an HttpRespData. Both
 * public methods share one private path that differs only in media type. The call blocks its
 * thread, so the tasks run it in doInBackground.
 */
package com.example.soundproject.http;

import android.text.TextUtils;
import android.util.Log;

import com.example.soundproject.http.tool.HttpReqData;
import com.example.soundproject.http.tool.HttpRespData;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP POST 工具类，失败时返回content为空串的结果，不抛异常
 */
public class HttpRequestUtil {
    private static final String TAG = "HttpRequestUtil";
    /**
     * One client is shared by every call, so connections and threads are reused.
     */
    private static final OkHttpClient client = new OkHttpClient();

    //表单方式提交params
    public static HttpRespData postData(HttpReqData req) {
        return post(req, "application/x-www-form-urlencoded");
    }

    //JSON方式提交params
    public static HttpRespData postData_json(HttpReqData req) {
        return post(req, "application/json");
    }

    private static HttpRespData post(HttpReqData req, String type) {
        HttpRespData resp = new HttpRespData();
        try {
            // The same charset labels the request body and decodes the reply; a null or empty
            // charset means utf-8.
            String charset = TextUtils.isEmpty(req.charset) ? "utf-8" : req.charset;
            RequestBody body = RequestBody.create(MediaType.parse(type + "; charset=" + charset), req.params.toString());
            Request.Builder builder = new Request.Builder().url(req.url).post(body);
            if (!TextUtils.isEmpty(req.Authorization)) {
                builder.header("Authorization", req.Authorization);
            }
            try (Response response = client.newCall(builder.build()).execute()) {
                // Non-2xx replies and missing bodies leave content empty, just as an exception
                // does.
                if (response.isSuccessful() && response.body() != null) {
                    resp.content = new String(response.body().bytes(), charset);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "post " + req.url + " failed: " + e);
        }
        return resp;
    }
}
