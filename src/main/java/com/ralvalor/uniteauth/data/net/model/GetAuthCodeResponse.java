/*
 * Result of an auth-code request: the code, the state and expires_in. LoginResponse extends this
 * class, so a login result carries the same three fields.
 */
package com.ralvalor.uniteauth.data.net.model;

/**
 * 获取授权码的返回信息
 */
public class GetAuthCodeResponse {

    private String code;
    private String state;
    private int expires_in;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(int expires_in) {
        this.expires_in = expires_in;
    }
}
