/*
 * Starts a payment through a separately installed plugin service. register first drops any earlier
 * connection, then opens a new WechatPayServiceConnection. It asks that connection to send the
 * payment parameters as JSON, together with the current user id and the broadcast action. The
 * connection callback turns a code -1 into the same payment-result broadcast that the waiting
 * transaction listens for. The single enum instance holds the one live connection, so unregister
 * must be called to release it.
 */
package cn.uc.paysdk.service;

import android.content.Context;
import android.content.Intent;

import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.core.wechat.WeChatTransaction;
import cn.uc.paysdk.core.wxpay.WechatPayInfo;
import cn.uc.paysdk.lib.logger.Logs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 经微信支付安全插件发起支付。插件连接失败时以支付结果广播（wechat_errcode -1）通知本应用，
 * 使等待结果的交易立即结束。
 */
public enum WechatPayManager {
    INSTANCE;

    private static final String TAG = "WechatPayManager";

    private WechatPayServiceConnection connection;

    /** 绑定插件服务并发送支付请求（动作、用户 id、JSON 形式的支付参数） */
    public void register(final Context context, WechatPayInfo payInfo) {
        // Disconnecting first means a repeated register does not leave the earlier binding open.
        unregister(context);
        connection = new WechatPayServiceConnection(context, new WechatPayServiceConnection.ConnectionCallback() {
            @Override
            public void onResult(WechatResult result) {
                Logs.d(TAG, "plugin connection: code=" + result.getCode() + " msg=" + result.getMessage());
                // Only a failure is turned into a broadcast; code 0 is only logged.
                if (result.getCode() == -1) {
                    Intent intent = new Intent(WeChatTransaction.WXPAY_BROADCAST_ACTION);
                    // setPackage limits delivery to this app's own receivers.
                    intent.setPackage(context.getPackageName());
                    intent.putExtra(WeChatTransaction.WXPAY_ERRCODE_EXTRA, -1);
                    intent.putExtra(WeChatTransaction.WXPAY_ERRSTR_EXTRA, result.getMessage());
                    context.sendBroadcast(intent);
                }
            }
        });
        // The broadcast action is also passed as the request's action argument, and
        // AppContext.userId is read at the moment of the call.
        connection.sendWechatPayReq(WeChatTransaction.WXPAY_BROADCAST_ACTION, AppContext.userId, toJson(payInfo));
    }

    /** 断开插件服务 */
    public void unregister(Context context) {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private static String toJson(WechatPayInfo info) {
        // The keys are snake_case names; because a HashMap backs them, their order in the JSON
        // text is not fixed.
        Map<String, String> map = new HashMap<String, String>();
        map.put("app_id", info.appId);
        map.put("partner_id", info.partnerId);
        map.put("prepay_id", info.prepayId);
        map.put("package_value", info.packageValue);
        map.put("nonce_str", info.nonceStr);
        map.put("timestamp", info.timeStamp);
        map.put("sign", info.sign);
        return new JSONObject(map).toString();
    }
}
