/*
 * Locally registered user row; strings default to empty rather than null, and rowid defaults to 0.
 */
package com.example.soundproject.entitys;

//本机注册的用户
public class SoundDevInfo {
    public long rowid = 0;
    public String devcode = "";//设备码
    public String username = "";//用户名
    public String phonenum = "";//手机号
    public String update_time = "";//更新时间

    public SoundDevInfo() {
    }
}
