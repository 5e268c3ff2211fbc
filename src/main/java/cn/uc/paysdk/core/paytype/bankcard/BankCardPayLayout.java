/*
 * Shared base for the two paying pages. findListView looks among the siblings for the cashier's
 * PayTypeListView, and pay sends the card request on ThreadPool, then handles the trade id on the
 * main handler. The paying flag is the only state added here.
 */
package cn.uc.paysdk.core.paytype.bankcard;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import cn.uc.paysdk.core.constant.PayType;
import cn.uc.paysdk.core.paytype.bankcard.network.BankCardRequest;
import cn.uc.paysdk.core.ui.order.PayTypeListView;
import cn.uc.paysdk.lib.config.SdkConfig;
import cn.uc.paysdk.lib.thread.ThreadPool;

/**
 * A bank-card page that pays: the saved-card list and the card-number input.
 */
abstract class BankCardPayLayout extends BankCardLayout {
    private boolean paying;

    BankCardPayLayout(Context context) {
        super(context);
    }

    /** 收银台中压入本页的支付方式列表，不在收银台中则为 null */
    protected PayTypeListView findListView() {
        ViewGroup parent = (ViewGroup) getParent();
        for (int i = 0; parent != null && i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof PayTypeListView) {
                return (PayTypeListView) child;
            }
        }
        return null;
    }

    /** 在后台以该卡下单，有交易号则显示结果页并查询交易，否则按下单失败处理 */
    protected void pay(final Bundle extras) {
        // Ignores a second tap while a request is in flight; the flag is reset only on failure, so
        // after a trade id arrives this page ignores further pay calls.
        if (paying) {
            return;
        }
        paying = true;
        // The pay type is set on the calling thread before the background task starts.
        orderInfo.setPayType(PayType.BANK.getCode());
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final String tradeId = BankCardRequest.send(BankCardRequest.TYPE_PAY, extras);
                // Result handling is posted to SdkConfig.mainHandler, so views and orderInfo are
                // not touched from the pool thread.
                SdkConfig.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(tradeId)) {
                            paying = false;
                            onOrderFailed("", "no trade id");
                            return;
                        }
                        orderInfo.setTradeId(tradeId);
                        // The page may have been removed while the request ran; in that case no
                        // result page is shown, but the trade is still submitted.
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
