/*
 * Lays out a title row, one row per card in BankCardCache.cards and a final new-card row. A card
 * row puts its bind_id both on orderInfo and into the extras for the inherited pay. The new-card
 * row asks the sibling PayTypeListView to push the input page, and all rows share one style from
 * newRow.
 */
package cn.uc.paysdk.core.paytype.bankcard;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.uc.paysdk.core.paytype.bankcard.network.BankCardCache;
import cn.uc.paysdk.core.ui.order.PayDimens;
import cn.uc.paysdk.core.ui.order.PayTypeListView;
import cn.uc.paysdk.lib.graphics.drawable.GradientFactory;
import cn.uc.paysdk.lib.loaders.ResourceLoader;
import cn.uc.paysdk.lib.utils.ViewBackgrounds;

import org.json.JSONObject;

/**
 * 已绑定银行卡列表：点击一张卡即以该卡支付。
 */
public class BankCardView extends BankCardPayLayout {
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

        // The cache is read once here, so cards added later appear only in a newly built view.
        for (final JSONObject card : BankCardCache.cards) {
            // optString returns "" for a missing key, so a card without card_tail shows as "name
            // ()".
            TextView row = newRow(context, card.optString("bank_name") + " (" + card.optString("card_tail") + ")");
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pay(card.optString("bind_id"));
                }
            });
            rows.addView(row, LayoutParams.MATCH_PARENT, PayTypeListView.ITEM_HEIGHT);
        }

        // 以新卡支付：由列表压入卡号输入页
        TextView newCard = newRow(context, ResourceLoader.getString("BankCardView.newCard"));
        newCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside the cashier there is no list, and the tap does nothing.
                PayTypeListView listView = findListView();
                if (listView != null) {
                    listView.showBankCardInput(false);
                }
            }
        });
        rows.addView(newCard, LayoutParams.MATCH_PARENT, PayTypeListView.ITEM_HEIGHT);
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

    /**
     * Overloads the inherited pay(Bundle), which this method calls with the bind id.
     */
    private void pay(String bindId) {
        orderInfo.setBindId(bindId);
        Bundle extras = new Bundle();
        extras.putString("bind_id", bindId);
        pay(extras);
    }
}
