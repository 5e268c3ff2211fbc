/*
 * encrypt and decrypt are inverses: bytes go through AES with a fixed key and IV and come out as
 * single-line base64, and decrypt decodes that base64 before decrypting.
 */
package cn.uc.paysdk.common.codec;

import java.nio.charset.StandardCharsets;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the SDK's own key, for data stored on the device.
 */
public class CryptoUtil {
    /**
     * Both strings are 16 ASCII characters, giving a 16-byte AES key and the 16-byte IV that CBC
     * needs.
     */
    private static final String KEY = "cn.uc.paysdk.key";
    private static final String IV = "cn.uc.paysdk.iv0";

    /**
     * A new Cipher is built on each call, so callers share no cipher state.
     */
    private static Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return c;
    }

    /** Empty data stays "", as decrypt reads it back. */
    public static String encrypt(byte[] data) throws Exception {
        if (data.length == 0) {
            return "";
        }
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(data), Base64.NO_WRAP);
    }

    public static byte[] decrypt(String base64) throws Exception {
        // Null or empty input gives an empty array without touching the cipher.
        if (base64 == null || base64.isEmpty()) {
            return new byte[0];
        }
        return cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(base64, Base64.DEFAULT));
    }
}
