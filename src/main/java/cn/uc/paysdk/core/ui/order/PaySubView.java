/*
 * Confirmation page for a discounted pay type. A FrameLayout whose top title shows the pay type's
 * name, with an OrderInfoView built from the list and the pay type as its body.
 */
package cn.uc.paysdk.core.ui.order;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.uc.paysdk.core.ui.util.ViewUtils;
import cn.uc.paysdk.lib.graphics.drawable.GradientFactory;
import cn.uc.paysdk.lib.utils.ViewBackgrounds;

/**
 * 优惠支付方式的确认页：标题为支付方式名称，下方为订单信息及支付按钮。
 */
public class PaySubView extends FrameLayout {

    public PaySubView(Context context, PayTypeListView list, String payType) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ViewBackgrounds.setBackground(this, GradientFactory.create(Color.WHITE, PayDimens.RADIUS));

        TextView title = new TextView(context);
        title.setText(ViewUtils.getPayTypeName(payType));
        title.setTextColor(0xFF333333);
        // The title uses 32dp, larger than the shared 26dp body size.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.dp2px(32));
        title.setGravity(Gravity.CENTER);
        // TITLE_HEIGHT is the same title height the other cashier pages use.
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, PayTypeListView.TITLE_HEIGHT, Gravity.TOP));

        // OrderInfoView自带底部对齐的布局参数
        addView(new OrderInfoView(context, list, payType));
    }
}
