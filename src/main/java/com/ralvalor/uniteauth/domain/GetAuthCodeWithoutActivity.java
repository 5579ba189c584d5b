/*
 * Validates an auth-code request on the calling thread, then runs the remaining checks on a new
 * worker thread. Those checks are, in order: the PIN-entry config flag, verification of the
 * calling package, the card proxy, the serial number, and verification of the stored PIN. If all
 * pass, the random, app ID and callback go to GetAuthCodeManager. Each failure is reported through
 * the same callback, with the random echoed back and empty strings. The int returned only says
 * whether the request was accepted.
 */
package com.ralvalor.uniteauth.domain;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import com.ralvalor.multichip.jniapi.JarJniApiProxy;
import com.ralvalor.uniteauth.UniteAuthConfig;
import com.ralvalor.uniteauth.jar.IRealCallback;
import com.ralvalor.uniteauth.utils.SafeCardUtil;

public class GetAuthCodeWithoutActivity {

    /**
     * Set by getAuthCode before the worker thread starts, then read from that thread by
     * callbackError together with random.
     */
    private IRealCallback callback;
    private String random;

    public int getAuthCode(final Context context, final Bundle bundle) {
        if (context == null) {
            throw new NullPointerException("Context is null!");
        }
        // The callback comes in as a raw binder under "callbackBinder"; the AIDL asInterface
        // wrapper yields null when that binder is missing.
        callback = IRealCallback.Stub.asInterface(bundle.getBinder("callbackBinder"));
        random = bundle.getString("random", "");
        // This error is returned directly rather than through the callback, because without a
        // callback or a random there is nothing to report to.
        if (callback == null || TextUtils.isEmpty(random)) {
            return -103;
        }

        // Work after this point runs off the caller's thread, so the 0 returned below means
        // "started", not "succeeded".
        new Thread() {
            @Override
            public void run() {
                // 判断配置信息中是否需要录入PIN码
                if (!UniteAuthConfig.getInstance(context).judgeInputPinFlag()) {
                    callbackError(-114);
                    return;
                }
                // The first element is the status code (0 on success) and the second is the app ID
                // passed on to GetAuthCodeManager.
                Pair<Integer, String> verifyPkgPair = new VerifyPkgHelper(context, bundle).verifyPkg();
                int ret = verifyPkgPair.first;
                if (ret != 0) {
                    callbackError(ret);
                    return;
                }
                String appId = verifyPkgPair.second;

                String cardId = bundle.getString("cardId", "");
                // The card type defaults to -1 when the bundle has no "cardType".
                int cardType = bundle.getInt("cardType", -1);

                JarJniApiProxy jarJniApiProxy = SafeCardUtil.getInstance().getJniApiProxy(context, cardId, cardType);

                if (jarJniApiProxy == null) {
                    callbackError(-105);
                    return;
                }

                String sn = SafeCardUtil.getInstance().getSn();
                if (TextUtils.isEmpty(sn)) {
                    callbackError(-106);
                    return;
                }

                String pin = SafeCardUtil.getInstance().getPin();
                if (TextUtils.isEmpty(pin)) {
                    callbackError(-115);
                    return;
                }

                // The PIN held by SafeCardUtil is checked against the card; any non-zero code is
                // forwarded to the caller unchanged.
                ret = SafeCardUtil.getInstance().verifyPin(pin);

                if (ret != 0) {
                    callbackError(ret);
                    return;
                }

                new GetAuthCodeManager().getAuthCode(random, appId, callback);

            }
        }.start();
        return 0;
    }

    /**
     * Sends the error code with empty result strings; a RemoteException, such as the caller's
     * process having died, is only printed.
     */
    private void callbackError(int ret) {
        try {
            callback.callback(random, ret, "", "");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
