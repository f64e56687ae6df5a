/*
 * Lists the user's monitoring points and restores each point's hidden flag. A tap opens the record
 * list; a long press opens the edit screen, or first offers to clear an alarm. Each onStart opens
 * both database helpers, reads the first stored device phone and starts a query task, and onPause
 * closes the links. onQueryPoint builds the list only when the shared mInfoMap has neither
 * "pointposition" nor "firstVisiblePosition"; when "pointposition" is present, it instead swaps in
 * the point stored in m_pointmap. onDestroy clears mInfoMap and two other application maps, which
 * resets that shared state.
 */
package com.example.soundproject.fragment;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.soundproject.R;
import com.example.soundproject.RecordListActivity;
import com.example.soundproject.SoundPointEditActivity;
import com.example.soundproject.adapter.PointListAdapter;
import com.example.soundproject.database.SoundDevDBHelper;
import com.example.soundproject.database.UserLogDBHelper;
import com.example.soundproject.dialogs.DialogD;
import com.example.soundproject.entitys.ResultMsg;
import com.example.soundproject.entitys.SoundDevInfo;
import com.example.soundproject.entitys.SoundPoint;
import com.example.soundproject.globals.MyApplication;
import com.example.soundproject.task.QueryPointTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FacilityFragment extends Fragment implements QueryPointTask.OnQueryPointListener,
        PointListAdapter.OnMItemLongClickListener,
        PointListAdapter.OnItemClickListener,
        PointListAdapter.OnItemHiddenClickListener{
    private static final String TAG = "FacilityFragment";
    private View view;
    private ListView lv_dev;
    private SoundDevDBHelper mHelper;
    private UserLogDBHelper mDBHelper;
    /**
     * Built from the query JSON and then changed in place. Every handler indexes it by the adapter
     * position, so it and the adapter must hold the same list.
     */
    ArrayList<SoundPoint> pointList;
    /**
     * The "OnItemHiddenClick" preferences file, keyed by point code, which stores whether each
     * point is hidden.
     */
    private SharedPreferences sharedPreferences;
    PointListAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view is inflated only once per fragment instance and reused when the fragment shows
        // again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_facility, container, false);
            lv_dev = (ListView) view.findViewById(R.id.lv_dev);

        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Helpers are opened on every start and closed on every pause, so database reads belong
        // between these two callbacks.
        mHelper = SoundDevDBHelper.getInstance(getContext(), 1);
        mDBHelper = UserLogDBHelper.getInstance(getContext(), 1);
        mHelper.openReadLink();
        mDBHelper.openReadLink();
        // Runs on each start, so coming back to this screen queries again. onQueryPoint then
        // decides from mInfoMap whether to rebuild the list or patch one row.
        readSQLite();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Closed on pause and reopened only in the next onStart.
        mHelper.closeLink();
        mDBHelper.closeLink();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing mInfoMap also removes "pointposition", "firstVisiblePosition", "phone" and
        // "token", so a new instance of this fragment builds its list from scratch.
        MyApplication mApplication = MyApplication.getInstance();
        mApplication.mInfoMap.clear();
        mApplication.p_userlevelMap.clear();
        mApplication.mIconMap.clear();
    }

    private void readSQLite() {
        // The "1=1" condition selects every stored device, but only the first device's phone is
        // used. With no stored device, no query is made and the list stays empty.
        ArrayList<SoundDevInfo> list = mHelper.query("1=1");
        if (list.size() > 0) {
            GetPointData(list.get(0).phonenum);
        }
    }

    private void GetPointData(String phone) {
        QueryPointTask task = new QueryPointTask();
        // The task reports its JSON back through onQueryPoint on this fragment.
        task.setOnQueryPointListener(FacilityFragment.this);
        task.execute(phone);
    }
    @Override
    public void onQueryPoint(String json) {
        try{
            MyApplication instance = MyApplication.getInstance();
            // A full build happens only while both keys are absent, and it stores
            // "firstVisiblePosition". After that, a result either patches one row, when
            // "pointposition" is set, or is ignored.
            if (!instance.mInfoMap.containsKey("pointposition") && !instance.mInfoMap.containsKey("firstVisiblePosition")) {
                // An empty or null response stops here with a toast and leaves pointList unset.
                if (TextUtils.isEmpty(json)) {
                    Toast.makeText(getContext(), "无法检测到测点数据，请检查本机网络！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // JSON keys must match SoundPoint field names such as SoundPointCode exactly for
                // Gson to fill them.
                pointList = new Gson().fromJson(json,new TypeToken<List<SoundPoint>>() {
                }.getType());
                // Each point gets its list index as PositionID and its saved hidden flag. When no
                // entry exists for its code, it keeps the value it already has.
                for (int i=0;i<pointList.size();i++){
                    SoundPoint point = pointList.get(i);
                    point.PositionID = i;
                    sharedPreferences = getContext().getSharedPreferences
                            ("OnItemHiddenClick", Context.MODE_PRIVATE);
                    point.IsHidden = sharedPreferences.getBoolean(point.SoundPointCode, point.IsHidden);
                    pointList.set(i, point);
                }
                adapter = new PointListAdapter(getContext(), pointList);
                adapter.setOnMItemLongClickListener(FacilityFragment.this);
                adapter.setOnItemClickListener(FacilityFragment.this);
                adapter.setOnItemHiddenClickListener(FacilityFragment.this);
                lv_dev.setAdapter(adapter);
                // The value matters mainly because its presence in mInfoMap blocks a rebuild on
                // later calls.
                int firstVisiblePosition = lv_dev.getFirstVisiblePosition();
                instance.mInfoMap.put("firstVisiblePosition", String.valueOf(firstVisiblePosition));
                lv_dev.setOnItemLongClickListener(adapter);
            } else if (instance.mInfoMap.containsKey("pointposition")) {
                // A non-numeric value makes parseInt throw, which ends in the error toast below.
                int p = Integer.parseInt(instance.mInfoMap.get("pointposition"));
                String pointcode = pointList.get(p).SoundPointCode;
                if (instance.m_pointmap.containsKey(pointcode)) {
                    SoundPoint point = instance.m_pointmap.get(pointcode);
                    pointList.set(p, point);
                    adapter.notifyDataSetChanged();
                    instance.m_pointmap.remove(pointList.get(p).SoundPointCode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "获取测点列表出错：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean OnMItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes pointList directly.
        SoundPoint info = pointList.get(position);
        Intent intent = new Intent(getContext(), SoundPointEditActivity.class);
        //长按跳转条件
        String soundPointState = info.SoundPointState;
        String tempState = info.TempState;
        String pointState = info.PointState;
        //存在报警时先询问是否消除报警，否则直接跳转编辑界面
        if (soundPointState.equals("1") || tempState.equals("1") || pointState.equals("1")) {
            DialogD d = new DialogD(getContext());
            //设置标题
            d.setTitle("消息提醒");
            //设置内容
            d.setMessage(" 该测点存在报警消息，是否消除该报警!");
            //设置按钮
            d.setCancel("取消", new DialogD.OnCancelListener() {
                // Cancel skips the clearing and opens the edit screen as in the no-alarm branch,
                // saving the position so onQueryPoint can patch this row later.
                @Override
                public void onCancel(DialogD dialog) {
                    //取消按钮的业务代码
                    MyApplication.getInstance().mInfoMap.put("pointposition", String.valueOf(position));
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("soundpoint",info);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            // Confirm resets the three states to "0" on the local object and redraws at once,
            // without waiting for the server. UnWarnPoint reports a failure only with a toast, and
            // the local values stay reset.
            d.setConfirm("确认", new DialogD.OnConfirmListener() {
                @Override
                public void onConfirm(DialogD dialog) {
                    //确定按钮的业务代码
                    String phone = MyApplication.getInstance().mInfoMap.get("phone");
                    info.SoundPointState = "0";
                    info.PointState = "0";
                    info.TempState = "0";
                    UnWarnPoint(info.SoundPointID, phone);
                    pointList.set(position, info);
                    adapter.notifyDataSetChanged();
                }
            });

            //显示
            d.show();
        } else {
            // With no alarm, store the position for the later patch in onQueryPoint and pass the
            // Serializable point itself to the edit screen.
            MyApplication.getInstance().mInfoMap.put("pointposition", String.valueOf(position));
            Bundle bundle = new Bundle();
            bundle.putSerializable("soundpoint",info);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        return true;
    }

    /**
     * Sends the clear-alarm request on a new background thread, because OkHttp's execute blocks.
     * The point ID and phone go in the query string of an empty form POST to the SOCKET_IP host on
     * port 5033. The stored token is sent as a Bearer Authorization header.
     */
    public void UnWarnPoint(String SoundPointID, String Phone) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String resultData;
                OkHttpClient okHttpClient = new OkHttpClient();
                FormBody formBody = new FormBody.Builder().build();
                try {
                    String token = MyApplication.getInstance().mInfoMap.get("token");
                    token = "Bearer " + token;
                    Request request = new Request.Builder().post(formBody)
                            .url("http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundPoint/SoundPointUnWarn?SoundPointID=" + SoundPointID + "&Phone=" + Phone)
                            .addHeader("Authorization", token)
                            .build();
                    Call call = okHttpClient.newCall(request);
                    Response response = call.execute();
                    resultData = response.body().string();
                    ResultMsg resultMsg = new Gson().fromJson(resultData, ResultMsg.class);
                    // Only a Result of "1" counts as success, and success shows nothing. Any other
                    // value shows the server's Message.
                    if (!resultMsg.Result.equals("1")) {
                        // Toasts are posted to the main looper because this code runs off the UI
                        // thread. The application context is used, so the fragment need not still
                        // be attached.
                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(MyApplication.getInstance(), "消除报警失败：" + resultMsg.Message, Toast.LENGTH_SHORT).show());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(MyApplication.getInstance(), "消除报警失败：" + e.getMessage(), Toast.LENGTH_SHORT).show());
                }
            }
        }).start();
    }

    @Override
    public void onItemClick(View view, int position) {
        SoundPoint info = pointList.get(position);
        MyApplication instance = MyApplication.getInstance();
        instance.mInfoMap.put(info.SoundPointCode, info.SoundPointName);
        instance.mInfoMap.put("pointposition", String.valueOf(position));
        instance.m_pointmap.put(info.SoundPointCode, info);
        // pointcodeimasrc2flag is "1" when a second image path exists and "0" when that path is
        // null or empty.
        if (!TextUtils.isEmpty(info.SoundPointImgSrc2)) {
            instance.mInfoMap.put("pointcodeimasrc2flag", "1");
        } else {
            instance.mInfoMap.put("pointcodeimasrc2flag", "0");
        }
        // HealthValue and ModelNo go as int extras; the other values go as strings.
        Intent intent = new Intent(getContext(), RecordListActivity.class);
        intent.putExtra("title", info.SoundPointName);
        intent.putExtra("code", info.SoundPointCode);
        intent.putExtra("imagename", info.SoundPointImgSrc);
        intent.putExtra("smodifydate", info.ModifyDate);
        intent.putExtra("isnormalfilesflag", info.IsNormalFileFlag);
        intent.putExtra("isdenoisefileflag", info.IsDeNoiseFileFlag);
        intent.putExtra("healthValue", info.HealthValue);
        intent.putExtra("pointState", info.PointState);
        intent.putExtra("modelNo", info.ModelNo);
        startActivity(intent);
    }


    /**
     * 隐藏按钮监听
     * @param view
     * @param position
     */
    @Override
    public void OnItemHiddenClick(View view, int position) {
        SoundPoint info = pointList.get(position);
        // Toggles the flag and saves it under the point code with commit, which writes
        // synchronously. onQueryPoint restores it on the next full build.
        info.IsHidden = !(info.IsHidden);
        sharedPreferences = getContext().getSharedPreferences
                ("OnItemHiddenClick", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(info.SoundPointCode, info.IsHidden);
        editor.commit();
        pointList.set(position, info);
        // Redraws so the adapter shows the new IsHidden value. The list keeps its size, so
        // positions stay valid.
        adapter.notifyDataSetChanged();
    }
}
