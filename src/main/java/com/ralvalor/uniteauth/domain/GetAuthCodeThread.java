/*
 * Background thread that gets an authorization code and reports the resulting int code, 0 on
 * success, through sendMessage to the handler it was built with. In cert auth mode it needs the
 * input-PIN flag, or else reports -114. It then verifies the PIN held by SafeCardUtil before
 * asking GetAuthCodeManager, whose (random, appId) variant does no PIN check of its own. In any
 * other mode UserAuthCodeManager supplies the code.
 */
package com.ralvalor.uniteauth.domain;

import android.content.Context;
import android.os.Handler;

import com.ralvalor.uniteauth.UniteAuthConfig;
import com.ralvalor.uniteauth.utils.AuthModeUtil;
import com.ralvalor.uniteauth.utils.SafeCardUtil;

/**
 * 获取授权码线程：证书模式校验保存的PIN码后由安全卡获取，用户模式以session获取
 */
public class GetAuthCodeThread extends ThreadWithMainHandler {

    public static final String THREAD_NAME = "GetAuthCodeThread";

    private Context context;
    private String appId;
    private String random;

    public GetAuthCodeThread(Context context, Handler handler, String appId, String random) {
        super(THREAD_NAME, handler);
        this.context = context;
        this.appId = appId;
        this.random = random;
    }

    @Override
    public void run() {
        super.run();
        if (AuthModeUtil.getInstance().isCertAuthMode()) {
            if (!UniteAuthConfig.getInstance(context).judgeInputPinFlag()) {
                sendMessage(-114);
                return;
            }
            int ret = CertLoginManager.verifyPin(SafeCardUtil.getInstance().getPin());
            if (ret != 0) {
                sendMessage(ret);
                return;
            }
            sendMessage(GetAuthCodeManager.getInstance(context).getAuthCode(random, appId));
        } else {
            sendMessage(new UserAuthCodeManager().getAuthCode(appId, random));
        }
    }
}
