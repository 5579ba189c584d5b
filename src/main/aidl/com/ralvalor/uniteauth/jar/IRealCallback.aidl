package com.ralvalor.uniteauth.jar;

// The calling app's callback: the sign-in result goes back through it.
interface IRealCallback {
    void callback(String state, int errorCode, String code, String extra);
}
