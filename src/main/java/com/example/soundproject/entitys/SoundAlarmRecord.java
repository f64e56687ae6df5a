/*
 * Serializable data holder for one alarm record that fills its own key and timestamps when
 * created. Each new instance gets a random UUID as AlarmRecordID. DiagnosticTime, CreateDate and
 * ModifyDate are taken from DateUtil at construction in the yyyy-MM-dd HH:mm:ss pattern, so
 * callers set only the point, the alarm flags and the diagnosis.
 */
package com.example.soundproject.entitys;

import com.example.soundproject.commons.DateUtil;

import java.io.Serializable;
import java.util.UUID;

public class SoundAlarmRecord implements Serializable {
    public String AlarmRecordID = UUID.randomUUID().toString();
    public String SoundPointCode ;//监测点编码
    public String AlarmTime ;//报警时间
    public String IsSoundAlarm ;//是否振动超标报警(0否1是)
    public String IsTempAlarm ;//是否温度超标报警(0否1是)
    public String Diagnostic ;//诊断结果
    public String DiagnosticUser ;//诊断人
    public String DiagnosticTime = DateUtil.getNowDateTime("yyyy-MM-dd HH:mm:ss");//诊断时间
    public String IsSendMsg ;//是否已发送短信(0未发送1已发送)
    public String SoundFileID;//声音记录编码
    public String SoundFileName;//声音记录编码名
    /**
     * The three temperatures are boxed Double, so an unset value is null rather than 0.
     */
    public Double Temp;
    public Double TempAvgUnWork;
    public Double TempAvgWrok;
    public String ReMark ;//备注
    public String IsDiagnostic ;//是否已诊断
    public String IsWarn ;//是否已报警
    public String CreateDate = DateUtil.getNowDateTime("yyyy-MM-dd HH:mm:ss");//创建日期
    public String Creator ;//创建人
    public String ModifyDate = DateUtil.getNowDateTime("yyyy-MM-dd HH:mm:ss");//修改日期
    public String Modifier ;//修改人
}
