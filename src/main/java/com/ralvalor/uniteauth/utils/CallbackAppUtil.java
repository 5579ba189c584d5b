/*
 * Holds the outcome of one authorization request in a process-wide singleton and delivers it back
 * to the requesting app when callbackApp runs. The caller picks the delivery path by calling
 * setRealCallback (an AIDL binder callback) or setRedirectUri (opening a URI through ACTION_VIEW);
 * whichever is called last wins. Results are then filled in through setErrorCode,
 * saveAuthCodeResponse or saveLoginResponse. Once a delivery is attempted, a finally block clears
 * the result fields and resets the mode to 0, so another callbackApp without new setup does
 * nothing.
 */
package com.ralvalor.uniteauth.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ralvalor.uniteauth.data.net.model.GetAuthCodeResponse;
import com.ralvalor.uniteauth.data.net.model.LoginResponse;
import com.ralvalor.uniteauth.jar.IRealCallback;

import java.net.URLEncoder;

/**
 * 回调应用的工具
 */
public class CallbackAppUtil {

    private static final String TAG = "CallbackAppUtilTag";

    /**
     * callbackMode holds one of these values, or 0 when nothing is pending; it starts at 0.
     */
    private static final int CALLBACK_MODE_BINDER = 1;
    private static final int CALLBACK_MODE_SCHEME = 2;

    private static final CallbackAppUtil INSTANCE = new CallbackAppUtil();

    public static CallbackAppUtil getInstance() {
        return INSTANCE;
    }
    private CallbackAppUtil() {}

    private IRealCallback realCallback;
    private String redirectUri;
    private String agentUri;
    private String state;
    private String extra;
    // 默认错误码，以此区分是否真正出错
    private int errorCode = -100;
    private int callbackMode;
    private String authCode;
    private String errorMsg;
    private String accessToken;
    private String idToken;

    /**
     * Also switches delivery to the binder path.
     */
    public void setRealCallback(IRealCallback realCallback) {
        Log.d(TAG, "setRealCallback()");
        this.realCallback = realCallback;
        callbackMode = CALLBACK_MODE_BINDER;
    }

    /**
     * Also switches delivery to the URI path, replacing any binder mode set earlier.
     */
    public void setRedirectUri(String uri) {
        Log.d(TAG, "setRedirectUri(), redirectUri = " + uri);
        this.redirectUri = uri;
        callbackMode = CALLBACK_MODE_SCHEME;
    }

    public void setAgentUri(String uri) {
        Log.d(TAG, "setAgentUri(), agentUri = " + uri);
        this.agentUri = uri;
    }

    public void setState(String state){
        this.state = state;
    }


    /**
     * Any code found in ErrorCodeUtil's server table is collapsed to -107 before it reaches the
     * app, and two of those codes also set the error text used in the URI. For example, 16921
     * gives errorCode -107 and errorMsg invalid_scope. 16914 is absent from that table, so it is
     * kept as it is.
     */
    public void setErrorCode(int code){
        Log.d(TAG, "setErrorCode(), errorCode = " + code);
        if (ErrorCodeUtil.isServerErrCode(code)) {
            this.errorCode = -107;
            // 特殊错误码，需要特殊处理
            if (ErrorCodeUtil.isInvalidScope(code)) {
                setErrorMsg("invalid_scope");
            }
            if (ErrorCodeUtil.isUnsupportedResponseType(code)) {
                setErrorMsg("unsupported_response_type");
            }
        } else {
            this.errorCode = code;
        }
    }

    private void setErrorMsg(String msg) {
        this.errorMsg = msg;
    }

    /**
     * Marks success by setting errorCode to 0, which is distinct from the -100 default; state is
     * replaced by the response's state.
     */
    public void saveAuthCodeResponse(GetAuthCodeResponse response, String extra){
        Log.d(TAG, "saveAuthCodeResponse()");
        this.errorCode = 0;
        this.extra = extra;
        this.state = response.getState();
        this.authCode = response.getCode();
    }

    /**
     * Leaves errorCode and state untouched. The URI path prefers the code stored here over the
     * tokens.
     */
    public void saveLoginResponse(LoginResponse response) {
        Log.d(TAG, "saveLoginResponse()");
        this.authCode = response.getCode();
        this.accessToken = response.getAccess_token();
        this.idToken = response.getId_token();
    }

    /**
     * 通过不同方式，回调给应用
     */
    void callbackApp(Context context) {
        // Mode 0, or any other value, delivers nothing.
        if (callbackMode == CALLBACK_MODE_BINDER) {
            callbackAppThroughBinder();
        } else if (callbackMode == CALLBACK_MODE_SCHEME){
            callbackAppThroughScheme(context);
        }
    }

    /**
     * 通过aidl回调应用
     */
    private void callbackAppThroughBinder() {
        Log.d(TAG, "callbackAppThroughBinder()");
        // The early returns for a missing or dead binder skip the reset in finally, so the stored
        // results stay in place.
        if (realCallback == null){
            return;
        }
        if (!realCallback.asBinder().pingBinder()){
            return;
        }
        try {
            // The binder path passes errorCode and extra, but not errorMsg or the tokens.
            realCallback.callback(this.state, this.errorCode, this.authCode, this.extra);
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            //调用后清空各参数
            realCallback =null;
            // state, redirectUri and agentUri are not reset here.
            errorCode = -100;
            authCode = "";
            extra = "";
            errorMsg = "";
            accessToken = "";
            idToken = "";
            callbackMode = 0;
        }
    }

    /**
     * 回调应用，跳转一个地址（通过Scheme，可能是https）
     */
    private void callbackAppThroughScheme(Context context) {
        Log.d(TAG, "callbackAppThroughScheme()");
        if (TextUtils.isEmpty(redirectUri)) {
            return;
        }
        try {
            String uri = null;
            if (!TextUtils.isEmpty(authCode)) {
                uri = redirectUri + "?code=" + authCode + "&state=" + state;
            } else if (!TextUtils.isEmpty(accessToken)) {
                uri = redirectUri + "?accessToken=" + accessToken + "&state=" + state;
                if (!TextUtils.isEmpty(idToken)) {
                    uri += "&idToken=" + idToken;
                }
            } else if (!TextUtils.isEmpty(errorMsg)) {
                uri = redirectUri + "?error=" + errorMsg + "&state=" + state;
            }
            // With an agent URI, the whole redirect URI is URL-encoded as UTF-8 into real_uri. The
            // example above then becomes the agent URI followed by
            // ?real_uri=myapp%3A%2F%2Fcb%3Fcode%3Dabc%26state%3Ds1.
            if (!TextUtils.isEmpty(agentUri)) {
                uri = agentUri + "?real_uri=" + URLEncoder.encode(uri, "UTF-8");
            }
            if (!TextUtils.isEmpty(uri)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                context.startActivity(intent);
            }
        } catch (Exception e) {
            // Any failure, such as no activity able to handle the URI, is logged and shown as a
            // short toast instead of being thrown.
            Log.e(TAG, "redirect_uri error");
            Toast.makeText(context, "redirect_uri错误", Toast.LENGTH_SHORT).show();
        } finally {
            // state and extra survive this reset. The binder path, by contrast, clears extra but
            // keeps redirectUri and agentUri.
            agentUri = "";
            redirectUri = "";
            errorMsg = "";
            authCode = "";
            accessToken = "";
            idToken = "";
            callbackMode = 0;
        }
    }
}
