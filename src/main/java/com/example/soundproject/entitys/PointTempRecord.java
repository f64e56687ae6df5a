/*
 * Plain data holder for one temperature sample of a point. The temperatures are boxed Double, so
 * they stay null when absent rather than reading as zero.
 */
package com.example.soundproject.entitys;

public class PointTempRecord {
    public String TempRecordID;
    public String SoundPointCode;
    public String RecordTime;
    public Double TempNow;
    public Double WorkTempAvg;
    public Double UnWrokTempAvg;
    public String CreateDate;
    public String Creator;
    public String ModifyDate ;
    public String Modifier;
}
