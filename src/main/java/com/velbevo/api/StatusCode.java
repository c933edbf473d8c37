package com.velbevo.api;

//服务器状态码
public class StatusCode {
    //成功
    public static final String STATUS_SUCCESS = "30001";
}
