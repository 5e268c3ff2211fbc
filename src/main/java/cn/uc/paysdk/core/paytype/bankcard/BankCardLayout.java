/*
 * Base frame for bank-card payment that shows a PayView for the current order and sends the pay
 * outcome to it. The order is read from PayManager once, when the layout is built. A failed order
 * is logged and reported, and the PayView is then marked cancelled. A submitted trade is queued in
 * PayQueryQueue with a callback, and that callback's Boolean becomes an OK or cancel result.
 * PayFlags.inProgress is set by show and cleared once a result reaches the PayView or the order
 * fails.
 */
package cn.uc.paysdk.core.paytype.bankcard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.core.query.queue.PayQueryQueue;
import cn.uc.paysdk.core.report.order.OrderReporter;
import cn.uc.paysdk.core.ui.PayManager;
import cn.uc.paysdk.core.ui.order.PayView;
import cn.uc.paysdk.core.view.OrderInfo;
import cn.uc.paysdk.core.view.PayFlags;
import cn.uc.paysdk.lib.callback.ResultCallback;
import cn.uc.paysdk.lib.config.SdkConfig;
import cn.uc.paysdk.lib.logger.Logs;
import cn.uc.paysdk.stat.PayStatistics;

import java.util.HashMap;

import org.json.JSONObject;

public class BankCardLayout extends FrameLayout {
    private static final String TAG = "BankFrameLayout";
    private static final int RESULT_OK = 0;
    private static final int RESULT_CANCEL = 1;
    /**
     * Captured once at construction, so every later log and report uses this same order object.
     */
    protected final OrderInfo orderInfo;
    protected PayView payView = null;

    public BankCardLayout(Context context) {
        super(context);
        orderInfo = PayManager.getOrderInfo();
    }

    /**
     * Reuses a PayView passed in through setPayView and creates one only when none exists, then
     * hides this frame so only the PayView is seen.
     */
    protected void show(Context context, ViewGroup parent) {
        if (null == payView) {
            payView = new PayView(context, parent);
        }
        parent.addView(payView);
        this.setVisibility(View.INVISIBLE);

        PayFlags.inProgress = true;
    }

    protected void setPayView(PayView payView) {
        this.payView = payView;
    }

    /**
     * Maps RESULT_CANCEL to 2, RESULT_OK to 1 and any other code to 0; with no PayView nothing is
     * sent and inProgress is left as is.
     */
    protected void notifyState(int state) {
        if (payView != null) {
            if (state == RESULT_CANCEL) {
                payView.setPayResult(2);
            } else if (state == RESULT_OK) {
                payView.setPayResult(1);
            } else {
                payView.setPayResult(0);
            }

            PayFlags.inProgress = false;
        }
    }

    protected void onOrderFailed(String errCode, String errMsg) {
        // The tid field is always empty here, since no trade exists for a failed order.
        Logs.event(TAG, "OrderResult", "rs=Fail&oid=" + orderInfo.getOrderId() + "&tid=" + "" + "&reduceAmount=" + SdkConfig.reduceAmount + "&errCode=" + errCode + "&errMsg=" + errMsg);
        Logs.e(TAG, "创建订单失败, 通知CP: orderId:" + orderInfo.getOrderId() + "&errCode=" + errCode + "&errMsg=" + errMsg);
        OrderReporter.report(AppContext.context, null, orderInfo.getGoodsName());
        notifyState(RESULT_CANCEL);

        PayFlags.inProgress = false;
    }

    /**
     * Queues tradeId for a non-query check; the callback turns true into RESULT_OK and false into
     * RESULT_CANCEL.
     */
    protected void submitTrade(final String tradeId, final boolean deferProcess) {

        PayStatistics.recordSuccess("pay.dopay");
        try {
            HashMap<String, JSONObject> map = new HashMap<String, JSONObject>();
            JSONObject params = new JSONObject();
            params.put("isQuery", false);
            params.put("callback", new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean data) {
                    int resultCode = RESULT_CANCEL;
                    if (data) {
                        resultCode = RESULT_OK;
                    }
                    Logs.d("PaySequence", "BankFrameLayout查询完成resultCode=" + resultCode);
                    notifyState(resultCode);
                }
            });
            // The queue entry is keyed by trade id, so the callback stays tied to this trade.
            map.put(tradeId, params);
            PayQueryQueue.add(map,deferProcess);
        } catch (Exception e) {
            Logs.e(TAG, 6008, "tradeId:" + tradeId + " add to queue exception:" + e.getMessage());
            PayStatistics.recordFailure("query.order.proc", e.getMessage());
        }
    }
}
