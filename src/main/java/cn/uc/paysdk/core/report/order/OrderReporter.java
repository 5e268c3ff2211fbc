/*
 * Builds a result Bundle for each outcome and hands it, with a code, to notifyGame. notifyGame
 * logs the Bundle and calls whatever listener PayManager holds at that moment. Null arguments are
 * stored in the Bundle as they are.
 */
package cn.uc.paysdk.core.report.order;

import android.content.Context;
import android.os.Bundle;

import cn.uc.paysdk.core.ui.PayManager;
import cn.uc.paysdk.face.listener.CallbackListener;
import cn.uc.paysdk.lib.logger.Logs;

/**
 * Tells the game the outcome of its order through the listener given to PayManager.pay:
 * 0 paid, 1 failed, with a Bundle of the values below.
 */
public class OrderReporter {
    private static final String TAG = "OrderReporter";

    /** The order failed. */
    public static void report(Context context, String tradeId, String extra) {
        Bundle data = new Bundle();
        data.putString("trade_id", tradeId);
        data.putString("extra", extra);
        notifyGame(1, data);
    }

    public static void reportSuccess(Context context, String tradeId, String orderId, String payCode) {
        Bundle data = new Bundle();
        data.putString("trade_id", tradeId);
        data.putString("order_id", orderId);
        data.putString("pay_code", payCode);
        notifyGame(0, data);
    }

    public static void reportFailure(Context context, String orderId, String payCode, String reason) {
        Bundle data = new Bundle();
        data.putString("order_id", orderId);
        data.putString("pay_code", payCode);
        data.putString("reason", reason);
        notifyGame(1, data);
    }

    private static void notifyGame(int code, Bundle data) {
        Logs.d(TAG, "notify game code=" + code + " " + data);
        // The listener is looked up at call time, so it is the last one given to pay or
        // setListener. With none set, the outcome is only logged.
        CallbackListener listener = PayManager.getInstance().getListener();
        if (listener != null) {
            // Runs on the reporting thread, for example PayQueryQueue's worker, not necessarily
            // the main thread.
            listener.callback(code, data);
        }
    }
}
