/*
 * A full-screen dim overlay with a centred white box holding the exit prompt and a row of two
 * equal buttons. Quit asks SdkViewController to finish the SDK activity. Continue hides the
 * overlay with GONE, revealing the page beneath and leaving the overlay ready to be shown again.
 * The continue button's colours are read from GradientColors at construction, so
 * GradientColors.init should run first for the platform colour.
 */
package cn.uc.paysdk.core.ui.order;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.uc.paysdk.core.ui.util.ViewUtils;
import cn.uc.paysdk.core.view.SdkViewController;
import cn.uc.paysdk.lib.graphics.drawable.GradientFactory;
import cn.uc.paysdk.lib.loaders.ResourceLoader;
import cn.uc.paysdk.lib.utils.ViewBackgrounds;

/**
 * 退出确认：继续支付则隐藏，确定离开则关闭收银台。
 */
public class ExitTipView extends FrameLayout {

    public ExitTipView(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(0x66000000);
        // 遮罩拦截点击
        setClickable(true);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        // MARGIN serves as both the inner padding and the box's side margins.
        int padding = PayTypeListView.MARGIN;
        box.setPadding(padding, padding, padding, padding);
        ViewBackgrounds.setBackground(box, GradientFactory.create(Color.WHITE, PayDimens.RADIUS));
        // The box fills the width minus its side margins and is centred vertically.
        LayoutParams boxParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        boxParams.leftMargin = padding;
        boxParams.rightMargin = padding;
        addView(box, boxParams);

        TextView tip = new TextView(context);
        tip.setText(ResourceLoader.getString("ExitTipView.tip"));
        tip.setTextColor(0xFF333333);
        tip.setTextSize(TypedValue.COMPLEX_UNIT_PX, PayDimens.TEXT_SIZE);
        tip.setGravity(Gravity.CENTER);
        box.addView(tip);

        LinearLayout buttons = new LinearLayout(context);
        // The row is 80dp high, and topMargin separates it from the tip text.
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dp2px(80));
        rowParams.topMargin = padding;
        box.addView(buttons, rowParams);

        // Quit is added first, so it sits on the left, in grey.
        addButton(buttons, "ExitTipView.quit", 0xFFBBBBBB, 0xFFCCCCCC).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SdkViewController.getInstance().finishSdkActivity();
            }
        });
        addButton(buttons, "ExitTipView.continue", GradientColors.startColor, GradientColors.endColor)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setVisibility(View.GONE);
                    }
                });
    }

    private TextView addButton(LinearLayout row, String key, int pressedColor, int normalColor) {
        TextView button = new TextView(getContext());
        button.setText(ResourceLoader.getString(key));
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, PayDimens.TEXT_SIZE);
        button.setGravity(Gravity.CENTER);
        // Both drawables have 6dp corners. The pressed colour is passed first and the normal
        // colour second.
        ViewBackgrounds.setBackground(button, GradientFactory.createGradient(
                GradientFactory.create(pressedColor, ViewUtils.dp2px(6)),
                GradientFactory.create(normalColor, ViewUtils.dp2px(6))));
        // Width 0 with weight 1 splits the row equally between the buttons. Height -1 is
        // MATCH_PARENT, so each fills the 80dp row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
        params.leftMargin = params.rightMargin = ViewUtils.dp2px(8);
        row.addView(button, params);
        // The button is returned so the caller can attach its click listener.
        return button;
    }
}
