/*
 * Keeps the one local user in an in-memory UserInfo, saved back as Gson JSON after each change. It
 * is loaded on the first getInstance only if UacPreferencesUtil's signature check passes. The
 * session id and its timestamp live separately in UacPreference and are replaced whenever a user
 * is saved or cleared. The snChanged flag exists only in memory: while it is set, getAuthorizeId
 * returns "" even though the stored id remains, and saveUserInfo clears it. Getters turn null
 * fields into "" and a missing IdP id into -1.
 */
package com.ralvalor.uniteauth.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.ralvalor.uniteauth.ApplicationContext;
import com.ralvalor.uniteauth.data.local.UacPreference;
import com.ralvalor.uniteauth.data.local.UserInfo;
import com.ralvalor.uniteauth.data.net.model.LoginResponse;

/**
 * 本地保存的用户信息（UserInfo以JSON加密保存，带数字签名）及其会话。
 * 加载时校验签名，校验失败的用户不可信，被清除。写入是异步的，读取以内存中的值为准。
 */
public class UserInfoUtil {

    private static final String PREFERENCE_NAME = "uac_user_info";
    private static final String KEY_USER_INFO = "user_info";

    /**
     * 会话超时时间：30分钟
     */
    private static final long SESSION_ID_TIMEOUT = 30 * 60 * 1000L;

    private static UserInfoUtil instance;

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();
    private UserInfo userInfo;

    /**
     * 插入的安全卡与本地用户的SN不同：本地用户的authorizeId不再使用，下次卡登录保存的用户替换本地用户
     */
    private boolean snChanged;

    public static synchronized UserInfoUtil getInstance() {
        if (instance == null) {
            instance = new UserInfoUtil();
        }
        return instance;
    }

    private UserInfoUtil() {
        preferences = ApplicationContext.getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (UacPreferencesUtil.verifySign(preferences)) {
            // Reached only when the signature over the preferences verifies. A null from fromJson
            // falls through to the default object below.
            userInfo = gson.fromJson(UacPreferencesUtil.getStringValue(preferences, KEY_USER_INFO), UserInfo.class);
        } else {
            // 签名校验失败（或未保存过用户）：本地用户不可信
            UacPreferencesUtil.clear(preferences);
        }
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
    }

    private void save() {
        UacPreferencesUtil.setValue(preferences, KEY_USER_INFO, gson.toJson(userInfo));
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    public synchronized void saveUserInfo(LoginResponse response) {
        UserInfo newUserInfo = new UserInfo();
        newUserInfo.setUserName(nonNull(response.getUserName()));
        // 同一用户保留已保存的密码
        if (newUserInfo.getUserName().equals(getUserName())) {
            newUserInfo.setPassword(getPassword());
        }
        newUserInfo.setNickname(nonNull(response.getNickname()));
        newUserInfo.setSub(nonNull(response.getSub()));
        newUserInfo.setIdpId(response.getIdpId());
        newUserInfo.setSn(nonNull(response.getSn()));
        newUserInfo.setAuthorizeId(nonNull(response.getAuthorizeId()));
        userInfo = newUserInfo;
        // Saving a user ends the SN-changed state, so getAuthorizeId returns this user's
        // authorizeId again.
        snChanged = false;
        save();
        // Stores the new session id and stamps it with the current time, starting a fresh
        // 30-minute window.
        UacPreference.getInstance().setSessionId(response.getSessionId());
        updateSessionIdTimestamp();
    }

    public synchronized void clearUserInfo() {
        userInfo = new UserInfo();
        save();
        clearSessionId();
    }

    public synchronized String getUserName() {
        return nonNull(userInfo.getUserName());
    }

    public synchronized String getNickname() {
        return nonNull(userInfo.getNickname());
    }

    public synchronized String getPassword() {
        return nonNull(userInfo.getPassword());
    }

    public synchronized void setPassword(String password) {
        userInfo.setPassword(nonNull(password));
        save();
    }

    public synchronized String getSub() {
        return nonNull(userInfo.getSub());
    }

    public synchronized int getIdpId() {
        // -1 stands for no known IdP, and AuthModeUtil.isDifferentIdp treats it as not different.
        return userInfo.getIdpId() == null ? -1 : userInfo.getIdpId();
    }

    public synchronized String getSn() {
        return nonNull(userInfo.getSn());
    }

    public synchronized void setSnChanged(boolean snChanged) {
        this.snChanged = snChanged;
    }

    public synchronized String getAuthorizeId() {
        // Setting snChanged hides the stored authorizeId without deleting it, while
        // deleteAuthorizeId removes it from storage.
        return snChanged ? "" : nonNull(userInfo.getAuthorizeId());
    }

    public synchronized void deleteAuthorizeId() {
        userInfo.setAuthorizeId("");
        save();
    }

    /**
     * The session methods are not synchronized because they touch only UacPreference, never
     * userInfo.
     */
    public void clearSessionId() {
        UacPreference.getInstance().setSessionId("");
        UacPreference.getInstance().setSessionIdTimestamp(0);
    }

    public void updateSessionIdTimestamp() {
        UacPreference.getInstance().setSessionIdTimestamp(System.currentTimeMillis());
    }

    public boolean isSessionIdTimeout() {
        UacPreference preference = UacPreference.getInstance();
        // The comparison is strict, so a session exactly 30 minutes old still counts as live. An
        // empty id times out, and so does the timestamp 0 left by clearSessionId.
        return preference.getSessionId().isEmpty()
                || System.currentTimeMillis() - preference.getSessionIdTimestamp() > SESSION_ID_TIMEOUT;
    }
}
