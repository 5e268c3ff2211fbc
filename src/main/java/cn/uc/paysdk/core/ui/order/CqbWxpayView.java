/*
 * Builds a white rounded page with the pay type's name as its title and one pay button. A click
 * disables the button and passes the pay type to PayFlags.startPay. The result is posted to
 * SdkConfig.mainHandler. There showResult adds a PayView to the container, hides this page and
 * converts the outcome code.
 */
package cn.uc.paysdk.core.ui.order;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.uc.paysdk.core.ui.PayManager;
import cn.uc.paysdk.core.ui.util.ViewUtils;
import cn.uc.paysdk.core.view.PayFlags;
import cn.uc.paysdk.lib.config.SdkConfig;
import cn.uc.paysdk.lib.graphics.drawable.GradientFactory;
import cn.uc.paysdk.lib.loaders.ResourceLoader;
import cn.uc.paysdk.lib.utils.ViewBackgrounds;

/**
 * 钱包微信支付页：支付按钮发起支付，结果以 PayView 显示在容器中。
 */
public class CqbWxpayView extends LinearLayout {

    public CqbWxpayView(Context context, final ViewGroup container, final String payType) {
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ViewBackgrounds.setBackground(this, GradientFactory.create(Color.WHITE, PayDimens.RADIUS));
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        TextView title = new TextView(context);
        title.setText(ViewUtils.getPayTypeName(payType));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, PayDimens.TEXT_SIZE);
        title.setGravity(Gravity.CENTER);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, PayTypeListView.TITLE_HEIGHT));

        final Button pay = new Button(context);
        pay.setText(ResourceLoader.getString("CqbWxpayView.pay"));
        pay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling blocks a second tap from starting another payment. This view never
                // re-enables it.
                pay.setEnabled(false);
                PayFlags.startPay(payType, PayManager.getInstance(), new PayFlags.PayCallback() {
                    @Override
                    public void onResult(final int result, Bundle params) {
                        // View changes are posted to the main handler so they run on the main
                        // thread whichever thread delivers the result.
                        SdkConfig.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showResult(container, result);
                            }
                        });
                    }
                });
            }
        });
        addView(pay);
    }

    private void showResult(ViewGroup container, int result) {
        PayView payView = new PayView(getContext(), container);
        // PayView does not add itself to its parent, so it is added here on top of this page.
        container.addView(payView);
        // INVISIBLE keeps this page's layout space, unlike GONE.
        setVisibility(INVISIBLE);
        // PayFlags result 0 becomes PayView success (1). Any other value becomes failure (0), so
        // cancel (2) is never shown from here.
        payView.setPayResult(result == 0 ? 1 : 0);
    }
}
