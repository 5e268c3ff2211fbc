/*
 * Singleton holding SDK-wide state. init copies host parameters into AppContext and SdkConfig,
 * sets up the operator channels and the WeChat helper, then returns the authorization result. pay
 * stores the order and listener and starts SdkActivity. Other code reads them back through
 * getOrderInfo and getListener. The channels list is locked during both rebuild and lookup, so
 * getChannel never sees a half-built list.
 */
package cn.uc.paysdk.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.core.auth.AuthRequest;
import cn.uc.paysdk.core.pay.PayChannel;
import cn.uc.paysdk.core.pay.chinamobile.ChinaMobileMmPay;
import cn.uc.paysdk.core.pay.chinamobile.ChinaMobileNjPay;
import cn.uc.paysdk.core.utils.WeiXinPayUtil;
import cn.uc.paysdk.core.view.OrderInfo;
import cn.uc.paysdk.core.view.SdkActivity;
import cn.uc.paysdk.face.listener.CallbackListener;
import cn.uc.paysdk.lib.config.SdkConfig;
import cn.uc.paysdk.lib.logger.Logs;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's entry: init once off the main thread, then pay for each order.
 */
public class PayManager {
    private static final String TAG = "PayManager";
    private static final PayManager INSTANCE = new PayManager();
    /**
     * Only the latest order is kept. A new pay replaces it, and later readers such as
     * PayQueryQueue see the replacement.
     */
    private static volatile OrderInfo orderInfo;

    /**
     * Holds only channels whose module was found, in the order MM then NJ.
     */
    private final List<PayChannel> channels = new ArrayList<PayChannel>();
    private volatile CallbackListener listener;
    /**
     * Starts as "" rather than null.
     */
    private volatile String payType = "";

    private PayManager() {
    }

    public static PayManager getInstance() {
        return INSTANCE;
    }

    /**
     * Fills AppContext and SdkConfig from params, sets up the operator channels whose SDK is
     * present and the WeChat plugin, then authorizes: 1 ok, 4107 as the server says, 0 failed.
     */
    public int init(Context context, Bundle params) {
        // The application context is preferred so no Activity is held statically. The passed
        // context is the fallback when that returns null.
        Context app = context.getApplicationContext();
        AppContext.context = app != null ? app : context;
        // getString with a default gives "" for an absent key, so these fields hold "" rather than
        // null when the host omits them.
        AppContext.gameId = params.getString("game_id", "");
        AppContext.bizId = params.getString("biz_id", "");
        AppContext.channelId = params.getString("channel_id", "");
        AppContext.userId = params.getString("user_id", "");
        AppContext.platform = params.getString("platform", "");
        AppContext.operator = params.getString("operator", "");
        AppContext.phone = params.getString("phone", "");
        AppContext.imsi = params.getString("imsi", "");
        AppContext.imei = params.getString("imei", "");
        AppContext.signKey = params.getString("private_key", "");
        AppContext.serverPublicKey = params.getString("public_key", "");
        AppContext.appVersion = params.getString("app_version", "");
        AppContext.gameSdkVersion = params.getString("game_sdk_version", "");
        AppContext.defaultPhoneNumber = params.getString("default_phone", "");
        AppContext.model = Build.MODEL;
        AppContext.os = "android";
        AppContext.osVersion = Build.VERSION.RELEASE;
        AppContext.sdkVersion = "4.1.2";
        // server_url has no default, so it is null when absent. password_page_enabled is false
        // when absent.
        SdkConfig.serverUrl = params.getString("server_url");
        SdkConfig.cqbPayTypes = params.getString("cqb_pay_types", "");
        SdkConfig.passwordPageEnabled = params.getBoolean("password_page_enabled");

        synchronized (channels) {
            // Clearing first keeps a repeated init from adding the same channel type twice.
            channels.clear();
            for (PayChannel channel : new PayChannel[] {new ChinaMobileMmPay(), new ChinaMobileNjPay()}) {
                if (channel.isModuleAvailable(context, params)) {
                    // prepare always runs before initSdk. A channel whose module is unavailable
                    // gets neither call.
                    channel.prepare(context, params);
                    channel.initSdk(context, params);
                    channels.add(channel);
                }
            }
        }
        // Reads AppContext.platform, so it must follow the assignments above.
        WeiXinPayUtil.init(context, AppContext.platform);
        Logs.d(TAG, "init done, authorizing");
        // Authorization runs on the calling thread and init returns only when it finishes.
        return AuthRequest.authorize();
    }

    /** Keeps the order and the game's listener and opens the cashier. */
    public void pay(Activity activity, OrderInfo order, CallbackListener listener) {
        // The order is stored before the activity starts, so the cashier can read it via
        // getOrderInfo.
        orderInfo = order;
        setListener(listener);
        AppContext.SDK_ACTIVITY_IS_SHOW = true;
        Intent intent = new Intent(activity, SdkActivity.class);
        intent.putExtra("activity_work_type", 0);
        activity.startActivity(intent);
    }

    public static OrderInfo getOrderInfo() {
        return orderInfo;
    }

    public String getOrderId() {
        // Null until pay has been called once.
        return orderInfo == null ? null : orderInfo.getOrderId();
    }

    public String getAmount() {
        return orderInfo == null ? null : orderInfo.getAmount();
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    /** The set-up channel of this pay type (1 MM, 2 NJ), null when absent. */
    public PayChannel getChannel(int payType) {
        // The first channel whose pay type matches wins.
        synchronized (channels) {
            for (PayChannel channel : channels) {
                if (channel.getPayType() == payType) {
                    return channel;
                }
            }
        }
        return null;
    }

    /** The game's listener of results, also for the operator channels of getChannel, which open no cashier. */
    public void setListener(CallbackListener listener) {
        this.listener = listener;
    }

    public CallbackListener getListener() {
        return listener;
    }
}
