/*
 * Shared UI helpers: dp-to-pixel conversion from one static density, amount formatting, and
 * pay-type names looked up by code.
 */
package cn.uc.paysdk.core.ui.util;

import android.content.Context;
import android.content.res.Resources;

import cn.uc.paysdk.lib.loaders.ResourceLoader;

import java.util.Locale;

public class ViewUtils {
    /**
     * Starts as the system display density and is replaced by initMetrics, so dp2px results depend
     * on whether initMetrics ran first.
     */
    private static float density = Resources.getSystem().getDisplayMetrics().density;

    public static int dp2px(int dp) {
        // Adding 0.5 before truncating rounds to nearest for non-negative values: 15dp at density
        // 1.5 is 22.5, plus 0.5 gives 23.
        return (int) (dp * density + 0.5f);
    }

    /** 以宿主界面的屏幕密度换算尺寸 */
    public static void initMetrics(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    /** 金额无法解析时原样返回 */
    public static String formatAmount(String amount, String fmt) {
        try {
            // Locale.US keeps the decimal separator a dot, e.g. "6" with "%.2f" gives "6.00".
            return String.format(Locale.US, fmt, Double.parseDouble(amount));
        } catch (Exception e) {
            return amount;
        }
    }

    public static String getPayTypeName(String code) {
        return ResourceLoader.getString("payType." + code);
    }
}
