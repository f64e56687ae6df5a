/*
 * Mutable holder of request strings (url, cookie, referer, content type, boundary and others) plus
 * a StringBuffer of parameters; every field is public and starts empty, except charset, which
 * starts as utf-8.
 */
package com.example.soundproject.http.tool;

/**
 * 保存请求数据的实体类
 *
 */
public class HttpReqData {
    /**
     * 数据
     */
    public String url = "";
    public String cookie = "";
    public String referer = "";
    public String content_type = "";
    public String x_requested_with = "";
    public StringBuffer params = new StringBuffer();
    public String charset = "utf-8";
    public String boundary = "";
    public String Authorization = "";

    public HttpReqData() {
    }

    public HttpReqData(String url) {
        this();
        this.url = url;
    }
}
