/*
 * A worker that gets an authorization code without a UI. In certificate mode it requires that PIN
 * input be allowed, reads the stored PIN, verifies it on the card, then hands off to
 * GetAuthCodeManager. Otherwise it uses UserAuthCodeManager. Every error goes back through
 * realCallback with the request's random echoed.
 */
package com.ralvalor.uniteauth.domain;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ralvalor.uniteauth.UniteAuthConfig;
import com.ralvalor.uniteauth.jar.IRealCallback;
import com.ralvalor.uniteauth.utils.AuthModeUtil;
import com.ralvalor.uniteauth.utils.SafeCardUtil;

public class GetAuthCodeWithoutActivityThread extends ThreadWithIRealCallback {
    private String appId;
    private String random;
    private Context context;

    public GetAuthCodeWithoutActivityThread(Context context, IRealCallback realCallback, String appId, String random) {
        super(realCallback);
        this.context = context;
        this.appId = appId;
        this.random = random;
    }

    @Override
    public void run() {
        // Runs the base class's run before the auth flow.
        super.run();
        if (AuthModeUtil.getInstance().isCertAuthMode()) {
            if (!UniteAuthConfig.getInstance(context).judgeInputPinFlag()) {
                // -114 when config does not allow PIN input.
                callbackError(-114);
                return;
            }

            // 证书鉴权
            String pin = SafeCardUtil.getInstance().getPin();
            if (TextUtils.isEmpty(pin)) {
                // -115 when no PIN is stored.
                callbackError(-115);
                return;
            }
            // 验证pin
            int ret = SafeCardUtil.getInstance().verifyPin(pin);
            if (ret != 0) {
                // Any nonzero verifyPin result becomes -109.
                callbackError(-109);
                return;
            }
            new GetAuthCodeManager().getAuthCode(random, appId, realCallback);
        } else {
            // 用户鉴权
            new UserAuthCodeManager().getAuthCode(realCallback, appId, random);
        }
    }

    private void callbackError(int ret) {
        try {
            // Code and extra are empty strings on error.
            realCallback.callback(random, ret, "", "");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
