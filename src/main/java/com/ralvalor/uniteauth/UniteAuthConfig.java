/*
 * Loads a properties asset once per process and exposes typed readers with defaults for the
 * security-card PIN settings and the server address. The single instance is built lazily under the
 * class lock, preferring the application context. A missing or unreadable asset is only logged, so
 * every getter falls back to its default and getServerUrl returns null.
 */
package com.ralvalor.uniteauth;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

/**
 * 安全卡配置，读取 assets/uniteauth.properties
 */
public class UniteAuthConfig {
    private static final String TAG = "UniteAuthConfigTag";
    private static final String CONFIG_FILE = "uniteauth.properties";

    private static UniteAuthConfig instance;

    private final Properties properties = new Properties();

    private UniteAuthConfig(Context context) {
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            properties.load(in);
        } catch (Exception e) {
            Log.e(TAG, "read " + CONFIG_FILE + " failed", e);
        }
    }

    public static synchronized UniteAuthConfig getInstance(Context context) {
        if (instance == null) {
            instance = new UniteAuthConfig(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * 之前录入的PIN码当前是否可用
     */
    public boolean judgeInputPinFlag() {
        // Boolean.parseBoolean gives false for anything but "true" (any case), so a value such as
        // "yes" turns the flag off.
        return Boolean.parseBoolean(properties.getProperty("input_pin_flag", "true"));
    }

    /**
     * PIN码角色
     */
    public int getRole() {
        // The default applies only when the key is absent; a present non-numeric value makes
        // Integer.parseInt throw NumberFormatException, and the same holds for the other int
        // getters.
        return Integer.parseInt(properties.getProperty("role", "1"));
    }

    /**
     * 容器号
     */
    public int getContain() {
        return Integer.parseInt(properties.getProperty("contain", "0"));
    }

    /**
     * 证书类型：1 交换证书，2 签名证书
     */
    public int getCertType() {
        return Integer.parseInt(properties.getProperty("cert_type", "2"));
    }

    /**
     * 认证服务器地址
     */
    public String getServerUrl() {
        return properties.getProperty("server_url");
    }
}
