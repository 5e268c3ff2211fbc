/*
 * Narrows requested pay-type codes to those listed in the cached auth response's pay config, and
 * stores the user's latest choice in private shared preferences.
 */
package cn.uc.paysdk.core.ui.util;

import android.content.Context;

import cn.uc.paysdk.core.auth.AuthResponse;
import cn.uc.paysdk.core.session.cache.AuthCache;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PayTypeHelper {
    /**
     * The preferences file recordChoice writes, holding the keys last_pay_type and last_source.
     */
    private static final String PREFS = "pay_type_choice";

    /**
     * 按鉴权配置的顺序保留配置中存在的支付方式（payTypes为null时保留全部），去重；无配置时返回空数组。
     */
    public static String[] filterPayTypes(Context context, String[] payTypes) {
        // LinkedHashSet drops duplicate codes while keeping the order in which the categories
        // first list them.
        Set<String> result = new LinkedHashSet<String>();
        AuthResponse auth = AuthCache.authResponse;
        if (auth != null && auth.getPayConfig() != null && auth.getPayConfig().getCategories() != null) {
            List<String> wanted = null;
            if (payTypes != null) {
                wanted = new ArrayList<String>();
                for (String type : payTypes) {
                    // Requested codes are trimmed, so " wechat" matches a configured "wechat".
                    wanted.add(type.trim());
                }
            }
            for (AuthResponse.PayCategory category : auth.getPayConfig().getCategories()) {
                if (category.getPayTypes() == null) continue;
                for (String code : category.getPayTypes()) {
                    // Output follows the config's order, not the caller's: asking for [b, a] when
                    // the config lists a then b yields [a, b].
                    if (wanted == null || wanted.contains(code.trim())) {
                        result.add(code.trim());
                    }
                }
            }
        }
        // Also empty when every category lacks a pay-type list or nothing requested is configured.
        return result.toArray(new String[0]);
    }

    /** 记录用户最近一次选择的支付方式及其来源 */
    public static void recordChoice(Context context, int source, String payType) {
        // apply writes in the background; each call overwrites both keys, so only the latest
        // choice is kept.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("last_pay_type", payType)
                .putInt("last_source", source)
                .apply();
    }
}
