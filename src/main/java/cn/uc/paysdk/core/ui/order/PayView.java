/*
 * Result page that starts with the "paying" text and later shows success, cancel or failure.
 * setPayResult and showStatus use two different code schemes. Both end in showText, which posts
 * the change to SdkConfig.mainHandler so callers on any thread can use them.
 */
package cn.uc.paysdk.core.ui.order;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.uc.paysdk.lib.config.SdkConfig;
import cn.uc.paysdk.lib.graphics.drawable.GradientFactory;
import cn.uc.paysdk.lib.loaders.ResourceLoader;
import cn.uc.paysdk.lib.utils.ViewBackgrounds;

/**
 * 支付结果页：先显示支付中，结果可在任意线程送达，在主线程更新文字。
 * 由调用方加入父容器。
 */
public class PayView extends FrameLayout {
    private final TextView statusText;

    public PayView(Context context, ViewGroup parent) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ViewBackgrounds.setBackground(this, GradientFactory.create(Color.WHITE, PayDimens.RADIUS));

        statusText = new TextView(context);
        statusText.setText(ResourceLoader.getString("PayView.paying"));
        statusText.setTextColor(0xFF333333);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PayDimens.TEXT_SIZE);
        statusText.setGravity(Gravity.CENTER);
        addView(statusText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** @param result 1 成功，2 取消，0 失败 */
    public void setPayResult(int result) {
        // Example: 1 shows success, 2 shows cancel, and 0 or any other value shows failure.
        showText(result == 1 ? "PayProResultView.paySuccess"
                : result == 2 ? "PayView.payCancel" : "PayProResultView.payFail");
    }

    /** @param status 2 已支付，1 失败 */
    public void showStatus(int status) {
        // Only 2 shows success; 1 or any other value shows failure.
        showText(status == 2 ? "PayProResultView.paySuccess" : "PayProResultView.payFail");
    }

    /**
     * Because of the post, the text changes on a later main-loop turn even when called on the main
     * thread. Successive calls apply in the order they were posted.
     */
    private void showText(final String key) {
        SdkConfig.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                statusText.setText(ResourceLoader.getString(key));
            }
        });
    }
}
