/*
 * Demo list entry holding an image resource id and a project name, set through either constructor
 * or directly.
 */
package com.example.soundproject.entitys;

//项目列表（演示数据）
public class ProjectTestList {
    public int ImageId;//图片资源id
    public String ProjectName;//项目名称

    public ProjectTestList() {
    }

    public ProjectTestList(int imageId, String projectName) {
        ImageId = imageId;
        ProjectName = projectName;
    }
}
