/*
 * Stand-in for com.andrognito.patternlockview (the pattern lock view library; no registry serves
 * it): patternToSha1 hashes a pattern, the SHA-1 (lowercase hex) of its dots' ids in order.
 */
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class PatternLockUtils {

    public static String patternToSha1(PatternLockView patternLockView, List<PatternLockView.Dot> pattern) {
        StringBuilder ids = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            ids.append(dot.getId());
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1")
                    .digest(ids.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
