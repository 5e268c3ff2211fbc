/*
 * Produces one deterministic string per map regardless of the map's iteration order, because the
 * keys are sorted before joining.
 */
package cn.uc.paysdk.base.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RequestParamUtil {
    /**
     * Both mode constants hold the same value, "RSA".
     */
    public static final String SECURE_MODE = "RSA";
    public static final String RSA_MODE = "RSA";

    /**
     * Keys sorted, excluded keys and null values skipped, "k=v" joined by "&"; values URL-encoded
     * (UTF-8) when urlEncode.
     */
    public static String buildParamString(Map<String, ?> params, String[] excludeKeys, boolean urlEncode) {
        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);
        // A null exclusion array means nothing is excluded.
        List<String> excluded = excludeKeys == null ? Collections.<String>emptyList() : Arrays.asList(excludeKeys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            Object value = params.get(key);
            if (value == null || excluded.contains(key)) {
                continue;
            }
            String v = value.toString();
            // Only values are encoded, never keys; UTF-8 is always supported, so the catch is not
            // expected to run.
            if (urlEncode) {
                try {
                    v = URLEncoder.encode(v, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
            // The separator is added only once something has been appended, so skipped keys leave
            // no stray "&". Example: {b="x y", a=1, c=null} with urlEncode gives "a=1&b=x+y".
            sb.append(sb.length() > 0 ? "&" : "").append(key).append('=').append(v);
        }
        return sb.toString();
    }
}
