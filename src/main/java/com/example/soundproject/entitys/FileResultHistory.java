package com.example.soundproject.entitys;

public class FileResultHistory {
    public String ResultHistoryID ;//结果ID
    public String SoundFileID ;//分析文件ID
    public double PCCValue ;//PCC值
    public double EMValue ;//欧氏距离
    public double LowState ;//低频阈值
    public double MiddleState ;//中频阈值
    public double HighState ;//高频阈值
    public double AllState ;//全频阈值
    public String SoundPointCode ;//测点编码
    public String AllFileName ;//已分析全频分析文件名称
    public String MiddleFileName ;//已分析中频分析文件名称
    public String LowFileName ;//已分析低频分析文件名称
    public String HighFileName ;//已分析高频分析文件名称
    public String AllFileNameMin ;//已分析全频分析文件名称Src	全频文件地址
    public String MiddleFileNameMin ;//已分析中频分析文件名称Src	中频文件地址
    public String LowFileNameMin ;//已分析低频分析文件名称Src	低频文件地址
    public String HighFileNameMin ;//已分析高频分析文件名称Src	高频文件地址
    public double AllStateMin ;//全频阈值Min	最小全频阈值
    public double MiddleStateMin ;//中频阈值Min	最小中频阈值
    public double LowStateMin ;//低频阈值Min	最小低频阈值
    public double HighStateMin ;//高频阈值Min	最小高频阈值
    public String SoundFileName ;//native分析文件名称
    public String SoundFileSrc ;//native分析文件名称Src	native文件地址
    public String CompareTime ;//比较时间
    public String RecordTime ;//采样时间
    public String Creator ;//创建者
    public String CreateDate ;//创建日期
    public String Modifier ;//修改者
    public String ModifyDate ;//修改日期
}
