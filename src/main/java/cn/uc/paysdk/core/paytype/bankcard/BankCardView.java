package cn.uc.paysdk.core.paytype.bankcard;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.uc.paysdk.core.paytype.bankcard.network.BankCardCache;
import cn.uc.paysdk.core.paytype.bankcard.network.BankCardRequest;
import cn.uc.paysdk.core.ui.order.PayDimens;
import cn.uc.paysdk.core.ui.order.PayTypeListView;
import cn.uc.paysdk.lib.config.SdkConfig;
import cn.uc.paysdk.lib.graphics.drawable.GradientFactory;
import cn.uc.paysdk.lib.loaders.ResourceLoader;
import cn.uc.paysdk.lib.thread.ThreadPool;
import cn.uc.paysdk.lib.utils.ViewBackgrounds;

import org.json.JSONObject;

/**
 * 已绑定银行卡列表：点击一张卡即以该卡支付。
 */
public class BankCardView extends BankCardLayout {
    private boolean paying;

    public BankCardView(Context context, int height) {
        super(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                height > 0 ? height : LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
        params.leftMargin = PayTypeListView.MARGIN;
        params.rightMargin = PayTypeListView.MARGIN;
        setLayoutParams(params);
        ViewBackgrounds.setBackground(this, GradientFactory.create(Color.WHITE, PayDimens.RADIUS));

        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
        rows.addView(newRow(context, ResourceLoader.getString("BankCardView.title")),
                LayoutParams.MATCH_PARENT, PayTypeListView.TITLE_HEIGHT);

        for (final JSONObject card : BankCardCache.cards) {
            TextView row = newRow(context, card.optString("bank_name") + " (" + card.optString("card_tail") + ")");
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pay(card.optString("bind_id"));
                }
            });
            rows.addView(row, LayoutParams.MATCH_PARENT, PayTypeListView.ITEM_HEIGHT);
        }
    }

    private static TextView newRow(Context context, String text) {
        TextView row = new TextView(context);
        row.setText(text);
        row.setTextColor(0xFF666666);
        row.setTextSize(TypedValue.COMPLEX_UNIT_PX, PayDimens.TEXT_SIZE);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(PayTypeListView.MARGIN, 0, PayTypeListView.MARGIN, 0);
        return row;
    }

    /** 在后台以该卡下单，有交易号则显示结果页并查询交易，否则按下单失败处理 */
    private void pay(String bindId) {
        if (paying) {
            return;
        }
        paying = true;
        orderInfo.setBindId(bindId);
        final Bundle extras = new Bundle();
        extras.putString("bind_id", bindId);
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final String tradeId = BankCardRequest.send(BankCardRequest.TYPE_PAY, extras);
                SdkConfig.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(tradeId)) {
                            paying = false;
                            onOrderFailed("", "no trade id");
                            return;
                        }
                        orderInfo.setTradeId(tradeId);
                        if (getParent() != null) {
                            show(getContext(), (ViewGroup) getParent());
                        }
                        submitTrade(tradeId, false);
                    }
                });
            }
        });
    }
}
