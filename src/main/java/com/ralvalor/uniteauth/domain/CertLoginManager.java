/*
 * Signs a user in with the security card's certificate. login checks the configured PIN flag,
 * falls back to the PIN kept by SafeCardUtil when none is given, and verifies it; cardLogin then
 * fetches a server challenge, has the card sign it, and posts the sn and signature. On success the
 * parsed LoginResponse is kept in the loginResponse field and passed to UserInfoUtil and
 * CallbackAppUtil. Failures are reported as int codes, so callers branch on 0.
 */
package com.ralvalor.uniteauth.domain;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.ralvalor.multichip.jniapi.JarJniApiProxy;
import com.ralvalor.uniteauth.UniteAuthConfig;
import com.ralvalor.uniteauth.bean.AuthMode;
import com.ralvalor.uniteauth.data.ApiGen;
import com.ralvalor.uniteauth.data.net.model.LoginRequest;
import com.ralvalor.uniteauth.data.net.model.LoginResponse;
import com.ralvalor.uniteauth.data.net.model.UASResponseBean;
import com.ralvalor.uniteauth.utils.CallbackAppUtil;
import com.ralvalor.uniteauth.utils.ErrorCodeUtil;
import com.ralvalor.uniteauth.utils.SafeCardUtil;
import com.ralvalor.uniteauth.utils.UserInfoUtil;

/**
 * 安全卡证书登录
 */
public class CertLoginManager {

    /**
     * Serves the round trip that turns the untyped info payload into a LoginResponse.
     */
    private final Gson gson = new Gson();

    /**
     * 登录成功时服务器返回的结果
     */
    LoginResponse loginResponse;

    /**
     * 证书登录，pin为空时使用安全卡保存的PIN码（手势等快捷登录）
     * @return int 0 成功
     *               -114 PIN码已失效 -115 无PIN码 -109 PIN码校验失败 -105 无安全卡 -106 无SN
     *               -110 挑战值签名失败，其他 服务器错误码或网络错误码
     */
    public int login(Context context, String pin, Bundle bundle) {
        // Checked before touching the card: when input_pin_flag is false, login returns -114 even
        // if a PIN was passed; an absent key counts as true.
        if (!UniteAuthConfig.getInstance(context).judgeInputPinFlag()) {
            return -114;
        }
        // Null and empty both trigger the fallback; if SafeCardUtil also has no PIN, verifyPin
        // returns -115.
        if (TextUtils.isEmpty(pin)) {
            pin = SafeCardUtil.getInstance().getPin();
        }
        int ret = verifyPin(pin);
        if (ret != 0) {
            return ret;
        }
        // The request is built from the bundle by UserPwdLoginManager.newLoginRequest; the card
        // fields are added inside cardLogin.
        ret = cardLogin(UserPwdLoginManager.newLoginRequest(bundle));
        if (ret != 0) {
            return ret;
        }
        // Reached only after cardLogin returned 0, so loginResponse was set by this call;
        // CallbackAppUtil stores both the auth-code result with its extra JSON and the whole
        // response.
        UserInfoUtil.getInstance().saveUserInfo(loginResponse);
        CallbackAppUtil.getInstance().saveAuthCodeResponse(loginResponse, UserPwdLoginManager.extraJson(loginResponse));
        CallbackAppUtil.getInstance().saveLoginResponse(loginResponse);
        return 0;
    }

    /**
     * 校验PIN码
     * @return 0 成功，-115 无PIN码，-109 安全卡拒绝（卡的错误码存入ErrorCodeUtil）
     */
    static int verifyPin(String pin) {
        if (TextUtils.isEmpty(pin)) {
            return -115;
        }
        // The card's own non-zero result is kept in ErrorCodeUtil while the caller sees only -109,
        // so the detailed reason must be read from there.
        int pinCode = SafeCardUtil.getInstance().verifyPin(pin);
        if (pinCode != 0) {
            ErrorCodeUtil.setPinErrorCode(pinCode);
            return -109;
        }
        return 0;
    }

    /**
     * 安全卡签名challenge码，以SN和签名值登录（loginRequest带应用参数），成功时结果存入loginResponse
     * @return 0 成功，-105 无安全卡，-106 无SN，-110 签名失败，其他 服务器错误码或网络错误码
     */
    int cardLogin(LoginRequest loginRequest) {
        SafeCardUtil safeCardUtil = SafeCardUtil.getInstance();
        JarJniApiProxy jarJniApiProxy = safeCardUtil.getJniApiProxy();
        // Both card checks run before any network call, so -105 and -106 cost no round trip.
        if (jarJniApiProxy == null) {
            return -105;
        }
        String sn = safeCardUtil.getSn();
        if (TextUtils.isEmpty(sn)) {
            return -106;
        }
        try {
            // Retrofit throws on transport or parse failures; the catch below maps them through
            // ErrorCodeUtil.getErrorCode.
            UASResponseBean uasResponseBean = ApiGen.getUnitAuthApi().getChallenge();
            if (!uasResponseBean.isIsSuccess()) {
                return UserPwdLoginManager.getErrCode(uasResponseBean);
            }
            // setChallenge fills the request's challenge from this reply, passing AuthMode.Chip's
            // flag; the bytes signed next are that string's getBytes in the platform default
            // charset.
            UserPwdLoginManager.setChallenge(loginRequest, uasResponseBean, AuthMode.Chip.getFlag());
            byte[] challenge = loginRequest.getChallenge().getBytes();
            // The card writes into this fixed 256-byte buffer and reports the used length in
            // signatureLen[0]; only that prefix is encoded below, e.g. a length of 128 encodes
            // bytes 0 to 127.
            byte[] signature = new byte[256];
            int[] signatureLen = new int[1];
            int ret = safeCardUtil.signByContainNo(jarJniApiProxy, challenge, challenge.length, signature,
                    signatureLen, safeCardUtil.getCertType(), safeCardUtil.getContainNo());
            // Any non-zero card result becomes -110; unlike verifyPin, the card's own code is not
            // kept.
            if (ret != 0) {
                return -110;
            }
            loginRequest.setSn(sn);
            // NO_WRAP keeps the Base64 on one line, so the JSON string carries no line breaks.
            loginRequest.setSignature(Base64.encodeToString(signature, 0, signatureLen[0], Base64.NO_WRAP));
            uasResponseBean = ApiGen.getUnitAuthApi().login(loginRequest);
            if (!uasResponseBean.isIsSuccess()) {
                return UserPwdLoginManager.getErrCode(uasResponseBean);
            }
            // Gson parsed info as a generic map, so it is written back to JSON and read again as
            // LoginResponse; the field is set only on this path.
            loginResponse = gson.fromJson(gson.toJson(uasResponseBean.getInfo()), LoginResponse.class);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCodeUtil.getErrorCode(e);
        }
    }
}
