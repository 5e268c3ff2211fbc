/*
 * Pairs UTF-8 conversions with single-line base64: toText reverses toBytes, and encode is the
 * base64 of toBytes with no line breaks.
 */
package cn.uc.paysdk.common.codec;

import java.nio.charset.StandardCharsets;
import android.util.Base64;

public class Base64Util {
    /** Base64 of the text's UTF-8 bytes. */
    public static String encode(String text) {
        return Base64.encodeToString(toBytes(text), Base64.NO_WRAP);
    }

    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String toText(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
