/*
 * Holds, in one process-wide instance, the auth-mode response fetched for the calling app,
 * together with that app's name and icon, and answers questions about them. saveAuthModeResponse
 * replaces the whole response, resets the name from it and sets the icon to null, so an icon set
 * earlier must be set again afterwards. Until a response is saved, queries read a freshly
 * constructed GetAuthModeResponse. Mode fields are comma-separated lists matched by whole entry,
 * and every read of the response is synchronized so it can't interleave with a save.
 */
package com.ralvalor.uniteauth.utils;

import android.graphics.drawable.Drawable;

import com.ralvalor.uniteauth.bean.MachineAuthMode;
import com.ralvalor.uniteauth.data.net.model.GetAuthModeResponse;

import java.util.Arrays;

/**
 * 当前调用方应用的认证方式（云端获取，保存在内存中），以及应用名称和图标
 */
public class AuthModeUtil {

    private static final AuthModeUtil instance = new AuthModeUtil();

    private GetAuthModeResponse authModeResponse = new GetAuthModeResponse();
    private String appName;
    private Drawable appIcon;

    private AuthModeUtil() {
    }

    public static AuthModeUtil getInstance() {
        return instance;
    }

    /**
     * A null response is ignored and reported as false, leaving the previous response, name and
     * icon unchanged.
     */
    public synchronized boolean saveAuthModeResponse(GetAuthModeResponse response) {
        if (response == null) {
            return false;
        }
        authModeResponse = response;
        appName = response.getAppName();
        appIcon = null;
        return true;
    }

    public synchronized boolean isCertAuthMode() {
        // String.valueOf turns a null auth mode into the text "null", so split never sees null.
        // Entries are matched whole and are not trimmed: "a,b" gives ["a", "b"], but "a, b" gives
        // ["a", " b"].
        return Arrays.asList(String.valueOf(authModeResponse.getAuthMode()).split(",")).contains(UacConstant.AUTH_MODE_CERT);
    }

    public synchronized boolean isUserPwdAuthMode() {
        return Arrays.asList(String.valueOf(authModeResponse.getAuthMode()).split(",")).contains(UacConstant.AUTH_MODE_USER_PWD);
    }

    public boolean isSupportFingerprintLogin() {
        return isSupportMachineAuthMode(MachineAuthMode.Fingerprint);
    }

    public boolean isSupportGestureLogin() {
        return isSupportMachineAuthMode(MachineAuthMode.Gesture);
    }

    private synchronized boolean isSupportMachineAuthMode(MachineAuthMode mode) {
        String machineAuthMode = authModeResponse.getMachineAuthMode();
        // Unlike the auth mode, a null machine mode is checked explicitly and means no machine
        // login is supported.
        return machineAuthMode != null && Arrays.asList(machineAuthMode.split(",")).contains(mode.getFlag());
    }

    public synchronized boolean isOpenPlatformApp() {
        // Only the value 1 marks an open-platform app; any other value, including a default 0,
        // returns false.
        return authModeResponse.getOpenPlatform() == 1;
    }

    /**
     * 本地保存的用户来自不同的IDP（无本地用户时为false）
     */
    public synchronized boolean isDifferentIdp() {
        int userIdpId = UserInfoUtil.getInstance().getIdpId();
        // UserInfoUtil reports -1 when no local user's IdP is known, and that case counts as not
        // different.
        return userIdpId != -1 && userIdpId != authModeResponse.getIdpId();
    }

    public synchronized int getPrompt() {
        return authModeResponse.getPrompt();
    }

    public synchronized String getAppScheme() {
        return authModeResponse.getAppScheme();
    }

    public synchronized String getAppPackageName() {
        return authModeResponse.getAppPackageName();
    }

    public synchronized String getAppCertFingerprint() {
        return authModeResponse.getAppCertFingerprint();
    }

    public synchronized String getAppIconUrl() {
        return authModeResponse.getAppIconUrl();
    }

    public synchronized String getAppName() {
        return appName;
    }

    public synchronized void setAppName(String appName) {
        this.appName = appName;
    }

    public synchronized Drawable getAppIcon() {
        return appIcon;
    }

    public synchronized void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }
}
