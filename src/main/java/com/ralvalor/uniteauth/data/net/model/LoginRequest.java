/*
 * One request body shared by login and loginByAuthorizeId, holding the fields of every sign-in
 * mode; each caller fills only those its mode needs. Gson leaves null fields out of the JSON by
 * default, so unset fields never reach the server. CertLoginManager, for one, starts from
 * UserPwdLoginManager.newLoginRequest, adds the challenge through setChallenge, and then sets sn
 * and the Base64 signature from the card.
 */
package com.ralvalor.uniteauth.data.net.model;

public class LoginRequest {
    private String appId;
    private String state;
    private String authMode;
    private String challenge;
    /**
     * A String here while GetChallengeResponse reports the index as an int, so a caller copying it
     * must turn the number into text.
     */
    private String index;
    private String clientType;
    private String scope;
    private String uname;
    private String pwd;
    private String client_id;
    private String redirect_uri;
    private String response_type;
    private String authorizeId;
    /**
     * Filled by CertLoginManager.cardLogin after the card signs the challenge; signature then
     * holds single-line Base64.
     */
    private String sn;
    private String signature;

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getAuthMode() { return authMode; }
    public void setAuthMode(String authMode) { this.authMode = authMode; }
    public String getChallenge() { return challenge; }
    public void setChallenge(String challenge) { this.challenge = challenge; }
    public String getIndex() { return index; }
    public void setIndex(String index) { this.index = index; }
    public String getClientType() { return clientType; }
    public void setClientType(String clientType) { this.clientType = clientType; }
    public String getScope() { return scope; }
    public void setScope(String scope) { this.scope = scope; }
    public String getUname() { return uname; }
    public void setUname(String uname) { this.uname = uname; }
    public String getPwd() { return pwd; }
    public void setPwd(String pwd) { this.pwd = pwd; }
    public String getClient_id() { return client_id; }
    public void setClient_id(String client_id) { this.client_id = client_id; }
    public String getRedirect_uri() { return redirect_uri; }
    public void setRedirect_uri(String redirect_uri) { this.redirect_uri = redirect_uri; }
    public String getResponse_type() { return response_type; }
    public void setResponse_type(String response_type) { this.response_type = response_type; }
    public String getAuthorizeId() { return authorizeId; }
    public void setAuthorizeId(String authorizeId) { this.authorizeId = authorizeId; }
    public String getSn() { return sn; }
    public void setSn(String sn) { this.sn = sn; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
}
