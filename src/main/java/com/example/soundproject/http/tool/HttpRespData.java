/*
 * Response text holder; content starts empty and stays empty when a request fails.
 */
package com.example.soundproject.http.tool;

/**
 * 保存返回数据的实体类，失败时content为空串
 */
public class HttpRespData {
    public String content = "";
}
