/*
 * Plain data holder for one change record of a monitoring point. All fields are public strings,
 * with no behaviour and no defaults.
 */
package com.example.soundproject.entitys;

public class ModChangeRecord {
    public String ModChangeRecordID;
    public String SoundPointCode;
    public String ChangeType;
    public String ChangeTime;
    public String LoadFlag;
    public String Remark;
    public String CreateDate;
    public String Creator;
    public String ModifyDate ;
    public String Modifier;
}
