/*
 * Plain data holder for one download entry. Its string fields start as empty strings except
 * UserPhone, which stays null, and rowid starts at 0.
 */
package com.example.soundproject.entitys;

public class UserDown {
    public long rowid = 0;
    public String UserDownID = "";
    public String FilePath = "";
    public String DownTime = "";
    public String UserPhone;
    public String FileName="";
    //constructor
    public UserDown() {
        DownTime = "";
    }
}
