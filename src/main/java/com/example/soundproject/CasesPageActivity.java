/*
 * Shows one application case: its title, a detail image and two audio clips, all fetched from the
 * socket host under a folder named after the case id in the Intent. Both play buttons share one
 * Player and a single FilePlayState. Tapping either button while anything plays pauses it. Tapping
 * while paused plays that button's clip, reloading only when the player's current URL is a
 * different one. When playback completes, the state returns to "0".
 */
package com.example.soundproject;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.example.soundproject.commons.Player;

public class CasesPageActivity extends AppCompatActivity  implements  View.OnClickListener, Player.onCompletionListener{
    private TextView tv_application_cases_title;
    private ImageView img_case_play1,img_case_play2,img_cases_detail;
    private TextView tv_audio1,tv_audio2;
    private SeekBar mSeekBar; //进度条
    private TextView tv_soundseek; //播放时长
    private Player mPlayer; //播放功能
    /**
     * Starting at "0" makes the first tap on either button take the play branch.
     */
    private String FilePlayState="0"; //播放文件状态


    private String AudioUrl1,AudioUrl2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cases_page);

        tv_application_cases_title = (TextView)findViewById(R.id.tv_application_cases_title);
        img_case_play1 = (ImageView)findViewById(R.id.img_case_play1);
        img_case_play1.setOnClickListener(this);
        img_case_play2 = (ImageView)findViewById(R.id.img_case_play2);
        img_case_play2.setOnClickListener(this);
        img_cases_detail= (ImageView)findViewById(R.id.img_cases_detail);
        tv_audio1=(TextView)findViewById(R.id.tv_audio1);
        tv_audio2 = (TextView)findViewById(R.id.tv_audio2);
        mSeekBar = (SeekBar)findViewById(R.id.seekBar);
        tv_soundseek = (TextView)findViewById(R.id.tv_soundseek);


    }
    @Override
    protected void onResume() {
        super.onResume();
        // The player is kept across pauses, while the extras are reread on every resume, so the
        // URLs are rebuilt and the image is reloaded each time the screen comes back.
        if (mPlayer == null) {
            mPlayer = new Player(mSeekBar,tv_soundseek);
            mPlayer.setonCompletionListener(this);
        }
        getBundleInfo();
    }

    //获取传入信息
    private void getBundleInfo() {
        try {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            String casesName = bundle.getString("casesName");
            String liSenCaseId = bundle.getString("liSenCaseID");
            String detailImage = bundle.getString("detailImage");
            String caseSoundFile1=bundle.getString("caseSoundFile1");
            String caseSoundFile2=bundle.getString("caseSoundFile2");
            String caseFileName1=bundle.getString("caseFileName1");
            String caseFileName2=bundle.getString("caseFileName2");

            tv_application_cases_title.setText(casesName);
           tv_audio1.setText(caseFileName1);
           tv_audio2.setText(caseFileName2);
            //显示案例详情图片
            String imageUrl = "http://" + MessageTransmit.SOCKET_IP + "/ExampleNetFile/LisenCaseFiles/"+liSenCaseId+"/"+detailImage;
            // Glide shows the loading drawable until the image arrives, and centerInside scales
            // the image down to fit without cropping.
            Glide.with(this)
                    .load( imageUrl )
                    .placeholder(R.drawable.load) //显示加载中
                    .centerInside()  //缩放图片
                    .into(img_cases_detail);
            AudioUrl1 = "http://" + MessageTransmit.SOCKET_IP + "/ExampleNetFile/LisenCaseFiles/"+liSenCaseId+"/"+caseSoundFile1;
            AudioUrl2 = "http://" + MessageTransmit.SOCKET_IP + "/ExampleNetFile/LisenCaseFiles/"+liSenCaseId+"/"+caseSoundFile2;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion() {
        FilePlayState="0";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_case_play1:
                try {
                    // The state is shared between both buttons. If clip 1 is playing, tapping
                    // button 2 only pauses clip 1. A second tap on button 2 then loads clip 2
                    // because its URL differs from mediaurl.
                    if (FilePlayState.equals("1"))//正在播放->暂停
                    {
                        mPlayer.pause();
                        FilePlayState = "0";
                    }else {
                        // 播放
                        if (!AudioUrl1.equals(mPlayer.mediaurl)) {
                            mPlayer.playUrl(AudioUrl1);
                        } else {
                            mPlayer.play();
                        }
                        //开始播放
                        FilePlayState = "1";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.img_case_play2:
                try {
                    if (FilePlayState.equals("1"))//正在播放->暂停
                    {
                        mPlayer.pause();
                        FilePlayState = "0";
                    }else {
                        // 播放
                        if (!AudioUrl2.equals(mPlayer.mediaurl)) {
                            mPlayer.playUrl(AudioUrl2);
                        } else {
                            mPlayer.play();
                        }
                        //开始播放
                        FilePlayState = "1";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:

                break;
        }

    }

    //生命周期onDestroy()
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the shared player when the screen is destroyed.
        mPlayer.stop();
    }
}
