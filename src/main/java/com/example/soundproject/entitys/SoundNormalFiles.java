/*
 * Plain record of one sound file that belongs to a module's sound point.
 */
package com.example.soundproject.entitys;

//监测点的正常/背景音文件
public class SoundNormalFiles {
    public String SoundNormalFileID;
    public String SoundNormalFileName;
    public String SoundNormalFileType;//文件类型，2为背景音
    public String GatheringModuleCode;
    public String SoundPointCode;
}
