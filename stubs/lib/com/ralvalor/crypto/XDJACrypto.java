/*
 * Stand-in for the maker's crypto library (com.ralvalor.crypto, no registry serves it):
 * GetCertInfo reads an X.509 certificate (BouncyCastle) and gives its public key, 0x04||X||Y.
 * 0 success, -1 when the certificate cannot be read.
 */
package com.ralvalor.crypto;

import com.ralvalor.xdjacrypto.XCT_CERT_INFO;

import org.bouncycastle.asn1.x509.Certificate;

import java.util.Arrays;

public class XDJACrypto {

    private static final XDJACrypto INSTANCE = new XDJACrypto();

    public static XDJACrypto getInstance() {
        return INSTANCE;
    }

    public int GetCertInfo(byte[] cert, int len, XCT_CERT_INFO info) {
        try {
            info.pubkey = Certificate.getInstance(Arrays.copyOf(cert, len))
                    .getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
