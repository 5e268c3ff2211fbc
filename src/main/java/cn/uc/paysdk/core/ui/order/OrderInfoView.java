/*
 * Builds the order summary panel that sits at the bottom of the pay screen, with four text rows
 * split by thin dividers and a confirm button below them. The rows show the total with a
 * strike-through and the discount, the game name, the goods name, and the pay type's name. Every
 * value comes from PayManager's current order when the view is built, and payType picks both the
 * discount and the pay type label. The button label shows the payable amount, which is the total
 * minus the capped discount. Clicking the button passes payType back through the PayTypeListView's
 * choosePayType.
 */
package cn.uc.paysdk.core.ui.order;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.uc.gateway.pay.protocol.model.order.discount.DiscountInfo;
import cn.uc.paysdk.core.constant.PayType;
import cn.uc.paysdk.core.ui.PayManager;
import cn.uc.paysdk.core.ui.util.ViewUtils;
import cn.uc.paysdk.lib.graphics.drawable.GradientFactory;
import cn.uc.paysdk.lib.loaders.ResourceLoader;
import cn.uc.paysdk.lib.utils.ViewBackgrounds;

import java.math.BigDecimal;
import java.util.Map;

public class OrderInfoView extends LinearLayout {

    /**
     * These three sizes are converted from dp once, when the class loads, and are stored in
     * pixels.
     */
    private static final int sideMargin = ViewUtils.dp2px(30);
    private static final int textSize = ViewUtils.dp2px(30);
    private static final int rowHeight = ViewUtils.dp2px(70);

    /**
     * The pay type code used to look up the discount, to name the type in the last row, and to
     * pass back on click.
     */
    private String payType;
    private PayTypeListView clickListener = null;

    public OrderInfoView(Context context, PayTypeListView listener, String payType) {
        super(context);

        // The view spans the width minus the side margins and sits at the bottom.
        FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        rootLayoutParams.bottomMargin = PayDimens.BOTTOM_MARGIN;
        rootLayoutParams.leftMargin = sideMargin;
        rootLayoutParams.rightMargin = sideMargin;
        setLayoutParams(rootLayoutParams);

        setOrientation(LinearLayout.VERTICAL);


        this.clickListener = listener;
        this.payType = payType;

        buildAmountRows(context);

        buildPayButton(context);

    }

    //要支付的金额的折扣
    private String getDiscount(String totalFee) {
        // Discount for the current pay type, capped at the total. Returns "0" when the order has
        // no discount for it. Example: total "10.00" with a discount of 12 returns "10.00".
        PayType type = PayType.fromCode(payType);
        Map<PayType, DiscountInfo> discountInfoMap = PayManager.getOrderInfo().getDiscounts();
        BigDecimal discount = BigDecimal.ZERO;
        // If the map or its entry for this type is missing, the discount stays BigDecimal.ZERO.
        if (discountInfoMap != null && discountInfoMap.get(type) != null) {
            DiscountInfo discountInfo = discountInfoMap.get(type);
            discount = discountInfo.getDiscount();

            // totalFee is the already formatted total, such as "10.00"; a string that BigDecimal
            // can't parse throws NumberFormatException out of this method.
            BigDecimal totalAmount = new BigDecimal(totalFee);

            if (discount.compareTo(totalAmount) > 0) {
                //折扣超过总额时，以总额为限
                discount = totalAmount;
            }
        }

        // Returned in BigDecimal's plain form, such as "3.5", and callers format it to two
        // decimals.
        return discount.toString();
    }

    /**
     * Subtracts using floats and wraps the result, so "10.00" and "3.5" give 6.5, formatted as
     * "(¥6.50)". If either string fails to parse, the empty string is returned and the button
     * shows only its confirm text.
     */
    private String formatDifference(String amount, String discount) {
        String difference = "";
        try {
            float f = Float.parseFloat(amount) - Float.parseFloat(discount);

            difference = "(¥" + ViewUtils.formatAmount(f + "", "%.2f") + ")";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return difference;
    }

    private void buildAmountRows(Context context) {
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // The block is fixed at four row heights, and the four text rows are weighted equally to
        // share it.
        LayoutParams rootLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight * 4);
        rootLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        addView(rootLayout, rootLayoutParams);

        rootLayout.setGravity(Gravity.CENTER_VERTICAL);

            /* 金额 */
        LinearLayout.LayoutParams amountLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
        TextView amountText = new TextView(context);

        String orderPriceText = ResourceLoader.getString("orderAmount");
        amountText.setTextColor(0xFF666666);
        String totalFeeStr = ViewUtils.formatAmount(PayManager.getOrderInfo().getAmount(),"%.2f");

        // The discount string is formatted here as well, so "3.5" is shown as "3.50" after the
        // label.
        String discountText = " " + ResourceLoader.getString("discountNow") + ViewUtils.formatAmount(getDiscount(totalFeeStr), "%.2f");

        SpannableString spanText = new SpannableString(orderPriceText + totalFeeStr + discountText);
        // The strike covers only the total, running from the end of the label to the end of the
        // total; a 5-character label with "10.00" strikes characters 5 to 10.
        spanText.setSpan(new StrikethroughSpan(), orderPriceText.length(),
                orderPriceText.length() + totalFeeStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        amountText.setText(spanText);
        // dp2px already converted the size, so it must not be scaled again.
        amountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        amountText.setGravity(Gravity.CENTER_VERTICAL);
        rootLayout.addView(amountText, amountLayoutParams);

        addDivider(rootLayout, context);

        /* 游戏名 */
        TextView gameNameText = new TextView(context);
        // A single line with an end ellipsis keeps a long name from making its row taller.
        gameNameText.setSingleLine();
        gameNameText.setEllipsize(TextUtils.TruncateAt.END);
        gameNameText.setTextColor(0xFF666666);
        String gameName = ResourceLoader
                .getString("SmsPayBodyView.gameName");
        gameNameText.setText(gameName + PayManager.getOrderInfo().getGameName());
        gameNameText.setGravity(Gravity.CENTER_VERTICAL);
        gameNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        rootLayout.addView(gameNameText, amountLayoutParams);
        addDivider(rootLayout, context);

        /* 商品名 */
        TextView goodsNameText = new TextView(context);
        goodsNameText.setSingleLine();
        goodsNameText.setEllipsize(TextUtils.TruncateAt.END);
        goodsNameText.setTextColor(0xFF666666);
        String goodsName = ResourceLoader
                .getString("SmsPayBodyView.goodsName");

        goodsNameText.setText(goodsName + PayManager.getOrderInfo().getGoodsName());
        goodsNameText.setGravity(Gravity.CENTER_VERTICAL);
        goodsNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        rootLayout.addView(goodsNameText, amountLayoutParams);
        addDivider(rootLayout, context);

        /* 支付方式 */
        TextView typeText = new TextView(context);
        typeText.setSingleLine();
        typeText.setEllipsize(TextUtils.TruncateAt.END);
        typeText.setTextColor(0xFF666666);
        String payText = ResourceLoader
                .getString("SmsPayBodyView.paytype");
        // Appends the display name for the pay type code.
        payText = payText + ViewUtils.getPayTypeName(payType);

        typeText.setText(payText);
        typeText.setGravity(Gravity.CENTER_VERTICAL);
        typeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        rootLayout.addView(typeText, amountLayoutParams);
    }

    private void addDivider(ViewGroup rootLayout, Context context) {
        View divider = new View(context);
        // The divider is 1 pixel high and stretches across the full width.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 1);
        divider.setBackgroundColor(0xFFF8F8F8);
        rootLayout.addView(divider, dividerParams);
    }


    private void buildPayButton(Context context) {
        TextView button = new TextView(context);
        String confirmText = ResourceLoader.getString("SmsPayBodyView.payConfirm");

        String totalFeeStr = ViewUtils.formatAmount(PayManager.getOrderInfo().getAmount(), "%.2f");
        // The discount is capped at the total, so the payable amount never drops below zero; total
        // "10.00" with discount "12" gives "(¥0.00)".
        String payableText = formatDifference(totalFeeStr, getDiscount(totalFeeStr));

        button.setText(confirmText + payableText);

        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);

        Drawable startDrawable = GradientFactory.create(GradientColors.startColor, ViewUtils.dp2px(6));
        Drawable endDrawable = GradientFactory.create(GradientColors.endColor, ViewUtils.dp2px(6));
        // The start and end drawables built from GradientColors are combined into one gradient
        // background.
        Drawable gradientDrawable = GradientFactory.createGradient(startDrawable, endDrawable);
        ViewBackgrounds.setBackground(button, gradientDrawable);

        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.dp2px(30));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dp2px(80));
        params.topMargin = ViewUtils.dp2px(10);
        addView(button, params);
        // Each click hands the same payType back, but only when a listener was given.
        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.choosePayType(payType);
                }
            }
        });
    }
}
