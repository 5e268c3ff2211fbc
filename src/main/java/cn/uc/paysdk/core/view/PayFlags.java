/*
 * Static checkout state shared across the UI, plus the entry that turns a chosen pay-type code
 * into a transaction. startSdkPay records the code on PayManager and the shared OrderInfo, picks
 * WeChatTransaction or AlipayTransaction by PayType and hands it the callback. Wallet helpers read
 * the wallet pay types from SdkConfig, check the stored password value for the current user and
 * open the wallet password screen.
 */
package cn.uc.paysdk.core.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.core.constant.PayType;
import cn.uc.paysdk.core.storage.UserDataStore;
import cn.uc.paysdk.core.ui.PayManager;
import cn.uc.paysdk.core.wechat.AlipayTransaction;
import cn.uc.paysdk.core.wechat.BaseTransaction;
import cn.uc.paysdk.core.wechat.WeChatTransaction;
import cn.uc.paysdk.lib.config.SdkConfig;
import cn.uc.paysdk.lib.logger.Logs;

/**
 * 收银台状态标志与支付入口。
 */
public class PayFlags {
    private static final String TAG = "PayFlags";
    /**
     * Joined with AppContext.userId to form a per-user key, so each user's value is stored
     * separately.
     */
    public static final String CQB_PASSWORD_KEY = "cqb_pwd_";
    private static final String CQB_SET_PASSWORD_ACTION = "cn.uc.paysdk.cqb.action.SET_PASSWORD";

    public static boolean inProgress;
    public static boolean sShowExitTip;
    public static boolean sBackLocked;
    public static boolean sBackFinish;
    /**
     * Cleared by PaymentListView.onDestroy.
     */
    public static boolean hasSubView;
    public static boolean payFinished;

    /** 支付结果：0 成功，1 失败，4 待确认 */
    public interface PayCallback {
        void onResult(int result, Bundle params);
    }

    public static void startPay(String code, PayManager manager, PayCallback cb) {
        // Uses the application context rather than an Activity, so the transaction's startActivity
        // calls need NEW_TASK.
        startSdkPay(AppContext.context, code, manager, cb);
    }

    /**
     * 记下支付方式并启动对应的支付流程。钱包微信（CQB_WXPAY）走微信插件渠道。
     */
    public static void startSdkPay(Context ctx, String code, PayManager manager, PayCallback cb) {
        // The order is filled in before the transaction is built because AlipayTransaction reads
        // the channel from it.
        manager.setPayType(code);
        OrderInfo order = PayManager.getOrderInfo();
        PayType type = PayType.fromCode(code);
        order.setPayType(code);
        // E.g. the CQB_WXPAY code gets WECHAT's code as its channel while payType keeps
        // CQB_WXPAY's; every other code is its own channel.
        order.setPayChannel(type == PayType.CQB_WXPAY ? PayType.WECHAT.getCode() : code);

        BaseTransaction transaction;
        if (type == PayType.WECHAT || type == PayType.NOW_WECHAT_SDK || type == PayType.CQB_WXPAY) {
            transaction = new WeChatTransaction(ctx, order);
        } else if (type == PayType.ALIPAY_207 || type == PayType.ALIPAY_BANK) {
            transaction = new AlipayTransaction(ctx, order);
        } else {
            Logs.e(TAG, "unsupported pay type: " + code);
            // Unsupported codes report result 1 with null params at once, on the caller's thread.
            cb.onResult(1, null);
            return;
        }
        transaction.pay(cb);
    }

    public static boolean isCqbWxpay(PayType type) {
        return type == PayType.CQB_WXPAY;
    }

    public static String getCqbPayTypes() {
        return SdkConfig.cqbPayTypes;
    }

    /** 当前用户是否已设置钱包支付密码 */
    public static boolean checkPayTypes(String payTypes) {
        Logs.d(TAG, "checkPayTypes " + payTypes);
        // The result depends only on whether a non-empty value is stored for the current user;
        // payTypes is just logged.
        return !TextUtils.isEmpty(UserDataStore.getUserData(AppContext.context, CQB_PASSWORD_KEY + AppContext.userId));
    }

    public static boolean isPasswordPageEnabled() {
        return SdkConfig.passwordPageEnabled;
    }

    /** 打开钱包的设置密码界面 */
    public static void startPasswordSetup() {
        Intent intent = new Intent(CQB_SET_PASSWORD_ACTION);
        intent.putExtra("user_id", AppContext.userId);
        intent.putExtra("pay_types", getCqbPayTypes());
        // NEW_TASK is needed because the screen is started from the application context, not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            AppContext.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the action, the failure is only logged and the caller isn't
            // told.
            Logs.e(TAG, "no wallet password screen: " + e.getMessage());
        }
    }
}
