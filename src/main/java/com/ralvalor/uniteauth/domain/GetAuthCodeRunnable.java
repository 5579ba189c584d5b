/*
 * Checks whether pin input is enabled in UniteAuthConfig, obtains a pin (the one passed in, or
 * else the one read from SafeCardUtil), verifies it on the card and only then asks
 * GetAuthCodeManager for an auth code using the bundle's "client_id" and "random". Each path ends
 * with exactly one sendMessage call carrying a single integer outcome, which is recorded in
 * CallbackAppUtil and then posted to the handler.
 */
package com.ralvalor.uniteauth.domain;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.ralvalor.uniteauth.UniteAuthConfig;
import com.ralvalor.uniteauth.utils.CallbackAppUtil;
import com.ralvalor.uniteauth.utils.ErrorCodeUtil;
import com.ralvalor.uniteauth.utils.SafeCardUtil;

/**
 * 获取授权码Runnable
 */
public class GetAuthCodeRunnable extends RunnableWithHandler{

    public static final String THREAD_NAME = "GetAuthCodeRunnable";
    private Context context;


    private String appId;
    private String random;
    /**
     * Stays empty with the three-argument constructor, so run() reads the pin from SafeCardUtil
     * instead.
     */
    private String pin = "";

    /**
     * GetAuthCodeRunnable
     * @param context 上下文
     * @param handler 消息传递
     * @param bundle 打包数据
     */
    public GetAuthCodeRunnable(Context context, Handler handler, Bundle bundle){
        super(THREAD_NAME, handler);

        this.context = context;

        this.appId = bundle.getString("client_id");
        this.random = bundle.getString("random");
    }

    /**
     * GetAuthCodeRunnable
     * @param context 上下文
     * @param handler 消息传递
     * @param bundle 打包数据
     * @param pin 传递pin
     */
    public GetAuthCodeRunnable(Context context, Handler handler, Bundle bundle, String pin){
        super(THREAD_NAME,handler);

        this.context = context;

        this.appId = bundle.getString("client_id");
        this.random = bundle.getString("random");
        // A null or empty pin here still falls back to the card read in run().
        this.pin = pin;
    }

    @Override
    public void run() {
        super.run();

        // 获取pin码标志
        // Checked first; when this is off, no pin is read or verified.
        if (!UniteAuthConfig.getInstance(context).judgeInputPinFlag()){
            sendMessage(-114);
            return;
        }

        // 获取pin码
        if (TextUtils.isEmpty(pin)){
            this.pin = SafeCardUtil.getInstance().getPin();
        }

        // 作判断
        if(TextUtils.isEmpty(pin)){
            sendMessage(-115);
            return;
        }

        // pin校验
        int pinCode = SafeCardUtil.getInstance().verifyPin(pin);
        // Any non-zero verifyPin result is stored through ErrorCodeUtil, while the message itself
        // carries the generic -109.
        if(pinCode != 0){
            ErrorCodeUtil.setPinErrorCode(pinCode);
            sendMessage(-109);
            return;
        }

        // 获取授权码
        int result = GetAuthCodeManager.getInstance(context).getAuthCode(random, appId);
        // The manager's result is forwarded unchanged as the outcome.
        sendMessage(result);
    }

    @Override
    protected void sendMessage(int errorCode){
        //记录错误码，用于回调
        CallbackAppUtil.getInstance().setErrorCode(errorCode);

        // The code is recorded before the message is queued.
        super.sendMessage(errorCode);
    }

}
