/*
 * Data holder for one user operation log entry that fills its own defaults on creation. These are
 * a random UUID key, LogTime, CreateDate and ModifyDate from DateUtil in yyyy-MM-dd HH:mm:ss form,
 * and "admin" as creator and modifier.
 */
package com.example.soundproject.entitys;

import com.example.soundproject.commons.DateUtil;

import java.util.UUID;

public class UserLog {

    public long rowid;
    public String UserLogID = UUID.randomUUID().toString();//主键
    public String UserPhone;//用户手机号
    public String OperationType;//操作类型
    public String OperationDesc;//操作描述
    public String LogTime = DateUtil.getNowDateTime("yyyy-MM-dd HH:mm:ss");//记录时间
    public String SoundPointCode;
    public String FileName;
    public String Remark;//备注
    public String Creator = "admin";//创建人
    public String CreateDate = DateUtil.getNowDateTime("yyyy-MM-dd HH:mm:ss");//创建日期
    public String Modifier = "admin";//修改人
    public String ModifyDate = DateUtil.getNowDateTime("yyyy-MM-dd HH:mm:ss");//修改日期

}
