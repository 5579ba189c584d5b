package com.ralvalor.uniteauth.bean;

/**
 * 登录方式
 */
public enum LoginMode {
    FINGERPRINT,    //指纹
    GESTURE,        //手势
    Cert,           //证书（安全卡PIN码）
    UserPwd         //用户名+密码
}
