/*
 * Stand-in for the maker's card library (com.ralvalor.multichip, no registry serves it): the file
 * ids of a container's certificates on a virtual card. Container n's exchange certificate is
 * 0x00,0x10*(n+1) and its signing certificate 0x00,0x10*(n+1)+8; a certificate's public key sits
 * at the id + 1 and its private key at the id + 2.
 */
package com.ralvalor.multichip.jniapi;

public class Arithmetic {

    public static byte[] getExchangeCertFid(int containNo) {
        return new byte[]{0x00, (byte) (0x10 * (containNo + 1))};
    }

    public static byte[] getSignCertFid(int containNo) {
        return new byte[]{0x00, (byte) (0x10 * (containNo + 1) + 8)};
    }
}
