/*
 * Collects the order's fields, the chosen pay type and device values from AppContext into the
 * signed JSON for the create service. The public constructors pick the route: one sets only
 * payChannel, the other only operator and phone.
 */
package cn.uc.paysdk.core.auth;

import android.text.TextUtils;

import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.core.view.OrderInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates the trade of an order. The pay type is the given pay channel, or the order's own pay
 * type when none is given (the SMS route, which sends the operator and phone instead).
 */
public class OrderRequest implements Gateway.GatewayRequest {
    public static final String SERVICE = "cn.uc.paysdk.order.create";

    private final OrderInfo order;
    private final String payChannel;
    private final String operator;
    private final String phone;

    public OrderRequest(OrderInfo order, String payChannel) {
        this(order, payChannel, null, null);
    }

    public OrderRequest(OrderInfo order, String operator, String phone) {
        this(order, null, operator, phone);
    }

    private OrderRequest(OrderInfo order, String payChannel, String operator, String phone) {
        this.order = order;
        this.payChannel = payChannel;
        this.operator = operator;
        this.phone = phone;
    }

    @Override
    public String getService() {
        return SERVICE;
    }

    @Override
    public void fillParams(JSONObject obj) throws JSONException {
        // org.json's put with a null value removes the key, so null order fields are left out.
        obj.put("order_id", order.getOrderId());
        obj.put("amount", order.getAmount());
        obj.put("game_name", order.getGameName());
        obj.put("goods_name", order.getGoodsName());
        obj.put("notify_url", order.getNotifyUrl());
        obj.put("extra", order.getExtra());
        // Example: payChannel "310" sends pay_type "310"; through the SMS constructor payChannel
        // is null, so the order's own pay type is sent.
        obj.put("pay_type", TextUtils.isEmpty(payChannel) ? order.getPayType() : payChannel);
        obj.put("user_id", AppContext.userId);

        // Optional fields are added only when non-empty, so the server sees them as missing rather
        // than empty.
        if (!TextUtils.isEmpty(operator)) {
            obj.put("operator", operator);
        }
        if (!TextUtils.isEmpty(phone)) {
            obj.put("phone", phone);
        }
        if (!TextUtils.isEmpty(AppContext.imei)) {
            obj.put("imei", AppContext.imei);
        }
    }

    @Override
    public String getSecureMode() {
        return Gateway.RSA_ALGORITHM;
    }
}
