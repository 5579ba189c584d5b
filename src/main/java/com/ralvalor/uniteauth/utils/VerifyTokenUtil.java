/*
 * Verifies an SM2 signature with Bouncy Castle on the sm2p256v1 curve, building the public-key
 * point from a raw 64-byte X||Y key. Any exception, such as a key shorter than 64 bytes, a point
 * that isn't on the curve or a null argument, returns -2 rather than -1.
 */
package com.ralvalor.uniteauth.utils;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;

public class VerifyTokenUtil {

    /**
     * 验证SM2签名（SM3，默认用户id，DER编码）
     *
     * @param src    原数据
     * @param sign   签名
     * @param pubKey 公钥 X||Y（64字节）
     * @return 0 签名有效，-1 签名无效，-2 参数错误
     */
    public static int signVerify(byte[] src, byte[] sign, byte[] pubKey) {
        try {
            X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
            ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
            byte[] point = new byte[65];
            // 0x04 marks the uncompressed point encoding that decodePoint expects, giving 1 + 32 +
            // 32 = 65 bytes. Any bytes of pubKey past the first 64 are ignored.
            point[0] = 0x04;
            System.arraycopy(pubKey, 0, point, 1, 64);
            SM2Signer signer = new SM2Signer();
            // init with false sets the signer up for verification with the given public key
            // instead of signing.
            signer.init(false, new ECPublicKeyParameters(curve.getCurve().decodePoint(point), domain));
            signer.update(src, 0, src.length);
            return signer.verifySignature(sign) ? 0 : -1;
        } catch (Exception e) {
            return -2;
        }
    }
}
