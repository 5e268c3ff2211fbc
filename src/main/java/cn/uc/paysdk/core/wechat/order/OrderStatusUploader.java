/*
 * Builds the notice parameters for one billing result and passes them to NoticeRequest.send under
 * a fixed service name.
 */
package cn.uc.paysdk.core.wechat.order;

import cn.uc.paysdk.core.auth.NoticeRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the pay center an operator billing result (status 1 paid, 0 failed), in the background.
 */
public class OrderStatusUploader {
    private static final String SERVICE = "cn.uc.paysdk.order.status";

    public static void upload(String orderId, String channelOrderId, PayOrder order, int status) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("order_id", orderId);
        params.put("channel_order_id", channelOrderId);
        // With a null order, only order_id, channel_order_id and status are sent; pay_code and
        // cp_params are left out.
        if (order != null) {
            params.put("pay_code", order.getPayCode());
            params.put("cp_params", order.getCpParams());
        }
        params.put("status", status);
        NoticeRequest.send(SERVICE, params);
    }
}
