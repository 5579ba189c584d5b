/*
 * Stand-in for the maker's card library (com.ralvalor.multichip, no registry serves it): one
 * virtual card of VirtualCards. The PIN check counts tries (a wrong PIN returns the tries left,
 * -10 once none are left: locked); SM2Sign signs with the container's key through BouncyCastle
 * (SM3, default user id, DER); the card holds no RSA key. Other failures, or a removed card: -1.
 */
package com.ralvalor.multichip.jniapi;

import android.util.Pair;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;

import java.math.BigInteger;
import java.util.Base64;

public class JarJniApiProxy {

    private static final int LOCKED = -10;

    private final VirtualCards.Card card;

    JarJniApiProxy(VirtualCards.Card card) {
        this.card = card;
    }

    public Pair<Integer, String> getCardId() {
        return new Pair<>(0, card.cardId);
    }

    public int getCardType() {
        return card.type;
    }

    /** One PIN for every role. */
    public int VerifyPIN(int role, byte[] pin, int len) {
        synchronized (VirtualCards.class) {
            if (!card.present) {
                return -1;
            }
            if (card.retries <= 0) {
                return LOCKED;
            }
            if (card.pin.equals(new String(pin, 0, len))) {
                card.retries = card.maxRetries;
                return 0;
            }
            card.retries--;
            return card.retries > 0 ? card.retries : LOCKED;
        }
    }

    public int ReadCert(byte[] fid, byte[] cert, int[] len) {
        VirtualCards.Container container = find(fid[1], 0);
        if (container == null) {
            return -1;
        }
        byte[] der = Base64.getDecoder().decode(container.cert);
        System.arraycopy(der, 0, cert, 0, der.length);
        len[0] = der.length;
        return 0;
    }

    public int RSASign(int pubkeyBits, byte[] prifid, int certFlag, byte[] dataIn, int inLen,
                       byte[] dataOut, int[] outLen) {
        return -1;
    }

    public int SM2Sign(byte[] pubfid, byte[] prifid, int useFlag, byte[] dataIn, int inLen,
                       byte[] dataOut, int[] outLen) {
        VirtualCards.Container container = find(prifid[1], 2);
        if (container == null) {
            return -1;
        }
        try {
            SM2Signer signer = new SM2Signer();
            signer.init(true, new ECPrivateKeyParameters(new BigInteger(container.privateKey, 16),
                    new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"))));
            signer.update(dataIn, 0, inLen);
            byte[] signature = signer.generateSignature();
            System.arraycopy(signature, 0, dataOut, 0, signature.length);
            outLen[0] = signature.length;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** The SN: the serial number of the container's certificate, 16 hex digits or more. */
    public Pair<Integer, String> getSn(int containNo, int certType) {
        byte[] fid = certType == 1 ? Arithmetic.getExchangeCertFid(containNo)
                : Arithmetic.getSignCertFid(containNo);
        VirtualCards.Container container = find(fid[1], 0);
        if (container == null) {
            return new Pair<>(-1, "");
        }
        BigInteger serial = Certificate.getInstance(Base64.getDecoder().decode(container.cert))
                .getSerialNumber().getValue();
        return new Pair<>(0, String.format("%016X", serial));
    }

    /** The container whose certificate file id plus offset is fid (low byte); null if none. */
    private VirtualCards.Container find(byte fid, int offset) {
        synchronized (VirtualCards.class) {
            if (!card.present) {
                return null;
            }
            for (VirtualCards.Container container : card.containers) {
                byte[] certFid = container.certType == 1 ? Arithmetic.getExchangeCertFid(container.no)
                        : Arithmetic.getSignCertFid(container.no);
                if ((byte) (certFid[1] + offset) == fid) {
                    return container;
                }
            }
            return null;
        }
    }
}
