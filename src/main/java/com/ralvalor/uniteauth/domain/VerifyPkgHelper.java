/*
 * Decides whether a calling app may use the service and, if so, returns its app ID. verifyPkg
 * loads the caller's token JSON, either from the caller's TokenProvider content provider when one
 * exists or from token.pro in the caller's assets. It then reads the caller's certificate
 * fingerprint, checks the static caches, and verifies the token's package name and signature
 * against a public key from auth.cer. Finally it asks the server to confirm the fingerprint.
 * Results are shared across all instances through three static maps: successes keyed by package
 * name plus uid, and failures keyed by uid#pid. judgePkg reads isSafeBoxInnerApp, which only
 * verifyPkg sets, so verifyPkg must run first.
 */
package com.ralvalor.uniteauth.domain;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ralvalor.crypto.XDJACrypto;
import com.ralvalor.uniteauth.bean.ClientToken;
import com.ralvalor.uniteauth.data.ApiGen;
import com.ralvalor.uniteauth.data.net.model.CheckPkgRequest;
import com.ralvalor.uniteauth.data.net.model.ErrInfoBean;
import com.ralvalor.uniteauth.data.net.model.UASResponseBean;
import com.ralvalor.uniteauth.utils.AssetsUtil;
import com.ralvalor.uniteauth.utils.CertFingerUtil;
import com.ralvalor.uniteauth.utils.ErrorCodeUtil;
import com.ralvalor.uniteauth.utils.VerifyTokenUtil;
import com.ralvalor.xdjacrypto.XCT_CERT_INFO;

import it.sauronsoftware.base64.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;

public class VerifyPkgHelper {
    private Context context;
    private static final String TAG = "VerifyPkgThreadTag";
    private int callingUid;
    private int callingPid;
    private String pkgName;
    /**
     * Set in verifyPkg from the caller's installed package; compared with the cached fingerprint
     * and sent to the server for confirmation.
     */
    private String pkgCertFinger;
    /**
     * True when the caller exposes a TokenProvider. This switches the token source and makes
     * judgePkg skip the package-name comparison.
     */
    private boolean isSafeBoxInnerApp;
    /**
     * 验证成功信息缓存，key:包名+uid; value：应用签名信息
     */
    private static HashMap<String, String> verifySuccessMap = new HashMap<>();

    /**
     * 验证成功信息缓存，key:包名+uid; value：应用app id信息
     */
    private static HashMap<String, String> verifySuccessAppIdMap = new HashMap<>();

    /**
     * 验证失败信息缓存，key:uid+pid; value: 错误码
     */
    private static HashMap<String, Integer> verifyFailMap = new HashMap<>();

    /**
     * Asset name read from inside the caller's own package when it has no TokenProvider.
     */
    private static final String TOKEN_FILE_NAME = "token.pro";

    public VerifyPkgHelper(Context context, Bundle bundle) {
        // Prefers the application context, falling back to the given one when
        // getApplicationContext returns null.
        this.context = context.getApplicationContext();
        if(this.context == null) {
            this.context = context;
        }
        // Bundle.getInt gives 0 for an absent key, so a bundle without these keys yields uid 0 and
        // pid 0, and pkgName becomes null.
        this.callingUid = bundle.getInt("uid");
        this.callingPid = bundle.getInt("pid");
        this.pkgName = bundle.getString("pkgName");
    }

    public Pair<Integer, String> verifyPkg() {
        Log.d(TAG, "uid:" + callingUid + " pid:" + callingPid + " pkgName: " + pkgName);
        // Must be computed before the token is loaded and before judgePkg runs, since both depend
        // on it.
        isSafeBoxInnerApp = isSafeBoxProviderExist(context, pkgName);
        ClientToken clientToken;
        if (isSafeBoxInnerApp) {
            clientToken = getClientTokenFromSafetyBox(pkgName, callingPid);
        } else {
            clientToken = getClientTokenFromApp(pkgName);
        }
        pkgCertFinger = CertFingerUtil.getCertFingerStr(context, pkgName);

        Log.d(TAG, "pkgCertFinger = " + pkgCertFinger);


        if (!isVerifyByConfig()) {
            String appId = verifySuccessAppIdMap.get(getSuccessMapKey());
            if (TextUtils.isEmpty(appId)) {
                if (clientToken == null) {
                    return new Pair<Integer, String>(-6, appId);
                }
                appId = clientToken.getToken_data().getAppID();
                cacheVerifySuccess(pkgCertFinger, appId);
            }
            return new Pair<Integer, String>(0, appId);
        }

        // A success-cache hit needs the stored fingerprint to equal the current one, so an app
        // reinstalled under the same name and uid with a different certificate is verified again.
        if (verifySuccessMap.containsKey(getSuccessMapKey())) {
            if (verifySuccessMap.get(getSuccessMapKey()).equals(pkgCertFinger)) {
                String appId = verifySuccessAppIdMap.get(getSuccessMapKey());
                if (!TextUtils.isEmpty(appId)) {
                    return new Pair<Integer, String>(0, appId);
                }
            }
        }
        // Cached failures are returned to the same uid and pid without re-checking; a new process
        // gets a new pid and is checked afresh.
        if (verifyFailMap.containsKey(getFailMapKey())) {
            int ret = verifyFailMap.get(getFailMapKey());
            return new Pair<Integer, String>(ret, "");
        }

        int ret = verifyPkgAndToken(pkgName, clientToken);
        if (ret != 0) {
            cacheVerifyFail(ret);
            return new Pair<Integer, String>(ret, "");
        }

        // Server failures are not cached, so errors such as network failures are retried on the
        // next call.
        ret = verifyPkgByServer(clientToken, pkgCertFinger);
        if (ret != 0) {
            return new Pair<Integer, String>(ret, "");
        }

        String appId = clientToken.getToken_data().getAppID();
        // Success is cached only after both the local checks and the server check pass.
        cacheVerifySuccess(pkgCertFinger, appId);
        return new Pair<Integer, String>(0, appId);
    }

    /**
     * 缓存校验失败信息
     *
     * @param ret
     */
    private void cacheVerifyFail(int ret) {
        String key = getFailMapKey();
        verifyFailMap.put(key, ret);
    }


    /**
     * 缓存验证成功信息
     *
     * @param pkgCertFinger
     * @param appId
     */
    private void cacheVerifySuccess(String pkgCertFinger, String appId) {
        verifySuccessMap.put(getSuccessMapKey(), pkgCertFinger);
        verifySuccessAppIdMap.put(getSuccessMapKey(), appId);
    }

    /**
     * 获取校验失败map的key
     *
     * @return
     */
    private String getFailMapKey() {
        // For example, uid 10123 and pid 4567 give "10123#4567".
        return callingUid + "#" + callingPid;
    }

    /**
     * 获取校验成功map的key
     *
     * @return
     */
    private String getSuccessMapKey() {
        // Joined with no separator: "com.example.app" and uid 10123 give "com.example.app10123".
        return pkgName + callingUid;
    }

    /**
     * 验证token和包名
     *
     * @return 错误码
     */
    private int verifyPkgAndToken(String callingPkgName, ClientToken clientToken) {
        // A missing token and a failed signature both map to -6, so the caller cannot tell them
        // apart.
        if (clientToken == null) {
            return -6;
        }
        //验证包名
        if (!judgePkg(callingPkgName, clientToken)) {
            return -7;
        }

        // 验证token.pro签名
        byte[] srcData = getSrcData(clientToken);
        // Null when auth.cer is absent or cannot be parsed; it is passed to signVerify as is.
        byte[] pubKey = getPubKey();
        byte[] signData = Base64.decode(clientToken.getSignature().getBytes());
        int ret = VerifyTokenUtil.signVerify(srcData, signData, pubKey);
        if (ret != 0)
            return -6;
        return 0;
    }

    /**
     * 验证包签名，即包签名与服务器端是否一致
     *
     * @param clientToken
     * @return 错误码
     */
    private int verifyPkgByServer(ClientToken clientToken, String pkgCertFinger) {
        String appId = clientToken.getToken_data().getAppID();
        // The package name sent to the server comes from the token, while the fingerprint comes
        // from the caller's installed package.
        String pkgName = clientToken.getToken_data().getPackageName();
        CheckPkgRequest checkPkgRequest = new CheckPkgRequest();
        checkPkgRequest.setPkgName(pkgName);
        checkPkgRequest.setPkgSign(pkgCertFinger);
        try {
            UASResponseBean uasResponseBean = ApiGen.getUnitAuthApi().checkPkgSign(appId, checkPkgRequest);
            boolean isSuccess = uasResponseBean.isIsSuccess();
            if (isSuccess) {
                return 0;
            } else {
                // The info payload is untyped, so it is serialized back to JSON and re-read as
                // ErrInfoBean to reach errCode.
                Gson gson = new Gson();
                String infoJson = gson.toJson(uasResponseBean.getInfo());
                ErrInfoBean errInfoBean = gson.fromJson(infoJson, ErrInfoBean.class);
                return convertErrorCode(errInfoBean.getErrCode());
            }
        } catch (Exception e) {
            // Any exception from the request, including network errors, is turned into a local
            // code by ErrorCodeUtil.
            return ErrorCodeUtil.getErrorCode(e);
        }
    }


    private boolean isVerifyByConfig() {
        return true;
    }

    private boolean isSafeBoxProviderExist(Context context, String pkgName) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            return false;
        }
        // For example, package "com.example.app" gives the authority
        // "com.example.app.TokenProvider".
        String auth = pkgName + ".TokenProvider";
        String scheme = "content";
        boolean isExist = false;

        Uri uri = Uri.parse(scheme + "://" + auth);
        ContentResolver contentResolver = context.getContentResolver();
        ContentProviderClient contentProviderClient = null;
        try {
            // Returns null when no provider has that authority. Only existence matters here, so
            // the client is closed straight away.
            contentProviderClient = contentResolver.acquireContentProviderClient(uri);
            isExist = contentProviderClient != null;
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            if (contentProviderClient != null) {
                contentProviderClient.close();
            }
        }
        Log.d(TAG, "pkgName check " + pkgName + " safety box = " + isExist);
        return isExist;
    }

    private ClientToken getClientTokenFromSafetyBox(String pkgName, int pid) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://" + pkgName + ".TokenProvider");
        // The caller's pid is passed as the call argument, letting the provider choose the token
        // for that process.
        String tag = "" + pid;
        Bundle data = cr.call(uri, "getToken", tag, null);
        String tokenBytesStr = "tokenBytes";
        String tokenFdStr = "tokenFd";
        InputStream is = null;
        ClientToken clientToken = null;
        if (data != null) {
            // getInt gives 0 when "ret" is absent, so a reply without it still counts as success.
            int ret = data.getInt("ret");
            if (ret == 0) {
                // Inline bytes take precedence; a file descriptor is used only when "tokenBytes"
                // is absent.
                if (data.containsKey(tokenBytesStr)) {
                    byte[] tokenBytes = data.getByteArray(tokenBytesStr);
                    is = new ByteArrayInputStream(tokenBytes);
                } else if (data.containsKey(tokenFdStr)) {
                    AssetFileDescriptor assetFD = data.getParcelable(tokenFdStr);
                    if (assetFD != null) {
                        try {
                            is = assetFD.createInputStream();
                        } catch (IOException e) {
                            Log.e(TAG, Log.getStackTraceString(e));
                        }
                    }
                }
            }
        }
        // Parse errors are logged and leave clientToken null, which verifyPkgAndToken later
        // reports as -6.
        if (is != null) {
            InputStreamReader isr = new InputStreamReader(is);
            Gson gson = new Gson();
            try {
                clientToken = gson.fromJson(isr, ClientToken.class);
            } catch (JsonParseException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
        }
        return clientToken;
    }

    private ClientToken getClientTokenFromApp(String pkgName) {
        ClientToken clientToken = null;
        InputStream is = null;
        try {
            // Opens token.pro from the caller's own package assets. Any failure (unknown package,
            // missing file, bad JSON) is logged and yields null.
            Context cxt = context.createPackageContext(pkgName, Context.CONTEXT_IGNORE_SECURITY);
            is = cxt.getAssets().open(TOKEN_FILE_NAME);
            InputStreamReader isr = new InputStreamReader(is);
            Gson gson = new Gson();
            clientToken = gson.fromJson(isr, ClientToken.class);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
        }
        return clientToken;
    }


    private byte[] getPubKey() {
        byte[] certBytes = null;
        String certPath = "auth.cer";
        // auth.cer is read from this app's own assets, not the caller's.
        byte[] certBytesTmp = AssetsUtil.getFileContent(context, certPath);
        if (certBytesTmp != null && certBytesTmp.length > 0) {
            XCT_CERT_INFO certInfo = new XCT_CERT_INFO();
            int ret = XDJACrypto.getInstance().GetCertInfo(certBytesTmp, certBytesTmp.length, certInfo);
            if (ret == 0) {
                // Skips the first byte of the pubkey buffer, so a getPubkeyLen of 65 yields 64 key
                // bytes.
                certBytes = Arrays.copyOfRange(certInfo.pubkey, 1, certInfo.getPubkeyLen());
            }
        }
        return certBytes;
    }

    private byte[] getSrcData(ClientToken clientToken) {
        int suit = clientToken.getToken_data().getSuit();
        String appId = clientToken.getToken_data().getAppID();
        String packageName = clientToken.getToken_data().getPackageName();
        String srcDataStr;
        // For example, appId "A1" and package "com.x" give "A1||com.x" when suit is 0, and
        // "A1||com.x||2" when suit is 2.
        if (suit == 0) {
            srcDataStr = appId + "||" + packageName;
        } else {
            srcDataStr = appId + "||" + packageName + "||" + suit;
        }
        return srcDataStr.getBytes();
    }


    private boolean judgePkg(String pkgName, ClientToken clientToken) {
        // For provider-backed apps, the token's package name is not compared with the caller's
        // reported name.
        if (isSafeBoxInnerApp) {
            return true;
        }
        return pkgName.equals(clientToken.getToken_data().getPackageName());
    }

    /**
     * 将服务器端错误码转换为本地错误码
     */
    private int convertErrorCode(int errorCode) {
        int ret;
        // Three server codes map to local codes; the middle one maps to -7, the same code as a
        // local package mismatch. Any other code is returned unchanged.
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
