/*
 * Plain record pairing a gathering module code with a user level.
 */
package com.example.soundproject.entitys;

//用户在采集模块上的权限等级
public class BindUserTable {
    public String GatheringModuleCode;//采集模块编号
    public int UserLevel;//用户等级
}
