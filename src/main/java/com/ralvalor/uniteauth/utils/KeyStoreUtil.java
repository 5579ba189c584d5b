/*
 * Keeps one RSA key pair for the app, created lazily by the singleton, and uses it to encrypt,
 * decrypt, sign and verify strings. The constructor writes the pair to a private file only if the
 * file is absent, then always parses the keys back from that file, so later runs reuse the same
 * keys while the file remains. encryptByPublicKey and decryptByPrivateKey work as a pair over the
 * colon-separated text. signByPrivateKey and verifyByPublicKey work as a pair over Base64
 * signatures. Encryption and signing throw IllegalStateException on failure, while decryption and
 * verification return "" or false.
 */
package com.ralvalor.uniteauth.utils;

import android.util.Base64;

import com.ralvalor.uniteauth.ApplicationContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 本地数据的加密和签名：RSA密钥对首次使用时生成，保存在应用私有目录中。
 * 加密时数据用随机AES密钥加密，AES密钥再用RSA公钥加密，格式为 "RSA(AES密钥):IV+AES(数据)"（Base64）。
 */
public class KeyStoreUtil {

    /**
     * Name of the file under getFilesDir() that holds the key pair as two lines: the Base64 X.509
     * public key, then the Base64 PKCS#8 private key.
     */
    private static final String KEY_FILE = "uac_rsa_key";
    private static final String RSA_CIPHER = "RSA/ECB/PKCS1Padding";
    private static final String AES_CIPHER = "AES/GCM/NoPadding";
    private static final String SIGN_ALGORITHM = "SHA256withRSA";
    /**
     * GCM IV length in bytes. Decryption uses the same length to split the IV from the ciphertext,
     * so the two sides must stay in step.
     */
    private static final int IV_LENGTH = 12;

    /**
     * Assigned under getInstance's lock. If the constructor throws, this stays null and the next
     * call tries again.
     */
    private static KeyStoreUtil instance;

    private final PublicKey publicKey;
    private final PrivateKey privateKey;

    public static synchronized KeyStoreUtil getInstance() {
        if (instance == null) {
            instance = new KeyStoreUtil();
        }
        return instance;
    }

    private KeyStoreUtil() {
        File file = new File(ApplicationContext.getContext().getFilesDir(), KEY_FILE);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // A new 2048-bit pair is generated only when no key file exists; an existing file is
            // never overwritten.
            if (!file.exists()) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair keyPair = generator.generateKeyPair();
                String text = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP) + "\n"
                        + Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
            }
            // The file is read back even right after it is written, so both paths parse the keys
            // the same way. The loop repeats because a single read may return fewer bytes than
            // requested.
            byte[] bytes = new byte[(int) file.length()];
            try (FileInputStream in = new FileInputStream(file)) {
                int read = 0;
                while (read < bytes.length) {
                    read += in.read(bytes, read, bytes.length - read);
                }
            }
            // Index 0 is the public key and index 1 the private key, matching the order in which
            // they are written above.
            String[] keys = new String(bytes, StandardCharsets.UTF_8).split("\n");
            publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(keys[0], Base64.NO_WRAP)));
            privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(keys[1], Base64.NO_WRAP)));
        } catch (Exception e) {
            throw new IllegalStateException("密钥初始化失败", e);
        }
    }

    public String encryptByPublicKey(String data) {
        try {
            // Each call uses a fresh 128-bit AES key and a random IV, so encrypting the same text
            // twice gives different output. Only the 16-byte AES key goes through RSA, which stays
            // well under the 245-byte limit of PKCS#1 padding with a 2048-bit key.
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(128);
            SecretKey aesKey = keyGenerator.generateKey();
            Cipher rsa = Cipher.getInstance(RSA_CIPHER);
            rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] wrappedKey = rsa.doFinal(aesKey.getEncoded());

            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher aes = Cipher.getInstance(AES_CIPHER);
            aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(128, iv));
            byte[] encrypted = aes.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // body holds the IV followed by the GCM ciphertext, with its 16-byte tag appended by
            // the cipher. For example, 5 bytes of UTF-8 input give 12 + 5 + 16 = 33 bytes.
            byte[] body = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, body, 0, iv.length);
            System.arraycopy(encrypted, 0, body, iv.length, encrypted.length);
            return Base64.encodeToString(wrappedKey, Base64.NO_WRAP) + ":" + Base64.encodeToString(body, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("加密失败", e);
        }
    }

    /**
     * 空数据或无法解密的数据返回 ""
     */
    public String decryptByPrivateKey(String data) {
        if (data == null || data.isEmpty()) {
            return "";
        }
        try {
            // parts[0] is the wrapped AES key and parts[1] is the IV plus ciphertext; Base64 never
            // contains ':', so the split can't cut inside either part. Text without a colon, the
            // wrong private key or a failed GCM tag check all land in the catch and return "".
            String[] parts = data.split(":");
            Cipher rsa = Cipher.getInstance(RSA_CIPHER);
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] aesKey = rsa.doFinal(Base64.decode(parts[0], Base64.NO_WRAP));
            byte[] body = Base64.decode(parts[1], Base64.NO_WRAP);
            Cipher aes = Cipher.getInstance(AES_CIPHER);
            // The first IV_LENGTH bytes of body are the IV and the rest is the cipher input,
            // mirroring the layout built in encryptByPublicKey.
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, body, 0, IV_LENGTH));
            return new String(aes.doFinal(body, IV_LENGTH, body.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public String signByPrivateKey(String data) {
        try {
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initSign(privateKey);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            // Signs the UTF-8 bytes with SHA-256 and RSA and returns Base64 without line breaks,
            // so the signature fits in one stored string.
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("签名失败", e);
        }
    }

    public boolean verifyByPublicKey(String data, String sign) {
        // A null or empty signature is rejected before any crypto work. Malformed Base64 or null
        // data throws inside the try and also returns false.
        if (sign == null || sign.isEmpty()) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initVerify(publicKey);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(sign, Base64.NO_WRAP));
        } catch (Exception e) {
            return false;
        }
    }
}
