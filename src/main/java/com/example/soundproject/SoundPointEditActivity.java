/*
 * Edits one sound point's configuration and sends it to the server. onResume fills the form once
 * from the SoundPoint passed in the intent and loads its two images from the server. It also
 * starts async queries for the point's follow relation, its thresholds and the user's level in the
 * point's gathering module. Radio groups and tagged spinners write their choices straight into the
 * shared SoundPointinfo, while text fields are copied into it only when the save button is
 * pressed. Saving, threshold setting, image upload, follow relation and model reset each run an
 * OkHttp POST on a new thread, carrying the bearer token from MyApplication, and report back
 * through a toast on the UI thread. UpImaFlag carries which of the two images is being changed
 * across the permission request, the album pick and the upload.
 */
package com.example.soundproject;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.example.soundproject.database.UserLogDBHelper;
import com.example.soundproject.dialogs.CustomModResetDialog;
import com.example.soundproject.entitys.BindUserTable;
import com.example.soundproject.entitys.PointFollowRelation;
import com.example.soundproject.entitys.ResultMsg;
import com.example.soundproject.entitys.SoundPoint;
import com.example.soundproject.entitys.SoundPointStatePar;
import com.example.soundproject.entitys.UserLog;
import com.example.soundproject.globals.MyApplication;
import com.example.soundproject.task.QueryPointFollowByChildrenTask;
import com.example.soundproject.task.QueryPointParTask;
import com.example.soundproject.task.QueryPointUserLevelTask;
import com.google.gson.Gson;

import java.io.File;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/*
* 传感器配置界面
 */
public class SoundPointEditActivity extends AppCompatActivity implements View.OnClickListener,View.OnLongClickListener,
        QueryPointUserLevelTask.OnQueryPointUserLevelListener, QueryPointFollowByChildrenTask.OnPointFollowByChildrenListener,
        QueryPointParTask.OnQueryPointParListener,  RadioGroup.OnCheckedChangeListener,  AdapterView.OnItemSelectedListener {

    private ImageButton iv_spoint_back;
    /**
     * Text fields that the save button parses as int or double; an empty or non-numeric value in
     * any of them stops the save with a single error toast from the catch in onClick.
     */
    private EditText edit_soundpoint_name,edit_soundpoint_Cycle,edit_soundpoint_Count,edit_soundpoint_CheckTime,
                    edit_soundpoint_CheckValue,edit_soundpoint_CheckInterval,edit_soundpoint_LisenGahterLimit,
                    edit_soundpoint_AreaLoadValue,edit_soundpoint_StartRate,edit_soundpoint_EndRate,
                    edit_soundpoint_RateTargetValue,edit_soundpoint_ChangeValue;
    /**
     * Main point code for follow mode; a save is accepted only if it is 11 characters long and its
     * first 9 characters do not appear in this point's code.
     */
    private EditText edit_soundpoint_MainCode;
    private EditText edit_soundpoint_TempThresholdMin,edit_soundpoint_TempThresholdMax,edit_soundpoint_TempThresholdChange;
    private EditText edit_soundpoint_TempAvg,edit_soundpoint_TempMax,edit_soundpoint_TempRatio,edit_soundpoint_TempOffset;
    /**
     * Three threshold area values sent on their own by btn_pointpar_set; they are filled from the
     * QueryPointParTask result, not from SoundPointinfo, and the main save does not read them.
     */
    private EditText edit_pointpar_area1,edit_pointpar_area2,edit_pointpar_area3;

    private EditText edit_soundpoint_Position,edit_soundpoint_Desc, edit_RotationalSpeedMin, edit_RotationalSpeedMax,
            edit_soundpoint_SoundDecibels,edit_soundpoint_Line, edit_soundpoint_DevName;
    private EditText edit_soundpoint_CalculateAreaUnLoad,edit_soundpointCalculateAreaLoad,edit_soundpoint_CalculateStartRate,
            edit_soundpoint_CalculateEndRate,edit_soundpoint_CalculateRateTargetValue;

    private Button btn_soundpoint_u, btn_pointpar_set;
    private RadioGroup rg_AcquisitionType;
    private RadioGroup rg_EnlargeFlag;
    private RadioButton rg_AType1,rg_AType2,rg_AType3,rg_AType4;
    private RadioButton rg_EnlargeFlag1,rg_EnlargeFlag2, rg_IsSetTemp1,rg_IsSetTemp2;
    private ImageView Image_sel,Image_sel2;
    private Spinner spinner_soundtype, spinner_DevWorkType,spinner_DeNoiseType,spinner_modelstate;
    private ArrayAdapter soundtypeadapter,devworktypeadapter, denoisetypeadapter, pointmodelstateadapter;
    /**
     * Rows that LoadControlVisible shows or hides according to the acquisition type, so only the
     * fields that belong to the chosen type are visible.
     */
    private LinearLayout ll_pointedit_LisenGahterLimit,ll_pointedit_CheckInterval,ll_pointedit_CheckValue,
            ll_pointedit_CheckRate,ll_pointedit_RateTargetValue,ll_pointedit_MainCode,ll_pointedit_ChangeValue;
    /**
     * Image area and threshold area, shown by LoadViewByUserLevel only when the user's level in
     * this gathering module is 2 or higher.
     */
    private LinearLayout laypoint_edit_image, laypoint_edit_par;
    private RadioGroup rg_CalculateFileType,rg_IsSetTemp;
    private RadioButton rg_CalculateFileType1,rg_CalculateFileType2;

    /**
     * The point being edited, read from the intent once and then changed in place by the radio and
     * spinner listeners and by the save button. Background threads serialize it to JSON, and the
     * save puts it into the application's point cache.
     */
    private SoundPoint SoundPointinfo;
    /**
     * Local file paths of pictures picked from the album; once a path is set, onResume no longer
     * loads the server image over the local preview.
     */
    private String picturePath,picturePath2;
    /**
     * Phone of the logged-in user, read in onCreate and written into the local UserLog row on each
     * save.
     */
    private String phone;

    private Button btn_model_reset;
    private LinearLayout ll_model_reset;
    private ArrayAdapter AcquisitionTypeadapter;
    private Spinner spinner_AcquisitionType;
    /**
     * Local log database helper, opened in onResume and closed in onPause, so the insert in
     * onClick runs between those two calls.
     */
    private UserLogDBHelper mHelper;

    /**
     * Which image is being replaced: "1" for the point icon, "2" for the on-site picture. It is
     * set on click and read again after the permission result, in onActivityResult to pick the
     * preview and file name, and inside SetIcon's thread to pick the endpoint.
     */
    private String UpImaFlag="";
    /**
     * Main code returned by the follow query; the save calls SetFollowRelation only when the typed
     * code differs from it, and it stays empty when no relation was found.
     */
    private String FollowMainCode="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_point_edit);

        // 采样类型
        ll_pointedit_LisenGahterLimit = (LinearLayout) findViewById(R.id.ll_pointedit_LisenGahterLimit);
        ll_pointedit_CheckInterval = (LinearLayout) findViewById(R.id.ll_pointedit_CheckInterval);
        ll_pointedit_CheckValue = (LinearLayout) findViewById(R.id.ll_pointedit_CheckValue);
        ll_pointedit_CheckRate = (LinearLayout) findViewById(R.id.ll_pointedit_CheckRate);
        ll_pointedit_RateTargetValue = (LinearLayout) findViewById(R.id.ll_pointedit_RateTargetValue);
        ll_pointedit_MainCode = (LinearLayout) findViewById(R.id.ll_pointedit_MainCode);
        ll_pointedit_ChangeValue = (LinearLayout) findViewById(R.id.ll_pointedit_ChangeValue);

        rg_EnlargeFlag=findViewById(R.id.rg_EnlargeFlag);
        rg_EnlargeFlag1 = findViewById(R.id.rg_EnlargeFlag1);
        rg_EnlargeFlag2 = findViewById(R.id.rg_EnlargeFlag2);
        // All three radio groups share this activity as listener; onCheckedChanged tells them
        // apart by the group id.
        rg_EnlargeFlag.setOnCheckedChangeListener(this);//绑定点击事件

        //采集文件类型，是否降噪后采集
        rg_CalculateFileType=findViewById(R.id.rg_CalculateFileType);
        rg_CalculateFileType1 = findViewById(R.id.rg_CalculateFileType1);
        rg_CalculateFileType2 = findViewById(R.id.rg_CalculateFileType2);
        rg_CalculateFileType.setOnCheckedChangeListener(this);//绑定点击事件

        //是否采集环境温度
        rg_IsSetTemp=findViewById(R.id.rg_IsSetTemp);
        rg_IsSetTemp1 = findViewById(R.id.rg_IsSetTemp1);
        rg_IsSetTemp2 = findViewById(R.id.rg_IsSetTemp2);
        rg_IsSetTemp.setOnCheckedChangeListener(this);//绑定点击事件

        //声音类型
        spinner_soundtype = (Spinner) findViewById(R.id.spinner_soundtype);
        soundtypeadapter = ArrayAdapter.createFromResource(this,
                R.array.soundtypearray,
                R.layout.item_spinnerselect);
        soundtypeadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The tag is what onItemSelected switches on to choose which SoundPointinfo field to
        // write; a spinner without a tag is ignored there.
        spinner_soundtype.setTag("soundtype");
        spinner_soundtype.setAdapter(soundtypeadapter);
        spinner_soundtype.setOnItemSelectedListener(this);
        spinner_soundtype.setVisibility(View.VISIBLE);

        //设备工作类型
        spinner_DevWorkType = (Spinner) findViewById(R.id.spinner_DevWorkType);
        devworktypeadapter = ArrayAdapter.createFromResource(this,
                R.array.devworktype,
                R.layout.item_spinnerselect);
        devworktypeadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Positions in this list are one less than the stored DevWorkType value; getBundleInfo
        // subtracts 1 when selecting, and onItemSelected adds 1 back when storing.
        spinner_DevWorkType.setTag("devworktype");
        spinner_DevWorkType.setAdapter(devworktypeadapter);
        spinner_DevWorkType.setOnItemSelectedListener(this);
        spinner_DevWorkType.setVisibility(View.VISIBLE);

        //降噪类型
        spinner_DeNoiseType = (Spinner) findViewById(R.id.spinner_DeNoiseType);
        denoisetypeadapter = ArrayAdapter.createFromResource(this,
                R.array.denoisetype,
                R.layout.item_spinnerselect);
        denoisetypeadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_DeNoiseType.setTag("denoisetype");
        spinner_DeNoiseType.setAdapter(denoisetypeadapter);
        spinner_DeNoiseType.setOnItemSelectedListener(this);
        spinner_DeNoiseType.setVisibility(View.VISIBLE);

        //测点模型状态
        spinner_modelstate = (Spinner) findViewById(R.id.spinner_modelstate);
        pointmodelstateadapter = ArrayAdapter.createFromResource(this,
                R.array.pointmodelstate,
                R.layout.item_spinnerselect);
        pointmodelstateadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_modelstate.setTag("modelstate");
        spinner_modelstate.setAdapter(pointmodelstateadapter);
        spinner_modelstate.setOnItemSelectedListener(this);
        spinner_modelstate.setVisibility(View.VISIBLE);

        //采样类型
        spinner_AcquisitionType = (Spinner) findViewById(R.id.spinner_AcquisitionType);
        AcquisitionTypeadapter = ArrayAdapter.createFromResource(this,
                R.array.acquisitiontype,
                R.layout.item_spinnerselect);
        AcquisitionTypeadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A selection in this spinner also re-runs LoadControlVisible, so the visible rows follow
        // the chosen acquisition type.
        spinner_AcquisitionType.setTag("acquisitiontype");
        spinner_AcquisitionType.setAdapter(AcquisitionTypeadapter);
        spinner_AcquisitionType.setOnItemSelectedListener(this);
        spinner_AcquisitionType.setVisibility(View.VISIBLE);

        iv_spoint_back = (ImageButton) findViewById(R.id.iv_spoint_back);
        iv_spoint_back.setOnClickListener(this);
        btn_soundpoint_u = (Button) findViewById(R.id.btn_soundpoint_u);
        btn_soundpoint_u.setOnClickListener(this);
        btn_pointpar_set = (Button) findViewById(R.id.btn_pointpar_set);
        btn_pointpar_set.setOnClickListener(this);

        // A click opens the album to pick a replacement picture, and a long press opens the
        // current server image full size in ImageViewFillActivity.
        Image_sel = (ImageView)findViewById(R.id.Img_pointicon);//点击显示对话框选择图片来源
        Image_sel.setOnClickListener(this);
        Image_sel.setOnLongClickListener(this);
        Image_sel2 = (ImageView)findViewById(R.id.Img_pointdevicon);//点击显示对话框选择图片来源
        Image_sel2.setOnClickListener(this);
        Image_sel2.setOnLongClickListener(this);

        laypoint_edit_image = (LinearLayout)findViewById(R.id.laypoint_edit_image);
        laypoint_edit_par = (LinearLayout)findViewById(R.id.laypoint_edit_par);

        edit_soundpoint_name=(EditText)findViewById(R.id.edit_soundpoint_name);
        edit_soundpoint_Cycle=(EditText)findViewById(R.id.edit_soundpoint_Cycle);
        edit_soundpoint_Count=(EditText)findViewById(R.id.edit_soundpoint_Count);
        edit_soundpoint_CheckTime=(EditText)findViewById(R.id.edit_soundpoint_CheckTime);

        edit_soundpoint_CheckValue=(EditText)findViewById(R.id.edit_soundpoint_CheckValue);
        edit_soundpoint_CheckInterval=(EditText)findViewById(R.id.edit_soundpoint_CheckInterval);
        edit_soundpoint_LisenGahterLimit=(EditText)findViewById(R.id.edit_soundpoint_LisenGahterLimit);
        edit_soundpoint_AreaLoadValue=(EditText)findViewById(R.id.edit_soundpoint_AreaLoadValue);

        edit_soundpoint_StartRate=(EditText)findViewById(R.id.edit_soundpoint_StartRate);
        edit_soundpoint_EndRate=(EditText)findViewById(R.id.edit_soundpoint_EndRate);
        edit_soundpoint_RateTargetValue=(EditText)findViewById(R.id.edit_soundpoint_RateTargetValue);
        edit_soundpoint_ChangeValue=(EditText)findViewById(R.id.edit_soundpoint_ChangeValue);
        edit_soundpoint_MainCode=(EditText)findViewById(R.id.edit_soundpoint_MainCode);

        edit_soundpoint_TempThresholdMin=(EditText)findViewById(R.id.edit_soundpoint_TempThresholdMin);
        edit_soundpoint_TempThresholdMax=(EditText)findViewById(R.id.edit_soundpoint_TempThresholdMax);
        edit_soundpoint_TempThresholdChange=(EditText)findViewById(R.id.edit_soundpoint_TempThresholdChange);

        edit_soundpoint_TempAvg=(EditText)findViewById(R.id.edit_soundpoint_TempAvg);
        edit_soundpoint_TempMax=(EditText)findViewById(R.id.edit_soundpoint_TempMax);
        edit_soundpoint_TempRatio=(EditText)findViewById(R.id.edit_soundpoint_TempRatio);
        edit_soundpoint_TempOffset=(EditText)findViewById(R.id.edit_soundpoint_TempOffset);

        edit_soundpoint_Position=(EditText)findViewById(R.id.edit_soundpoint_Position);
        edit_soundpoint_Desc=(EditText)findViewById(R.id.edit_soundpoint_Desc);
        edit_RotationalSpeedMin = (EditText)findViewById(R.id.edit_RotationalSpeedMin);
        edit_RotationalSpeedMax = (EditText)findViewById(R.id.edit_RotationalSpeedMax);
        edit_soundpoint_SoundDecibels = (EditText)findViewById(R.id.edit_soundpoint_SoundDecibels);
        // Signed number input, so a negative decibel value can be typed; the save parses it with
        // Integer.parseInt.
        edit_soundpoint_SoundDecibels.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);//设置输入类型
        edit_soundpoint_Line = (EditText)findViewById(R.id.edit_soundpoint_Line);
        edit_soundpoint_DevName = (EditText)findViewById(R.id.edit_soundpoint_DevName);

        edit_soundpoint_CalculateAreaUnLoad=(EditText)findViewById(R.id.edit_soundpoint_CalculateAreaUnLoad);
        edit_soundpointCalculateAreaLoad=(EditText)findViewById(R.id.edit_soundpointCalculateAreaLoad);
        edit_soundpoint_CalculateStartRate=(EditText)findViewById(R.id.edit_soundpoint_CalculateStartRate);
        edit_soundpoint_CalculateEndRate=(EditText)findViewById(R.id.edit_soundpoint_CalculateEndRate);
        edit_soundpoint_CalculateRateTargetValue=(EditText)findViewById(R.id.edit_soundpoint_CalculateRateTargetValue);

        edit_pointpar_area1 = (EditText)findViewById(R.id.edit_pointpar_area1);
        edit_pointpar_area2 = (EditText)findViewById(R.id.edit_pointpar_area2);
        edit_pointpar_area3 = (EditText)findViewById(R.id.edit_pointpar_area3);

        ll_model_reset = (LinearLayout)findViewById(R.id.ll_model_reset);
        btn_model_reset = (Button)findViewById(R.id.btn_model_reset);
        btn_model_reset.setOnClickListener(this);

        //获取用户信息
        MyApplication  myapp =MyApplication.getInstance();
        // Cached for the UserLog rows; the threshold and model-reset requests read the phone from
        // the map again instead.
        phone =  myapp.mInfoMap.get("phone");
    }

    /**
     * Runs on first show and again on every return, for example from the album or the permission
     * dialog. The form is filled only while SoundPointinfo is still null, so values typed before
     * leaving are not overwritten.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The helper is reopened on every resume because onPause closes it each time.
        mHelper=UserLogDBHelper.getInstance(this,1);
        mHelper.openReadLink();

        if(SoundPointinfo==null) getBundleInfo();//仅首次载入，返回本界面（如从相册）时保留已改动的内容

        String TempServerPath="";
        //点击显示对话框选择图片来源 测点Icon
        if(!TextUtils.isEmpty(SoundPointinfo.SoundPointImgSrc) && TextUtils.isEmpty(picturePath))
        {
            TempServerPath="http://" + MessageTransmit.SOCKET_IP + "/NetFile/ImageFiles/"+ //服务器公共路径
                    SoundPointinfo.SoundPointCode.substring(0,9)+"/"+SoundPointinfo.SoundPointCode.substring(10,11)+"/Icon/";
            TempServerPath=TempServerPath+SoundPointinfo.SoundPointImgSrc;//图片文件名
            //采用动态生成的文件名命名（解决服务器修改了图片，但手机缓存依然也加载老图片问题）
            Glide.with(this).load(TempServerPath).signature(new ObjectKey(SoundPointinfo.SoundPointCode+SoundPointinfo.ModifyDate)).into(Image_sel);
        }
        //点击显示对话框选择图片来源 测点现场图片
        if(!TextUtils.isEmpty(SoundPointinfo.SoundPointImgSrc2) && TextUtils.isEmpty(picturePath2))
        {
            // Same path as the icon, but with SoundPointImgSrc2 as the file name, a "_2" inside
            // the Glide signature so the two images get different cache keys, and Image_sel2 as
            // the target.
            TempServerPath="http://" + MessageTransmit.SOCKET_IP + "/NetFile/ImageFiles/"+ //服务器公共路径
                    SoundPointinfo.SoundPointCode.substring(0,9)+"/"+SoundPointinfo.SoundPointCode.substring(10,11)+"/Icon/";
            TempServerPath=TempServerPath+SoundPointinfo.SoundPointImgSrc2;//图片文件名
            //采用动态生成的文件名命名（解决服务器修改了图片，但手机缓存依然也加载老图片问题）
            Glide.with(this).load(TempServerPath).signature(new ObjectKey(SoundPointinfo.SoundPointCode+"_2"+SoundPointinfo.ModifyDate)).into(Image_sel2);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the link that onResume opened, so each resume and pause pair opens and closes it
        // once.
        mHelper.closeLink();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Fills every form control from the serialized SoundPoint in the intent and starts the async
     * lookups. The intent must carry a "soundpoint" extra. Its flag strings must be non-null, and
     * its type fields must hold integers, because equals and Integer.parseInt are called on them
     * directly.
     */
    private void getBundleInfo()
    {
        Intent intent = getIntent();
        SoundPointinfo = (SoundPoint)intent.getSerializableExtra("soundpoint");


        edit_soundpoint_name.setText(SoundPointinfo.SoundPointName);
        edit_soundpoint_Cycle.setText(String.valueOf(SoundPointinfo.AcquisitionCycle));
        edit_soundpoint_Count.setText(String.valueOf(SoundPointinfo.AcquisitionCount));
        edit_soundpoint_CheckTime.setText(String.valueOf(SoundPointinfo.CheckTime));

        edit_soundpoint_CheckValue.setText(String.valueOf(SoundPointinfo.CheckValue));
        edit_soundpoint_CheckInterval.setText(String.valueOf(SoundPointinfo.CheckInterval));
        // Shown divided by 60 and saved multiplied by 60; integer division drops the remainder, so
        // 150 is shown as 2 and becomes 120 when the form is saved unchanged.
        edit_soundpoint_LisenGahterLimit.setText(String.valueOf(SoundPointinfo.LisenGahterLimit/60));

        edit_soundpoint_AreaLoadValue.setText(String.valueOf(SoundPointinfo.AreaLoad));

        edit_soundpoint_StartRate.setText(String.valueOf(SoundPointinfo.StartRate));
        edit_soundpoint_EndRate.setText(String.valueOf(SoundPointinfo.EndRate));

        edit_soundpoint_RateTargetValue.setText(String.valueOf(SoundPointinfo.RateTargetValue));
        edit_soundpoint_ChangeValue.setText(String.valueOf(SoundPointinfo.ChangeValue));

        //计算分析设置
        edit_soundpoint_CalculateAreaUnLoad.setText(String.valueOf(SoundPointinfo.CalculateAreaUnLoad));
        edit_soundpointCalculateAreaLoad.setText(String.valueOf(SoundPointinfo.CalculateAreaLoad));
        edit_soundpoint_CalculateStartRate.setText(String.valueOf(SoundPointinfo.CalculateStartRate));
        edit_soundpoint_CalculateEndRate.setText(String.valueOf(SoundPointinfo.CalculateEndRate));
        edit_soundpoint_CalculateRateTargetValue.setText(String.valueOf(SoundPointinfo.CalculateRateTargetValue));

        //数字量
        edit_soundpoint_TempThresholdMin.setText(String.valueOf(Math.round(SoundPointinfo.TempThresholdMin)));
        // Temperature thresholds are shown rounded to whole numbers with Math.round, so 25.6
        // appears as 26, and a save sends the rounded value back.
        edit_soundpoint_TempThresholdMax.setText(String.valueOf(Math.round(SoundPointinfo.TempThresholdMax)));
        edit_soundpoint_TempThresholdChange.setText(String.valueOf(Math.round(SoundPointinfo.TempThresholdChange)));

        //数字量折算参数
        edit_soundpoint_TempAvg.setText(String.valueOf(Math.round(SoundPointinfo.TempAvg)));
        edit_soundpoint_TempMax.setText(String.valueOf(Math.round(SoundPointinfo.TempMax)));
        // Ratio and offset keep one decimal: 1.26 becomes Math.round(12.6) = 13, then 13 / 10.0f =
        // 1.3.
        edit_soundpoint_TempRatio.setText(String.valueOf(Math.round(SoundPointinfo.TempRatio*10)/10.0f));
        edit_soundpoint_TempOffset.setText(String.valueOf(Math.round(SoundPointinfo.TempOffset*10)/10.0f));

        edit_soundpoint_Position.setText(SoundPointinfo.SoundPointPosition);
        edit_soundpoint_Desc.setText(SoundPointinfo.SoundPointDesc);
        edit_RotationalSpeedMin.setText(String.valueOf(SoundPointinfo.RotationalSpeedMin));
        edit_RotationalSpeedMax.setText(String.valueOf(SoundPointinfo.RotationalSpeedMax));
        edit_soundpoint_SoundDecibels.setText(String.valueOf(SoundPointinfo.SoundDecibels));
        edit_soundpoint_Line.setText(SoundPointinfo.SoundPointLine);
        edit_soundpoint_DevName.setText(SoundPointinfo.SoundDevName);


        /*
        如果是跟随模式则查询其跟随测点编号
         */
        if(SoundPointinfo.AcquisitionType.equals("5"))
        {
            // The follow lookup runs asynchronously; its callback fills edit_soundpoint_MainCode
            // and FollowMainCode later, so both are empty until it answers.
            GetPointFollow(SoundPointinfo.SoundPointCode);
        }

        // Only "0" and "1" check a button; any other value leaves both buttons unchecked. Because
        // the listener is set in onCreate, checking a button here also runs onCheckedChanged,
        // which writes the same value back.
        if(SoundPointinfo.EnlargeFlag.equals("0"))
        {
            rg_EnlargeFlag1.setChecked(true);
        }
        else if(SoundPointinfo.EnlargeFlag.equals("1"))
        {
            rg_EnlargeFlag2.setChecked(true);
        }

        if(SoundPointinfo.IsSetTemp.equals("0"))
        {
            rg_IsSetTemp1.setChecked(true);
        }
        else if(SoundPointinfo.IsSetTemp.equals("1"))
        {
            rg_IsSetTemp2.setChecked(true);
        }

        //采集文件类型
        if(SoundPointinfo.CalculateFileType.equals("0"))
        {
            rg_CalculateFileType1.setChecked(true);
        }
        else if(SoundPointinfo.CalculateFileType.equals("1"))
        {
            rg_CalculateFileType2.setChecked(true);
        }

        //声音类型
        spinner_soundtype.setSelection(Integer.parseInt(SoundPointinfo.CalculateType),true);
        // Stored DevWorkType starts at 1 while spinner positions start at 0: a stored "3" selects
        // position 2, and onItemSelected stores position 2 as "3" again. The other spinners use
        // the stored number as the position directly.
        spinner_DevWorkType.setSelection(Integer.parseInt(SoundPointinfo.DevWorkType)-1,true);
        spinner_DeNoiseType.setSelection(Integer.parseInt(SoundPointinfo.DeNoiseType),true);
        spinner_modelstate.setSelection(Integer.parseInt(SoundPointinfo.ModelState),true);
        // Through onItemSelected, this selection also sets AcquisitionType again and runs
        // LoadControlVisible, which gives the type-specific rows their first visibility.
        spinner_AcquisitionType.setSelection(Integer.parseInt(SoundPointinfo.AcquisitionType));

        //获取用户信息
        MyApplication  myapp =MyApplication.getInstance();
        // Read again for the level query; it comes from the same map entry as the phone field.
        String    UserPhone =    myapp.mInfoMap.get("phone");
        //查询测点对应阈值
        GetPointPar(SoundPointinfo.SoundPointCode);
        //根据该测点所在的采集模块编号和用户手机获取其在该模块的用户等级
        String GatheringModuleCode=SoundPointinfo.SoundPointCode.substring(0,9);
        // The first 9 characters of the point code are the gathering module code that keys the
        // per-module level cache. With a cached level the views are adjusted at once; otherwise
        // the query callback stores the level and adjusts them later.
        if( ! myapp.p_userlevelMap.containsKey(GatheringModuleCode))
        {
            //查询测点的用户等级由查询结果判断可访问的页面
            GetPointUserLevel(UserPhone,SoundPointinfo.SoundPointCode);
        }
        else
        {
            int PointUserLevel = myapp.p_userlevelMap.get(GatheringModuleCode);
            //根据其拥有权限显示或隐藏某些控件
            LoadViewByUserLevel(PointUserLevel);
        }


    }

    /**
     * Maps the checked button of each radio group to "0" or "1" in SoundPointinfo. These values
     * change the object at once, and they reach the server only when the save button sends the
     * whole object.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        switch ( radioGroup.getId()) {
            case R.id.rg_EnlargeFlag:
                switch (checkedId){
                    case R.id.rg_EnlargeFlag1:
                        SoundPointinfo.EnlargeFlag="0";
                        break;
                    case R.id.rg_EnlargeFlag2:
                        SoundPointinfo.EnlargeFlag="1";
                        break;
                        default:
                            break;
                }
                break;
            case R.id.rg_CalculateFileType:
                switch (checkedId){
                    case R.id.rg_CalculateFileType1:
                        SoundPointinfo.CalculateFileType="0";
                        break;
                    case R.id.rg_CalculateFileType2:
                        SoundPointinfo.CalculateFileType="1";
                        break;
                    default:
                        break;
                }
                break;
            case R.id.rg_IsSetTemp:
                switch (checkedId){
                    case R.id.rg_IsSetTemp1:
                        SoundPointinfo.IsSetTemp="0";
                        break;
                    case R.id.rg_IsSetTemp2:
                        SoundPointinfo.IsSetTemp="1";
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
    /**
     * Shows the rows that belong to one acquisition type and hides the rest. Each case sets all
     * seven rows, so the result does not depend on the type shown before. A type string outside
     * "0" to "6" matches no case and leaves the rows as they were.
     */
    void LoadControlVisible(String AcquisitionType)
    {
        switch (AcquisitionType)
        {
            // Types "0" and "1" hide all seven rows.
            case "0":
            case "1":
                ll_pointedit_LisenGahterLimit.setVisibility(View.GONE);
                ll_pointedit_ChangeValue.setVisibility(View.GONE);

                ll_pointedit_CheckInterval.setVisibility(View.GONE);
                ll_pointedit_CheckValue.setVisibility(View.GONE);

                ll_pointedit_CheckRate.setVisibility(View.GONE);
                ll_pointedit_RateTargetValue.setVisibility(View.GONE);

                ll_pointedit_MainCode.setVisibility(View.GONE);
                break;
            // Type "5" is the follow mode, so only the main code row is shown.
            case "5":
                ll_pointedit_LisenGahterLimit.setVisibility(View.GONE);
                ll_pointedit_ChangeValue.setVisibility(View.GONE);

                ll_pointedit_CheckInterval.setVisibility(View.GONE);
                ll_pointedit_CheckValue.setVisibility(View.GONE);

                ll_pointedit_CheckRate.setVisibility(View.GONE);
                ll_pointedit_RateTargetValue.setVisibility(View.GONE);

                ll_pointedit_MainCode.setVisibility(View.VISIBLE);
                break;
            // Type "2" shows the check interval and check value rows.
            case "2":
                ll_pointedit_LisenGahterLimit.setVisibility(View.GONE);
                ll_pointedit_ChangeValue.setVisibility(View.GONE);

                ll_pointedit_CheckInterval.setVisibility(View.VISIBLE);
                ll_pointedit_CheckValue.setVisibility(View.VISIBLE);
                ll_pointedit_CheckRate.setVisibility(View.GONE);
                ll_pointedit_RateTargetValue.setVisibility(View.GONE);
                ll_pointedit_MainCode.setVisibility(View.GONE);
                break;
            // Type "3" shows the gather limit and check value rows.
            case "3":
                ll_pointedit_LisenGahterLimit.setVisibility(View.VISIBLE);
                ll_pointedit_ChangeValue.setVisibility(View.GONE);

                ll_pointedit_CheckInterval.setVisibility(View.GONE);
                ll_pointedit_CheckValue.setVisibility(View.VISIBLE);
                ll_pointedit_CheckRate.setVisibility(View.GONE);
                ll_pointedit_RateTargetValue.setVisibility(View.GONE);
                ll_pointedit_MainCode.setVisibility(View.GONE);
                break;
            // Type "4" shows the gather limit, check rate and rate target rows.
            case "4":
                ll_pointedit_LisenGahterLimit.setVisibility(View.VISIBLE);
                ll_pointedit_ChangeValue.setVisibility(View.GONE);

                ll_pointedit_CheckInterval.setVisibility(View.GONE);
                ll_pointedit_CheckValue.setVisibility(View.GONE);
                ll_pointedit_CheckRate.setVisibility(View.VISIBLE);
                ll_pointedit_RateTargetValue.setVisibility(View.VISIBLE);
                ll_pointedit_MainCode.setVisibility(View.GONE);
                break;
            // Type "6" shows the gather limit and change value rows.
            case "6":
                ll_pointedit_LisenGahterLimit.setVisibility(View.VISIBLE);
                ll_pointedit_ChangeValue.setVisibility(View.VISIBLE);

                ll_pointedit_CheckInterval.setVisibility(View.GONE);
                ll_pointedit_CheckValue.setVisibility(View.GONE);

                ll_pointedit_CheckRate.setVisibility(View.GONE);
                ll_pointedit_RateTargetValue.setVisibility(View.GONE);
                ll_pointedit_MainCode.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * Dispatches by view id to the back button, the two image views, save, threshold set and model
     * reset.
     */
    @Override
    public void onClick(View v) {
        MyApplication  myapp =MyApplication.getInstance();
        switch (v.getId()) {
            case R.id.iv_spoint_back:
                finish();
                break;
            case R.id.Img_pointicon:
                //点击显示对话框选择图片来源
                UpImaFlag="1";
                // The flag is set before the permission check so that onRequestPermissionsResult
                // can open the album for the same image after a grant.
                if (ContextCompat.checkSelfPermission(SoundPointEditActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 here belongs to permissions; request code 1 in
                    // onActivityResult is a separate channel for the album pick.
                    ActivityCompat.requestPermissions(SoundPointEditActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);}
                else { GoAblumSel(UpImaFlag); }
                break;
            case R.id.Img_pointdevicon:
                //点击显示对话框选择图片来源
                UpImaFlag="2";
                if (ContextCompat.checkSelfPermission(SoundPointEditActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(SoundPointEditActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);}
                else { GoAblumSel(UpImaFlag); }
                break;
            case R.id.btn_soundpoint_u:
                // A NumberFormatException from any parse below, including one on an empty field,
                // lands in the catch and shows one toast.
                try {
                // The interval is parsed and checked first, for every acquisition type, including
                // types whose interval row is hidden; 4 is rejected and 5 passes.
                int interval=Integer.parseInt(edit_soundpoint_CheckInterval.getText().toString());
                if(interval < 5)
                {
                    Toast.makeText(this,"侦测间隔不得小于5S！",Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Computing on the denoised file ("1") is refused while IsDeNoiseFileFlag is
                    // "0"; the check reads the radio choice already written into SoundPointinfo.
                    if (SoundPointinfo.IsDeNoiseFileFlag.equals("0") && SoundPointinfo.CalculateFileType.equals("1")) {
                        Toast.makeText(this,"尚未设置背景音文件，无法采用降噪后文件计算！",Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // Follow mode checks run in order: empty, length not 11, then same
                        // gathering module as this point. Each failure shows its own toast and
                        // returns before anything is changed or sent.
                        if (SoundPointinfo.AcquisitionType.equals("5")) {
                            if(TextUtils.isEmpty(edit_soundpoint_MainCode.getText().toString()))
                            {
                                Toast.makeText(this, "协同采集模式下,跟随采集测点不能为空！", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if(edit_soundpoint_MainCode.getText().toString().length()!=11)
                            {
                                Toast.makeText(this, "跟随采集测点填写有误！", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Tests whether the first 9 characters of the typed code appear
                            // anywhere in this point's code.
                            if(SoundPointinfo.SoundPointCode.contains(edit_soundpoint_MainCode.getText().toString().substring(0,9)))
                            {
                                Toast.makeText(this, "跟随采集测点不能与当前测点在同一采集模块下！", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The relation is sent only when the typed code differs from the one
                            // loaded by the follow query. Its thread starts here, before the other
                            // fields are parsed, so a later parse error does not stop it.
                            if(!edit_soundpoint_MainCode.getText().toString().equals(FollowMainCode))
                            {
                                //调用接口保存跟随关系
                                SetFollowRelation(edit_soundpoint_MainCode.getText().toString(),SoundPointinfo.SoundPointCode);
                            }
                        }

                        // Fields are copied in order. If a later parse throws, the earlier fields
                        // are already changed in SoundPointinfo, while the cache update and the
                        // upload below are skipped.
                        SoundPointinfo.SoundPointName=edit_soundpoint_name.getText().toString();
                        SoundPointinfo.AcquisitionCycle=Integer.parseInt(edit_soundpoint_Cycle.getText().toString());
                        SoundPointinfo.AcquisitionCount=Integer.parseInt(edit_soundpoint_Count.getText().toString());
                        SoundPointinfo.CheckTime=Integer.parseInt(edit_soundpoint_CheckTime.getText().toString());

                        SoundPointinfo.CheckValue=Double.parseDouble(edit_soundpoint_CheckValue.getText().toString());
                        SoundPointinfo.CheckInterval=Integer.parseInt(edit_soundpoint_CheckInterval.getText().toString());
                        // Minutes typed in the form are stored multiplied by 60: 5 becomes 300.
                        SoundPointinfo.LisenGahterLimit=Integer.parseInt(edit_soundpoint_LisenGahterLimit.getText().toString())*60;

                        SoundPointinfo.AreaLoad= Double.parseDouble(edit_soundpoint_AreaLoadValue.getText().toString());

                        SoundPointinfo.StartRate=Integer.parseInt(edit_soundpoint_StartRate.getText().toString());
                        SoundPointinfo.EndRate=Integer.parseInt(edit_soundpoint_EndRate.getText().toString());
                        // Both contrast types are set to "0" on every save, whatever value the
                        // point had before.
                        SoundPointinfo.ContrastType="0";

                        SoundPointinfo.RateTargetValue=Double.parseDouble(edit_soundpoint_RateTargetValue.getText().toString());
                        SoundPointinfo.ChangeValue=Double.parseDouble(edit_soundpoint_ChangeValue.getText().toString());

                        SoundPointinfo.CalculateStartRate=Integer.parseInt(edit_soundpoint_CalculateStartRate.getText().toString());
                        SoundPointinfo.CalculateEndRate=Integer.parseInt(edit_soundpoint_CalculateEndRate.getText().toString());
                        SoundPointinfo.CalculateContrastType="0";
                        SoundPointinfo.CalculateRateTargetValue=Double.parseDouble(edit_soundpoint_CalculateRateTargetValue.getText().toString());

                        SoundPointinfo.CalculateAreaLoad=Double.parseDouble(edit_soundpointCalculateAreaLoad.getText().toString());
                        SoundPointinfo.CalculateAreaUnLoad=Double.parseDouble(edit_soundpoint_CalculateAreaUnLoad.getText().toString());

                        SoundPointinfo.TempThresholdMin=Double.parseDouble(edit_soundpoint_TempThresholdMin.getText().toString());
                        SoundPointinfo.TempThresholdMax=Double.parseDouble(edit_soundpoint_TempThresholdMax.getText().toString());
                        SoundPointinfo.TempThresholdChange=Double.parseDouble(edit_soundpoint_TempThresholdChange.getText().toString());

                        SoundPointinfo.TempMax=Double.parseDouble(edit_soundpoint_TempMax.getText().toString());
                        SoundPointinfo.TempAvg=Double.parseDouble(edit_soundpoint_TempAvg.getText().toString());
                        SoundPointinfo.TempRatio=Double.parseDouble(edit_soundpoint_TempRatio.getText().toString());
                        SoundPointinfo.TempOffset=Double.parseDouble(edit_soundpoint_TempOffset.getText().toString());

                        SoundPointinfo.SoundPointPosition=edit_soundpoint_Position.getText().toString();
                        SoundPointinfo.SoundPointDesc=edit_soundpoint_Desc.getText().toString();
                        SoundPointinfo.SoundPointLine=edit_soundpoint_Line.getText().toString();
                        SoundPointinfo.SoundDevName=edit_soundpoint_DevName.getText().toString();
                        SoundPointinfo.SoundDecibels=Integer.parseInt(edit_soundpoint_SoundDecibels.getText().toString());
                        SoundPointinfo.RotationalSpeedMax=Integer.parseInt(edit_RotationalSpeedMax.getText().toString());
                        SoundPointinfo.RotationalSpeedMin=Integer.parseInt(edit_RotationalSpeedMin.getText().toString());

                        //更新缓存中的测点信息
                        myapp.m_pointmap.put(SoundPointinfo.SoundPointCode,SoundPointinfo);

                        // The cache already holds the edited object before the request starts.
                        // SetSoundPoint removes it again only if the request throws, not when the
                        // server returns a result other than "1".
                        SetSoundPoint();
                        // 新增日志
                        UserLog log = new UserLog();
                        // The local log row is written right after the upload thread starts,
                        // without waiting for the server's answer.
                        log.SoundPointCode = SoundPointinfo.SoundPointCode;
                        log.UserPhone = phone;
                        log.OperationType = "7";
                        mHelper.insert(log);

                    }

                }
                } catch (NumberFormatException e) {//数值框为空或不是数字
                    Toast.makeText(this,"数值填写有误！",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_pointpar_set:
                // Area values are passed as typed strings, with no numeric check here; SetPointPar
                // puts them into encoded query parameters.
                String   Phone =  myapp.mInfoMap.get("phone");
                String AreaValue1=edit_pointpar_area1.getText().toString();
                String AreaValue2=edit_pointpar_area2.getText().toString();
                String AreaValue3=edit_pointpar_area3.getText().toString();
                SetPointPar(Phone,SoundPointinfo.SoundPointCode,AreaValue1,AreaValue2,AreaValue3);
                break;
            case R.id.btn_model_reset:
                // SetModelReset runs only from the agree button. The cancel button has no
                // listener, and the dialog cannot be dismissed with back or an outside touch.
                CustomModResetDialog modreset_dialog =new CustomModResetDialog(this);
                modreset_dialog.setTitle("警告提醒");
                modreset_dialog.setMessage("你确定要进行模型重置？");
                modreset_dialog.setDisagree("取消",null);
                modreset_dialog.setAgree("确定", new CustomModResetDialog.OnAgreeListener() {
                    @Override
                    public void onAgree(CustomModResetDialog dialog) {
                        SetModelReset();
                    }
                });
                modreset_dialog.setCancelable(false);//禁止通过返回键或点击外部关闭
                modreset_dialog.show();//显示对话框
                break;
        }
    }

    /**
     * Posts an empty form to the model reset endpoint on a new thread, with point code and phone
     * appended to the URL by plain string concatenation. It shows a success toast or the server's
     * Message, and exceptions, including a failed parse of the reply, are only printed.
     */
    private void  SetModelReset()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyApplication myapp =MyApplication.getInstance();
                String  Phone =  myapp.mInfoMap.get("phone");
                String PointCode=SoundPointinfo.SoundPointCode;

                OkHttpClient client = new OkHttpClient();
                FormBody formBody = new FormBody.Builder()
                        .build();
                try{
                    String Token ="Bearer "+myapp.mInfoMap.get("token");
                    //远程地址
                    String targetUrl ="http://" + MessageTransmit.SOCKET_IP + ":5033/api/ModChangeRecord/PointModelReset";
                    String Request_url=targetUrl+"?SoundPointCode="+PointCode+"&Phone="+Phone;
                    Request request = new Request.Builder()
                            .post(formBody)
                            .url(Request_url)
                            .addHeader("Authorization",Token)
                            .build();
                    Response response = client.newCall(request).execute();
                    // The whole reply body is read as a string and then parsed as ResultMsg.
                    String responseBody=response.body().string();

                    Gson gson=new Gson();
                    ResultMsg resultmsg=gson.fromJson(responseBody,ResultMsg.class);
                    // A Result of "1" means success; any other value shows the server's Message.
                    if (resultmsg.Result.equals("1"))
                    {
                        runOnUiThread(() -> Toast.makeText(SoundPointEditActivity.this,"模型重置成功",Toast.LENGTH_SHORT).show());
                    } else
                    {
                        runOnUiThread(() -> Toast.makeText(SoundPointEditActivity.this,resultmsg.Message,Toast.LENGTH_SHORT).show());
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Opens the server image full size in ImageViewFillActivity as a one-item list at position 0.
     * Nothing opens when the point has no stored file name, and a newly picked local picture is
     * not what is shown. Returns true in every case, so the long press is consumed.
     */
    @Override
    public boolean onLongClick(View view) {
        switch ( view.getId()) {
            case R.id.Img_pointicon:
                String TempServerPath="";
                //长按显示原图 测点Icon
                if(!TextUtils.isEmpty(SoundPointinfo.SoundPointImgSrc))
                {
                    TempServerPath="http://" + MessageTransmit.SOCKET_IP + "/NetFile/ImageFiles/"+ //服务器公共路径
                            SoundPointinfo.SoundPointCode.substring(0,9)+"/"+SoundPointinfo.SoundPointCode.substring(10,11)+"/Icon/";
                    TempServerPath=TempServerPath+SoundPointinfo.SoundPointImgSrc;//图片文件名

                    // The viewer receives the single path and a one-element array with index 0
                    // pointing at the same path.
                    String [] arraysrcs=new String[1];
                    arraysrcs[0]=TempServerPath;

                    Intent intent = new Intent(SoundPointEditActivity.this, ImageViewFillActivity.class);
                    intent.putExtra("imagepath", TempServerPath);
                    intent.putExtra("arraysrcs",arraysrcs);
                    intent.putExtra("imgposition", 0);
                    startActivity(intent);
                }
                break;
            case R.id.Img_pointdevicon:
                String TempServerPath_2="";
                //长按显示原图 测点现场图片
                if(!TextUtils.isEmpty(SoundPointinfo.SoundPointImgSrc2))
                {
                    TempServerPath_2="http://" + MessageTransmit.SOCKET_IP + "/NetFile/ImageFiles/"+ //服务器公共路径
                            SoundPointinfo.SoundPointCode.substring(0,9)+"/"+SoundPointinfo.SoundPointCode.substring(10,11)+"/Icon/";
                    TempServerPath_2=TempServerPath_2+SoundPointinfo.SoundPointImgSrc2;//图片文件名

                    String [] arraysrcs=new String[1];
                    arraysrcs[0]=TempServerPath_2;

                    Intent intent = new Intent(SoundPointEditActivity.this, ImageViewFillActivity.class);
                    intent.putExtra("imagepath", TempServerPath_2);
                    intent.putExtra("arraysrcs",arraysrcs);
                    intent.putExtra("imgposition", 0);
                    startActivity(intent);
                }
                break;
        }
        return true;
    }

    /**
     * Records the target image flag and opens the system image picker with request code 1, whose
     * result arrives in onActivityResult.
     */
    private void GoAblumSel(String Type)
    {
        UpImaFlag=Type;
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 1);
    }

    /**
     * Only request code 1, used by both image clicks, is handled. A grant opens the album for the
     * image recorded in UpImaFlag, and a denial or an empty result array shows a toast.
     */
    @Override
    public void onRequestPermissionsResult ( int requestCode,String[] permissions,int[] grantResults){
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                GoAblumSel(UpImaFlag);//回调成功后
            } else {
                Toast.makeText(this, "你拒绝了权限申请，无法打开相册！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Resolves the picked image to a file path through the MediaStore DATA column, previews it,
     * and uploads it under a name derived from the point code. A cancelled pick or a null intent
     * skips all of this.
     */
    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data){
        // 此处的requestCode与startActivityForResult方法中设置的一致
        if ((requestCode == 1) && (resultCode == RESULT_OK) && (data != null)) {
            // 从相册图库中选取图片
            Uri uri = data.getData();//使用getData()方法获取选中图片的uri
            // 使用ContentProvider通过Uri获取图片路径
            String[] filePathColumns = {MediaStore.Images.Media.DATA};//这个是资源数据库一个公共的类，用于描述多媒体文件，其DATA列表示文件的绝对地址
            // The path is taken from the first row of the query result for the picked uri.
            Cursor cursor = getContentResolver().query(uri, filePathColumns, null, null, null);
            cursor.moveToFirst();
            String filePath = cursor.getString(cursor.getColumnIndex(filePathColumns[0]));
            cursor.close();
            // The default upload name "<code>.png" is for the icon; the on-site picture switches
            // to "<code>_2.png".
            String TempImageName=SoundPointinfo.SoundPointCode+".png";
            if (UpImaFlag.equals("1")) { picturePath = filePath;
                // DiskCacheStrategy.NONE keeps the local preview out of Glide's disk cache.
                Glide.with(this).load(picturePath).diskCacheStrategy(DiskCacheStrategy.NONE).into(Image_sel);
            }
            else if (UpImaFlag.equals("2")) {
                picturePath2 = filePath;
                Glide.with(this).load(picturePath2).diskCacheStrategy(DiskCacheStrategy.NONE).into(Image_sel2);
                TempImageName = SoundPointinfo.SoundPointCode+"_2"+".png";
            }
            // The upload starts right after the preview; SetIcon reads UpImaFlag again on its
            // thread to choose the endpoint.
            SetIcon(filePath,TempImageName);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /***更新传感器信息**/
    public void SetSoundPoint(){
        // Serializes the whole SoundPointinfo with Gson on a new thread and posts it as JSON with
        // the bearer token. The JSON is built when the thread runs, so it reflects the object at
        // that moment.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                String soundPointJson = gson.toJson(SoundPointinfo);
                OkHttpClient client = new OkHttpClient();
                MediaType mediaType = MediaType.parse("application/json");
                RequestBody requestBody = RequestBody.create(mediaType, soundPointJson);

                try{
                    MyApplication  myapp =MyApplication.getInstance();
                    String Token ="Bearer "+myapp.mInfoMap.get("token");

                    //远程地址
                    String targetUrl = "http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundPoint/SoundPointUByCode";
                    Request request = new Request.Builder()
                            .post(requestBody)
                            .url(targetUrl)
                            .addHeader("Authorization",Token)
                            .build();
                    Response response = client.newCall(request).execute();
                    String responseBody=response.body().string();
                    // The reply is parsed as ResultMsg: Result "1" shows the success toast, and
                    // any other value shows the server's Message.
                    ResultMsg resultmsg=gson.fromJson(responseBody,ResultMsg.class);
                    if (resultmsg.Result.equals("1"))
                    {
                        runOnUiThread(() -> Toast.makeText(SoundPointEditActivity.this,"配置修改成功，请返回上一页面！",Toast.LENGTH_SHORT).show());
                    }
                    else
                    {
                        runOnUiThread(() -> Toast.makeText(SoundPointEditActivity.this,resultmsg.Message,Toast.LENGTH_SHORT).show());
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    // Runs for any exception, such as a network failure or a reply that cannot be
                    // parsed. The removal undoes the cache put that onClick made before starting
                    // this thread.
                    runOnUiThread(() -> {
                        MyApplication.getInstance().m_pointmap.remove(SoundPointinfo.SoundPointCode);//未保存，列表不显示这些值
                        Toast.makeText(SoundPointEditActivity.this,"配置修改失败："+e.getMessage(),Toast.LENGTH_SHORT).show();
                    });
                }
            }
        }).start();
    }

    /***设置阈值**/
    public void SetPointPar(String Phone,String PointCode,String AreaValue1,String AreaValue2,String AreaValue3){
        // Sends three area values for one point. Phone, point code and areas go into the query
        // string through HttpUrl, which encodes each value, and the JSON of SoundPointinfo is the
        // body.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                String soundPointJson = gson.toJson(SoundPointinfo);
                OkHttpClient client = new OkHttpClient();
                MediaType mediaType = MediaType.parse("application/json");
                RequestBody requestBody = RequestBody.create(mediaType, soundPointJson);

                try{
                    MyApplication  myapp =MyApplication.getInstance();
                    String Token ="Bearer "+myapp.mInfoMap.get("token");

                    //远程地址
                    String targetUrl = "http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundPointPar/SetPointAreaValue";
                    //参数经编码后拼接，避免输入内容改写查询串
                    HttpUrl targetRequesrUrl = HttpUrl.parse(targetUrl).newBuilder()
                            .addQueryParameter("Phone",Phone)
                            .addQueryParameter("PointCode",PointCode)
                            .addQueryParameter("AreaValue1",AreaValue1)
                            .addQueryParameter("AreaValue2",AreaValue2)
                            .addQueryParameter("AreaValue3",AreaValue3)
                            .build();

                    Request request = new Request.Builder()
                            .post(requestBody)
                            .url(targetRequesrUrl)
                            .addHeader("Authorization",Token)
                            .build();
                    Response response = client.newCall(request).execute();
                    String responseBody=response.body().string();
                    ResultMsg resultmsg=gson.fromJson(responseBody,ResultMsg.class);
                    // Success and server messages are shown as toasts; exceptions are only
                    // printed, with no toast.
                    if (resultmsg.Result.equals("1"))
                    {
                        runOnUiThread(() -> Toast.makeText(SoundPointEditActivity.this,"阈值调整成功！",Toast.LENGTH_SHORT).show());
                    }
                    else
                    {
                        runOnUiThread(() -> Toast.makeText(SoundPointEditActivity.this,resultmsg.Message,Toast.LENGTH_SHORT).show());
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /***上传传感器Icon或者实物图**/
    public void SetIcon(String IconPath,String IconName){
        // Uploads the picked file as the multipart part "file" under the given name. UpImaFlag "2"
        // selects the device image endpoint, any other value the icon endpoint, and SoundPointID
        // goes into the query string.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String serverUrl="http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundPoint/UploadIconByID/ifile";
                if(UpImaFlag.equals("2")) {
                    serverUrl="http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundPoint/UploadDevImageByID/ifile";
                }
                serverUrl=serverUrl+"?SoundPointID="+SoundPointinfo.SoundPointID;
                // The part's body wraps the file at IconPath with MediaType multipart/form-data.
                OkHttpClient client = new OkHttpClient();
                //创建一个requestBody
                MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("file", IconName, RequestBody.create(MediaType.parse("multipart/form-data"), new File(IconPath)))
                        .build();
                //创建request
                try{
                    MyApplication  myapp =MyApplication.getInstance();
                    String Token ="Bearer "+myapp.mInfoMap.get("token");
                    final Request request = new Request.Builder()
                            .url(serverUrl)
                            .addHeader("Authorization",Token)
                            .post(requestBody)
                            .build();
                    Response response = client.newCall(request).execute();
                    String responseBody=response.body().string();
                    Gson gson=new Gson();
                    ResultMsg resultmsg=gson.fromJson(responseBody,ResultMsg.class);
                    // Shows a success toast or the server's Message; exceptions are only printed.
                    if (resultmsg.Result.equals("1"))
                    {
                        runOnUiThread(() -> Toast.makeText(SoundPointEditActivity.this,"图像上传成功！",Toast.LENGTH_SHORT).show());
                    }
                    else
                    {
                        runOnUiThread(() -> Toast.makeText(SoundPointEditActivity.this,resultmsg.Message,Toast.LENGTH_SHORT).show());
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /*设置从属关系*/
    public void SetFollowRelation(String MainCode,String ChildrenCode) {
        // Saves the follow relation, with the main and children codes encoded as query parameters
        // and the point's JSON as body. Only a result other than "1" is reported; success shows no
        // toast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                String soundPointJson = gson.toJson(SoundPointinfo);
                OkHttpClient client = new OkHttpClient();
                MediaType mediaType = MediaType.parse("application/json");
                RequestBody requestBody = RequestBody.create(mediaType, soundPointJson);

                try{
                    MyApplication  myapp =MyApplication.getInstance();
                    String Token ="Bearer "+myapp.mInfoMap.get("token");
                    //远程地址
                    String targetUrl = "http://" + MessageTransmit.SOCKET_IP + ":5033/api/PointFollow/SaveFollowRelation";
                    //参数经编码后拼接，避免输入内容改写查询串
                    HttpUrl targetRequesrUrl = HttpUrl.parse(targetUrl).newBuilder()
                            .addQueryParameter("MainCode",MainCode)
                            .addQueryParameter("ChildrenCode",ChildrenCode)
                            .build();

                    Request request = new Request.Builder()
                            .post(requestBody)
                            .url(targetRequesrUrl)
                            .addHeader("Authorization",Token)
                            .build();
                    Response response = client.newCall(request).execute();
                    String responseBody=response.body().string();
                    ResultMsg resultmsg=gson.fromJson(responseBody,ResultMsg.class);
                    // Only the failure case reaches the user, as a toast with the server's
                    // Message.
                    if (!resultmsg.Result.equals("1"))
                    {
                        runOnUiThread(() -> Toast.makeText(SoundPointEditActivity.this,resultmsg.Message,Toast.LENGTH_SHORT).show());
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /***查询用户在该采集模块的访问权限，根据访问的级别，隐藏一些操作项**/
    private void GetPointUserLevel(String Phone, String PointCode){

        // Looks up the level by phone and gathering module code, the first 9 characters of the
        // point code; the result arrives in onQueryPointUserLevel.
        QueryPointUserLevelTask userLevelTask=new QueryPointUserLevelTask();
        userLevelTask.setOnQueryUserLevelListener(this);
        userLevelTask.execute(Phone,PointCode.substring(0,9));
    }

    /*查询结果回调*/
    @Override
    public void onQueryPointUserLevel(String Result) {
        // An empty result returns early and leaves the views as the layout defines them; any parse
        // error is swallowed the same way.
        try
        {
            if(TextUtils.isEmpty(Result))
            {
                return;
            }
            //Gson解析权限实体信息
            Gson gson = new Gson();
            BindUserTable pointuserlevel = gson.fromJson(Result, BindUserTable.class);

            //获取用户信息
            MyApplication  myapp =MyApplication.getInstance();
            // Caching by module code lets the next edit screen for a point in the same module skip
            // the query while the application keeps the map.
            myapp.p_userlevelMap.put(pointuserlevel.GatheringModuleCode,pointuserlevel.UserLevel);

            //根据其拥有权限显示或隐藏某些控件
            LoadViewByUserLevel(pointuserlevel.UserLevel);
        }
        catch (Exception e)
        {
        }
    }


    /***查询传感器的阈值**/
    private void GetPointPar(String PointCode){
        // The result arrives in onQueryPointPar, which fills the three area fields.
        QueryPointParTask pointParTask=new QueryPointParTask();
        pointParTask.setOnQueryPointParListener(this);
        pointParTask.execute(PointCode);
    }
    /*查询结果回调*/
    @Override
    public void onQueryPointPar(String Result) {
        // An empty or unparsable result leaves the three area fields as they were.
        try
        {
            if(TextUtils.isEmpty(Result))
            {
                return;
            }
            //Gson解析实体信息
            Gson gson = new Gson();
            SoundPointStatePar pointpar = gson.fromJson(Result, SoundPointStatePar.class);


            // Area values are shown rounded to whole numbers, so 12.5 appears as 13.
            edit_pointpar_area1.setText(String.valueOf(Math.round(pointpar.Area1)));
            edit_pointpar_area2.setText(String.valueOf(Math.round(pointpar.Area2)));
            edit_pointpar_area3.setText(String.valueOf(Math.round(pointpar.Area3)));

        }
        catch (Exception e)
        {

        }
    }

    //根据其拥有权限显示或隐藏某些控件
    public void LoadViewByUserLevel(int UserLevel)
    {
        // Level 2 and above shows the save button, image area, threshold area and model reset row;
        // any lower level hides all four. Both branches set the same four views, so a later call
        // with a new level fully replaces the earlier state.
        try
        {
            //用户等级>=2则可以设置测点阈值，可以上传测点图片 可以修改采样周期以及采样时间等参数；
            if(UserLevel>=2)
            {
                btn_soundpoint_u.setVisibility(View.VISIBLE);
                laypoint_edit_image.setVisibility(View.VISIBLE);
                laypoint_edit_par.setVisibility(View.VISIBLE);
                ll_model_reset.setVisibility(View.VISIBLE);
            }
            else
            {
                //否则不显示
                btn_soundpoint_u.setVisibility(View.GONE);
                laypoint_edit_image.setVisibility(View.GONE);
                laypoint_edit_par.setVisibility(View.GONE);
                ll_model_reset.setVisibility(View.GONE);
            }
        }
        catch (Exception e){}
    }

    /***在选择框选中事件中实现的内容***/
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        // The spinner's tag selects the field to write; a missing tag gives "" and returns without
        // any change.
        String tag=adapterView.getTag()==null?"":adapterView.getTag().toString();
        if (tag.equals(""))  { return ; }
        else{
            // The tag is first mapped to an index; an unknown tag gets -1, which matches no case
            // below.
            int index;
            switch (tag) {
                case "soundtype":
                    index=0; break;
                case "devworktype":
                    index=1; break;
                case "denoisetype":
                    index=2; break;
                case "modelstate":
                    index=3; break;
                case "acquisitiontype":
                    index=4; break;
                default:  index=-1; break;
            }

            switch(index){
                /*声音类型*/
                case  0:
                    SoundPointinfo.CalculateType = String.valueOf(position);
                    break;
                /*设备工作类型*/
                case  1:
                    // The stored value is the position plus one: position 0 is stored as "1".
                    SoundPointinfo.DevWorkType = String.valueOf(position+1);
                    break;
                /*降噪类型*/
                case  2:
                    SoundPointinfo.DeNoiseType = String.valueOf(position);
                    break;
                /*模型状态*/
                case  3:
                    SoundPointinfo.ModelState = String.valueOf(position);
                    break;
                /*采样类型*/
                case  4:
                    // The position is stored as the type string, then the rows are updated;
                    // position 5 stores "5" and shows only the main code row.
                    SoundPointinfo.AcquisitionType = String.valueOf(position);
                    LoadControlVisible(SoundPointinfo.AcquisitionType);
                    break;
            }
        }
    }
    /***在选择框未选择的时候实现的内容***/
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**获取跟随关系**/
    private void GetPointFollow(String ChildrenCode)
    {
        // Queries the relation with this point as the child; getBundleInfo calls it only for
        // acquisition type "5".
        QueryPointFollowByChildrenTask followTask=new QueryPointFollowByChildrenTask();
        followTask.setOnPointFollowByChildrenListener(this);
        followTask.execute(ChildrenCode);
    }

    /*查询结果回调*/
    @Override
    public void onQueryPointFollowByChildren(String Result) {
        // An empty or unparsable result leaves the main code field and FollowMainCode empty.
        try
        {
            if(TextUtils.isEmpty(Result))
            {
                return;
            }
            //Gson解析实体信息
            Gson gson = new Gson();
            PointFollowRelation pointfollow = gson.fromJson(Result, PointFollowRelation.class);
            edit_soundpoint_MainCode.setText(pointfollow.MainSoundPointCode);
            // Remembering the loaded code lets the save skip SetFollowRelation when the user
            // leaves it unchanged.
            FollowMainCode=pointfollow.MainSoundPointCode;
        }
        catch (Exception e)
        {

        }
    }
}
