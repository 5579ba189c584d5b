/*
 * Checks whether a calling app may use the service and, if it passes, hands that app's appid to an
 * IThreadCallback. run first consults static caches shared by every instance: a success cache
 * keyed by package name plus uid, which also stores the APK certificate fingerprint, and a failure
 * cache keyed by uid and pid. On a cache miss it reads the caller's token.pro, either through the
 * caller's TokenProvider or from its assets. It then checks the package name and the token
 * signature against the auth.cer public key. Finally it asks the server to confirm the package
 * name and fingerprint.
 */
package com.ralvalor.uniteauth.domain;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ralvalor.crypto.XDJACrypto;
import com.ralvalor.uniteauth.PkgInfoCache;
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
 * A Runnable, so the caller chooses the thread; every callback fires on that thread, and the
 * server step blocks it for up to 55 seconds. Each return path of run makes one onSuccess or
 * onError call when a callback is set.
 */
public class VerifyPkgThread implements Runnable {
    private static final String TAG = "VerifyPkgThreadTag";
    private Context context;
    private int callingUid;
    private int callingPid;
    private String pkgName;

    private Bundle bundle;
    private IThreadCallback callback;
    /**
     * Static, so cached results outlive any one instance and are shared by all; maps the success
     * key to the certificate fingerprint seen when verification passed.
     */
    private static HashMap<String, String> verifySuccessMap = new HashMap<String, String>();
    /**
     * Maps the same success key to the appid that was verified.
     */
    private static HashMap<String, String> verifySuccessAppIdMap = new HashMap<String, String>();
    /**
     * Maps uid#pid to the error code of a failed local token check; server failures are never
     * stored here.
     */
    private static HashMap<String, Integer> verifyFailMap = new HashMap<>();

    private static final String TOKEN_FILE_NAME = "token.pro";

    /**
     * The application context is kept when available, falling back to the given context if it is
     * null.
     */
    public VerifyPkgThread(Context context, int callingUid, int callingPid, String pkgName, Bundle bundle, IThreadCallback callback) {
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
        // Bundle.getInt returns 0 for a missing key, so an absent uid or pid becomes 0.
        this.callingUid = bundle.getInt("uid");
        this.callingPid = bundle.getInt("pid");
        this.pkgName = bundle.getString("pkgName");
        this.bundle = bundle;
        this.callback = callback;
    }

    @Override
    public void run() {
        // In this branch a cached appid is returned directly; otherwise the token's appid is
        // reported and cached with an empty fingerprint, and a missing token gives -6.
        if (!isVerifyByConfig()) {
            String appid = verifySuccessAppIdMap.get(getSuccessMapKey());
            if (TextUtils.isEmpty(appid)) {
                ClientToken clientToken = readClientTokenFromClient(callingUid, callingPid);
                if (clientToken != null) {
                    appid = clientToken.getToken_data().getAppID();
                    successCallback(appid);
                    cacheVerifySuccess("", appid);
                } else {
                    failCallback(-6);
                }
                return;
            }
            successCallback(appid);
            return;
        }
        int errorCode = 0;
        String apkCertFinger = PkgInfoUtil.getCertFingerStr(context, pkgName);
        // A cached success is reused only while the stored fingerprint equals the current one, so
        // an app reinstalled with another certificate is verified again; an empty cached appid
        // also falls through.
        if (verifySuccessMap.containsKey(getSuccessMapKey()) && verifySuccessMap.get(getSuccessMapKey()).equals(apkCertFinger)) {
            String appid = verifySuccessAppIdMap.get(getSuccessMapKey());
            if (!TextUtils.isEmpty(appid)) {
                successCallback(appid);
                return;
            }
        }

        // A cached local failure for the same uid and pid is returned at once, without reading the
        // token again.
        if (verifyFailMap.containsKey(getFailMapKey())) {
            errorCode = verifyFailMap.get(getFailMapKey());
            failCallback(errorCode);
            return;
        }
        statusMsgCallback(IThreadCallback.START_VERIFY_PKG_TOKEN);      //开始验证token.pro文件
        ClientToken clientToken = readClientTokenFromClient(callingUid, callingPid);
        errorCode = verifyPkgAndToken(pkgName, clientToken);
        if (errorCode != 0) {
            // Only local token failures (-6, -7) are cached; server errors below are reported but
            // not cached, so a later call contacts the server again.
            cacheVerifyFail(errorCode);
            failCallback(errorCode);
            return;
        }
        statusMsgCallback(IThreadCallback.START_VERIFY_BY_SERVER);      //开始在服务器验证包名签名
        errorCode = verifyPkgByServer(context, clientToken, apkCertFinger);
        if (errorCode != 0) {
            failCallback(errorCode);
        } else {
            // Reaching here means verifyPkgAndToken returned 0, so clientToken is non-null.
            String appid = clientToken.getToken_data().getAppID();
            cacheVerifySuccess(apkCertFinger, appid);
            successCallback(appid);
        }
    }

    private void cacheVerifyFail(int errorCode) {
        String key = this.getFailMapKey();
        verifyFailMap.put(key, errorCode);
    }


    private void cacheVerifySuccess(String apkCertFinger, String appid) {
        verifySuccessMap.put(getSuccessMapKey(), apkCertFinger);
        verifySuccessAppIdMap.put(getSuccessMapKey(), appid);
    }

    private void successCallback(String appid) {
        if (callback != null) {
            callback.onSuccess(appid);
        }
    }

    private void failCallback(int errorCode) {
        if (callback != null) {
            callback.onError(errorCode);
        }
    }

    private void statusMsgCallback(int status) {
        if (callback != null) {
            callback.onStatus(status);
        }
    }

    private String getFailMapKey() {
        // Example: uid 10123 and pid 4567 give "10123#4567".
        return callingUid + "#" + callingPid;
    }

    private String getSuccessMapKey() {
        // No separator is used: package com.example.app with uid 10123 gives
        // "com.example.app10123".
        return pkgName + callingUid;
    }

    /**
     * @param callingPkgName
     * @return 0成功 -6算法验证失败 -7包名验证错误
     */
    private int verifyPkgAndToken(String callingPkgName, ClientToken clientToken) {
        if (clientToken == null) {
            return -6;
        }
        //验证包名
        if (!judgePkg(callingPkgName, clientToken)) {
            return -7;
        }
        // The signed text is rebuilt from the token's own appid, package name and suit, so editing
        // any of them breaks the signature check.
        byte[] srcData = getSrcData(clientToken);

        byte[] pubKey = getPubKey();
        // The signature field is Base64 text; the decoded bytes are checked against srcData with
        // the certificate key, and any nonzero result maps to -6.
        byte[] signData = Base64.decode(clientToken.getSignature().getBytes());
        int ret = VerifyTokenUtil.signVerify(srcData, signData, pubKey);
        if (ret != 0) {
            return -6;
        }
        return 0;
    }

    /**
     * 在服务器验证包名
     *      -9 Token CA签名认证失败
     *      -10 token校验服务关闭或者访问地址异常
     *      -11 token校验服务连接超时
     *
     * @param context
     * @param clientToken
     * @param apkCertFinger
     * @return
     */
    private int verifyPkgByServer(Context context, ClientToken clientToken, String apkCertFinger) {

        // The Retrofit callback runs asynchronously, so its result is written into this
        // one-element array, and the latch lets this thread block until it arrives.
        final int errorCode[] = new int[1];
        final CountDownLatch latch = new CountDownLatch(1);

        String appId = clientToken.getToken_data().getAppID();
        CheckPkgRequest request = new CheckPkgRequest();
        // The request uses the token's package name, which judgePkg has already required to equal
        // the caller's.
        String pkgName = clientToken.getToken_data().getPackageName();
        request.setPkgName(pkgName);
        request.setPkgSign(apkCertFinger);
        Callback<UASResponseBean> callback = new Callback<UASResponseBean>() {
            @Override
            public void success(UASResponseBean uasResponseBean, Response response) {
                boolean isSuccess = uasResponseBean.isIsSuccess();
                if (isSuccess) {
                    errorCode[0] = 0;
                } else {
                    Gson gson = new Gson();
                    // Serialising and reparsing turns the response's generic info object into an
                    // ErrInfoBean.
                    ErrInfoBean errorinfo = gson.fromJson(gson.toJson(uasResponseBean.getInfo()), ErrInfoBean.class);
                    errorCode[0] = convertErrorCode(errorinfo.getErrCode());
                }
                latch.countDown();
            }

            @Override
            public void failure(RetrofitError error) {
                // Connection failures are told apart only by this text in the error message: they
                // give -11, and any other transport error gives -10.
                if (error.toString().contains("failed to connect to")) {
                    errorCode[0] = -11;
                } else {
                    errorCode[0] = -10;
                }
                Log.e(TAG, "VerifyPkgFromServer error: " + error.toString());
                latch.countDown();
            }
        };

        //发起验证请求
        ApiGen.getUnitAuthApi().checkPkgSign(appId, request, callback);
        try {
            // Waits at most 55 seconds; a timeout or an interrupt both yield -11, the same code as
            // a failed connection.
            boolean await = latch.await(55, TimeUnit.SECONDS);
            if (!await) {
                errorCode[0] = -11;
            }
        } catch (InterruptedException e) {
            errorCode[0] = -11;
        }
        return errorCode[0];
    }


    private boolean isVerifyByConfig() {
        return true;
    }

    /**
     * 从所有app中得到token.pro文件
     *
     * @param pid
     */
    private ClientToken readClientTokenFromClient(int uid, int pid) {
        ClientToken cToken = null;
        InputStream in = null;
        try {
            // The package is looked up from uid and pid through PkgInfoCache rather than taken
            // from pkgName; if the provider check passes, the token comes from that provider,
            // otherwise from the package's token.pro asset.
            String pkg = PkgInfoCache.getInstance().getPkgName(uid,pid);
            if (isSafeBoxProviderExist(context, pkg)) {
                in = getTokenISBySafetyBox(pkg, pid);
            } else {
                // CONTEXT_IGNORE_SECURITY lets this app open another package's context so it can
                // read that package's assets.
                Context cxt = context.createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY);
                in = cxt.getAssets().open(TOKEN_FILE_NAME);
            }
            if (in != null) {
                InputStreamReader reader = new InputStreamReader(in);
                cToken = new Gson().fromJson(reader, ClientToken.class);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
        } finally {
            // The stream from either source is closed here, after parsing.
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
     * 判断包名是否有保险箱
     *
     * @param pkgName
     * @return
     */
    private boolean isSafeBoxProviderExist(Context context, String pkgName) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            return false;
        }
        boolean isExist = false;
        ContentResolver contentResolver = context.getContentResolver();
        ContentProviderClient contentProviderClient = null;
        Uri uri = Uri.parse("content://" + pkgName + ".TokenProvider");
        try {
            contentProviderClient = contentResolver.acquireContentProviderClient(uri);
            if (contentProviderClient != null) {
                //是否是debug包
                boolean isDebug = isApkInDebug(context);
                if (isDebug) {
                    isExist = true;
                } else {
                    //判断与保险箱的签名是否相同
                    boolean isSignEqual = isSignEqual(context, pkgName);
                    if (isSignEqual) {
                        isExist = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (contentProviderClient != null) {
                // The acquired client is released even when the checks throw.
                contentProviderClient.release();
            }
        }
        Log.e(TAG, "pkgName check " + pkgName + " safebox = " + isExist);
        return isExist;
    }

    /**
     * 判断是否为debug包
     *
     * @param context
     * @return
     */
    private boolean isApkInDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 判断两个app的签名是否一致
     *
     * @param context
     * @param otherApkPkgName
     * @return
     */
    private boolean isSignEqual(Context context, String otherApkPkgName) {
        PackageManager pm = context.getPackageManager();
        // checkSignatures compares this app's signing certificates with the other package's; only
        // an exact SIGNATURE_MATCH counts.
        int i = pm.checkSignatures(context.getPackageName(), otherApkPkgName);
        return i == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * 将保险箱中的token.pro文件，封装到inputstream流中
     *
     * @param pkg
     * @param pid
     * @return
     */
    private InputStream getTokenISBySafetyBox(String pkg, int pid) throws IOException {
        InputStream is = null;
        ContentResolver resolver = context.getContentResolver();
        String providerString = pkg + ".TokenProvider";
        Uri uri = Uri.parse("content://" + providerString);
        // Calls the provider's getToken method with the caller's pid as a decimal string; a null
        // bundle or a nonzero ret gives a null stream.
        Bundle result = resolver.call(uri, "getToken", pid + "", null);
        if (result != null) {
            int ret = result.getInt("ret");
            if (ret == 0) {
                String KEY_ByteArray_tokenBytes = "tokenBytes";
                String KEY_Parcelable_tokenFd = "tokenFd";
                // Inline bytes take precedence over a file descriptor when both are present.
                if (result.containsKey(KEY_ByteArray_tokenBytes)) {
                    byte[] tokenBytes = result.getByteArray(KEY_ByteArray_tokenBytes);
                    is = new ByteArrayInputStream(tokenBytes);
                } else if (result.containsKey(KEY_Parcelable_tokenFd)) {
                    AssetFileDescriptor fd = result.getParcelable(KEY_Parcelable_tokenFd);
                    if (fd != null) {
                        is = fd.createInputStream();
                    }
                }
            }
        }
        return is;
    }

    /**
     * 获取证书公钥
     *
     * @return
     */
    private byte[] getPubKey() {
        byte[] certBytes = null;
        String certPath = "auth.cer";
        // auth.cer is read from this app's own assets; if it is missing or cannot be parsed, the
        // method returns null.
        byte[] certBytesTmp = AssetsUtil.getFileContent(context, certPath);
        if (certBytesTmp != null) {
            XCT_CERT_INFO certInfo = new XCT_CERT_INFO();
            int ret = XDJACrypto.getInstance().GetCertInfo(certBytesTmp, certBytesTmp.length, certInfo);
            if (ret == 0) {
                // Copies from index 1 up to pubkeyLen, dropping the first byte: a pubkeyLen of 65
                // gives a 64-byte key.
                certBytes = Arrays.copyOfRange(certInfo.pubkey, 1, certInfo.getPubkeyLen());
            }
        }
        return certBytes;
    }

    /**
     * 获取token签名原始数据
     *
     * @param clientToken
     * @return
     */
    private byte[] getSrcData(ClientToken clientToken) {
        int suit = clientToken.getToken_data().getSuit();
        String appid = clientToken.getToken_data().getAppID();
        String pkgName = clientToken.getToken_data().getPackageName();
        String contentForSign;
        // A suit of 0 is left out of the signed text: appid A1 and package com.x give "A1||com.x",
        // while suit 2 gives "A1||com.x||2".
        if (suit == 0) {
            contentForSign = appid + "||" + pkgName;
        } else {
            contentForSign = appid + "||" + pkgName + "||" + suit;
        }
        // getBytes uses the platform default charset.
        return contentForSign.getBytes();
    }

    /**
     * 验证包名
     *
     * @return
     */
    private boolean judgePkg(String pkgName, ClientToken clientToken) {
        // Requires an exact string match; a null caller package name fails.
        if (pkgName != null && pkgName.equals(clientToken.getToken_data().getPackageName())) {
            return true;
        }
        return false;
    }

    /**
     * 错误码的转换
     *
     * @param errorCode
     * @return
     */
    private int convertErrorCode(int errorCode) {
        // Codes other than these three pass through unchanged, so raw server codes can reach
        // onError.
        if (errorCode == 16897) {
            errorCode = -8;     //服务器验证时APPID失效
        } else if (errorCode == 16898) {
            errorCode = -7;     //服务器验证时PKGNAME不匹配
        } else if (errorCode == 16899) {
            errorCode = -9;     //Token CA签名认证失败
        }
        return errorCode;
    }

    /**
     * 验证包名线程回调接口
     */
    public interface IThreadCallback {
        /**
         * Sent to onStatus before the token check and before the server check, respectively.
         */
        int START_VERIFY_PKG_TOKEN = 1;
        int START_VERIFY_BY_SERVER = 2;

        /**
         * 直接返回appId
         *
         * @param appId
         */
        void onSuccess(String appId);

        /**
         * 返回错误码
         *
         * @param errorCode
         */
        void onError(int errorCode);

        /**
         * 验证进度
         *
         * @param status
         */
        void onStatus(int status);
    }
}
