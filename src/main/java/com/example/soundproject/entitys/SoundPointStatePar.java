/*
 * Plain data holder of per-point state parameters arranged in numbered slots. Slots 1 to 4 each
 * carry an item string, an area and a weight. Slots 5 to 10 carry only an item string and a
 * weight, and weights 11 and 12 stand alone. There is no behaviour.
 */
package com.example.soundproject.entitys;

public class SoundPointStatePar {
    public String SoundPointStateParID;
    public String SoundPointID;
    public String SoundPointCode;

    public String ReItem1;

    public double Area1;// 面积1

    public double WeightRatio1;// 权重系数1
    public String ReItem2;
    public double Area2;
    public double WeightRatio2;
    public String ReItem3;
    public double Area3;
    public double WeightRatio3;
    public String ReItem4;
    public double Area4;
    public double WeightRatio4;
    public String ReItem5;
    public double WeightRatio5;
    public String ReItem6;
    public double WeightRatio6;
    public String ReItem7;
    public double WeightRatio7;
    public String ReItem8;
    public double WeightRatio8;
    public String ReItem9;
    public double WeightRatio9;
    public String ReItem10;
    public double WeightRatio10;
    public double WeightRatio11;
    public double WeightRatio12;

    public String IsEnable;
    public String LoadFlag;
    public String CreateDate;
    public String Creator;
    public String ModifyDate; //最近日期
    public String Modifier;
}
