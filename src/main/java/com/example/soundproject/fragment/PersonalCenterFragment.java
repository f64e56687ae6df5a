/*
 * Builds the personal-center menu, whose privacy, feedback, manual, download and
 * debugging-assistant entries open their settings activities when either the entry's text or its
 * icon is tapped. The inflated view is cached in a field, so later onCreateView calls reuse the
 * same widgets and listeners. On each onStart, if the application-wide info map holds a phone and
 * a token, a worker thread posts the phone to the server's debug-check endpoint with the token as
 * a Bearer header. The parsed ResultMsg then decides, on the UI thread, whether the
 * debugging-assistant row and its divider line are shown.
 */
package com.example.soundproject.fragment;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.soundproject.AppsettingDebuggingActivity;
import com.example.soundproject.AppsettingDownloadActivity;
import com.example.soundproject.AppsettingFeedbackActivity;
import com.example.soundproject.AppsettingManualActivity;
import com.example.soundproject.AppsettingPrivacymsgActivity;
import com.example.soundproject.R;
import com.example.soundproject.commons.APKVersionCodeUtils;
import com.example.soundproject.entitys.ResultMsg;
import com.example.soundproject.globals.MyApplication;
import com.google.gson.Gson;

import java.util.Objects;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

//个人中心
public class PersonalCenterFragment extends Fragment implements View.OnClickListener  {

/**
 * Root view kept across onCreateView calls, so lookups and listener wiring happen only once.
 */
private View view;
private TextView txt_menu_Privacypolicy,txt_menu_Feedback,txt_menu_manual,txt_menu_download,txt_debugging_assistant,txt_appmsg_ver;
private ImageView img_menu_Privacypolicy,img_menu_Feedback,img_menu_manual,img_menu_download,img_menu_debugging_assistant;
private LinearLayout ll_debugging_assistant;
private View debugging_assistant_line;
/**
 * Read from the shared info map in onStart and passed to the debug check.
 */
private String phone;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only the first call inflates; later calls return the cached view with its listeners and
        // version text already set.
        if(view == null) {
            view = inflater.inflate(R.layout.fragment_personal_center, container, false);
            txt_menu_Privacypolicy=view.findViewById(R.id.txt_menu_Privacypolicy);
            txt_menu_Privacypolicy.setOnClickListener(this);
            img_menu_Privacypolicy=view.findViewById(R.id.img_menu_Privacypolicy);
            img_menu_Privacypolicy.setOnClickListener(this);

            txt_menu_Feedback=view.findViewById(R.id.txt_menu_Feedback);
            txt_menu_Feedback.setOnClickListener(this);
            img_menu_Feedback=view.findViewById(R.id.img_menu_Feedback);
            img_menu_Feedback.setOnClickListener(this);

            txt_menu_manual=view.findViewById(R.id.txt_menu_manual);
            txt_menu_manual.setOnClickListener(this);
            img_menu_manual=view.findViewById(R.id.img_menu_manual);
            img_menu_manual.setOnClickListener(this);

            txt_menu_download=view.findViewById(R.id.txt_menu_download);
            txt_menu_download.setOnClickListener(this);
            img_menu_download=view.findViewById(R.id.img_menu_download);
            img_menu_download.setOnClickListener(this);
            //调试助手
            ll_debugging_assistant=view.findViewById(R.id.ll_debugging_assistant);
            txt_debugging_assistant=view.findViewById(R.id.txt_debugging_assistant);
            txt_debugging_assistant.setOnClickListener(this);
            img_menu_debugging_assistant=view.findViewById(R.id.img_menu_debugging_assistant);
            debugging_assistant_line=view.findViewById(R.id.debugging_assistant_line);
            img_menu_debugging_assistant.setOnClickListener(this);
            txt_appmsg_ver=view.findViewById(R.id.txt_appmsg_ver);
            // requireNonNull throws if the fragment has no context at this point; an empty version
            // name leaves the layout's default text.
            String ver = APKVersionCodeUtils.getVerName(Objects.requireNonNull(getContext()));
            if (!TextUtils.isEmpty(ver)){
                txt_appmsg_ver.setText(ver);
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    //用于判断是否有调试助手的权限
    @Override
    public void onStart() {
        // Runs every time the fragment becomes visible, so the debug check is repeated each time.
        super.onStart();
        MyApplication app=MyApplication.getInstance();
        phone=app.mInfoMap.get("phone");
        // A non-empty phone and a token key are both required; without them no request is sent and
        // the row keeps whatever visibility it last had.
        if (!TextUtils.isEmpty(phone)&&app.mInfoMap.containsKey("token")){
            IsShowModeMenu(phone);
        }
    }

    //判断是否是调试手机号
    private void IsShowModeMenu(String phone){
        // execute() below is synchronous and blocks its thread, so the request runs on a separate
        // thread rather than the main one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyApplication app=MyApplication.getInstance();
                OkHttpClient client = new OkHttpClient();
                // The form body is empty; the phone travels only in the query string, under the
                // parameter name as spelled in the URL.
                RequestBody formBody = new FormBody.Builder()
                        .build();
                String token=app.mInfoMap.get("token");
                String authHeader = "Bearer "+token; // 在 Authorization 请求头中添加 Bearer 令牌

                Request request = new Request.Builder()
                        .post(formBody)
                        .url( "http://" + MessageTransmit.SOCKET_IP + ":5033/api/User/GetIsDebugByPhone"+"?Phonenumer="+phone)
                        .addHeader("Authorization", authHeader)
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    String data=response.body().string();
                    Gson gson=new Gson();
                    // Gson returns null for an empty body, which the null check below treats like
                    // a "0" result.
                    final ResultMsg resultMsg=gson.fromJson(data,ResultMsg.class);
                    // 视图只能在主线程中修改
                    ll_debugging_assistant.post(new Runnable() {
                        @Override
                        public void run() {
                            // A null result or Result "0" hides both the row and its line; any
                            // other Result value shows both.
                            if (resultMsg == null || resultMsg.Result.equals("0")){
                                ll_debugging_assistant.setVisibility(View.GONE);
                                debugging_assistant_line.setVisibility(View.GONE);
                            }else{
                                ll_debugging_assistant.setVisibility(View.VISIBLE);
                                debugging_assistant_line.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } catch (Exception e) {

                    // Any failure, such as a network error or a non-JSON body, is only logged and
                    // leaves the current visibility unchanged.
                    e.printStackTrace();
                }



            }
        }).start();

    }

    @Override
    public void onClick(View v) {
        // Each entry's icon id falls through to its text id, so both open the same activity; ids
        // not listed here do nothing.
        switch (v.getId())
        {
            case R.id.img_menu_Privacypolicy://隐私
            case R.id.txt_menu_Privacypolicy:
                startActivity(new Intent(getContext(),AppsettingPrivacymsgActivity.class));
                break;
            case R.id.img_menu_Feedback://反馈
            case R.id.txt_menu_Feedback:
                startActivity(new Intent(getContext(),AppsettingFeedbackActivity.class));
                break;
            case R.id.img_menu_manual://手册
            case R.id.txt_menu_manual:
                startActivity(new Intent(getContext(),AppsettingManualActivity.class));
                break;
            case R.id.img_menu_download://下载管理
            case R.id.txt_menu_download:
                startActivity(new Intent(getContext(),AppsettingDownloadActivity.class));
                break;
            //调试助手
            case R.id.img_menu_debugging_assistant://助手
            case R.id.txt_debugging_assistant:
                startActivity(new Intent(getContext(),AppsettingDebuggingActivity.class));
                break;
        }

    }
}
