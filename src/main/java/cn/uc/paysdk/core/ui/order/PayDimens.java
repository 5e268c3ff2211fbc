package cn.uc.paysdk.core.ui.order;

import cn.uc.paysdk.core.ui.util.ViewUtils;

/** 收银台页面共用尺寸 */
public class PayDimens {
    /** 底部边距 */
    public static final int BOTTOM_MARGIN = ViewUtils.dp2px(20);
    /** 圆角半径 */
    public static final int RADIUS = ViewUtils.dp2px(12);
    /** 正文字号（像素） */
    public static final int TEXT_SIZE = ViewUtils.dp2px(26);
}
