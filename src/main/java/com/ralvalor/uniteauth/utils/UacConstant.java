/*
 * Shared constants for the login and authorization flow: client and auth mode codes, factor
 * strengths, login confirmation flags, response types, display names for the login methods, and
 * the parameter names for authorization requests. Most codes are strings, which suggests they are
 * passed as text request values.
 */
package com.ralvalor.uniteauth.utils;

public class UacConstant {

    /**
     * Scene identifier with the value 1; no other code in this file reads it.
     */
    public static final int TENCENT_SOTER_SCENE = 1;

    /**
     * 接入方类型
     * 2:企业单点
     */
    public static final String CLIENT_TYPE = "2";

    /**
     * 1:证书认证
     */
    public static final String AUTH_MODE_CERT = "1";

    /**
     * 2:用户名+密码认证
     */
    public static final String AUTH_MODE_USER_PWD = "2";

    /**
     * 密码认证，强度为1 ,只用密码
     */
    public static final String MULTI_FACTOR_ONE = "1";

    /**
     * 密码认证，强度为2，用密码和重置码
     */
    public static final String MULTI_FACTOR_TWO = "2";

    /**
     * Counterpart to CONFIRM_LOGIN_NONE: 1 means every login is confirmed, and 0 means none is.
     */
    public static final int CONFIRM_LOGIN_EVERY_TIME = 1;

    /**
     * 不确认授权
     */
    public static final int CONFIRM_LOGIN_NONE = 0;

    /**
     * The two accepted values for the KEY_RESPONSE_TYPE parameter.
     */
    public static final String RESPONSE_TYPE_CODE = "code";
    public static final String RESPONSE_TYPE_TOKEN = "token";

    /**
     * 机器认证方式-指纹认证
     */
    public static final String MACHINE_AUTH_MODE_FINGERPRINT = "1";

    /**
     * 机器认证方式-手势认证
     */
    public static final String MACHINE_AUTH_MODE_GESTURE = "2";

    /**
     * 登陆方式名称-PIN码登录(通常为旧版证书PIN码登录）
     */
    public static final String LOGIN_MODE_NAME_OLD_CERT = "PIN码登录";

    /**
     * 登陆方式名称-密码登录
     */
    public static final String LOGIN_MODE_NAME_USER_PWD = "密码登录";

    /**
     * 登陆方式名称-证书登录（通常为新版证书PIN码登录）
     */
    public static final String LOGIN_MODE_NAME_CERT = "PIN码登录";

    /**
     * 登陆方式名称-指纹登录
     */
    public static final String LOGIN_MODE_NAME_FINGERPRINT = "指纹登录";

    /**
     * 登陆方式名称-手势登录
     */
    public static final String LOGIN_MODE_NAME_GESTURE = "手势登录";

    // 请求登陆授权的参数

    /**
     * 操作类型（OAuth接口：1:登录授权或注册、2:补录身份信息、3:单点退出）
     */
    public static final String KEY_OPERATE_TYPE = "operate_type";

    /**
     * 应用授权范围描述
     */
    public static final String KEY_SCOPE = "scope";

    /**
     * 接口返回类型，可选值：code和token
     */
    public static final String KEY_RESPONSE_TYPE = "response_type";

    /**
     * Request parameter names, used as keys when building the authorization request.
     */
    public static final String KEY_CLIENT_ID = "client_id";

    public static final String KEY_REDIRECT_URI = "redirect_uri";

    public static final String KEY_AGENT = "agent";

    public static final String KEY_STATE = "state";

    public static final String KEY_NEED_VERIFY_IDENTITY = "need_verify_identity";

    /**
     * 添加指纹启用参数名称
     */
    public static final String KEY_ENABLE_FINGERPRINT = "enable_fingerprint";

    /**
     * 添加手势启用参数名称
     */
    public static final String KEY_ENABLE_GESTURE = "enable_gesture";

    /**
     * 高风险app列表
     */
    public static final String KEY_RISK_APP_PACKAGE_NAMES = "risk_app_package_names";
}
