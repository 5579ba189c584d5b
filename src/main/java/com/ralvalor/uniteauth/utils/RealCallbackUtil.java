/*
 * Keeps one shared instance that stores an IRealCallback and its random value, then either an
 * error code or an auth-code response, and reports the result through that callback. Callers
 * register the callback, record an error or save a response, then call callback(). After each
 * callback the saved response and extra are cleared, while the callback, random value and error
 * code stay.
 */
package com.ralvalor.uniteauth.utils;

import android.os.RemoteException;
import android.util.Log;

import com.ralvalor.uniteauth.data.net.model.GetAuthCodeResponse;
import com.ralvalor.uniteauth.jar.IRealCallback;

/**
 * 授权码回调工具类
 */
public class RealCallbackUtil {
    private final String TAG = "RealCallbackUtilTag";

    private static final RealCallbackUtil ourInstance = new RealCallbackUtil();
    public static RealCallbackUtil getInstance() {
        return ourInstance;
    }

    private IRealCallback realCallback;
    private int errorCode;
    private String random;

    private String extra;
    private GetAuthCodeResponse authCodeResponse;

    private RealCallbackUtil() {
    }

    public void setRealCallback(IRealCallback realCallback, String random) {
        Log.d(TAG, "setRealCallback()");
        this.realCallback = realCallback;
        this.random = random;
    }


    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void saveAuthCode(GetAuthCodeResponse authCodeResponse, String extra) {
        Log.d(TAG, "saveAuthCode()");
        // Saving a response clears any earlier error, so callback() reports success.
        this.errorCode = 0;
        this.authCodeResponse = authCodeResponse;
        this.extra = extra;
    }

    public void callback() {
        Log.d(TAG, "callback()");
        if (realCallback == null) {
            return;
        }

        String state = "";
        String authCode = "";
        String extra = "";
        if (this.errorCode == 0) {
            if (authCodeResponse != null) {
                state = authCodeResponse.getState();
                authCode = authCodeResponse.getCode();
                extra = this.extra;
            } else {
                // With no error but no saved response, the error becomes -100 and the random value
                // is returned as the state.
                this.errorCode = -100;
                state = random;
            }
        } else {
            // On an error, the state echoes the random value, and the code and extra stay empty.
            state = random;
        }

        try {
            realCallback.callback(state, errorCode, authCode, extra);
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {

            // Clearing runs even when the remote call throws, so a second callback() without a new
            // save reports -100.
            this.authCodeResponse = null;
            this.extra = "";
        }
    }
}
