/*
 * Serializable data holder for one monitoring point, which lets FacilityFragment put a whole point
 * into a Bundle for the edit screen. Most fields arrive from the server JSON through Gson by exact
 * field name. IsHidden and PositionID are not server data: FacilityFragment sets them after
 * parsing, using a saved preference and the list index. The three state strings SoundPointState,
 * TempState and PointState decide whether a long press first offers to clear an alarm.
 */
package com.example.soundproject.entitys;

import java.io.Serializable;

public class SoundPoint implements Serializable {
    public String  SoundPointID ;//声音监测点ID
    public String GatheringModuleID ;//采集服务器ID
    public String SoundPointName;//声音监测点名称
    public String SoundPointCode;//声音监测点编码
    public String SoundPointPosition;//声音监测点位置
    public String SoundPointDesc;//声音监测点描述
    public String SoundPointImgSrc;//声音监测点图片
    public String SoundPointImgSrc2;//声音监测点图片2
    public double TempMax;//最高工作温度
    public double TempAvg;//平均温度
    public String SoundDevName;//监听设备名
    public String ConnectState ;//连接状态
    public int SoundDecibels ;//分贝
    /**
     * FacilityFragment treats "1" here, in TempState or in PointState as an active alarm, and
     * writes "0" when the user clears it. Because equals is called on each of the three, none may
     * be null when a row is long-pressed.
     */
    public String SoundPointState;//声音监测点状态
    public String AcquisitionType ;//采集类型
    public int AcquisitionCycle ;//采集周期（秒）
    public int AcquisitionCount ;//采集数量
    public int StartRate ;//开始频率
    public int EndRate ;//结束频率
    public String AcquisitionTime ;
    public int TriggerSignalNo ;//触发信号岗位
    public String TriggerSignalValue ;//触发信号编码
    public double TempThresholdMax ;
    public double TempThresholdMin ;
    public String CreateDate ;//创建日期
    public String Creator ;//创建人
    public String ModifyDate ;//修改日期
    public String Modifier ;//修改人

    public String IsSetTemp;
    public double Longitude;//经度
    public double Latitude;//纬度
    public double AreaLoad;//面积载荷
    public String DeNoiseType;//降噪类型
    /**
     * Also passed as the pointState extra when a row is tapped.
     */
    public String PointState;//空转负载状态
    public String IsEnable;//是否启用空载训练
    public String EnlargeFlag;//是否放大
    public String LubricationType;//润滑状态
    public String EnableTime;//熄灭时间
    public int CheckTime;//空转时间
    public double CheckValue;//空载阈值
    public int ModelNo;//模型序号
    public String ModelState;//模型状态
    public String TempState;//空转温度状态
    public double ChangeValue;//阈值调节系数
    public double TempOffset;//温度补偿值
    public double TempThresholdChange;//温度阈值调节系数
    /**
     * Passed unchanged, together with IsDeNoiseFileFlag, as extras to the record list screen when
     * a row is tapped.
     */
    public String IsNormalFileFlag;
    public String IsDeNoiseFileFlag;
    public String DevWorkType;
    public String Diagnostic;

    public int RotationalSpeedMin;
    public int RotationalSpeedMax;

    public int CalculateStartRate;
    public int CalculateEndRate;
    public double CalculateRateTargetValue;// 声音增强:基准频率：阈值

    public String CalculateFileType;// 数据对比类型：0  1对1  1  多模
    public String CalculateType;// 计算类型： 0   T-test  1 PCC  2  EM  3 L2  4 COSINE
    public String CalculateContrastType;// 比较类型： 0数据库数据 1已对比数据 2混合对比
    public double CalculateAreaLoad;
    public double CalculateAreaUnLoad;

    public double TempRatio ;
    public double PointSlope;
    public double HealthRatio;
    /**
     * HealthValue and ModelNo are sent to the record list screen as int extras.
     */
    public int HealthValue;
    public String SoundPointLine;
    public String IsHealthShow;
    public int LisenGahterLimit;
    public String ContrastType; //比较类型  0正负向比较   1正向比较


    public double RateTargetValue;// 基频率目标值
    public int CheckInterval;
    public int WarnCount;



    public boolean IsHidden = false; //PointListAdapter类里面用的
    /**
     * Set by FacilityFragment to the point's index in the freshly parsed list.
     */
    public int PositionID;//列表中的位置
    public double TempNow;

    /**
     * Fills only the identifying, acquisition and threshold fields; every other field keeps its
     * Java default of null, 0, 0.0 or false, apart from IsHidden, which is false. tempMax and
     * tempAvg arrive as int and widen to double, so 75 is stored as 75.0 and a fractional
     * temperature cannot be passed through this constructor.
     */
    public SoundPoint(String soundPointID, String gatheringModuleID, String soundPointName,
                      String soundPointCode, String soundPointPosition, String soundPointDesc,
                      String soundPointImgSrc, int tempMax, int tempAvg, String soundPointState,
                      String acquisitionType, int acquisitionCycle, int acquisitionCount,
                      String acquisitionTime, int triggerSignalNo, String triggerSignalValue,
                      double tempThresholdMax, double tempThresholdMin) {
        SoundPointID = soundPointID;
        GatheringModuleID = gatheringModuleID;
        SoundPointName = soundPointName;
        SoundPointCode = soundPointCode;
        SoundPointPosition = soundPointPosition;
        SoundPointDesc = soundPointDesc;
        SoundPointImgSrc = soundPointImgSrc;
        TempMax = tempMax;
        TempAvg = tempAvg;
        SoundPointState = soundPointState;
        AcquisitionType = acquisitionType;
        AcquisitionCycle = acquisitionCycle;
        AcquisitionCount = acquisitionCount;
        AcquisitionTime = acquisitionTime;
        TriggerSignalNo = triggerSignalNo;
        TriggerSignalValue = triggerSignalValue;
        TempThresholdMax = tempThresholdMax;
        TempThresholdMin = tempThresholdMin;
    }



}
