/*
 * Selects and caches a card interface proxy for the device's security chips and runs PIN,
 * certificate and signing calls through it. Callers either ask for a card by id or by type, or
 * fall back to the highest-ranked card found by the multi-chip manager. That card is cached in a
 * volatile field and rebuilt whenever the registered chip-status listener reports a change. PIN
 * verify results are remembered per card and role, so a later check can tell whether the last
 * attempt failed. Signing first reads the container's certificate to choose RSA or SM2, then
 * derives the key file ids from the certificate file id. init must run before other calls, because
 * the stored context feeds the config lookups and the card enumeration.
 */
package com.ralvalor.uniteauth.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;

import com.ralvalor.multi.unitepin.jar.MultiChipUnitePinManager;
import com.ralvalor.multichip.jniapi.Arithmetic;
import com.ralvalor.multichip.jniapi.JarJniApiProxy;
import com.ralvalor.multichip.jniapi.JarMultiChipStatusManager;
import com.ralvalor.multichip.jniapi.JarMultiJniApiManager;
import com.ralvalor.multichip.param.JniApiParam;
import com.ralvalor.uniteauth.R;
import com.ralvalor.uniteauth.UniteAuthConfig;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SafeCardUtil {
    private final static String TAG = "SafeCardUtilTag";
    /**
     * Eager singleton, so every caller shares the same cached proxies and PIN result map.
     */
    private final static SafeCardUtil INSTANCE = new SafeCardUtil();

    /**
     * Proxy chosen by the last three-argument lookup. That lookup resets it first, and the
     * chip-status listener clears it; the no-argument getter falls back to the highest-ranked
     * proxy when it is null.
     */
    private JarJniApiProxy jniApiProxy;
    private Context context;

    public static SafeCardUtil getInstance() {
        return INSTANCE;
    }

    private SafeCardUtil(){}
    public void init(Context context) {
        this.context = context;
    }

    /**
     * Keyed by "cardId_role", for example "C01_2", and holding the last VerifyPIN return code;
     * isLastVerifyPinFailed treats zero as success.
     */
    private Map<String, Integer> verifyPinResultMap = new HashMap<String, Integer>();

    /**
     * Maps a card type code to the string resource id of its display name.
     */
    public static final SparseIntArray CARD_TYPE_STR_MAP = new SparseIntArray(5);

    private final static int CERT_TYPE_RSA = 1;
    private final static int CERT_TYPE_SM2 = 2;

    static {
        CARD_TYPE_STR_MAP.put(1, R.string.uac_chip_name); //芯片
        CARD_TYPE_STR_MAP.put(2, R.string.uac_tf_name); //TF卡
        CARD_TYPE_STR_MAP.put(8, R.string.uac_cover_card_name); // 移动安全厚卡
        CARD_TYPE_STR_MAP.put(4, R.string.uac_blue_key_name); // 蓝牙key
        CARD_TYPE_STR_MAP.put(32, R.string.uac_net_vhsm); // 网络虚卡
    }

    /**
     * Volatile, so the unlocked first read in getHighestPriorityJarJniApiProxy sees a proxy that
     * was fully assigned under the class lock.
     */
    private volatile JarJniApiProxy highestPriorityJarJniApiProxy;

    /**
     * Rank for each chip type; the larger value wins. Types missing from the map read as 0, the
     * same as type 0, so they are never selected. Example: cards of type 4 and 2 rank 95 and 99,
     * so type 2 wins.
     */
    private static SparseIntArray priorityMap = new SparseIntArray(7);
    static {
        priorityMap.put(1, 100);
        priorityMap.put(2, 99);
        priorityMap.put(8, 98);
        priorityMap.put(32, 97);
        priorityMap.put(16, 96);
        priorityMap.put(4, 95);
        priorityMap.put(0, 0);
    }

    /**
     * Precedence: a non-empty cardId wins, then a positive cardType, otherwise the cached
     * highest-ranked proxy. The result is also stored in jniApiProxy for the no-argument getter.
     */
    public JarJniApiProxy getJniApiProxy(@NonNull Context context, @NonNull String cardId, int cardType) {
        jniApiProxy = null;

        if (!TextUtils.isEmpty(cardId)) {
            // Reuses the cached highest-ranked proxy when it is the same card, instead of making a
            // new one.
            if (highestPriorityJarJniApiProxy != null &&
                    cardId.equals(highestPriorityJarJniApiProxy.getCardId().second)) {
                jniApiProxy = highestPriorityJarJniApiProxy;
            } else {
                // Only the proxy half of the returned pair is used here.
                Pair<Integer, JarJniApiProxy> pair = JarMultiJniApiManager.getInstance().make(context, cardId);
                jniApiProxy = pair.second;
            }
        } else if (cardType > 0) {
            if (highestPriorityJarJniApiProxy != null
                    && cardType == highestPriorityJarJniApiProxy.getCardType()) {
                jniApiProxy = highestPriorityJarJniApiProxy;
            } else {
                Pair<Integer, JarJniApiProxy> pair = JarMultiJniApiManager.getInstance().make(context, cardType);
                jniApiProxy = pair.second;
            }
        } else {
            jniApiProxy = getHighestPriorityJarJniApiProxy();
        }

        return jniApiProxy;
    }


    /**
     * 获取当前的JarJniApiProxy实例，没有则获取优先级最高的实例
     */
    public JarJniApiProxy getJniApiProxy() {
        return jniApiProxy != null ? jniApiProxy : getHighestPriorityJarJniApiProxy();
    }

    /**
     * 获取level最高的JarJniApiProxy实例
     */
    private JarJniApiProxy getHighestPriorityJarJniApiProxy() {
        if (highestPriorityJarJniApiProxy != null) {
            return highestPriorityJarJniApiProxy;
        }

        // Double-checked locking: the second check stops two threads that both saw null from
        // enumerating and registering twice.
        synchronized (SafeCardUtil.class) {
            if (highestPriorityJarJniApiProxy != null) {
                return highestPriorityJarJniApiProxy;
            }
            Pair<Integer, List<JniApiParam>> pair = JarMultiJniApiManager.getInstance().getAll(context);
            // If enumeration reports a non-zero status, the block is skipped and the field is
            // returned as it stands.
            if (pair.first == 0) {
                int maxPriority = 0;
                int cardTypeWithHighestPriority = 0;
                String cardIdWithHighestPriority = "";

                for (JniApiParam param : pair.second) {
                    Log.d(TAG, "JniApiParam chipType = " + param.chipType);
                    int tmpPriority = priorityMap.get(param.chipType);
                    // Strict comparison, so among equal ranks the first card in the list is kept.
                    if (tmpPriority > maxPriority) {
                        maxPriority = tmpPriority;
                        cardTypeWithHighestPriority = param.chipType;
                        cardIdWithHighestPriority = param.cardId;
                    }
                }

                // Still 0 means no enumerated card had a positive rank.
                if (cardTypeWithHighestPriority == 0) {
                    return null;
                }

                Pair<Integer, JarJniApiProxy> makePair = JarMultiJniApiManager.getInstance().make(
                        context, cardIdWithHighestPriority);
                // The listener is registered only after a proxy is actually cached, so status
                // changes can invalidate it.
                if (makePair != null && makePair.first == 0) {
                    highestPriorityJarJniApiProxy = makePair.second;
                    // 注册多芯片状态变化监听
                    register();
                } else {
                    return null;
                }
            }
        }
        return highestPriorityJarJniApiProxy;
    }

    private void register() {
        JarMultiChipStatusManager.getInstance().registerListener(
                context, getListener());
    }

    private JarMultiChipStatusManager.MultiChipStatusListener listener;

    /**
     * Created once and reused, so every call to register passes the same listener object.
     */
    private JarMultiChipStatusManager.MultiChipStatusListener getListener() {
        if (listener == null) {
            listener = new JarMultiChipStatusManager.MultiChipStatusListener() {
                @Override
                public void chipAdd(String cardId, int cardType) {
                    Log.d(TAG, "MultiChipStatusListener, chipAdd(), cardType = " + cardType);
                    // Clears both caches and rebuilds at once, so a newly added card with a higher
                    // rank can take over.
                    highestPriorityJarJniApiProxy = null;
                    jniApiProxy = null;
                    getHighestPriorityJarJniApiProxy();
                }

                @Override
                public void chipRemove(int cardType) {
                    Log.d(TAG, "MultiChipStatusListener, chipRemove(), cardType = " + cardType);
                    highestPriorityJarJniApiProxy = null;
                    jniApiProxy = null;
                    getHighestPriorityJarJniApiProxy();
                }

                @Override
                public void serviceDeath() {
                    Log.d(TAG, "MultiChipStatusListener, serviceDeath()");
                    // Clears both caches without rebuilding; the next getter call enumerates
                    // again.
                    highestPriorityJarJniApiProxy = null;
                    jniApiProxy = null;
                }

                @Override
                public void serviceStart() {
                    Log.d(TAG, "MultiChipStatusListener, serviceStart()");
                    // do nothing
                }
            };
        }
        return listener;
    }

    public boolean getInputPinFlag() {
        return UniteAuthConfig.getInstance(context).judgeInputPinFlag();
    }

    /**
     * Returns "" when there is no proxy, the card id is empty, or the PIN manager reports a
     * non-zero status.
     */
    public String getPin() {
        JarJniApiProxy jarJniApiProxy = getJniApiProxy();
        if (jarJniApiProxy == null) {
            return "";
        }

        String cardId = jarJniApiProxy.getCardId().second;
        if (TextUtils.isEmpty(cardId)) {
            return "";
        }

        int role = UniteAuthConfig.getInstance(context).getRole();
        Pair<Integer, String> pinPair = MultiChipUnitePinManager.getInstance().getPin(
                context, cardId, role);
        if (pinPair != null && pinPair.first == 0) {
            return pinPair.second;
        }

        return "";
    }

    public int verifyPin(String pin) {
        JarJniApiProxy jarJniApiProxy = getJniApiProxy();
        if (jarJniApiProxy == null) {
            // Returns -97 without recording anything in the result map.
            return -97;
        }
        int role = UniteAuthConfig.getInstance(context).getRole();
        int ret = jarJniApiProxy.VerifyPIN(role, pin.getBytes(), pin.length());
        String cardId = jarJniApiProxy.getCardId().second;
        // The result is stored under the card id and the current role, so switching role or card
        // starts a separate record.
        verifyPinResultMap.put(cardId + "_" + role, ret);
        return ret;
    }

    public boolean isLastVerifyPinFailed() {
        JarJniApiProxy jarJniApiProxy = getJniApiProxy();
        if (jarJniApiProxy == null) {
            // No proxy counts as failed.
            return true;
        }
        String cardId = jarJniApiProxy.getCardId().second;
        int role = UniteAuthConfig.getInstance(context).getRole();
        String key = cardId + "_" + role;
        // Defaults to 0, so a card and role that were never verified count as not failed.
        int value = 0;
        if (verifyPinResultMap.containsKey(key)) {
            try {
                value = verifyPinResultMap.get(key);
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        return value != 0;
    }


    /**
     * 根据容器号对数据进行签名获取签名值
     *
     * @param jarJniApiProxy JniApiProxy
     * @param dataIn         待签名数据
     * @param inLen          数据输入长度
     * @param dataOut        签名值
     * @param outLen         签名之后的签名值输出大小
     * @param certType       证书类型
     * @param containNo      容器号
     * @return 签名结果码，无法识别证书算法时为-1
     */
    public int signByContainNo(JarJniApiProxy jarJniApiProxy,
                               byte[] dataIn, int inLen, byte[] dataOut,
                               int[] outLen, int certType, int containNo) {
        // parseCertAlgType returns -1 when the certificate can't be read, which matches neither
        // branch and ends at the final return -1.
        int certAlgTypeInContain = parseCertAlgType(jarJniApiProxy, containNo, certType);
        if (certAlgTypeInContain == CERT_TYPE_RSA) {
            return rsaSignByContain(jarJniApiProxy, dataIn, inLen, dataOut, outLen, certType, containNo);
        } else if (certAlgTypeInContain == CERT_TYPE_SM2) {
            return sm2Sign(jarJniApiProxy, dataIn, inLen, dataOut, outLen, certType, containNo);
        }
        return -1;

    }

    private int rsaSignByContain(JarJniApiProxy jarJniApiProxy, byte[] dataIn, int inLen,
                                 byte[] dataOut, int[] outLen, int certType, int containNo) {
        int certFlag = 1;
        int pubkeyBits = this.getRSACertPubkeyBits(jarJniApiProxy, containNo, certType);
        if (pubkeyBits == -1) {
            Log.w(TAG, "RSA getRSACertPubkeyBits ret: " + pubkeyBits);
            return -1;
        }
        // certType 1 selects the exchange certificate file id; any other value selects the signing
        // one.
        byte[] certId = certType == 1 ?
                Arithmetic.getExchangeCertFid(containNo) :
                Arithmetic.getSignCertFid(containNo);

        // The private key file sits two past the certificate file. For example, a certificate
        // second byte of 0x10 gives a private key id of 0x00 0x12.
        byte[] prifid = new byte[]{0x00, (byte) (certId[1] + 0x02)};


        return jarJniApiProxy.RSASign(pubkeyBits, prifid, certFlag, dataIn, inLen, dataOut, outLen);
    }


    private int getRSACertPubkeyBits(JarJniApiProxy jarJniApiProxy, int containNo, int certType) {
        // Fixed 2048-byte buffer; ReadCert reports the actual length in certlen[0], and the copy
        // below trims to it.
        byte cert[] = new byte[2048];
        int certlen[] = new int[1];

        int ret;
        byte[] fid = convertToCardFid(containNo, certType);
        ret = jarJniApiProxy.ReadCert(fid, cert, certlen);
        if (ret != 0) {
            Log.w("Auth", "RS ReadCert ret: " + ret);
            return -1;
        }
        byte[] result = Arrays.copyOfRange(cert, 0, certlen[0]);
        return getRsaPubKeyBits(result, certlen[0]);
    }

    private int getRsaPubKeyBits(byte[] cert, int certlen) {
        ByteArrayInputStream in = new ByteArrayInputStream(cert, 0, certlen);
        X509Certificate x509;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            x509 = (X509Certificate) cf.generateCertificate(in);
            in.close();
        } catch (Exception e) {
            // Falls back to 1024 bits when the certificate bytes can't be parsed.
            return 1024;
        }
        RSAPublicKey key = (RSAPublicKey) x509.getPublicKey();
        return key.getModulus().bitLength();
    }

    private int sm2Sign(JarJniApiProxy jarJniApiProxy, byte[] dataIn, int inLen,
                        byte[] dataOut, int[] outLen, int certType, int containNo) {
        byte[] pubfid = new byte[2];
        byte[] prifid = new byte[2];
        int useFlag = 1;

        byte[] certId = certType == 1 ?
                Arithmetic.getExchangeCertFid(containNo) :
                Arithmetic.getSignCertFid(containNo);


        pubfid[0] = 0x00;
        // The public key file is one past the certificate file. For example, 0x10 gives 0x11,
        // while the private key below gets 0x12.
        pubfid[1] = (byte) (certId[1] + 0x01);

        prifid[0] = 0x00;
        prifid[1] = (byte) (certId[1] + 0x02);

        int ret = jarJniApiProxy.SM2Sign(pubfid, prifid, useFlag, dataIn, inLen, dataOut, outLen);
        Log.w("Auth", "SM2SignByDefault ret: " + ret);

        return ret;
    }

    private byte[] convertToCardFid(int containNo, int certType) {
        byte fId[] = new byte[2];
        fId[0] = 0x00;
        byte[] certId = certType == 1 ?
                Arithmetic.getExchangeCertFid(containNo) :
                Arithmetic.getSignCertFid(containNo);
        // Only the second byte of the table id is kept; the first byte is always 0x00.
        fId[1] = certId[1];
        return fId;
    }

    private int parseCertAlgType(JarJniApiProxy jarJniApiProxy, int containNo, int certType) {
        byte cert[] = new byte[2048];
        int certlen[] = new int[1];

        byte[] fid = convertToCardFid(containNo, certType);
        int ret = jarJniApiProxy.ReadCert(fid, cert, certlen);
        if (ret != 0) {
            Log.w("Auth", "RS ReadCert ret: " + ret);
            return -1;
        }
        byte[] result = Arrays.copyOfRange(cert, 0, certlen[0]);
        ByteArrayInputStream in = new ByteArrayInputStream(result, 0, certlen[0]);
        X509Certificate x509 = null;
        try {
            // Asks for the X.509 factory from the provider named "BC". If that provider is absent
            // or parsing fails, x509 stays null and the SM2 default below applies.
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            x509 = (X509Certificate) cf.generateCertificate(in);
            in.close();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        if (x509 != null) {
            String alg = x509.getSigAlgName();
            Log.d("Auth", "Cert alg name ==== " + alg);

            if (!TextUtils.isEmpty(alg)) {
                // RSA is tested first, so a name such as "SHA256WithRSA" maps to RSA, and any name
                // containing both strings also maps to RSA.
                if (alg.contains("RSA")) {
                    return CERT_TYPE_RSA;
                } else if (alg.contains("SM2")) {
                    return CERT_TYPE_SM2;
                }
            }
        }

        // 无法判断证书算法时，默认是sm2
        return CERT_TYPE_SM2;
    }

    /**
     * 获取SN
     *
     * @return 用户的SN号
     */
    public String getSn() {
        if (getJniApiProxy() == null) {
            return "";
        }

        // Both getJniApiProxy calls resolve through the same cached fields. Container and cert
        // type come from the current config.
        Pair<Integer, String> snPair = getJniApiProxy().getSn(getContainNo(), getCertType());
        if (snPair.first != 0) {
            Log.d(TAG, "get sn failed： " + snPair.first);

            return "";
        }

        String snStr = snPair.second;
        // Strips leading zeros one at a time: "0012AB" becomes "12AB", and an all-zero string
        // becomes "".
        while (snStr.startsWith("0")) {
            snStr = snStr.substring(snStr.indexOf("0") + 1);
        }
        return snStr;
    }

    /**
     * 获取芯片序列号
     *
     * @return 芯片序列号
     */
    public String getCardId() {
        if (getJniApiProxy() == null) {
            return "";
        }
        
        return getJniApiProxy().getCardId().second;
    }

    /**
     * 获取容器号
     *
     * @return 容器号
     */
    public int getContainNo() {
        // Read from config on every call, so changes in the config take effect immediately.
        return UniteAuthConfig.getInstance(context).getContain();
    }

    /**
     * 获取证书类型
     *
     * @return 证书类型
     */
    public int getCertType() {
        return UniteAuthConfig.getInstance(context).getCertType();
    }


}
