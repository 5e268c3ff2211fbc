/*
 * Adds file hashing and a string layer over CryptoUtil. encrypt returns the UTF-8 bytes of
 * CryptoUtil's base64 text, and decrypt turns those bytes back into that text before decrypting.
 */
package cn.uc.paysdk.common.security;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import cn.uc.paysdk.common.codec.CryptoUtil;

public class SecurityUtil {
    /** Hex MD5 of the file, null when it cannot be read. */
    public static String getFileMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            // Reads in 8 KB chunks, so the file is never held in memory whole.
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
            // Signum 1 keeps the digest positive and %032x pads leading zeros, so a digest
            // starting with byte 0x0a still gives 32 characters beginning with "0a".
            return String.format("%032x", new BigInteger(1, md.digest()));
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] encrypt(String text) throws CryptoException {
        try {
            return CryptoUtil.encrypt(text.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new CryptoException("encrypt failed", e);
        }
    }

    public static String decrypt(byte[] data) throws CryptoException {
        try {
            return new String(CryptoUtil.decrypt(new String(data, StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new CryptoException("decrypt failed", e);
        }
    }
}
