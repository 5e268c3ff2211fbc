/*
 * Shared button colours, copied by views when they are built. init picks green for platform "pp"
 * (any case) and orange otherwise, so it must run before those views.
 */
package cn.uc.paysdk.core.ui.order;

import android.content.Context;

import cn.uc.paysdk.common.AppContext;

/**
 * 按钮颜色：startColor为按下时的颜色，endColor为常态颜色。
 */
public class GradientColors {
    public static int startColor = 0xFFE0641A;
    public static int endColor = 0xFFFF7F2A;

    /** "pp"平台使用绿色，其余平台使用橙色 */
    public static void init(Context context) {
        boolean pp = "pp".equalsIgnoreCase(AppContext.platform);
        startColor = pp ? 0xFF1BA06C : 0xFFE0641A;
        endColor = pp ? 0xFF22C485 : 0xFFFF7F2A;
    }
}
