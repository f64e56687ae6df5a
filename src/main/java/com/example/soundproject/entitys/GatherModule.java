/*
 * Plain data holder for one gathering module, with public mutable fields and no behaviour. Network
 * settings, binding details and audit strings are read and written directly, and the int counts
 * default to zero when not set.
 */
package com.example.soundproject.entitys;

public class GatherModule {
    public String GatheringModuleID ;//采集服务器ID
    public String GatheringModuleCode;//柜体编码
    public String GatheringModuleAddress ;//采集服务器地址
    public String CilentIP ;//柜内网地址
    public String ClientGateWay ;//网关地址
    public String ClientDns ;//DNS地址
    public String ConnectState;
    public String IsEnable;
    public String SoundDevID;
    public String SoundServerIP;
    public String SoundServerPort ;//声音服务器端口
    public String SoftVer ;//软件版本
    public int Volume ;//设备音量
    public int PointCount ;//监测点数量
    /**
     * BindCount and BindCountNow are kept as separate values. Nothing here keeps BindCountNow at
     * or below BindCount.
     */
    public int BindCount ;//绑定设备总数量
    public int BindCountNow ;//当前绑定设备数量
    public String BindName ;//绑定设备人员姓名
    public String BindPhone ;//绑定设备人员电话
    public String BindTime ;//绑定时间
    public String BindEndTime ;//绑定到期时间

    public String CreateDate ;
    public String Creator ;
    public String ModifyDate ;
    public String Modifier ;
}
