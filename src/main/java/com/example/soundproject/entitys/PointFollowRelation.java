/*
 * Plain data holder linking a main point code to a child point code, with audit strings and no
 * behaviour.
 */
package com.example.soundproject.entitys;

public class PointFollowRelation {
    public String FollowRelationID;
    public String MainSoundPointCode;
    public String ChildrenSoundPointCode;
    public String Remark;
    public String CreateDate;
    public String Creator;
    public String ModifyDate ;
    public String Modifier;
}
