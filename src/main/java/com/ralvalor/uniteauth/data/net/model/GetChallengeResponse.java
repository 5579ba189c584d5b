/*
 * Read-only challenge reply: the challenge text and its index, both of which LoginRequest also
 * carries.
 */
package com.ralvalor.uniteauth.data.net.model;

public class GetChallengeResponse {
    private String challengeStr;
    private int index;

    public String getChallengeStr() { return challengeStr; }
    public int getIndex() { return index; }
}
