/*
 * Reads this app's version name from the package manager and turns a missing name or any lookup
 * error into an empty string, so callers can display the result without checks.
 */
package com.example.soundproject.commons;

import android.content.Context;

//版本信息
public class APKVersionCodeUtils {
    //获取版本名称，失败返回空串
    public static String getVerName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }
}
