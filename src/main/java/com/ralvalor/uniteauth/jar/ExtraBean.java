/*
 * Carries the code's expiry as a string that Gson writes into the extra JSON given to apps.
 */
package com.ralvalor.uniteauth.jar;

/**
 * 回调给应用的附加信息，以JSON传递
 */
public class ExtraBean {
    public String expires_in;
}
