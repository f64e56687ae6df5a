/*
 * Serializable data holder for one sound recording entry, so it can travel in a Bundle or Intent.
 * Status and flag values are kept as strings, while the two temperature values are primitive
 * doubles.
 */
package com.example.soundproject.entitys;

import java.io.Serializable;

public class RecordInfo implements Serializable {

    public int image;
    public String SoundFileID;//记录ID
    public String SoundPointCode;//声音监测点编码
    public String ModResultState;//与模版对比结果状态(0数据库数据1异常2有干扰)
    public String HighState;
    public String MiddleState;
    public String LowState;
    /**
     * Primitive doubles default to 0.0, so a temperature that was never set cannot be told apart
     * from a real zero.
     */
    public double TempAvg;
    public double TempMax;

    public String SoundFileName;
    public String GatheringModuleCode;
    public String ReMark;//备注
    public String FllowFlag;
    public String SampleFlag;
    public String SoundFileState;//文件状态
    public String ManualWarnFlag;
    public String SoundFileSrc;
    public String UpLoadFlag;//上传状态(0未上传1已上传)
    public String SoundDevID;
    public String DeNoiseFlag;//是否降噪(0否1是)
    public String RecordTime;//创建时间
    public String FileDesc;

    public String CreateDate;//创建日期
    public String Creator;//创建人
    public String ModifyDate;//修改日期
    public String Modifier;//修改人
    public String SoundPointID;
}
