package com.ralvalor.uniteauth.domain;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.ralvalor.uniteauth.jar.ExtraBean;
import com.ralvalor.uniteauth.jar.IRealCallback;
import com.ralvalor.uniteauth.utils.CallbackAppUtil;
import com.ralvalor.uniteauth.utils.ErrorCodeUtil;
import com.ralvalor.uniteauth.utils.SafeCardUtil;
import com.ralvalor.uniteauth.utils.UacConstant;

/**
 * 获取安全卡用户的授权码：安全卡签名challenge码，以SN登录（response_type为code）得到授权码
 */
public class GetAuthCodeManager {

    private static final GetAuthCodeManager instance = new GetAuthCodeManager();

    public static GetAuthCodeManager getInstance(Context context) {
        return instance;
    }

    /**
     * 获取授权码，保存到CallbackAppUtil
     * @return int 0 成功，其他 错误码
     */
    public int getAuthCode(String random, String appId) {
        return getAuthCode(codeBundle(appId, random));
    }

    /**
     * 获取授权码，结果回调给应用
     */
    public void getAuthCode(String random, String appId, IRealCallback callback) {
        CertLoginManager certLoginManager = new CertLoginManager();
        int ret = certLoginManager.cardLogin(codeBundle(appId, random));
        try {
            if (ret == 0) {
                callback.callback(certLoginManager.loginResponse.getState(), 0,
                        certLoginManager.loginResponse.getCode(), extraJson(certLoginManager));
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
        Bundle codeBundle = new Bundle(bundle);
        codeBundle.putString(UacConstant.KEY_RESPONSE_TYPE, UacConstant.RESPONSE_TYPE_CODE);
        return getAuthCode(codeBundle);
    }

    private int getAuthCode(Bundle bundle) {
        CertLoginManager certLoginManager = new CertLoginManager();
        int ret = certLoginManager.cardLogin(bundle);
        if (ret == 0) {
            CallbackAppUtil.getInstance().saveAuthCodeResponse(certLoginManager.loginResponse, extraJson(certLoginManager));
        }
        return ret;
    }

    /**
     * 获取授权码的登录参数
     */
    private Bundle codeBundle(String appId, String random) {
        Bundle bundle = new Bundle();
        bundle.putString(UacConstant.KEY_CLIENT_ID, appId);
        bundle.putString(UacConstant.KEY_STATE, random);
        bundle.putString(UacConstant.KEY_SCOPE, "openid");
        bundle.putString(UacConstant.KEY_RESPONSE_TYPE, UacConstant.RESPONSE_TYPE_CODE);
        return bundle;
    }

    private String extraJson(CertLoginManager certLoginManager) {
        ExtraBean extraBean = new ExtraBean();
        extraBean.expires_in = "" + certLoginManager.loginResponse.getExpires_in();
        return new Gson().toJson(extraBean);
    }
}
