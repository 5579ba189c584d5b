/*
 * Common reply envelope: a success flag plus an untyped info payload that callers convert to the
 * model they expect.
 */
package com.ralvalor.uniteauth.data.net.model;

public class UASResponseBean {
    private boolean isSuccess;
    private Object info;

    public boolean isIsSuccess() { return isSuccess; }
    public Object getInfo() { return info; }
}
