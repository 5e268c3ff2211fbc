/*
 * sign and verify form a pair: sign hashes the UTF-8 bytes of the text and returns a single-line
 * base64 signature, which verify decodes again before checking it against the same UTF-8 bytes.
 */
package cn.uc.paysdk.base.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import android.util.Base64;

import cn.uc.paysdk.face.commons.SDKError;

/**
 * SHA1withRSA signatures, base64 encoded. Keys are base64 PKCS#8 (private) and X.509 (public).
 */
public class RSASignature {
    private static final String ALGORITHM = "SHA1withRSA";

    public static String sign(String content, String privateKeyBase64) throws SDKError {
        try {
            Signature s = Signature.getInstance(ALGORITHM);
            s.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(privateKeyBase64, Base64.DEFAULT))));
            s.update(content.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException | RuntimeException e) {
            // Every failure, including malformed base64 or a null argument that surfaces as a
            // RuntimeException, becomes SDKError -263.
            throw new SDKError("sign failed: " + e, -263);
        }
    }

    /** A bad key throws SDKError -263; a bad or unreadable signature gives false. */
    public static boolean verify(String content, String signBase64, String publicKeyBase64) throws SDKError {
        // The key is parsed in its own try block, so only key errors throw; any failure after it,
        // in decoding or checking the signature, falls through to false.
        PublicKey key;
        try {
            key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKeyBase64, Base64.DEFAULT)));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new SDKError("bad public key: " + e, -263);
        }
        try {
            Signature s = Signature.getInstance(ALGORITHM);
            s.initVerify(key);
            s.update(content.getBytes(StandardCharsets.UTF_8));
            // Base64.DEFAULT decoding also accepts the NO_WRAP output of sign.
            return s.verify(Base64.decode(signBase64, Base64.DEFAULT));
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }
}
