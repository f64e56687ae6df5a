/*
 * Formats the current time with a caller-given pattern and parses the fixed "yyyy-MM-dd HH:mm:ss"
 * text back into a Date. Each call builds its own SimpleDateFormat in the default locale, so no
 * formatter instance is shared between calls or threads.
 */
package com.example.soundproject.commons;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//日期工具
public class DateUtil {
    //按格式返回当前时间
    public static String getNowDateTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    //"yyyy-MM-dd HH:mm:ss"转为Date，无法解析时返回new Date(0)
    public static Date stringToDate(String str) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(str);
        } catch (ParseException | NullPointerException e) {
            // Date(0) is the epoch, so a string that cannot be parsed gives a time earlier than
            // any real timestamp.
            return new Date(0);
        }
    }
}
