/*
 * Lists the cameras bound to one sound point and opens a chosen camera's live view. Every onResume
 * reads the point code and title from the intent, shows the title and starts QueryCameraTask. Its
 * OnQueryCamera callback parses the JSON into liSenCameraArrayList and shows that list in the
 * RecyclerView, or the friendly prompt when nothing comes back. The add image opens
 * BindingCameraNoActivity for the same point. OnCameraClick reads the tapped row from the same
 * list the adapter shows and launches VideoLandscapeActivity with that camera's token and address.
 */
package com.example.soundproject;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.soundproject.adapter.CameraListAdapter;
import com.example.soundproject.entitys.LiSenCamera;
import com.example.soundproject.task.QueryCameraTask;
import com.ezvizuikit.open.EZUIPlayer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class VideoSurveillanceActivity extends AppCompatActivity implements QueryCameraTask.OnQueryCameraTaskListener, CameraListAdapter.OnCameraClickListener {
    private static final String TAG = "VideoSurveillanceActivi";
    private int timecount = 0;

    private String appSecret = "YOUR_EZVIZ_APP_SECRET";
    public String AccessToken;
    private final int VIDEO_MSG = 0;

    private EZUIPlayer mPlayer;
    private SharedPreferences sharedPreferences;
    private ImageView image_add_cameraNo;
    private TextView tv_video_title;
    private RecyclerView recyclerView_camera;
    private TextView text_friendly_prompt;

    private boolean isWeek = false;
    private String title;
    private String SoundPointCode;
    private CameraListAdapter cameraListAdapter;
    /**
     * Starts empty and is replaced by each parsed result; the adapter receives this same list, so
     * positions reported by OnCameraClick index into it.
     */
    private ArrayList<LiSenCamera> liSenCameraArrayList = new ArrayList<>();
    private String sp_accessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_surveillance);

        image_add_cameraNo = (ImageView) findViewById(R.id.image_add_cameraNo);
        // OnClick is a field set when the activity is constructed, so it is already assigned here
        // even though it is declared further down.
        image_add_cameraNo.setOnClickListener(OnClick);
        tv_video_title = (TextView) findViewById(R.id.tv_video_title);
        recyclerView_camera = (RecyclerView) findViewById(R.id.recyclerView_camera);
        text_friendly_prompt = (TextView) findViewById(R.id.text_friendly_prompt);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so the camera list is queried again after returning, for example
        // from the binding screen.
        getBundleInfo();//获取传递过来的参数
    }

    private void getBundleInfo() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The bundle and the pointcode extra are read without a null check and must be supplied by
        // the launching screen.
        SoundPointCode = bundle.getString("pointcode");
        title = bundle.getString("title");
        tv_video_title.setText(title);
        GetCameraList(SoundPointCode);//获取相关联的摄像头信息
    }
    private void GetCameraList(String PointCode) {
        QueryCameraTask task = new QueryCameraTask();
        task.setOnQueryCameraTaskListener(this);
        task.execute(PointCode);
    }
    @Override
    public void OnQueryCamera(String result) {
        try{
            if(TextUtils.isEmpty(result)){
                // A null or empty result is treated like an empty list: the prompt replaces the
                // list.
                recyclerView_camera.setVisibility(View.GONE);
                text_friendly_prompt.setVisibility(View.VISIBLE);
                return;
            }else {
                //解析json格式数据（一般是以这个开头{""[ ）为json数据
                Gson gson = new Gson();
                // Malformed JSON throws; the catch tells the user, and the screen keeps whatever
                // it showed before.
                liSenCameraArrayList = gson.fromJson(result,new TypeToken<List<LiSenCamera>>(){}.getType());
                // A result the parser reads as null makes size() throw and lands in the toast
                // below.
                if(liSenCameraArrayList.size() >0){
                    recyclerView_camera.setVisibility(View.VISIBLE);
                    text_friendly_prompt.setVisibility(View.GONE);
                    cameraListAdapter = new CameraListAdapter(liSenCameraArrayList, this);
                    // The layout manager and adapter are built anew on each non-empty result
                    // rather than updated in place.
                    recyclerView_camera.setLayoutManager(new LinearLayoutManager(this));
                    cameraListAdapter.setOnCameraClickListener(this);
                    recyclerView_camera.setAdapter(cameraListAdapter);
                }else{
                    recyclerView_camera.setVisibility(View.GONE);
                    text_friendly_prompt.setVisibility(View.VISIBLE);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this, "获取摄像头列表失败！", Toast.LENGTH_SHORT).show();
        }
    }

    //跳转到绑定摄像头页面
    private final View.OnClickListener OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(VideoSurveillanceActivity.this, BindingCameraNoActivity.class);
            Bundle bundle = new Bundle();
            // The binding screen receives the point code under the key "SoundPointCode", not the
            // "pointcode" key this screen reads.
            bundle.putString("SoundPointCode", SoundPointCode);
            bundle.putString("title", title);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    //视频列表单击监听事件
    @Override
    public void OnCameraClick(View v, int position) {
        // The tapped camera's Token and ViewAddress reach the player screen as its token and
        // viewAddress extras.
        LiSenCamera liSenCamera = liSenCameraArrayList.get(position);
        Intent intent = new Intent(VideoSurveillanceActivity.this, VideoLandscapeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("token", liSenCamera.Token);
        bundle.putString("viewAddress", liSenCamera.ViewAddress);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
