/*
 * Parsed info of a successful login: it inherits code, state and expires_in from
 * GetAuthCodeResponse and adds tokens, user identity, sn, authorizeId and sessionId. Gson fills
 * inherited fields as well, so one parse yields both the auth code and the user data.
 * CertLoginManager builds it by re-serializing the generic info, then passes it to UserInfoUtil
 * and CallbackAppUtil.
 */
package com.ralvalor.uniteauth.data.net.model;

/**
 * 登录的返回信息：授权码及用户信息
 */
public class LoginResponse extends GetAuthCodeResponse {

    private String access_token;
    private String id_token;
    private String sub;
    private String userName;
    private String nickname;
    /**
     * Zero when the server leaves it out.
     */
    private int idpId;
    private String sn;
    private String authorizeId;
    private String sessionId;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getId_token() {
        return id_token;
    }

    public void setId_token(String id_token) {
        this.id_token = id_token;
    }

    public String getSub() {
        return sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getIdpId() {
        return idpId;
    }

    public void setIdpId(int idpId) {
        this.idpId = idpId;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getAuthorizeId() {
        return authorizeId;
    }

    public void setAuthorizeId(String authorizeId) {
        this.authorizeId = authorizeId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
