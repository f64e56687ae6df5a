/*
 * Plain data holder for one case entry. CasesFragment parses a JSON list into these, so JSON keys
 * must match these field names exactly.
 */
package com.example.soundproject.entitys;

public class LisenCase {
    public String LiSenCaseID;
    public String LiSenCaseName;
    public String DetailImage1;
    public String CaseSoundFile1;
    public String CaseSoundFile2;
    public String CaseFileName1;
    public String CaseFileName2;
    public String Remark ;
    public String CreateDate;
    public String Creator;
    public String ModifyDate ;
    public String Modifier;
}
