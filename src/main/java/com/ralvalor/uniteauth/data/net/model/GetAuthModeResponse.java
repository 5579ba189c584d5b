/*
 * Parsed info of an auth-mode reply, telling how the calling app may sign users in and how it is
 * registered. authMode and machineAuthMode stay raw strings for later code to interpret; appName
 * through appCertFingerprint describe the registered app. The int fields default to 0 when the
 * server omits them.
 */
package com.ralvalor.uniteauth.data.net.model;

/**
 * 获取认证方式的返回信息（authMode、machineAuthMode 取值见 AuthMode、MachineAuthMode）
 */
public class GetAuthModeResponse {

    private String authMode;
    private String machineAuthMode;
    /**
     * Zero when absent, so a 0 from the server can't be told apart from a missing value; the same
     * holds for prompt and openPlatform.
     */
    private int idpId;
    private int prompt;
    private int openPlatform;
    private String appName;
    private String appIconUrl;
    private String appScheme;
    private String appPackageName;
    private String appCertFingerprint;

    public String getAuthMode() {
        return authMode;
    }

    public void setAuthMode(String authMode) {
        this.authMode = authMode;
    }

    public String getMachineAuthMode() {
        return machineAuthMode;
    }

    public void setMachineAuthMode(String machineAuthMode) {
        this.machineAuthMode = machineAuthMode;
    }

    public int getIdpId() {
        return idpId;
    }

    public void setIdpId(int idpId) {
        this.idpId = idpId;
    }

    public int getPrompt() {
        return prompt;
    }

    public void setPrompt(int prompt) {
        this.prompt = prompt;
    }

    public int getOpenPlatform() {
        return openPlatform;
    }

    public void setOpenPlatform(int openPlatform) {
        this.openPlatform = openPlatform;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppIconUrl() {
        return appIconUrl;
    }

    public void setAppIconUrl(String appIconUrl) {
        this.appIconUrl = appIconUrl;
    }

    public String getAppScheme() {
        return appScheme;
    }

    public void setAppScheme(String appScheme) {
        this.appScheme = appScheme;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public String getAppCertFingerprint() {
        return appCertFingerprint;
    }

    public void setAppCertFingerprint(String appCertFingerprint) {
        this.appCertFingerprint = appCertFingerprint;
    }
}
