/*
 * Stand-in for the maker's crypto library (com.ralvalor.xdjacrypto, no registry serves it): what
 * XDJACrypto.GetCertInfo reads from a certificate, here its public key.
 */
package com.ralvalor.xdjacrypto;

public class XCT_CERT_INFO {
    public byte[] pubkey = new byte[0];

    public int getPubkeyLen() {
        return pubkey.length;
    }
}
