package com.example.soundproject.entitys;

//意见反馈
public class FeedBack {
    public String Content;//反馈内容
    public String RelationType;//联系方式类型
    public String RelationName;//联系方式
}
