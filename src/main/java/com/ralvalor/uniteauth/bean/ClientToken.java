/*
 * Read-only holder for a calling app's parsed token: the outer object carries the signature and
 * the nested TokenData carries the signed fields; neither class has setters.
 */
package com.ralvalor.uniteauth.bean;

/**
 * 调用方应用的token.pro：{"token_data": {"appID", "packageName", "suit"}, "signature"}，signature为Base64
 */
public class ClientToken {

    private TokenData token_data;
    private String signature;

    public TokenData getToken_data() {
        return token_data;
    }

    public String getSignature() {
        return signature;
    }

    public static class TokenData {
        private String appID;
        private String packageName;
        private int suit;

        public String getAppID() {
            return appID;
        }

        public String getPackageName() {
            return packageName;
        }

        public int getSuit() {
            return suit;
        }
    }
}
