package com.example.soundproject.entitys;

//服务器通用返回结果
public class ResultMsg {
    public String Result;//"1"成功
    public String Message;//提示信息
    public String Code;//验证码
}
