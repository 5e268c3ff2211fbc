/*
 * Runs pending trade queries from a blocking deque served by one daemon thread that starts when
 * the class loads. add puts each map entry at the tail, or at the head so it jumps ahead of
 * waiting items. The worker takes one entry at a time and runs query. query polls
 * OrderQueryRequest through Gateway until pay_status is "1" or the tries run out. It then records
 * statistics if asked, invokes the item's callback, and, unless isQuery is set, reports the
 * outcome to the game through OrderReporter.
 */
package cn.uc.paysdk.core.query.queue;

import android.content.Context;

import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.core.auth.Gateway;
import cn.uc.paysdk.core.auth.OrderQueryRequest;
import cn.uc.paysdk.core.report.order.OrderReporter;
import cn.uc.paysdk.core.ui.PayManager;
import cn.uc.paysdk.core.view.OrderInfo;
import cn.uc.paysdk.lib.callback.ResultCallback;
import cn.uc.paysdk.lib.config.SdkConfig;
import cn.uc.paysdk.lib.logger.Logs;
import cn.uc.paysdk.stat.PayStatistics;

import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONObject;

/**
 * Asks the pay center for the state of queued trades, one at a time on a single worker thread.
 * An item maps a trade id to its options: "callback" (ResultCallback&lt;Boolean&gt;, called on the
 * worker thread), "isQuery" (true: only the callback hears the result, the game is not told),
 * "statistic" (record the query in PayStatistics) and "orderId" (for the log).
 */
public class PayQueryQueue {
    private static final String TAG = "PayQueryQueue";
    private static final LinkedBlockingDeque<Map.Entry<String, JSONObject>> QUEUE =
            new LinkedBlockingDeque<Map.Entry<String, JSONObject>>();

    static {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // take blocks while the deque is empty, so the loop idles without
                        // spinning.
                        Map.Entry<String, JSONObject> item = QUEUE.take();
                        query(item.getKey(), item.getValue());
                    } catch (Exception e) {
                        Logs.e(TAG, 6008, "query failed: " + e);
                    }
                }
            }
        }, TAG);
        // As a daemon the worker does not keep the process alive once other threads end.
        worker.setDaemon(true);
        worker.start();
    }

    public static void add(Map<String, JSONObject> items) {
        add(items, false);
    }

    /** Queues the items at the end, or before the waiting ones when addFront. */
    public static void add(Map<String, JSONObject> items, boolean addFront) {
        for (Map.Entry<String, JSONObject> item : items.entrySet()) {
            if (addFront) {
                // Each entry goes to the head in turn. For example, A then B queued with addFront
                // end up as B, A ahead of the older items.
                QUEUE.addFirst(item);
            } else {
                QUEUE.addLast(item);
            }
        }
    }

    /** Up to SdkConfig.queryTries queries, queryIntervalMs apart, until pay_status is "1". */
    private static void query(String tradeId, JSONObject item) throws InterruptedException {
        Logs.d(TAG, "query tradeId=" + tradeId + " orderId=" + item.optString("orderId"));
        long begin = System.currentTimeMillis();
        boolean paid = false;
        // Example: queryTries 3 and queryIntervalMs 2000 query at about 0 s, 2 s and 4 s plus
        // request time, and stop early once paid. With queryTries 0 no request is made and the
        // trade counts as unpaid.
        for (int i = 0; i < SdkConfig.queryTries && !paid; i++) {
            if (i > 0) {
                Thread.sleep(SdkConfig.queryIntervalMs);
            }
            JSONObject data = Gateway.request(AppContext.context, new OrderQueryRequest(tradeId)).getData();
            // A null data or any other pay_status counts as not paid and leads to another try.
            paid = data != null && "1".equals(data.optString("pay_status"));
        }
        if (item.optBoolean("statistic")) {
            if (paid) {
                PayStatistics.recordSuccess("query.order.proc");
                // The duration runs from begin, so it includes the sleeps and every request.
                PayStatistics.recordDuration("query.order.proc", System.currentTimeMillis() - begin);
            } else {
                PayStatistics.recordFailure("query.order.proc", "not paid");
            }
        }
        // A callback that is not a ResultCallback is ignored. The callback runs before the game is
        // told.
        Object callback = item.opt("callback");
        if (callback instanceof ResultCallback) {
            ((ResultCallback<Boolean>) callback).onResult(paid);
        }
        if (!item.optBoolean("isQuery")) {
            Context ctx = AppContext.context;
            // The order details come from PayManager's current order at this moment, which is the
            // one last given to pay. A null order sends null fields.
            OrderInfo order = PayManager.getOrderInfo();
            if (paid) {
                OrderReporter.reportSuccess(ctx, tradeId, order == null ? null : order.getOrderId(),
                        order == null ? null : order.getPayType());
            } else {
                OrderReporter.report(ctx, tradeId, order == null ? null : order.getExtra());
            }
        }
    }
}
