/*
 * Encrypts a user password with a fixed, embedded RSA public key and returns the ciphertext as
 * Base64 text. encrypt decodes the key and hands the password bytes to encryptByPublicKey, which
 * builds the key and cipher; encrypt then Base64-encodes the result. Any failure is rethrown as
 * IllegalStateException.
 */
package com.ralvalor.uniteauth.utils;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * UAC号码登录类加密
 */
public class UserPwdEncryptUtil {
    private static final String PUBLIC_KEY = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAI/3d8X6G8by0JtXhBbrRbyJ8Q3pxj91SC370v7x+nhh4pF4EldcAGCArmUJ41QDnb8ARe7nDH/CPKlSUct5YeECAwEAAQ==";
    private static final String KEY_ALGORITHM = "RSA";

    public static String encrypt(String userPwd) {
        byte[] publicKey = Base64.decode(PUBLIC_KEY, Base64.NO_WRAP);

        try {
            // getBytes uses the platform default charset. A null password throws inside the try,
            // so it is also rethrown as IllegalStateException.
            byte[] encodeResult = encryptByPublicKey(userPwd.getBytes(), publicKey);
            return Base64.encodeToString(encodeResult, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("UserPwdEncryptUtil", "encrypt error");
            throw new IllegalStateException("encrypt error", e);
        }
    }

    /**
     * 公钥加密过程
     *
     * @param plainTextData 明文数据
     * @param publicKey     公钥
     * @throws Exception 加密过程中的异常信息
     */
    private static byte[] encryptByPublicKey(byte[] plainTextData, byte[] publicKey)
            throws Exception {
        // 得到公钥
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        PublicKey kp = keyFactory.generatePublic(x509KeySpec);
        // 加密
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm() + "/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, kp);
        return cipher.doFinal(plainTextData);
    }
}
