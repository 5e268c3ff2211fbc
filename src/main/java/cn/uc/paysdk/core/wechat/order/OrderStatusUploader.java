package cn.uc.paysdk.core.wechat.order;

import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.core.auth.Gateway;
import cn.uc.paysdk.core.auth.OrderResponse;
import cn.uc.paysdk.lib.logger.Logs;
import cn.uc.paysdk.lib.thread.ThreadPool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the pay center an operator billing result (status 1 paid, 0 failed), in the background.
 */
public class OrderStatusUploader {
    private static final String TAG = "OrderStatusUploader";
    private static final String SERVICE = "cn.uc.paysdk.order.status";

    public static void upload(final String orderId, final String channelOrderId, final PayOrder order,
                              final int status) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                OrderResponse response = Gateway.request(AppContext.context, new Gateway.GatewayRequest() {
                    @Override
                    public String getService() {
                        return SERVICE;
                    }

                    @Override
                    public void fillParams(JSONObject obj) throws JSONException {
                        obj.put("order_id", orderId);
                        obj.put("channel_order_id", channelOrderId);
                        if (order != null) {
                            obj.put("pay_code", order.getPayCode());
                            obj.put("cp_params", order.getCpParams());
                        }
                        obj.put("status", status);
                    }

                    @Override
                    public String getSecureMode() {
                        return Gateway.RSA_ALGORITHM;
                    }
                });
                Logs.d(TAG, "upload orderId=" + orderId + " status=" + status + " error=" + response.getErrorCode());
            }
        });
    }
}
