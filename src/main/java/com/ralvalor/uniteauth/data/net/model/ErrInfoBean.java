/*
 * Read-only error detail, a numeric code plus its text, with no setters.
 */
package com.ralvalor.uniteauth.data.net.model;

public class ErrInfoBean {
    private int errCode;
    private String desc;

    public int getErrCode() { return errCode; }
    public String getDesc() { return desc; }
}
