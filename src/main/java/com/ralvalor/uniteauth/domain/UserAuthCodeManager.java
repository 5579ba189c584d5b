/*
 * Requests an authorization code for an appId using the stored session ID. The callback form
 * reports to IRealCallback, turning every failure into -107 and bad arguments into -103. The int
 * form saves the result through CallbackAppUtil and returns a status code instead. Both refresh
 * the session timestamp on success.
 */
package com.ralvalor.uniteauth.domain;

import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ralvalor.uniteauth.data.ApiGen;
import com.ralvalor.uniteauth.data.local.UacPreference;
import com.ralvalor.uniteauth.data.net.model.ErrInfoBean;
import com.ralvalor.uniteauth.data.net.model.GetAuthCodeResponse;
import com.ralvalor.uniteauth.data.net.model.UASResponseBean;
import com.ralvalor.uniteauth.jar.ExtraBean;
import com.ralvalor.uniteauth.jar.IRealCallback;
import com.ralvalor.uniteauth.utils.CallbackAppUtil;
import com.ralvalor.uniteauth.utils.ErrorCodeUtil;
import com.ralvalor.uniteauth.utils.UacConstant;
import com.ralvalor.uniteauth.utils.UserInfoUtil;

import java.util.HashMap;
import java.util.Map;

public class UserAuthCodeManager {
    /**
     * Kept in fields so callbackError can reach them without parameters.
     */
    private IRealCallback callback;
    private String random;

    public void getAuthCode(IRealCallback callback, String appId, String random) {
        // All three of callback, random and appId must be present; otherwise the else branch
        // reports -103.
        if (callback != null && !TextUtils.isEmpty(random) && !TextUtils.isEmpty(appId)) {
            this.callback = callback;
            this.random = random;
            //1.网络请求获取authCode码
            Map<String, String> params = new HashMap<>();
            params.put("appId", appId);
            params.put("scope", "openid");
            params.put("clientType", UacConstant.CLIENT_TYPE);
            // The random value goes to the server as OAuth-style state and comes back in the
            // response.
            params.put("state", random);
            // The session ID is read from local preferences.
            params.put("sessionId", UacPreference.getInstance().getSessionId());

            try {
                // A synchronous request; exceptions fall to the catch below.
                UASResponseBean uasResponseBean = ApiGen.getUnitAuthApi().getAuthCode(params);
                if (uasResponseBean == null) {
                    callbackError(-107);
                    return;
                }
                //2.解析authCode获取结果
                Gson gson = new Gson();
                if (uasResponseBean.isIsSuccess()) {
                    GetAuthCodeResponse authCodeResponse = gson.fromJson(gson.toJson(uasResponseBean.getInfo()), GetAuthCodeResponse.class);
                    if (authCodeResponse == null) {
                        callbackError(-107);
                        return;
                    }
                    ExtraBean extraBean = new ExtraBean();
                    extraBean.expires_in = ""+authCodeResponse.getExpires_in();
                    // Reports the state returned by the server, not the local random.
                    callbackAuthCode(authCodeResponse.getState(), 0, authCodeResponse.getCode(), gson.toJson(extraBean));
                    // The timestamp is updated only after a successful code fetch.
                    UserInfoUtil.getInstance().updateSessionIdTimestamp();
                } else {
                    ErrInfoBean errInfoBean = gson.fromJson(gson.toJson(uasResponseBean.getInfo()), ErrInfoBean.class);
                    // 16919 clears the stored session ID, but the app still receives -107 like any
                    // other server error.
                    if (errInfoBean.getErrCode() == 16919) {
                        //session过期，清除session
                        UserInfoUtil.getInstance().clearSessionId();
                    }
                    //返回其他错误码的话，交由 App 处理
                    callbackError(-107);
                }
            } catch(Exception e) {
                //抛出异常时，交由 App 处理
                callbackError(-107);
            }
        } else {
            this.callback = callback;
            this.random = random;
            // With a null callback there is nowhere to report, so nothing happens.
            if (callback != null) {
                callbackError(-103);
            }
        }
    }

    private void callbackError(int ret) {
        callbackAuthCode(random, ret, "", "");
    }

    private void callbackAuthCode(String random, int ret, String code, String extra) {
        try {
            callback.callback(random, ret, code, extra);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns 0 after saving the code, the server's raw errCode on failure, or an ErrorCodeUtil
     * code for exceptions. Nothing is reported through the callback field.
     */
    public int getAuthCode(String appId, String random) {
        Map<String, String> params = new HashMap<>();
        params.put("appId", appId);
        params.put("scope", "openid");
        params.put("clientType", UacConstant.CLIENT_TYPE);
        params.put("state", random);
        params.put("sessionId", UacPreference.getInstance().getSessionId());

        try {
            UASResponseBean uasResponseBean = ApiGen.getUnitAuthApi().getAuthCode(params);
            // A null response gives -107, as in the callback form.
            if (uasResponseBean == null) return -107;
            Gson gson = new Gson();
            if (uasResponseBean.isIsSuccess()) {
                GetAuthCodeResponse authCodeResponse = gson.fromJson(gson.toJson(uasResponseBean.getInfo()), GetAuthCodeResponse.class);
                ExtraBean extraBean = new ExtraBean();
                extraBean.expires_in = ""+authCodeResponse.getExpires_in();
                CallbackAppUtil.getInstance().saveAuthCodeResponse(authCodeResponse, gson.toJson(extraBean));
                UserInfoUtil.getInstance().updateSessionIdTimestamp();
                return 0;
            } else {
                ErrInfoBean errInfoBean = gson.fromJson(gson.toJson(uasResponseBean.getInfo()), ErrInfoBean.class);
                return errInfoBean.getErrCode();
            }
        } catch (Exception e) {
            return ErrorCodeUtil.getErrorCode(e);
        }
    }
}
