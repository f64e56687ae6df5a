/*
 * Shows a measuring point's history as a scrollable spline chart on a landscape, full-screen
 * screen. Every onResume reads the point's extras from the launching intent and sets ShowBad from
 * the user level stored for the first nine characters of the point code. It then starts
 * QueryPointHisTask with a record count of 1000 and the model number. The task reports back
 * through onQueryPointHis, which parses the JSON list, rounds each record's values into the array
 * fields, and passes the times plus two of those arrays to DrawNewLine. DrawNewLine picks the
 * first series' colour from pointState and healthValue, which getBundleInfo sets before the query
 * is started.
 */
package com.example.soundproject;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.soundproject.AAChartCoreLib.AAChartCreator.AAChartModel;
import com.example.soundproject.AAChartCoreLib.AAChartCreator.AAChartView;
import com.example.soundproject.AAChartCoreLib.AAChartCreator.AASeriesElement;
import com.example.soundproject.AAChartCoreLib.AAOptionsModel.AAScrollablePlotArea;
import com.example.soundproject.entitys.FileResultHistory;
import com.example.soundproject.globals.MyApplication;
import com.example.soundproject.task.QueryPointHisTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class PointHistoryActivity extends AppCompatActivity implements QueryPointHisTask.OnQueryPointHisListener {
    private AAChartView aaChartViewAlarm;
    /**
     * Colour of the first series in DrawNewLine, recomputed on every draw from the alarm state and
     * health value.
     */
    private String colorValue;
    private String PointName;
    private String PointCode;
    private String pointState;
    private int healthValue;
    /**
     * True when the user's level for this point's code prefix is 2 or more; DrawLine uses it to
     * choose between ten series and three.
     */
    private boolean ShowBad = false;

    /**
     * Records from the last parsed result; each array below holds one rounded value per record at
     * the same index as the time labels built alongside.
     */
    ArrayList<FileResultHistory> MainList;
    Object [] MiddleValuesMin;
    Object [] AllValuesMin;
    Object [] HightValuesMin;
    Object [] HightValues;
    Object [] LowValuesMin;
    Object [] MiddleValues;
    Object [] LowValues;
    Object [] EMValues;
    Object [] PCCValues;
    Object [] AllValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        //取消标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_point_history);

        // Looked up once here; onQueryPointHis draws into this view after each fetch.
        aaChartViewAlarm = (AAChartView)findViewById(R.id.AAChartViewAlarm);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only after creation, so returning to the screen fetches the
        // history again and redraws the chart.
        getBundleInfo();
    }

    private void getBundleInfo() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The bundle and the pointcode extra must be present: nothing here checks for null, and
        // the substring below needs PointCode.
        PointName = bundle.getString("title");
        PointCode = bundle.getString("pointcode");
        // A missing healthValue reads as 0, which DrawNewLine maps to red.
        healthValue = bundle.getInt("healthValue");
        pointState = bundle.getString("pointState");

        int ModelNo = bundle.getInt("modelNo");

        //设置用户权限(查看带状态的图)
        MyApplication app = MyApplication.getInstance();
        // The level map is keyed by the first nine characters of the point code, e.g. a code
        // "ABCDEFGHI07" looks up "ABCDEFGHI"; a code shorter than nine characters throws here.
        String FirstSign = PointCode.substring(0, 9);
        // The level found for that prefix is stored in an int, so the map must hold an entry for
        // it; levels 2 and above set ShowBad, lower levels clear it.
        int Level = app.p_userlevelMap.get(FirstSign);
        if(Level >= 2) {
            ShowBad = true;
        }else{
            ShowBad = false;
        }

        //获取文件的数据
        GetPointHisData(PointCode, "1000", String.valueOf(ModelNo));
    }

    private void GetPointHisData(String PointCode,String RecordCount,String modelNo) {
        QueryPointHisTask task = new QueryPointHisTask();
        task.setOnQueryPointHisListener(this);
        // The task answers asynchronously through onQueryPointHis on this activity, registered
        // just before execution.
        task.execute(PointCode,RecordCount,modelNo);
    }

    @Override
    public void onQueryPointHis(String result) {
        try{
            // A null or empty result leaves the chart and all array fields as they were.
            if(TextUtils.isEmpty(result)){
                return;
            }else {
                //解析json格式数据（一般是以这个开头{""[ ）为json数据
                Gson gson = new Gson();
                // Malformed JSON throws and ends in the toast below; a result the parser reads as
                // null makes the size() call throw, with the same outcome.
                MainList = gson.fromJson(result, new TypeToken<List<FileResultHistory>>() {
                }.getType());
                // Every array is sized to the record count, so index i in each refers to the same
                // record and time label.
                String[] RecordTimes= new String[MainList.size()];
                AllValues = new Object[MainList.size()];
                LowValues = new Object[MainList.size()];
                MiddleValues = new Object[MainList.size()];
                HightValues = new Object[MainList.size()];
                AllValuesMin = new Object[MainList.size()];
                LowValuesMin = new Object[MainList.size()];
                MiddleValuesMin = new Object[MainList.size()];
                HightValuesMin = new Object[MainList.size()];
                PCCValues = new Object[MainList.size()];
                EMValues = new Object[MainList.size()];
                for(int i = 0; i < MainList.size(); i++){
                    FileResultHistory fileResult = MainList.get(i);
                    RecordTimes[i] = fileResult.RecordTime;
                    // Each value is rounded to one decimal: 87.46 times 10 is 874.6, rounding
                    // gives 875, and the float division by 10 gives 87.5. The float cast before
                    // dividing keeps that fraction, since dividing the whole-number result by 10
                    // would truncate it.
                    AllValues[i] = (float)Math.round(fileResult.AllState * 10) / 10;
                    LowValues[i] = (float)Math.round(fileResult.LowState * 10) / 10;
                    MiddleValues[i] = (float)Math.round(fileResult.MiddleState * 10) / 10;
                    HightValues[i] = (float)Math.round(fileResult.HighState * 10) / 10;
                    AllValuesMin[i] = (float)Math.round(fileResult.AllStateMin * 10) / 10;
                    LowValuesMin[i] = (float)Math.round(fileResult.LowStateMin * 10) / 10;
                    MiddleValuesMin[i] = (float)Math.round(fileResult.MiddleStateMin * 10) / 10;
                    HightValuesMin[i] = (float)Math.round(fileResult.HighStateMin * 10) / 10;
                    PCCValues[i] = (float)Math.round(fileResult.PCCValue * 10) / 10;
                    EMValues[i] = (float)Math.round(fileResult.EMValue * 10) / 10;
                }
                //绘制曲线图
                DrawNewLine(PointName,RecordTimes,AllValues,LowValues);
            }
        }catch (Exception e){
            e.printStackTrace();
            // Any parsing or drawing error, including a null pointState reaching DrawNewLine, is
            // caught here and shown as a short toast with the exception message.
            Toast.makeText(PointHistoryActivity.this, "获取文件列表出错：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    private void DrawNewLine(String title,String[] RecordTimes,Object[] AllValues,Object[] LowValues){
        // An alarm state of "1" forces red whatever the health value; pointState must not be null.
        if(pointState.equals("1")){
            colorValue = "#FF432F";//报警变成红色
        }else{
            // Otherwise the health value picks the colour: 50 or below red, 51 to 75 orange, above
            // 75 green, so 60 gives "#FF9D2F".
            if(healthValue <= 50){
                colorValue = "#FF432F";
            }else if(healthValue <= 75){
                colorValue = "#FF9D2F";
            }else{
                colorValue = "#27D34D";
            }
        }
        // Both series are indexed by the same time labels passed as categories below.
        AASeriesElement[] aaSeriesElements = {
                new AASeriesElement()
                        .name("主要特征")
                        .color(colorValue)
                        .data(AllValues),
                new AASeriesElement()
                        .name("细微特征")
                        .color("#2e98d5")
                        .data(LowValues)
        };
        // This chart caps the y axis at 100 and lets the plot area scroll horizontally when the
        // view is narrower than 1000.
        AAChartModel aaChartModelAlarm = new AAChartModel()
                .chartType("spline") //设置折线图
                .title(title)
                .titleFontSize(12f)
                .yAxisTitle("")
                .subtitle(PointCode)
                .backgroundColor("#FFFFFF")
                .categories(RecordTimes)
                .xAxisTickInterval(AllValues.length / 10)
                .dataLabelsEnabled(false)
                .yAxisGridLineWidth(0.5f)//Y轴网格线宽度
                .yAxisMax(100f)
                .scrollablePlotArea(
                        new AAScrollablePlotArea()
                                .minWidth(1000)
                                .scrollPositionX(20f)
                )
                .series(aaSeriesElements);
        aaChartViewAlarm.aa_drawChartWithChartModel(aaChartModelAlarm);
    }
    /**
     * Draws a fuller comparison chart: with ShowBad set it plots all ten value arrays, otherwise
     * only the low, PCC and EM values, each series with a fixed colour.
     */
    private void DrawLine(String title,String[] RecordTimes,Object[] AllValues,Object[] LowValues,Object[] MiddleValues,Object[] HightValues,Object[] AllValuesMin,Object[] LowValuesMin,Object[] MiddleValuesMin,Object[] HightValuesMin,Object[] PCCValues,Object[] EMValues){
        AASeriesElement[] aaSeriesElements;
        if(ShowBad){
            aaSeriesElements = new AASeriesElement[]{
                    new AASeriesElement()
                            .name("综合特征")
                            .color("#aaaaff")
                            .data(AllValues),
                    new AASeriesElement()
                            .name("主要特征")
                            .color("#ff7f50")
                            .data(LowValues),
                    new AASeriesElement()
                            .name("辅助特征")
                            .color("#40e0d0")
                            .data(MiddleValues),
                    new AASeriesElement()
                            .name("细微特征")
                            .color("#1e90ff")
                            .data(HightValues),
                    new AASeriesElement()
                            .name("综合特征2")
                            .color("#ff0000")
                            .data(AllValuesMin),
                    new AASeriesElement()
                            .name("主要特征2")
                            .color("#ff6666")
                            .data(LowValuesMin),
                    new AASeriesElement()
                            .name("辅助特征2")
                            .color("#cc9933")
                            .data(MiddleValuesMin),
                    new AASeriesElement()
                            .name("细微特征2")
                            .color("#cc6633")
                            .data(HightValuesMin),
                    new AASeriesElement()
                            .name("一致性特征")
                            .color("#3FCFB5")
                            .data(PCCValues),
                    new AASeriesElement()
                            .name("波动特征")
                            .color("#303F9F")
                            .data(EMValues)
            };
        }else{
            aaSeriesElements = new AASeriesElement[]{
                    new AASeriesElement()
                            .name("主要特征")
                            .color("#ff7f50")
                            .data(LowValues),
                    new AASeriesElement()
                            .name("一致性特征")
                            .color("#3FCFB5")
                            .data(PCCValues),
                    new AASeriesElement()
                            .name("波动特征")
                            .color("#303F9F")
                            .data(EMValues)
            };
        }

        // Unlike DrawNewLine, no y axis maximum is set and the grid lines are thinner.
        AAChartModel aaChartModelAlarm = new AAChartModel()
                .chartType("spline") //设置折线图
                .title(title)
                .titleFontSize(12f)
                .yAxisTitle("")
                .subtitle(PointCode)
                .backgroundColor("#FFFFFF")
                .categories(RecordTimes)
                .xAxisTickInterval(AllValues.length / 5)
                .dataLabelsEnabled(false)
                .yAxisGridLineWidth(0.1f)//Y轴网格线宽度
                .scrollablePlotArea(
                        new AAScrollablePlotArea()
                                .minWidth(1000)
                                .scrollPositionX(20f)
                )
                .series(aaSeriesElements);
        aaChartViewAlarm.aa_drawChartWithChartModel(aaChartModelAlarm);
    }
}
