/*
 * Runs an Alipay payment on a ThreadPool thread. It creates the order through Gateway, opens the
 * returned pay_info URL in whatever app handles it, then queues the trade id in PayQueryQueue so a
 * later query result completes the callback. When the order can't be created, that is reported and
 * the callback gets 1; when the page can't be opened, that is only logged and the query still goes
 * ahead.
 */
package cn.uc.paysdk.core.wechat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.core.auth.Gateway;
import cn.uc.paysdk.core.auth.OrderRequest;
import cn.uc.paysdk.core.auth.OrderResponse;
import cn.uc.paysdk.core.query.queue.PayQueryQueue;
import cn.uc.paysdk.core.report.order.OrderReporter;
import cn.uc.paysdk.core.view.OrderInfo;
import cn.uc.paysdk.core.view.PayFlags.PayCallback;
import cn.uc.paysdk.lib.callback.ResultCallback;
import cn.uc.paysdk.lib.logger.Logs;
import cn.uc.paysdk.lib.thread.ThreadPool;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 支付宝支付：创建订单，以浏览器打开订单的 pay_info 地址，再把交易放入查询队列。
 */
public class AlipayTransaction extends BaseTransaction {
    private static final String LOG_TAG = "AlipayTransaction";

    public AlipayTransaction(Context context, OrderInfo orderInfo) {
        super(context, orderInfo);
    }

    @Override
    public void pay(final PayCallback callback) {
        // The network request runs off the UI thread, so the callback may also be invoked off the
        // main thread.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The channel sent is the one PayFlags.startSdkPay stored, e.g. ALIPAY_207's own
                // code.
                OrderResponse response = Gateway.request(AppContext.context,
                        new OrderRequest(orderInfo, orderInfo.getPayChannel()));
                JSONObject data = response.getData();
                // Data with an empty pay_info is treated the same as no data at all.
                if (data == null || TextUtils.isEmpty(data.optString("pay_info"))) {
                    Logs.e(LOG_TAG, "创建订单失败, 通知CP orderId:" + orderInfo.getOrderId() + " errCode="
                            + response.getErrorCode() + " errMsg=" + response.getErrorMessage());
                    OrderReporter.report(AppContext.context, null, orderInfo.getExtra());
                    finish(callback, 1);
                    return;
                }
                String tradeId = data.optString("trade_id");
                // The trade id is stored on the shared order before the page opens, so later steps
                // can read it from there.
                orderInfo.setTradeId(tradeId);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("pay_info")));
                // NEW_TASK is needed because the context may be the application context, as
                // PayFlags.startPay passes.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    Logs.e(LOG_TAG, "打开支付宝支付页失败：" + e);
                }
                // The trade is queued even when no app opened the URL, so the outcome still comes
                // from the query.
                queryOrder(tradeId, callback);
            }
        });
    }

    private void queryOrder(String tradeId, final PayCallback callback) {
        try {
            HashMap<String, JSONObject> item = new HashMap<String, JSONObject>();
            JSONObject params = new JSONObject();
            // Each queue item maps the trade id to these parameters: isQuery false and the
            // callback that ends the payment.
            params.put("isQuery", false);
            params.put("callback", new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean paid) {
                    // A paid result of true maps to 0 and false maps to 1.
                    finish(callback, paid ? 0 : 1);
                }
            });
            item.put(tradeId, params);
            PayQueryQueue.add(item);
        } catch (Exception e) {
            // If the JSON can't be built or the item can't be queued, the payment ends with 1, so
            // the callback is still answered.
            Logs.e(LOG_TAG, 6008, "tradeId:" + tradeId + " add to queue exception:" + e.getMessage());
            finish(callback, 1);
        }
    }

    private void finish(PayCallback callback, int result) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null) {
            callback.onResult(result, null);
        }
    }

    @Override
    public void stop() {
    }
}
