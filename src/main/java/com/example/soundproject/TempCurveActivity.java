/*
 * Shows a point's temperature history as a scrollable spline chart on a landscape, full-screen
 * screen. Each onResume reads the title and point code from the launching intent and starts
 * QueryTempCurveTask for that code. The task calls back OnQueryTempCurve, which parses the JSON
 * into PointTempRecord objects. It rounds TempNow, WorkTempAvg and UnWrokTempAvg to whole numbers
 * and hands them with the record times to DrawLine. PointCode, set in getBundleInfo, is also read
 * by DrawLine as the chart subtitle.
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
import com.example.soundproject.entitys.PointTempRecord;
import com.example.soundproject.task.QueryTempCurveTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class TempCurveActivity extends AppCompatActivity implements QueryTempCurveTask.OnQueryTempCurveListener {
    private AAChartView AAChartViewTemp_curve;
    private String PointName;
    private String PointCode;
    private boolean ShowBad = false;

    /**
     * Records from the last parsed result; the arrays drawn from it are local to the callback and
     * not kept.
     */
    ArrayList<PointTempRecord> TempRecordList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        //取消标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_temp_curve);
        // Looked up once here; every query result is drawn into this view.
        AAChartViewTemp_curve = (AAChartView)findViewById(R.id.AAChartViewTemp_curve);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, so coming back to the screen queries the temperatures and
        // redraws again.
        getBundleInfo();
    }

    private void getBundleInfo() {
        Intent intent = getIntent();
        // The bundle and the pointcode extra must be present; nothing here checks for null.
        Bundle bundle = intent.getExtras();
        PointName = bundle.getString("title");
        PointCode = bundle.getString("pointcode");

        //获取文件的数据
        GetTempCurveData(PointCode);
    }

    private void GetTempCurveData(String PointCode) {
        QueryTempCurveTask task = new QueryTempCurveTask();
        task.setOnQueryTempCurveListener(this);
        task.execute(PointCode);
    }
    @Override
    public void OnQueryTempCurve(String result) {
        try{
            // A null or empty result returns without drawing, leaving any earlier chart in place.
            if(TextUtils.isEmpty(result)){
                return;
            }else {
                //解析json格式数据（一般是以这个开头{""[ ）为json数据
                Gson gson = new Gson();
                // Malformed JSON throws and ends in the toast below, as does a result the parser
                // reads as null once size() is called on it.
                TempRecordList = gson.fromJson(result, new TypeToken<List<PointTempRecord>>() {
                }.getType());
                Object[] NowValues= new Object[TempRecordList.size()];
                Object[] WorkAvgValues = new Object[TempRecordList.size()];
                Object[] UnWrokAvgValues = new Object[TempRecordList.size()];
                String[] RecordTimes = new String[TempRecordList.size()];
                for(int i = 0; i < TempRecordList.size(); i++){
                    PointTempRecord pointTemp = TempRecordList.get(i);
                    // Math.round on a double yields a whole number, e.g. 36.6 becomes 37 and 36.4
                    // becomes 36; a record with a null temperature field throws and lands in the
                    // toast below.
                    NowValues[i] = Math.round(pointTemp.TempNow.doubleValue());
                    WorkAvgValues[i] = Math.round(pointTemp.WorkTempAvg.doubleValue());
                    UnWrokAvgValues[i] = Math.round(pointTemp.UnWrokTempAvg.doubleValue());
                    RecordTimes[i] = pointTemp.RecordTime;
                }
                //绘制曲线图
                DrawLine(PointName,NowValues,WorkAvgValues,UnWrokAvgValues,RecordTimes);
            }
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(TempCurveActivity.this, "获取文件列表出错:" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    private void DrawLine(String title,Object[] NowValues,Object[] WorkAvgValues,Object[] UnWrokAvgValues,String[] RecordTimes){
        // Series order fixes the legend order: current temperature, working average, then shutdown
        // average.
        AASeriesElement[] aaSeriesElements = {
                        new AASeriesElement()
                                .name("当前温度")
                                .color("#ff7f50")
                                .data(NowValues),
                        new AASeriesElement()
                                .name("工作平均温度")
                                .color("#3FCFB5")
                                .data(WorkAvgValues),
                        new AASeriesElement()
                                .name("停机平均温度")
                                .color("#303F9F")
                                .data(UnWrokAvgValues)
        };

        AAChartModel aaChartModel = new AAChartModel()
                .chartType("spline") //设置折线图
                .title(title)
                .titleFontSize(12f)
                .yAxisTitle("")
                .subtitle(PointCode)
                .backgroundColor("#FFFFFF")
                .categories(RecordTimes)
                .xAxisTickInterval(RecordTimes.length / 5)
                .dataLabelsEnabled(false)
                .yAxisGridLineWidth(0.5f)//Y轴网格线宽度
                .scrollablePlotArea(
                        new AAScrollablePlotArea()
                                .minWidth(1000)
                                .scrollPositionX(20f)
                )
                .series(aaSeriesElements);
        AAChartViewTemp_curve.aa_drawChartWithChartModel(aaChartModel);
    }
}
