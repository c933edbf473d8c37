package com.velbevo.api;

//所有接口的URL的定义
public class URLs {
    private static final String HTTP = "https://";
    private static final String HOST = "api.example";
    private static final String URL_SPLITTER = "/";
    private static final String API = "api";
    private static final String API_VERSION = "v1";

    private static final String BASE_URL = HTTP + HOST + URL_SPLITTER + API + URL_SPLITTER + API_VERSION;

    //获取最新的版本信息和下载地址
    public static final String CHECK_UPDATE = BASE_URL + "/anon/update/checkUpdate";
}
