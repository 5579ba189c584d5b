/*
 * Process-wide singleton holding the session id, its timestamp and the Soter-support flag. The
 * constructor loads all three once, after which getters answer from memory and each setter updates
 * memory and then hands the value to UacPreferencesUtil. Every accessor synchronizes on the
 * instance, so a flag set on the Soter init thread is visible to later readers on other threads.
 */
package com.ralvalor.uniteauth.data.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvalor.uniteauth.ApplicationContext;
import com.ralvalor.uniteauth.utils.UacPreferencesUtil;

/**
 * 应用的偏好设置：会话id及其时间戳、是否支持Tencent Soter。
 * 值经UacPreferencesUtil加密保存（异步写入），内存中保留当前值。
 */
public class UacPreference {

    private static final String PREFERENCE_NAME = "uac_preference";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_SESSION_ID_TIMESTAMP = "session_id_timestamp";
    private static final String KEY_SUPPORT_TENCENT_SOTER = "support_tencent_soter";

    private static UacPreference instance;

    private final SharedPreferences preferences;
    private String sessionId;
    private long sessionIdTimestamp;
    private boolean supportTencentSoter;

    public static synchronized UacPreference getInstance() {
        if (instance == null) {
            instance = new UacPreference();
        }
        return instance;
    }

    /**
     * Needs ApplicationContext.getContext to be set, so the first getInstance must follow
     * Application.onCreate; the Soter flag falls back to false when it was never stored.
     */
    private UacPreference() {
        preferences = ApplicationContext.getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        sessionId = UacPreferencesUtil.getStringValue(preferences, KEY_SESSION_ID);
        sessionIdTimestamp = UacPreferencesUtil.getLongValue(preferences, KEY_SESSION_ID_TIMESTAMP);
        supportTencentSoter = UacPreferencesUtil.getBooleanValue(preferences, KEY_SUPPORT_TENCENT_SOTER, false);
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    public synchronized void setSessionId(String sessionId) {
        // A null argument is normalized to an empty string, so getSessionId never returns null
        // after any set.
        this.sessionId = sessionId == null ? "" : sessionId;
        UacPreferencesUtil.setValue(preferences, KEY_SESSION_ID, this.sessionId);
    }

    public synchronized long getSessionIdTimestamp() {
        return sessionIdTimestamp;
    }

    /**
     * The caller chooses the timestamp's unit; nothing here compares it with the clock.
     */
    public synchronized void setSessionIdTimestamp(long timestamp) {
        sessionIdTimestamp = timestamp;
        UacPreferencesUtil.setValue(preferences, KEY_SESSION_ID_TIMESTAMP, timestamp);
    }

    public synchronized boolean isSupportTencentSoter() {
        return supportTencentSoter;
    }

    /**
     * Called from ApplicationContext.initSoter, which runs on an IO thread at startup.
     */
    public synchronized void setSupportTencentSoter(boolean support) {
        supportTencentSoter = support;
        UacPreferencesUtil.setValue(preferences, KEY_SUPPORT_TENCENT_SOTER, support);
    }
}
