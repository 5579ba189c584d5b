/*
 * Logs in with user name and password in two server calls: it first fetches a challenge, then
 * sends that challenge with the encrypted password. On success it parses the login response,
 * stores it in UserInfoUtil and CallbackAppUtil, and keeps the plain password for quick logins.
 * The static helpers are shared with other managers in this package: newLoginRequest turns link
 * parameters into a request, extraJson builds the expiry JSON, and getErrCode parses server
 * errors. Results are int codes, 0 for success.
 */
package com.ralvalor.uniteauth.domain;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ralvalor.uniteauth.bean.AuthMode;
import com.ralvalor.uniteauth.data.ApiGen;
import com.ralvalor.uniteauth.data.net.model.ErrInfoBean;
import com.ralvalor.uniteauth.data.net.model.GetAuthCodeResponse;
import com.ralvalor.uniteauth.data.net.model.GetChallengeResponse;
import com.ralvalor.uniteauth.data.net.model.LoginRequest;
import com.ralvalor.uniteauth.data.net.model.LoginResponse;
import com.ralvalor.uniteauth.data.net.model.UASResponseBean;
import com.ralvalor.uniteauth.jar.ExtraBean;
import com.ralvalor.uniteauth.utils.CallbackAppUtil;
import com.ralvalor.uniteauth.utils.ErrorCodeUtil;
import com.ralvalor.uniteauth.utils.UacConstant;
import com.ralvalor.uniteauth.utils.UserInfoUtil;
import com.ralvalor.uniteauth.utils.UserPwdEncryptUtil;

/**
 * 用户名密码登录
 */
public class UserPwdLoginManager {

    /**
     * One Gson instance serves every call; Gson is thread-safe, so concurrent logins can share it.
     */
    private static final Gson gson = new Gson();

    /**
     * 用户名密码登录，用户名和密码都为空时使用本地保存的用户（手势等快捷登录）
     * @return int 0 成功
     *               其他 服务器错误码（16916 用户名或密码错误，16929 authorizeId无效等）或网络错误码
     */
    public int login(String userName, String password, Bundle bundle) {
        UserInfoUtil userInfoUtil = UserInfoUtil.getInstance();
        // The saved credentials are used only when both inputs are empty. If just one is empty,
        // the pair is sent as given, e.g. an empty name with password "x".
        if (TextUtils.isEmpty(userName) && TextUtils.isEmpty(password)) {
            userName = userInfoUtil.getUserName();
            password = userInfoUtil.getPassword();
        }
        try {
            //1.获取challenge码
            UASResponseBean uasResponseBean = ApiGen.getUnitAuthApi().getChallenge();
            // A failed challenge stops the login, and the error code is parsed out of that
            // response's info.
            if (!uasResponseBean.isIsSuccess()) {
                return getErrCode(uasResponseBean);
            }
            //2.登录
            LoginRequest loginRequest = newLoginRequest(bundle);
            // The challenge and index from this response go into this request, so the challenge
            // call must come before the login call.
            setChallenge(loginRequest, uasResponseBean, AuthMode.User.getFlag());
            loginRequest.setUname(userName);
            loginRequest.setPwd(UserPwdEncryptUtil.encrypt(password));
            // 以本地保存的用户快捷登录时带上authorizeId，其失效（16929）由登录页处理
            if (userName.equals(userInfoUtil.getUserName()) && password.equals(userInfoUtil.getPassword())) {
                // When the saved credentials are in use, including the both-empty case above, the
                // stored authorizeId goes with the request.
                loginRequest.setAuthorizeId(userInfoUtil.getAuthorizeId());
            }
            uasResponseBean = ApiGen.getUnitAuthApi().login(loginRequest);
            if (!uasResponseBean.isIsSuccess()) {
                return getErrCode(uasResponseBean);
            }
            LoginResponse loginResponse = gson.fromJson(gson.toJson(uasResponseBean.getInfo()), LoginResponse.class);
            userInfoUtil.saveUserInfo(loginResponse);
            //保存密码，用于指纹、手势登录
            userInfoUtil.setPassword(password);
            // extraJson takes a GetAuthCodeResponse, so LoginResponse is one. The same object is
            // saved both as the code response and as the login response.
            CallbackAppUtil.getInstance().saveAuthCodeResponse(loginResponse, extraJson(loginResponse));
            CallbackAppUtil.getInstance().saveLoginResponse(loginResponse);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCodeUtil.getErrorCode(e);
        }
    }

    /**
     * 登录请求，带链接参数（client_id、redirect_uri、response_type、scope、state）
     */
    static LoginRequest newLoginRequest(Bundle bundle) {
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setClient_id(bundle.getString(UacConstant.KEY_CLIENT_ID));
        loginRequest.setRedirect_uri(bundle.getString(UacConstant.KEY_REDIRECT_URI));
        loginRequest.setResponse_type(bundle.getString(UacConstant.KEY_RESPONSE_TYPE));
        loginRequest.setScope(bundle.getString(UacConstant.KEY_SCOPE));
        loginRequest.setState(bundle.getString(UacConstant.KEY_STATE));
        // Without client_id the bundle is read the other way: app_id becomes the app id, random
        // replaces state and scope is openid. client_id, redirect_uri and response_type keep what
        // was read above, which is null for absent keys.
        if (!bundle.containsKey(UacConstant.KEY_CLIENT_ID)) {
            //旧版页面的bundle：应用以app_id、random取授权码，同UserLoginThread
            loginRequest.setAppId(bundle.getString("app_id"));
            loginRequest.setState(bundle.getString("random"));
            loginRequest.setScope("openid");
        }
        return loginRequest;
    }

    /**
     * 回调应用的附加信息（授权码有效期）
     */
    static String extraJson(GetAuthCodeResponse response) {
        ExtraBean extraBean = new ExtraBean();
        // Concatenation turns the number into a string, e.g. 7200 becomes "7200".
        extraBean.expires_in = "" + response.getExpires_in();
        return gson.toJson(extraBean);
    }

    /**
     * 填入challenge码及鉴权方式
     */
    static void setChallenge(LoginRequest loginRequest, UASResponseBean challengeBean, String authMode) {
        GetChallengeResponse challengeResponse = gson.fromJson(gson.toJson(challengeBean.getInfo()), GetChallengeResponse.class);
        loginRequest.setChallenge(challengeResponse.getChallengeStr());
        loginRequest.setIndex(challengeResponse.getIndex() + "");
        loginRequest.setAuthMode(authMode);
        loginRequest.setClientType(UacConstant.CLIENT_TYPE);
    }

    /**
     * 解析服务器返回的错误码，IDP错误时保存其描述
     */
    static int getErrCode(UASResponseBean uasResponseBean) {
        ErrInfoBean errInfoBean = gson.fromJson(gson.toJson(uasResponseBean.getInfo()), ErrInfoBean.class);
        // For IDP errors the server's description is kept in ErrorCodeUtil; the code is returned
        // either way.
        if (ErrorCodeUtil.isIdpError(errInfoBean.getErrCode())) {
            ErrorCodeUtil.setIdpErrorMsg(errInfoBean.getDesc());
        }
        return errInfoBean.getErrCode();
    }
}
