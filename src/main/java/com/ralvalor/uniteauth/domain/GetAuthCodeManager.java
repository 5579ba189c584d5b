/*
 * Obtains an authorization code for a requesting app by card login. Each path builds a
 * LoginRequest, runs it through a new CertLoginManager.cardLogin and reads that manager's
 * loginResponse only when cardLogin returns 0. The int-returning variants store that response,
 * with an expiry JSON from UserPwdLoginManager.extraJson, in CallbackAppUtil. The callback variant
 * hands state, code and that JSON to the app's IRealCallback instead. Only the bundle variant
 * checks the PIN itself.
 */
package com.ralvalor.uniteauth.domain;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.ralvalor.uniteauth.data.net.model.LoginRequest;
import com.ralvalor.uniteauth.jar.IRealCallback;
import com.ralvalor.uniteauth.utils.CallbackAppUtil;
import com.ralvalor.uniteauth.utils.ErrorCodeUtil;
import com.ralvalor.uniteauth.utils.SafeCardUtil;
import com.ralvalor.uniteauth.utils.UacConstant;

/**
 * 获取安全卡用户的授权码：安全卡签名challenge码，以SN登录得到授权码
 */
public class GetAuthCodeManager {

    /**
     * Created once when the class loads; getInstance returns this same object.
     */
    private static final GetAuthCodeManager instance = new GetAuthCodeManager();

    public static GetAuthCodeManager getInstance(Context context) {
        return instance;
    }

    /**
     * 获取应用的授权码，保存到CallbackAppUtil
     * @return int 0 成功，其他 错误码
     */
    public int getAuthCode(String random, String appId) {
        // Mind the argument order: codeRequest takes appId first, so the public (random, appId)
        // order is swapped here.
        return getAuthCode(codeRequest(appId, random));
    }

    /**
     * 获取应用的授权码，结果回调给应用
     */
    public void getAuthCode(String random, String appId, IRealCallback callback) {
        CertLoginManager certLoginManager = new CertLoginManager();
        int ret = certLoginManager.cardLogin(codeRequest(appId, random));
        try {
            // On success the state reported is the one in the server's response, not the random
            // passed in. On failure, server error codes reach the app as -107, other codes pass
            // through unchanged, and random is sent as the state.
            if (ret == 0) {
                callback.callback(certLoginManager.loginResponse.getState(), 0,
                        certLoginManager.loginResponse.getCode(), UserPwdLoginManager.extraJson(certLoginManager.loginResponse));
            } else {
                //服务器错误码，交由 App 处理
                callback.callback(random, ErrorCodeUtil.isServerErrCode(ret) ? -107 : ret, "", "");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开放平台应用：校验PIN码后，获取bundle中应用（client_id、state）的授权码，保存到CallbackAppUtil
     * @return int 0 成功，-114 -115 -109 PIN码错误，其他 错误码
     */
    public int getAuthCode(String pin, Bundle bundle) {
        if (!SafeCardUtil.getInstance().getInputPinFlag()) {
            return -114;
        }
        int ret = CertLoginManager.verifyPin(pin);
        if (ret != 0) {
            return ret;
        }
        LoginRequest loginRequest = UserPwdLoginManager.newLoginRequest(bundle);
        // Whatever response_type the bundle carried is overwritten, so this path requests a code
        // in every case.
        loginRequest.setResponse_type(UacConstant.RESPONSE_TYPE_CODE);
        return getAuthCode(loginRequest);
    }

    private int getAuthCode(LoginRequest loginRequest) {
        CertLoginManager certLoginManager = new CertLoginManager();
        int ret = certLoginManager.cardLogin(loginRequest);
        if (ret == 0) {
            CallbackAppUtil.getInstance().saveAuthCodeResponse(certLoginManager.loginResponse, UserPwdLoginManager.extraJson(certLoginManager.loginResponse));
        }
        return ret;
    }

    /**
     * 应用（appId）获取授权码的登录请求
     */
    private LoginRequest codeRequest(String appId, String random) {
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setAppId(appId);
        loginRequest.setState(random);
        loginRequest.setScope("openid");
        return loginRequest;
    }
}
