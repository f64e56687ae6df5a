/*
 * Plain data holder for one camera entry, with public fields only. The token and its time limit
 * are kept as strings, and CameraChannel defaults to zero.
 */
package com.example.soundproject.entitys;

public class LiSenCamera {
    public String LiSenCameraID;
    public String CameraNo;
    public String CameraName;
    public String ViewAddress;
    public String DomainName;
    public String CloundType;
    public String Token;
    public String TokenTimeLimit;
    public String CameraDesc;
    public String BrandName;
    public int CameraChannel;

    public String CreateDate;
    public String Creator;
    public String ModifyDate ;
    public String Modifier;
}
