/*
 * Shows the sound files of one point fetched from a server, streams a tapped file through Player,
 * and lets users with a high enough level delete a file after confirming. onResume reads the
 * intent extras, starts QueryNormalFilesTask and builds a fresh Player. The task's JSON reply
 * fills NormalFileList and a new adapter, whose click and long-click callbacks come back here.
 * FilePlayState and FileClickFlag are shared by the item click, the play button and onPause, and
 * decide what the button does. A delete removes the row at once and posts to the server on a
 * background thread, reloading the list if the server reports failure or the request throws.
 */
package com.example.soundproject;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.soundproject.adapter.NormalFileAdapter;
import com.example.soundproject.commons.Player;
import com.example.soundproject.dialogs.DialogD;
import com.example.soundproject.entitys.ResultMsg;
import com.example.soundproject.entitys.SoundNormalFiles;
import com.example.soundproject.globals.MyApplication;
import com.example.soundproject.task.QueryNormalFilesTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NormalFileActivity extends AppCompatActivity implements View.OnClickListener, QueryNormalFilesTask.OnQueryNormalFilesListener, Player.onCompletionListener,
        NormalFileAdapter.OnMItemClickListener, NormalFileAdapter.OnMItemLongClickListener {
    /**
     * Base URL for streaming; OnMItemClick appends the module code, one character of the point
     * code and the file name.
     */
    private String path = "http://" + MessageTransmit.SOCKET_IP + "/DemoNetFile/SoundNormalFiles/";
    private TextView tv_listnormal_title;
    private ListView lv_Normalfiles;
    private NormalFileAdapter adapter;
    private Player mPlayer;
    private ImageButton imb_normal_stop;
    private SeekBar imb_normal_seekBar;//背景音播放进度条
    private TextView tv_normal_soundseek;
    private TextView tv_normalfilename;
    /**
     * 1 while a file is playing, 0 otherwise; onClick toggles between pause and play on this
     * value.
     */
    private int FilePlayState=0;//初次进入并且无操作的状态
    /**
     * Set to 1 once a file has been tapped; until then onClick ignores the play button.
     */
    private int FileClickFlag=0;//背景音文件点击标志
    /**
     * Null until the first non-empty query reply arrives; the click handlers index into it by list
     * position.
     */
    ArrayList<SoundNormalFiles> NormalFileList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_file);
        tv_listnormal_title=findViewById(R.id.tv_listnormal_title);
        lv_Normalfiles=findViewById(R.id.lv_Normalfiles);
        imb_normal_stop=findViewById(R.id.imb_normal_stop);
        imb_normal_seekBar=findViewById(R.id.imb_normal_seekBar);
        tv_normalfilename=findViewById(R.id.tv_normalfilename);
        tv_normal_soundseek=findViewById(R.id.tv_normal_soundseek);
        // Only the play button is wired here; the list listeners are attached once data arrives.
        imb_normal_stop.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading in onResume rather than onCreate refetches the list every time the screen comes
        // back to the foreground.
        getBundleInfo();
        // A new Player is made on each resume because onPause stops the previous one.
        mPlayer=new Player(imb_normal_seekBar,tv_normal_soundseek);
        mPlayer.setonCompletionListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPlayer.stop();
        //播放器已释放，回到未选择文件的状态
        FilePlayState=0;
        FileClickFlag=0;
        imb_normal_stop.setImageResource(R.drawable.btn_play);
    }


    // 获取文件列表
    private void getBundleInfo(){
        Bundle bundle=getIntent().getExtras();
        // The intent must carry the extras title, pointcode and modelNo; this method is also
        // re-run after a failed delete, which repeats the query with the same extras.
        String title=bundle.getString("title");
        String pointcode=bundle.getString("pointcode");
        int modelNo=bundle.getInt("modelNo");
        tv_listnormal_title.setText(title);
        GetNFileListData(pointcode,String.valueOf(modelNo));
    }
    private void GetNFileListData(String pointcode, String modelNo) {
        QueryNormalFilesTask task=new QueryNormalFilesTask();
        task.setOnQueryNormalFilesListener(this);
        // The task calls onQueryNormalFiles with the raw reply text; modelNo travels as a string,
        // so 3 becomes "3".
        task.execute(pointcode,modelNo);
    }

    @Override
    public void onQueryNormalFiles(String NormalFileListInfo) {
        try {
            // An empty reply leaves the current list and adapter untouched, so the screen keeps
            // whatever it is showing.
            if (TextUtils.isEmpty(NormalFileListInfo)) {
                return;
            }
            Gson gson = new Gson();
            // Parses a JSON array into SoundNormalFiles objects; a parse error falls to the catch
            // and shows a toast with the message.
            NormalFileList = gson.fromJson(NormalFileListInfo, new TypeToken<List<SoundNormalFiles>>() {}.getType());
            adapter = new NormalFileAdapter(NormalFileActivity.this,NormalFileList);//NormalFileList为数据源
            adapter.setOnMItemClickListener(NormalFileActivity.this);//单击事件
            adapter.setOnMItemLongClickListener(NormalFileActivity.this);//长按事件
            lv_Normalfiles =findViewById(R.id.lv_Normalfiles);
            lv_Normalfiles.setAdapter(adapter);
            // The adapter itself receives the ListView's item events; just above, it was given
            // this activity as its OnMItem listener.
            lv_Normalfiles.setOnItemClickListener(adapter);
            lv_Normalfiles.setOnItemLongClickListener(adapter);

        }  catch (Exception e){
            e.printStackTrace();
            Toast.makeText(NormalFileActivity.this,"获取文件列表出现故障：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    //监听播放完成
    @Override
    public void onCompletion() {
        // Only the icon is reset; FilePlayState stays 1, so the next button press takes the pause
        // branch and sets it to 0.
        imb_normal_stop.setImageResource(R.drawable.btn_play);
        imb_normal_stop.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
    //音频的播放和暂停
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imb_normal_stop:
                // Ignored while no list is loaded or before any file has been tapped.
                if(NormalFileList==null||NormalFileList.size()<=0){
                    return;
                }
                if(FileClickFlag!=1){
                    return;
                }
                if (FilePlayState==1) {
                    mPlayer.pause();
                    FilePlayState=0;
                    imb_normal_stop.setImageResource(R.drawable.btn_play);
                    imb_normal_stop.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    mPlayer.play();
                    FilePlayState=1;
                    imb_normal_stop.setImageResource(R.drawable.btn_pause);
                    imb_normal_stop.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                break;
        }
    }
    //文件列表点击
    @Override
    public void OnMItemClick(AdapterView<?> parent, View view, int position, long id) {
        SoundNormalFiles normalfiles = NormalFileList.get(position);
        // For module code M1, a point code whose character at index 10 is 5, and file a.wav, the
        // URL ends in SoundNormalFiles/M1/5/a.wav; a point code shorter than 11 characters throws
        // here.
        String url = path +normalfiles.GatheringModuleCode+"/"+normalfiles.SoundPointCode.substring(10,11)+"/"+normalfiles.SoundNormalFileName;
        tv_normalfilename.setText(normalfiles.SoundNormalFileName);
        mPlayer.playUrl(url);
        // Both flags become 1, so the play button then acts as pause.
        FilePlayState=1;
        FileClickFlag=1;//背景音文件点击标志
        imb_normal_stop.setImageResource(R.drawable.btn_pause);
        imb_normal_stop.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }


    @Override
    public boolean OnMItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        final SoundNormalFiles info = NormalFileList.get(position);
        // Deleting needs a level of at least 2 for this file's module; returning false leaves the
        // long press unconsumed.
        Integer userLevel =MyApplication.getInstance().p_userlevelMap.get(info.GatheringModuleCode);
        if (userLevel==null||userLevel<2) {
            return false;
        }
        // Only file types 1 to 4 can be deleted; any other type consumes the press without showing
        // a dialog.
        if(!info.SoundNormalFileType.equals("1")&&!info.SoundNormalFileType.equals("2")&&!info.SoundNormalFileType.equals("3")&&!info.SoundNormalFileType.equals("4")) {
            return true;
        }
        final DialogD dialogD = new DialogD(this);
        dialogD.setTitle("操作");
        if(info.SoundNormalFileType.equals("2")){
            dialogD.setMessage("是否删除"+info.SoundNormalFileName+"？删除背景音文件会解除降噪处理！");
        }
        else {
            dialogD.setMessage("是否删除"+info.SoundNormalFileName+"？");
        }
        dialogD.setCancel("取消", new DialogD.OnCancelListener() {
            @Override
            public void onCancel(DialogD dialogD) {
            }
        });
        dialogD.setConfirm("确认", new DialogD.OnConfirmListener() {
            @Override
            public void onConfirm(DialogD dialogD) {
                MyApplication myapp = MyApplication.getInstance();
                // The row is removed locally right after the request starts, without waiting for
                // the server; a failed delete triggers a reload that brings it back. position is
                // the value captured at the long press.
                NormalFileEnable(info.SoundNormalFileID,myapp.mInfoMap.get("phone"));
                NormalFileList.remove(position);
                adapter.notifyDataSetChanged();
            }
        });
        dialogD.show();
        return true;
    }
    public  void NormalFileEnable(final String SoundNormalFileID, final String Phone) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();//创建okhttpClient对象
                FormBody formBody = new FormBody.Builder()
                        .build();//构造请求体
                // The file ID and phone go in the query string; the form body is empty.
                String url = "http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundNormalFile/NormailFileEnable?" + "SoundNormalFileID=" + SoundNormalFileID + "&Phone=" + Phone;
                try {
                    String token = "Bearer " + MyApplication.getInstance().mInfoMap.get("token");
                    Request request = new Request.Builder().url(url).addHeader("Authorization", token).post(formBody).build();
                    Call call = client.newCall(request);//创建call对象
                    // execute blocks until the reply arrives, which is why this runs on its own
                    // thread; all UI work is posted back through runOnUiThread.
                    Response response = call.execute();//同步方法请求网络
                    String responseData = response.body().string();
                    Gson gson = new Gson();
                    ResultMsg resultMsg = gson.fromJson(responseData, ResultMsg.class);
                    // Result "1" means success, and the list keeps its local edit; any other value
                    // reloads it. A null body or null Result throws into the catch.
                    if (resultMsg.Result.equals("1")) {
                       runOnUiThread(() -> Toast.makeText(NormalFileActivity.this,resultMsg.Message,Toast.LENGTH_SHORT).show());

                    } else {
                        //删除失败：提示并重新加载列表，恢复未删除的文件
                        runOnUiThread(() -> {
                            Toast.makeText(NormalFileActivity.this,resultMsg.Message,Toast.LENGTH_SHORT).show();
                            getBundleInfo();
                        });
                    }
                } catch (Exception e) {
                    // Network, parsing and null failures all end here and also reload the list,
                    // restoring the row removed earlier.
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        Toast.makeText(NormalFileActivity.this,"删除失败！",Toast.LENGTH_SHORT).show();
                        getBundleInfo();
                    });
                }
            }
        }).start();

    }

}
