/*
 * Lists the authentication modes, each with the flag string sent to the server; XdjaChip and Chip
 * share "1".
 */
package com.ralvalor.uniteauth.bean;

/**
 * 鉴权方式枚举类
 */
public enum AuthMode {

    //公共安全芯片鉴权
    XdjaChip("1"),

    //用户鉴权
    User("2"),

    //公共安全芯片鉴权
    Chip("1"),

    //用户鉴权+公共安全芯片鉴权
    UserChip("1,2");

    private final String flag;

    private AuthMode(String flag){
        this.flag = flag;
    }

    public String getFlag() {
        return flag;
    }
}
