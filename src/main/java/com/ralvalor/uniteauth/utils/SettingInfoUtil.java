/*
 * Keeps the fingerprint, gesture and privacy-protection settings in one in-memory SettingInfo. It
 * is loaded from its preferences file on the first getInstance and written back as Gson JSON
 * through UacPreferencesUtil after each change. Every public method is synchronized, so a change
 * and its save run together. Null stored fields are read as defaults: false for the enabled flags,
 * "" for ids, 0 for timestamps and the interval, and true for the recommendation flag. Fingerprint
 * ids build up as a comma-separated list, and disabling fingerprint login clears the whole list.
 */
package com.ralvalor.uniteauth.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.ralvalor.uniteauth.ApplicationContext;
import com.ralvalor.uniteauth.R;
import com.ralvalor.uniteauth.data.local.SettingInfo;

import java.util.Arrays;

/**
 * 指纹、手势登录及隐私保护的设置（SettingInfo以JSON加密保存）。写入是异步的，读取以内存中的值为准。
 */
public class SettingInfoUtil {

    private static final String PREFERENCE_NAME = "uac_setting_info";
    private static final String KEY_SETTING_INFO = "setting_info";

    private static SettingInfoUtil instance;

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();
    private SettingInfo settingInfo;

    public static synchronized SettingInfoUtil getInstance() {
        if (instance == null) {
            instance = new SettingInfoUtil();
        }
        return instance;
    }

    private SettingInfoUtil() {
        preferences = ApplicationContext.getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // When the stored value is null or empty, fromJson returns null and a default SettingInfo
        // is used instead.
        settingInfo = gson.fromJson(UacPreferencesUtil.getStringValue(preferences, KEY_SETTING_INFO), SettingInfo.class);
        if (settingInfo == null) {
            settingInfo = new SettingInfo();
        }
    }

    private void save() {
        UacPreferencesUtil.setValue(preferences, KEY_SETTING_INFO, gson.toJson(settingInfo));
    }

    /**
     * Maps an unset timestamp to 0, so a feature that was never locked reads as locked at the
     * epoch.
     */
    private static long value(Long value) {
        return value == null ? 0L : value;
    }

    public synchronized boolean isFingerprintLoginEnabled() {
        return Boolean.TRUE.equals(settingInfo.getFingerprintLoginEnabled());
    }

    public synchronized boolean isGestureLoginEnabled() {
        return Boolean.TRUE.equals(settingInfo.getGestureLoginEnabled());
    }

    /**
     * 开启指纹登录，fid为录入的指纹
     */
    public synchronized void enableFingerprintLogin(String fid) {
        settingInfo.setFingerprintLoginEnabled(true);
        // setFingerprintId saves, so enabling and adding the id are persisted in one write. An
        // empty fid enables login without adding an id.
        setFingerprintId(fid);
    }

    /**
     * 开启手势登录，gesturePwd为手势的SHA1
     */
    public synchronized void enableGestureLogin(String gesturePwd) {
        settingInfo.setGestureLoginEnabled(true);
        settingInfo.setGesturePwd(gesturePwd);
        save();
    }

    public synchronized void disableFingerprintLogin() {
        settingInfo.setFingerprintLoginEnabled(false);
        // Every fingerprint id is dropped, not just one, so re-enabling starts from an empty list.
        settingInfo.setFingerprintId("");
        save();
    }

    public synchronized void disableGestureLogin() {
        settingInfo.setGestureLoginEnabled(false);
        settingInfo.setGesturePwd("");
        save();
    }

    /**
     * 已添加的指纹id，以","分隔
     */
    public synchronized String getFingerprintId() {
        String fingerprintId = settingInfo.getFingerprintId();
        return fingerprintId == null ? "" : fingerprintId;
    }

    /**
     * fid是否为已添加的某一个指纹id（整个id相同）
     */
    public synchronized boolean containsFingerprintId(String fid) {
        // Matches whole entries: with "3,12" stored, "1" is not contained but "12" is. With
        // nothing stored the list is [""], so only an empty fid matches.
        return Arrays.asList(getFingerprintId().split(",")).contains(fid);
    }

    /**
     * 添加一个指纹id（空的fid不添加）
     */
    public synchronized void setFingerprintId(String fid) {
        String fingerprintId = getFingerprintId();
        // For example, with "3" stored, adding "7" gives "3,7", and adding "7" again leaves the
        // list unchanged. save still runs when nothing changed.
        if (!fid.isEmpty() && !containsFingerprintId(fid)) {
            settingInfo.setFingerprintId(fingerprintId.isEmpty() ? fid : fingerprintId + "," + fid);
        }
        save();
    }

    public synchronized boolean checkGesturePwd(String gesturePwd) {
        String saved = settingInfo.getGesturePwd();
        // A null or empty saved value never matches, so a disabled gesture, stored as "", can't be
        // passed with empty input.
        return saved != null && !saved.isEmpty() && saved.equals(gesturePwd);
    }

    /**
     * 登录成功后是否推荐开启指纹/手势登录
     */
    public synchronized boolean isRecommendFingerprintAndGesture() {
        // Only an explicit false turns the recommendation off; null counts as true.
        return !Boolean.FALSE.equals(settingInfo.getRecommendFingerprintAndGesture());
    }

    public synchronized void setRecommendFingerprintAndGesture(boolean recommend) {
        settingInfo.setRecommendFingerprintAndGesture(recommend);
        save();
    }

    public synchronized long getGestureLockedTimestamp() {
        return value(settingInfo.getGestureLockedTimestamp());
    }

    public synchronized void setGestureLockedTimestamp(long timestamp) {
        settingInfo.setGestureLockedTimestamp(timestamp);
        save();
    }

    public synchronized long getFingerprintLockedTimestamp() {
        return value(settingInfo.getFingerprintLockedTimestamp());
    }

    public synchronized void setFingerprintLockedTimestamp(long timestamp) {
        settingInfo.setFingerprintLockedTimestamp(timestamp);
        save();
    }

    /**
     * 隐私保护是否超时：超时（或间隔为0）时指纹、手势登录需要再次验证
     */
    public synchronized boolean isPrivacyProtectTimeout() {
        int interval = getPrivacyProtectInterval();
        // The interval is in minutes. With a 5-minute interval, a last timestamp 4 minutes ago
        // gives false and one 5 or more minutes ago gives true. An unset timestamp reads as 0, so
        // the first check is true, and an interval of 0 always times out.
        return interval == 0
                || System.currentTimeMillis() - value(settingInfo.getPrivacyProtectTimestamp()) >= interval * 60 * 1000L;
    }

    public synchronized void updatePrivacyProtectTimestamp() {
        settingInfo.setPrivacyProtectTimestamp(System.currentTimeMillis());
        save();
    }

    /**
     * Not synchronized itself, but its only callers are synchronized methods of this instance.
     */
    private int getPrivacyProtectInterval() {
        Integer interval = settingInfo.getPrivacyProtectInterval();
        return interval == null ? 0 : interval;
    }

    /**
     * @param interval 隐私保护间隔（分钟），取值见 R.array.uac_privacy_protect_intervals
     */
    public synchronized void setPrivacyProtectInterval(int interval) {
        settingInfo.setPrivacyProtectInterval(interval);
        save();
    }

    public synchronized String getPrivacyProtectIntervalString() {
        Resources resources = ApplicationContext.getContext().getResources();
        // The two resource arrays are read in parallel by index, so they must have the same order
        // and a names array at least as long. An interval missing from the int array returns "".
        int[] intervals = resources.getIntArray(R.array.uac_privacy_protect_intervals);
        String[] names = resources.getStringArray(R.array.uac_privacy_protect_interval_names);
        for (int i = 0; i < intervals.length; i++) {
            if (intervals[i] == getPrivacyProtectInterval()) {
                return names[i];
            }
        }
        return "";
    }
}
