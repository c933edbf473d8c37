/*
 * Builds endpoint URLs by joining a base address with the api and v1 segments. For example, the
 * update check becomes base + /api/v1/anon/update/checkUpdate.
 */
package com.velbevo.api;

//所有接口的URL的定义
public class URLs {
    private static final String HTTP = "https://";
    private static final String HOST = "api.example";
    private static final String URL_SPLITTER = "/";
    private static final String API = "api";
    private static final String API_VERSION = "v1";

    //系统属性velbevo.server可指定服务器地址(如 http://127.0.0.1:8080)
    private static final String BASE_URL = System.getProperty("velbevo.server", HTTP + HOST) + URL_SPLITTER + API + URL_SPLITTER + API_VERSION;

    //获取最新的版本信息和下载地址
    public static final String CHECK_UPDATE = BASE_URL + "/anon/update/checkUpdate";
}
