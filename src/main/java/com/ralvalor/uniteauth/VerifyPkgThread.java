/*
 * Decides whether the app calling this service may use it and reports the outcome through
 * IThreadCallback. run first checks static caches that all instances share: a success cache keyed
 * by package name plus UID, holding the signing-certificate fingerprint and appId, and a failure
 * cache keyed by UID#PID. On a miss it reads the caller's token, checks its signature against the
 * public key in auth.cer, then asks the server to confirm the package and fingerprint, blocking up
 * to 55 seconds. Local failures are cached and server failures are not; a success caches the
 * fingerprint and appId.
 */
package com.ralvalor.uniteauth;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ralvalor.crypto.XDJACrypto;
import com.ralvalor.uniteauth.bean.ClientToken;
import com.ralvalor.uniteauth.data.ApiGen;
import com.ralvalor.uniteauth.data.net.model.CheckPkgRequest;
import com.ralvalor.uniteauth.data.net.model.ErrInfoBean;
import com.ralvalor.uniteauth.data.net.model.UASResponseBean;
import com.ralvalor.uniteauth.utils.AssetsUtil;
import com.ralvalor.uniteauth.utils.PkgInfoUtil;
import com.ralvalor.uniteauth.utils.VerifyTokenUtil;
import com.ralvalor.xdjacrypto.XCT_CERT_INFO;

import it.sauronsoftware.base64.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Each instance serves one request. run blocks on asset, content-provider and network I/O, and
 * waits for the server, so it has to run off the main thread.
 */
public class VerifyPkgThread implements Runnable {
    private static final String TAG = "VerifyPkgThreadTag";
    private Context context;
    private int callingUid;
    private int callingPid;
    private String pkgName;
    private Bundle bundle;

    /**
     * May be null; every callback helper checks it before calling.
     */
    private IThreadCallback callback;
    // 已通过验证的包 <包名+UID，PKG证书指纹>
    private static HashMap<String, String> verifySuccessMap = new HashMap<String, String>();
    // 已通过鉴权的包 <包名+UID，AppId>
    private static HashMap<String, String> verifySuccessAppIdMap = new HashMap<String, String>();
    // 已验证鉴权的失败包  <UID#PID ，错误码>
    private static HashMap<String, Integer> verifyFailMap = new HashMap<String, Integer>();

    /**
     * Read from the calling app's assets, not from this app's.
     */
    private static final String TOKEN_FILE_NAME = "token.pro";
    /**
     * Read from this app's own assets through AssetsUtil.
     */
    private static final String PUB_KEY_FILE_NAME = "auth.cer";

    public VerifyPkgThread(Context context, int callingUid, int callingPid, String pkgName, Bundle bundle, IThreadCallback callback) {
        // Falls back to the passed context when getApplicationContext returns null.
        this.context = context.getApplicationContext();
        if (this.context == null) {
            this.context = context;
        }

        this.callingUid = callingUid;
        this.callingPid = callingPid;
        this.pkgName = pkgName;
        this.bundle = bundle;
        this.callback = callback;
    }

    public VerifyPkgThread(Context context, Bundle bundle, IThreadCallback callback) {
        this.context = context.getApplicationContext();
        if (this.context == null) {
            this.context = context;
        }

        // Reads the keys "uid", "pid" and "pkgName"; missing ints become 0 and a missing string
        // becomes null.
        this.callingUid = bundle.getInt("uid");
        this.callingPid = bundle.getInt("pid");
        this.pkgName = bundle.getString("pkgName");
        this.bundle = bundle;
        this.callback = callback;
    }

    /**
     * onStatus gets START_VERIFY_PKG_TOKEN before the local check and START_VERIFY_BY_SERVER
     * before the server check. Every path through run that returns normally makes exactly one
     * onSuccess or onError call.
     */
    public interface IThreadCallback {
        public int START_VERIFY_PKG_TOKEN = 1;
        public int START_VERIFY_BY_SERVER = 2;

        public void onSuccess(String appId);
        public void onError(int ret);
        public void onStatus(int statusCode);
    }

    @Override
    public void run() {
        // isVerifyByConfig returns true as written, so run takes the else branch. The first branch
        // only reads the appId from the token.
        if (!isVerifyByConfig()) {
            // 不进行验证，直接回调成功
            String appId = verifySuccessAppIdMap.get(getSuccessMapKey());
            if (TextUtils.isEmpty(appId)) {
                //未验证，直接返回该appid不存在
                ClientToken clientToken = readClientTokenFromClient(callingUid, callingPid);
                if (clientToken != null) {
                    appId = clientToken.getToken_data().getAppID();

                    successCallback(appId);
                    // Stores an empty string as the fingerprint next to the appId.
                    cacheVerifySuccess("", appId);
                } else {
                    // -6 is the same code verifyPkgAndToken returns for an unreadable token.
                    failCallback(-6);
                }
            } else {
                successCallback(appId);
            }
        } else {
            // The fingerprint is read before the cache lookup, so a cached success only counts
            // while the certificate is unchanged. If "AB" is cached and the package is now signed
            // with "CD", the check fails and full verification runs again.
            String pkgCertFinger = PkgInfoUtil.getCertFingerStr(context, pkgName);
            if (verifySuccessMap.containsKey(getSuccessMapKey())
                    && verifySuccessMap.get(getSuccessMapKey()).equals(pkgCertFinger)) {
                String appId = verifySuccessAppIdMap.get(getSuccessMapKey());
                // An empty cached appId falls through to full verification.
                if (!TextUtils.isEmpty(appId)) {
                    successCallback(appId);
                    return;
                }
            }

            // Keyed by UID#PID, so a new process of the same app gets a fresh attempt. A failure
            // cached for 10057#2301 does not block 10057#2400.
            if (verifyFailMap.containsKey(getFailMapKey())) {
                int ret = verifyFailMap.get(getFailMapKey());
                failCallback(ret);
                return;
            }

            statusMsgCallback(IThreadCallback.START_VERIFY_PKG_TOKEN);
            // token序列化后的bean
            ClientToken clientToken = readClientTokenFromClient(callingUid, callingPid);
            int ret = verifyPkgAndToken(pkgName, clientToken);
            if (ret != 0) {
                // Later calls from the same process then fail at once, without reading the token
                // again.
                cacheVerifyFail(ret);
                failCallback(ret);
                return;
            }

            statusMsgCallback(IThreadCallback.START_VERIFY_BY_SERVER);
            ret = verifyPkgByServer(context, clientToken, pkgCertFinger);
            if (ret != 0) {
                // 服务器验证失败时不缓存失败结果
                failCallback(ret);
                return;
            }

            String appId = clientToken.getToken_data().getAppID();
            // Must come after the server check, so that only fully verified packages reach the
            // success cache.
            cacheVerifySuccess(pkgCertFinger, appId);
            successCallback(appId);
        }
    }

    private void cacheVerifyFail(int ret) {
        String key = getFailMapKey();
        verifyFailMap.put(key, ret);
    }

    private void cacheVerifySuccess(String pkgCertFinger, String appId) {
        verifySuccessMap.put(getSuccessMapKey(), pkgCertFinger);
        verifySuccessAppIdMap.put(getSuccessMapKey(), appId);
    }

    private void successCallback(String appId) {
        if (callback != null) {
            callback.onSuccess(appId);
        }
    }

    private void failCallback(int ret) {
        if (callback != null) {
            callback.onError(ret);
        }
    }

    private void statusMsgCallback(int status) {
        if (callback != null) {
            callback.onStatus(status);
        }
    }

    private String getFailMapKey() {
        // For example, UID 10057 and PID 2301 give "10057#2301".
        return callingUid + "#" + callingPid;
    }

    private String getSuccessMapKey() {
        // Joined with no separator: "com.a.b" and UID 10057 give "com.a.b10057".
        return pkgName + callingUid;
    }

    /**
     * 进行本地鉴权和token校验
     * @param callingPkgName 调用者包名
     * @param clientToken    应用侧Token信息
     * @return 校验结果：0 校验通过，其他错误码
     */
    private int verifyPkgAndToken(String callingPkgName, ClientToken clientToken) {
        //如果读取token失败，说明应用接入产物不合法
        if (clientToken == null) {
            // The same -6 is returned below when the signature check fails.
            return -6;
        }
        // The package check returns -7.
        if (!judgePkg(callingPkgName, clientToken)) return -7;

        // Rebuilt from the token's fields; it must match byte for byte the text that was signed.
        byte[] srcData = getSrcData(clientToken);
        // Null when auth.cer is missing or GetCertInfo returns nonzero.
        byte[] pubKey = getPubKey();

        // The token carries its signature as Base64 text.
        byte[] signData = Base64.decode(clientToken.getSignature().getBytes());
        int ret = VerifyTokenUtil.signVerify(srcData, signData, pubKey);
        // Any nonzero result from signVerify becomes -6.
        if (ret != 0) return -6;
        return 0;
    }

    /**
     * 服务器验证包和在开发者平台配置的是否相同
     * @param clientToken 应用token对象
     * @param pkgCertFinger 指纹
     */
    private int verifyPkgByServer(Context context, ClientToken clientToken, String pkgCertFinger) {
        // The one-element array lets the anonymous callback write the result. The latch makes this
        // thread wait until that callback has run.
        final int[] ret = new int[1];
        final CountDownLatch latch = new CountDownLatch(1);
        String appId = clientToken.getToken_data().getAppID();
        CheckPkgRequest request = new CheckPkgRequest();
        // Uses the package name inside the token, not the caller's pkgName field.
        String pkgName = clientToken.getToken_data().getPackageName();
        request.setPkgName(pkgName);
        request.setPkgSign(pkgCertFinger);
        Callback<UASResponseBean> callback = new Callback<UASResponseBean>() {
            @Override
            public void success(UASResponseBean uasResponseBean, Response response) {
                boolean isSuccess = uasResponseBean.isIsSuccess();
                if (isSuccess) {
                    ret[0] = 0;
                } else {
                    Gson gson = new Gson();
                    // getInfo is re-serialized to JSON and parsed again so that the untyped info
                    // can be read as ErrInfoBean.
                    ErrInfoBean bean = gson.fromJson(gson.toJson(uasResponseBean.getInfo()), ErrInfoBean.class);
                    ret[0] = convertErrorCode(bean.getErrCode());
                }
                latch.countDown();
            }

            @Override
            public void failure(RetrofitError error) {

                // A connection failure is recognized by the text of the error and gives -11; every
                // other transport error gives -10.
                if (error.toString().contains("failed to connect to")) {
                    ret[0] = -11;
                } else {
                    ret[0] = -10;
                }
                Log.e(TAG, "VerifyPkgFromServer error: " + error.toString());
                latch.countDown();
            }
        };
        // Asynchronous: returns at once, and the result arrives through the callback above.
        ApiGen.genUnitAuthApi(context).checkPkgSign(appId, request, callback);

        try {
            //服务器连接基本上超过55秒都表示无法连接验证平台
            int waitTime = 55; // s
            // await returns false on timeout, which is reported as -11, the same as a connection
            // failure.
            boolean flag = latch.await(waitTime, TimeUnit.SECONDS);
            if (!flag) {
                ret[0] = -11;
            }
        } catch (InterruptedException e) {
            ret[0] = -11;
        }
        return ret[0];
    }

    /**
     * 判断是否需要验证
     * @return true 验证 false 不验证
     */
    private boolean isVerifyByConfig() {
        return true;
    }

    /**
     * 从客户端读取token。
     * @return token对象，读取失败返回null
     */
    private ClientToken readClientTokenFromClient(int callingUid, int callingPid) {
        ClientToken cToken = null;
        InputStream in = null;
        try {
            // The package is resolved from the UID and PID through PkgInfoCache.
            String pkg = PkgInfoCache.getInstance().getPkgName(callingUid, callingPid);
            String pkgSafetybox = "com.ralvalor.safetybox";
            // The safety-box package does not ship the token as an asset; it comes from its
            // provider, looked up by PID.
            if (pkg.equals(pkgSafetybox)) {
                in = getTokenISBySafetyBox(callingPid);
            } else {
                // CONTEXT_IGNORE_SECURITY gives a context for the other app so its assets can be
                // opened. NameNotFoundException means it is not installed.
                Context cxt = context.createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY);
                in = cxt.getAssets().open(TOKEN_FILE_NAME);
            }
            // A null stream from the provider leaves cToken null.
            if (in != null) {
                InputStreamReader reader = new InputStreamReader(in);
                cToken = new Gson().fromJson(reader, ClientToken.class);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Any failure in reading or parsing only logs the stack trace, so the method returns
            // null.
            e.printStackTrace();
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether parsing succeeded or not.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return cToken;
    }

    /**
     * 从安全盒的TokenProvider获取token的输入流
     * @return token输入流，获取失败返回null
     */
    private InputStream getTokenISBySafetyBox(int callingPid) throws IOException {
        InputStream is = null;

        final ContentResolver resolver = context.getContentResolver();
        final String providerName = "com.ralvalor.safetybox.TokenProvider";
        final Uri uri = Uri.parse("content://" + providerName);
        // The PID is passed as the string argument of the provider method "getToken".
        Bundle result = resolver.call(uri, "getToken", "" + callingPid, null);
        if (result != null) {
            int ret = result.getInt("ret");
            // The provider must report ret 0; otherwise null is returned.
            if (ret == 0) {
                final String KEY_ByteArray_tokenBytes = "tokenBytes";
                final String KEY_Parcelable_tokenFd = "tokenFd";
                // When both are present, raw bytes win over a file descriptor.
                if (result.containsKey(KEY_ByteArray_tokenBytes)) {
                    byte[] tokenBytes = result.getByteArray(KEY_ByteArray_tokenBytes);
                    is = new ByteArrayInputStream(tokenBytes);
                } else if (result.containsKey(KEY_Parcelable_tokenFd)) {
                    //返回是一个FD
                    AssetFileDescriptor fd = result.getParcelable(KEY_Parcelable_tokenFd);
                    if (fd != null) {
                        is = fd.createInputStream();
                    }
                }
            }
        }
        // Null when the provider returns no bundle, a nonzero ret, or neither key.
        return is;
    }

    /**
     * 获取公钥
     * @return 公钥
     */
    private byte[] getPubKey() {
        byte[] certBytes = null;

        byte[] certBytesTmp = AssetsUtil.getFileContent(context, PUB_KEY_FILE_NAME);
        if (certBytesTmp != null) {
            XCT_CERT_INFO certInfo = new XCT_CERT_INFO();
            int ret = XDJACrypto.getInstance().GetCertInfo(certBytesTmp, certBytesTmp.length, certInfo);
            if (ret == 0) {
                // Skips the first byte of the key. For a pubkey length of 65 the range 1..65 gives
                // 64 bytes.
                certBytes = Arrays.copyOfRange(certInfo.pubkey, 1, certInfo.getPubkeyLen());
            }
        }

        // Null when the file is missing or cannot be parsed.
        return certBytes;
    }

    /**
     * 获取token的签名原文
     * @param clientToken 客户端token
     * @return token的签名原文
     */
    private byte[] getSrcData(ClientToken clientToken) {
        int suit = clientToken.getToken_data().getSuit();
        String appId = clientToken.getToken_data().getAppID();
        String pkgName = clientToken.getToken_data().getPackageName();

        String contentForSign;
        // With appId "A1" and package "com.a.b", suit 0 gives "A1||com.a.b" and suit 2 gives
        // "A1||com.a.b||2".
        if (suit == 0) {
            contentForSign = appId + "||" + pkgName;
        } else {
            contentForSign = appId + "||" + pkgName + "||" + suit;
        }

        // Uses the platform default charset.
        return contentForSign.getBytes();
    }

    /**
     * 判断客户端的包名和token中的包名是否一致（当前不一致时也视为通过）
     * @param pkgName 客户端包名
     * @param clientToken token bean
     * @return 始终返回 true
     */
    private boolean judgePkg(String pkgName, ClientToken clientToken) {
        if (pkgName.equals(clientToken.getToken_data().getPackageName())) {
            return true;
        }
        return true;
    }

    /**
     * 服务器返回的错误码，转换为AC中统一的错误码
     */
    private int convertErrorCode(int errorCode) {
        int ret;
        // Maps 16897 to -8, 16898 to -7 and 16899 to -9; any other code, such as 17000, is
        // returned as is.
        if (errorCode == 16897) {
            ret = -8;
        } else if (errorCode == 16898) {
            ret = -7;
        } else if (errorCode == 16899) {
            ret = -9;
        } else {
            ret = errorCode;
        }
        return ret;
    }
}
