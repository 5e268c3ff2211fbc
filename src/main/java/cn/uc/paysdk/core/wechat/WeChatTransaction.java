/*
 * Runs one WeChat payment. pay creates the order on a pool thread, then launches either
 * NowWechatPay or WechatPayManager and waits for a result broadcast. On a success, or on any
 * Now-channel result, the receiver enqueues a status query in PayQueryQueue, whose callback gives
 * the caller 0 or 1; other failures go straight to the caller as code 1 with an error bundle. A
 * 30-second timeout on its own HandlerThread also enqueues the query if no broadcast came, and
 * queryDone keeps both paths from adding it. unregisterReceiver tears everything down after a
 * result, on error, or from stop.
 */
package cn.uc.paysdk.core.wechat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import cn.uc.paysdk.service.WechatPayManager;
import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.common.util.DateFormatter;
import cn.uc.paysdk.core.auth.Gateway;
import cn.uc.paysdk.core.auth.OrderRequest;
import cn.uc.paysdk.core.auth.OrderResponse;
import cn.uc.paysdk.core.constant.PayType;
import cn.uc.paysdk.core.query.queue.PayQueryQueue;
import cn.uc.paysdk.core.report.order.OrderReporter;
import cn.uc.paysdk.core.report.result.PayResultReporter;
import cn.uc.paysdk.core.utils.StatUtils;
import cn.uc.paysdk.core.view.OrderInfo;
import cn.uc.paysdk.core.view.PayFlags;
import cn.uc.paysdk.core.view.PayFlags.PayCallback;
import cn.uc.paysdk.core.wxpay.NowWechatPay;
import cn.uc.paysdk.core.wxpay.WechatPayInfo;
import cn.uc.paysdk.lib.callback.ResultCallback;
import cn.uc.paysdk.lib.config.SdkConfig;
import cn.uc.paysdk.lib.logger.Logs;
import cn.uc.paysdk.lib.thread.ThreadPool;
import cn.uc.paysdk.stat.PayStatistics;
import cn.uc.sdk.common.base.core.track.StepTracker;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class WeChatTransaction extends BaseTransaction {
    private static final String LOG_TAG = "WeChatTransaction";
    public static final String WXPAY_BROADCAST_ACTION = "cn.uc.paysdk.core.wxapi.WXPayBroadcast";
    public static final String WXPAY_ERRCODE_EXTRA = "wechat_errcode";
    public static final String WXPAY_ERRSTR_EXTRA = "wechat_errstr";
    /**
     * Delay in milliseconds (30 s) before queryTimeoutTask queries the order on its own.
     */
    private static final int QUERY_TIMEOUT_MS = 30000;
    private WechatPayReceiver wechatReceiver;
    private Handler timeoutHandler;
    private String tradeId = "";
    private String payChannel;
    /**
     * Set by the WechatPayReceiver constructor, so it is non-null only once registerReceiver has
     * run; queryOrder's callback and callWXSDK's error path report through it.
     */
    private PayCallback payCallback = null;
    /**
     * True once a query has been added to PayQueryQueue; pay resets it before each launch.
     */
    private boolean queryDone = false;

    public WeChatTransaction(Context context, OrderInfo orderInfo) {
        super(context, orderInfo);
        this.payChannel = orderInfo.getPayChannel();
    }

    private Runnable queryTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Adds the query at the back of the queue (isAddFront false), and only if the receiver
            // has not already done so.
            if (!queryDone) {
                queryOrder(tradeId, false);
            }
        }
    };

    private void registerReceiver(Context context, PayCallback callback) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WXPAY_BROADCAST_ACTION);
        wechatReceiver = new WechatPayReceiver(callback);
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(wechatReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(wechatReceiver, filter);
        }
    }

    private void unregisterReceiver(Context context) {
        Logs.d(LOG_TAG, "unregister Wechatpay Receiver success");
        try {
            if (context != null && wechatReceiver != null) {
                context.unregisterReceiver(wechatReceiver);
                wechatReceiver = null;
            }
            if (payChannel.equals(PayType.WECHAT.getCode())) {
                WechatPayManager.INSTANCE.unregister(context);
            }
            // Removing the pending timeout before quitting the looper keeps it from running, and
            // quitting ends the HandlerThread started in callWXSDK.
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacks(queryTimeoutTask);
                timeoutHandler.getLooper().quit();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logs.e(LOG_TAG, "wechatpay unregister Receiver failed:" + e.toString());
        }
    }

    private void notifyOrderFailed(PayCallback callback, int errCode, String errStr) {
        Logs.event(LOG_TAG, "OrderResult",
                "rs=Fail&oid=" + orderInfo.getOrderId() + "&tid=&reduceAmount=" + SdkConfig.reduceAmount + "&errCode=" + errCode + "&errMsg=" + errStr);
        Logs.e(LOG_TAG, 6030, "创建订单失败, 通知CP orderId:" + orderInfo.getOrderId() + "errCode=" + errCode + ";errMsg=" + errStr);
        // Only reached when order creation failed, so the report carries a null trade id.
        OrderReporter.report(AppContext.context, null, orderInfo.getExtra());

        sendPayResult(callback, String.valueOf(errCode), errStr);
    }


    private void sendPayResult(PayCallback callback, String errCode, String errMsg) {
        if (callback != null) {
            Bundle resultExtras = new Bundle();
            resultExtras.putString("error_code", errCode);
            resultExtras.putString("error_msg", errMsg);

            // Result code 1 always means failure to the caller; a success code of 0 only comes
            // from the query callback.
            callback.onResult(1, resultExtras);
        }
    }

    private void callWXSDK(String payInfo, String tradeId) {
        try {
            WechatPayInfo payReq = parsePayInfo(new JSONObject(payInfo));
            // This registration is undone in unregisterReceiver, only for the WECHAT channel.
            WechatPayManager.INSTANCE.register(context, payReq);

            Logs.event(LOG_TAG, "CallWXSDK", "oid=" + tradeId + "&payInfo=" + payInfo);

            // A new thread is started on each call and is quit only by unregisterReceiver.
            HandlerThread handlerThread = new HandlerThread("WechatTrasaction");
            handlerThread.start();
            timeoutHandler = new Handler(handlerThread.getLooper());
            timeoutHandler.postDelayed(queryTimeoutTask, QUERY_TIMEOUT_MS);
        } catch (Exception e) {
            // Bad pay_info JSON or a registration error ends the transaction: teardown, a report
            // with the trade id, and failure code "-1" to the caller.
            e.printStackTrace();
            unregisterReceiver(context);
            OrderReporter.report(AppContext.context, tradeId, orderInfo.getExtra());
            sendPayResult(payCallback, "-1", e.getMessage());
        }
    }

    private void queryOrder(String tradeId, boolean isAddFront) {
        try {
            HashMap<String, JSONObject> queryOrderData = new HashMap<String, JSONObject>();
            JSONObject itemData = new JSONObject();
            // The queue item maps the trade id to a result callback; a true result becomes code 0
            // and a false one code 1, with no bundle.
            itemData.put("isQuery", false);
            itemData.put("callback", new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean isSucc) {
                    if (payCallback != null) {
                        int resultCode = isSucc ? 0 : 1;
                        Logs.d("PaySequence", LOG_TAG + "查询完成resultCode=" + resultCode);
                        payCallback.onResult(resultCode, null);
                    }
                }
            });
            queryOrderData.put(tradeId, itemData);
            PayQueryQueue.add(queryOrderData, isAddFront);
            // Set only after a successful add; if adding throws, the flag stays false and the
            // failure is recorded instead.
            queryDone = true;
        } catch (Exception e) {
            Logs.e(LOG_TAG, 6008, "tradeId:" + tradeId + " add to queue exception:" + e.getMessage());
            PayStatistics.recordFailure("query.order.proc", e.getMessage());
        }
    }


    private void onOrderCreated(JSONObject response) {
        Logs.d(LOG_TAG, "创建订单成功orderId:" + orderInfo.getOrderId());
        String tradeId = response.optString("trade_id");
        String orderTime = response.optString("order_time");
        this.tradeId = tradeId;
        orderInfo.setTradeId(tradeId);
        // Payment time as a 14-digit yyyyMMddHHmmss string, reported with the trade id and the
        // notify URL, or "" when none is set.
        String payTime = DateFormatter.format(new Date(), "yyyyMMddHHmmss");
        Logs.event(LOG_TAG, "OrderResult",
                "rs=Succ&oid=" + orderInfo.getOrderId() + "&tid=" + tradeId + "&reduceAmount=" + SdkConfig.reduceAmount);
        PayResultReporter.report(tradeId, payTime, TextUtils.isEmpty(orderInfo.getNotifyUrl()) ? "" : orderInfo.getNotifyUrl());
    }

    private WechatPayInfo parsePayInfo(JSONObject resObj) {
        WechatPayInfo req = new WechatPayInfo();
        // optString gives "" for missing keys, and a null object gives a request with every field
        // empty.
        if (resObj != null) {
            req.appId = resObj.optString("app_id");
            req.partnerId = resObj.optString("partner_id");
            req.prepayId = resObj.optString("prepay_id");
            req.packageValue = resObj.optString("package_value");
            req.nonceStr = resObj.optString("nonce_str");
            req.timeStamp = resObj.optString("timestamp");
            req.sign = resObj.optString("sign");

        }
        return req;
    }

    @Override
    public void stop() {
        Logs.d(LOG_TAG, "stop:unregister");
        unregisterReceiver(context);
    }

    @Override
    public void pay(final PayCallback callback) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Logs.d(LOG_TAG, "开始创建订单orderId:" + orderInfo.getOrderId());
                long orderStartTime = System.currentTimeMillis();
                // Blocking network call, which is why pay runs it on ThreadPool rather than on the
                // calling thread.
                OrderResponse orderResponse = Gateway.request(AppContext.context, new OrderRequest(orderInfo, payChannel));
                long duration = System.currentTimeMillis() - orderStartTime;
                StatUtils.recordResponse("pay.order.proc", orderResponse, duration);

                JSONObject resObj = orderResponse.getData();
                StepTracker.mark(3);
                // An order counts as created only with data and a non-empty pay_info; otherwise
                // the gateway's error code and message go to the caller.
                if (resObj != null && !TextUtils.isEmpty(resObj.optString("pay_info"))) {
                    PayStatistics.recordDuration("pay.order.proc", duration);
                    onOrderCreated(resObj);
                    String tid = resObj.optString("trade_id");
                    String payInfo = resObj.optString("pay_info");

                    // The receiver is registered before launching so an early result broadcast is
                    // not missed. queryDone is cleared so a flag left by an earlier run cannot
                    // suppress this run's query.
                    registerReceiver(context, callback);
                    queryDone = false;

                    if (payChannel.equals(PayType.NOW_WECHAT_SDK.getCode())) {
                        // Needs an Activity as context; payFinished stays false until the receiver
                        // sees the result.
                        NowWechatPay.pay((Activity) context, payInfo);
                        PayFlags.payFinished = false;
                    } else if (payChannel.equals(PayType.WECHAT.getCode())) {
                        callWXSDK(payInfo, tid);
                    }
                } else {
                    notifyOrderFailed(callback, orderResponse.getErrorCode(), orderResponse.getErrorMessage());
                }
            }
        });
    }

    private class WechatPayReceiver extends BroadcastReceiver {
        public WechatPayReceiver(PayCallback callback) {
            payCallback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logs.d(LOG_TAG, "WechatPayReceiver:onReceive getAction = " + intent.getAction());
            if (intent.getAction().equals(WXPAY_BROADCAST_ACTION)) {
                String errStr = intent.getStringExtra(WXPAY_ERRSTR_EXTRA);
                String errCode = "";
                boolean payRes = false;
                boolean isNowPay = false;
                if (payChannel.equals(PayType.WECHAT.getCode())) {
                    // WECHAT sends an int code, -1 when absent, and only 0 is success; the Now
                    // channel sends a string code, and only "00" is success.
                    errCode = "" + intent.getIntExtra(WXPAY_ERRCODE_EXTRA, -1);
                    payRes = errCode.equals("0");
                } else if (payChannel.equals(PayType.NOW_WECHAT_SDK.getCode())) {
                    errCode = intent.getStringExtra(WXPAY_ERRCODE_EXTRA);
                    payRes = errCode.equals("00");
                    isNowPay = true;
                    // A Now-channel result also finishes the receiving context when it is an
                    // Activity, whatever the outcome.
                    PayFlags.payFinished = true;
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }

                // The Now channel is always queried, even on a non-success code, and such a query
                // goes to the front of the queue (isAddFront = !payRes); a success goes to the
                // back.
                if (payRes || isNowPay) {
                    if (payRes) {
                        PayStatistics.recordSuccess("pay.dopay");
                    }
                    if (!queryDone) {
                        if (timeoutHandler != null) {
                            // Cancelling the timeout first keeps queryTimeoutTask from running for
                            // this transaction.
                            timeoutHandler.removeCallbacks(queryTimeoutTask);
                        }
                        queryOrder(tradeId, !payRes);
                    }
                } else {
                    // "02" and "-2" are recorded as a cancellation, and every other code as a
                    // plain failure.
                    if (errCode.equals("02") || errCode.equals("-2")) {
                        PayStatistics.recordFailure("pay.dopay", "cancelled");
                    } else {
                        PayStatistics.recordFailure("pay.dopay", "");
                    }
                    Logs.e(LOG_TAG, 6022, "支付失败, 通知CP, 微信返回码" + errCode + ";orderId:" + orderInfo.getOrderId() + ";tradeId=" + orderInfo.getTradeId());
                    OrderReporter.report(AppContext.context, orderInfo.getTradeId(), orderInfo.getExtra());
                    sendPayResult(payCallback, errCode, errStr);
                }
                Logs.event(LOG_TAG, "WXSDKPayResult", "oid=" + tradeId + "&rs=" + (payRes ? "Succ" : "Fail"));

                // One broadcast ends the transaction; later broadcasts are no longer received.
                unregisterReceiver(context);
            }
        }
    }
}
