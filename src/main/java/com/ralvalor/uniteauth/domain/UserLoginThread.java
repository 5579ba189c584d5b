/*
 * Logs a user in with username and password, in two synchronous server calls. It first fetches a
 * challenge string and index, then sends them with the encrypted password, appId and random state
 * in a LoginRequest. On success it saves the user info and the auth-code response. Each outcome is
 * reported through sendMessage: 0 for success, -107 for a null response, the server's errCode, or
 * an ErrorCodeUtil code for an exception.
 */
package com.ralvalor.uniteauth.domain;

import android.os.Handler;

import com.ralvalor.uniteauth.bean.AuthMode;
import com.ralvalor.uniteauth.data.ApiGen;
import com.ralvalor.uniteauth.data.net.model.ErrInfoBean;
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

public class UserLoginThread extends ThreadWithMainHandler {

    public static final String THREAD_NAME = "UserLoginThread";

    private String userName;
    private String password;
    private String appId;
    private String random;

    public UserLoginThread(Handler handler, String userName, String password, String appId, String random) {
        super(THREAD_NAME, handler);
        this.userName = userName;
        //客户端密码进行加密
        this.password = UserPwdEncryptUtil.encrypt(password);
        this.appId = appId;
        this.random = random;
    }


    @Override
    public void run() {
        // Runs the base class's run before the network steps.
        super.run();
        try {
            //1.获取challenge码
            UASResponseBean uasResponseBean = ApiGen.getUnitAuthApi().getChallenge();
            // A failure in this step stops the flow before login is attempted.
            handleChallengeResult(uasResponseBean);
        } catch (Exception e) {
            //如果抛出异常，交给错误码工具解析异常信息，并获取错误码
            e.printStackTrace();
            sendMessage(ErrorCodeUtil.getErrorCode(e));
        }
    }

    private void handleChallengeResult(UASResponseBean uasResponseBean) {
        if (uasResponseBean == null) {
            // A null response is reported as -107, the same as in handleLoginResult.
            sendMessage(-107);
            return;
        }
        //2.解析返回结果
        if (uasResponseBean.isIsSuccess()){
            //获取challenge码成功，解析更多冗余信息
            GetChallengeResponse getChallengeResponse = gson.fromJson(gson.toJson(uasResponseBean.getInfo()), GetChallengeResponse.class);
            //获取challenge码以后，进行登录操作
            login(getChallengeResponse);
        } else {
            //获取challenge码失败，解析错误码信息
            ErrInfoBean errInfoBean = gson.fromJson(gson.toJson(uasResponseBean.getInfo()), ErrInfoBean.class);
            sendMessage(errInfoBean.getErrCode());
        }
    }

    private void login(GetChallengeResponse challengeResponse) {
        String challenge = challengeResponse.getChallengeStr();
        // The index is sent back as a string along with its challenge.
        int index = challengeResponse.getIndex();
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setAppId(appId);
        loginRequest.setState(random);
        // The user mode's flag is "2".
        loginRequest.setAuthMode(AuthMode.User.getFlag());
        loginRequest.setChallenge(challenge);
        loginRequest.setIndex(index+"");
        loginRequest.setClientType(UacConstant.CLIENT_TYPE);
        loginRequest.setScope("openid");
        loginRequest.setUname(userName);
        // This is the password as encrypted in the constructor.
        loginRequest.setPwd(password);
        try {
            UASResponseBean uasResponseBean = ApiGen.getUnitAuthApi().login(loginRequest);
            handleLoginResult(uasResponseBean);
        } catch (Exception e) {
            e.printStackTrace();
            sendMessage(ErrorCodeUtil.getErrorCode(e));
        }
    }

    private void handleLoginResult(UASResponseBean uasResponseBean) {
        if (uasResponseBean == null) {
            sendMessage(-107);
            return;
        }
        if (uasResponseBean.isIsSuccess()) {
            LoginResponse loginResponse = gson.fromJson(gson.toJson(uasResponseBean.getInfo()), LoginResponse.class);
            //保存登录信息到本地
            ExtraBean extraBean = new ExtraBean();
            extraBean.expires_in = loginResponse.getExpires_in()+"";
            // User info is saved before the auth-code response, and only then is success sent.
            UserInfoUtil.getInstance().saveUserInfo(loginResponse);
            CallbackAppUtil.getInstance().saveAuthCodeResponse(loginResponse, gson.toJson(extraBean));
            sendMessage(0);
        } else {
            ErrInfoBean errInfoBean = gson.fromJson(gson.toJson(uasResponseBean.getInfo()), ErrInfoBean.class);
            //登录失败
            sendMessage(errInfoBean.getErrCode());
        }
    }
}
